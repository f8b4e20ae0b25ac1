/*
 * Shows the museum publisher in a PublisherDetailsWidget and opens the publisher screen when the
 * widget is clicked. The inflated layout root is itself the widget, so onCreateView returns it
 * directly. The canister listener fills it on each successful update that carries a publisher. As
 * in the sibling fragments, the base class calls addCanisterListeners and removeCanisterListeners
 * to attach the listener to the museum activity.
 */
package travel.opas.client.ui.museum.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;

import travel.opas.client.R;
import travel.opas.client.ui.PublisherActivity;
import travel.opas.client.ui.base.widget.PublisherDetailsWidget;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumFragment;

public class MuseumPublisherFragment extends AMuseumFragment {

    private PublisherDetailsWidget mPublisherDetailsWidget;

    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Zeroed before the superclass attach runs, the same as in the other museum child
            // fragments.
            mToken = 0L;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            // Unlike the info, links and schedule listeners, this one passes the update to the
            // superclass first.
            super.onCanisterUpdated(canister, token, fetchExtras);

            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            if (museumCanister.getError() == null) {
                final IMTGObject mtgObject = museumCanister.getMuseum();
                final IPublisher publisher = mtgObject.getPublisher();
                // Without a publisher, the widget is left as it was and no enable or listener call
                // is made.
                if (publisher != null) {
                    mPublisherDetailsWidget.enable(mtgObject.getUuid(), publisher);
                    // Each update sets a new listener, capturing this update's museum and
                    // publisher.
                    mPublisherDetailsWidget.setListener(new PublisherDetailsWidget.PublisherDetailsWidgetListener() {
                        @Override
                        public void onPublisherDetailsWidgetClick() {
                            // The publisher screen opens in the language of the museum's first
                            // content, not the language the canister chose for display.
                            startActivity(PublisherActivity.getLaunchIntent(getActivity(), publisher.getUuid(),
                                    mtgObject.getFirstContent().getLanguage()));
                        }
                    });
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPublisherDetailsWidget = (PublisherDetailsWidget) inflater.inflate(R.layout.fragment_museum_publisher, container, false);
        return mPublisherDetailsWidget;
    }

    @Override
    protected void addCanisterListeners() {
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
    }
}
