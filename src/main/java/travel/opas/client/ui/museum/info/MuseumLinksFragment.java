/*
 * Shows the museum's references in the links section, driven by museum canister updates. On each
 * successful update it stores the museum language and the references of that language's content in
 * fields inherited from AMuseumLinksFragment. It then builds their views with initReferencesViews
 * and asks the museum activity for a location. The base class attaches and detaches the listener
 * through addCanisterListeners and removeCanisterListeners.
 */
package travel.opas.client.ui.museum.info;

import android.os.Bundle;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.location.LocationProviderRequest;

import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.util.Log;

public class MuseumLinksFragment extends AMuseumLinksFragment {

    private static final String LOG_TAG = MuseumLinksFragment.class.getSimpleName();


    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onAttachedToCanister(ICanister canister) {
            // The token is zeroed before the superclass attach runs, each time this listener is
            // attached.
            mToken = 0L;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {

            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }

            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            if (museumCanister.getError() == null) {
                final IMTGObject mtgObject = museumCanister.getMuseum();
                // The language is stored before the references are read, because the references
                // come from the content in that language.
                mLanguage = museumCanister.getMuseumLanguage();
                mLinks = mtgObject.getContent(mLanguage).getReferences();
                initReferencesViews(mLinks);

                // location for reference
                mMuseumActivity.requestLocation(new LocationProviderRequest(1, 5000L, 0L, 0.0F, 1));
            }
        }
    };

    @Override
    protected void addCanisterListeners() {
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
    }
}
