/*
 * Shows a museum's news text and refills it each time the museum canister reports an update. The
 * base class hooks addCanisterListeners and removeCanisterListeners attach and detach the listener
 * through the hosting museum activity. Each update renders the news for the canister's language as
 * HTML, or as the original text, and turns web addresses into links. An update that carries an
 * error, or has no content in that language, leaves the text unchanged.
 */
package travel.opas.client.ui.museum.news;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;

import travel.opas.client.R;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumFragment;
import travel.opas.client.util.HtmlHelper;

public class MuseumNewsFragment extends AMuseumFragment {

    private static final String LOG_TAG = MuseumNewsFragment.class.getSimpleName();

    private TextView mNewsText;

    private ICanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            // The cast holds because this listener is only ever registered as a museum canister
            // listener.
            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister; // Our canister

            if (museumCanister.getError() == null) {
                IContent content = museumCanister.getMuseum().getContent(museumCanister.getMuseumLanguage());
                if (content != null) {
                    mNewsText.setText(HtmlHelper.fromHtmlOrOriginal(content.getNews()));
                    HtmlHelper.linkify(mNewsText, Linkify.WEB_URLS);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_museum_news, container, false);

        // mNewsText must exist before any update arrives, because the listener writes to it
        // without a null check.
        mNewsText = (TextView) v.findViewById(R.id.news_text);

        return v;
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
