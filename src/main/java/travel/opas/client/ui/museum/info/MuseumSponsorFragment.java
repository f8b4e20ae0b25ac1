/*
 * Lists the museum's sponsors as rows. Each row has a name and an optional logo, and when a
 * website is given, a click opens it in an external app. Each successful museum canister update
 * clears the container and inflates one sponsor_item row per sponsor, in list order. The listener
 * writes into the container that onCreateView finds, so updates depend on that view existing. The
 * base class attaches and detaches the listener through addCanisterListeners and
 * removeCanisterListeners.
 */
package travel.opas.client.ui.museum.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.ISponsor;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumFragment;
import travel.opas.client.util.Log;

public class MuseumSponsorFragment extends AMuseumFragment {

    private static final String LOG_TAG = MuseumSponsorFragment.class.getSimpleName();

    /**
     * Holds one inflated row per sponsor and is rebuilt from scratch on every successful update.
     */
    private LinearLayout mItemsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.widget_sponsors, container, false);
        mItemsContainer = (LinearLayout) root.findViewById(R.id.container);
        return root;
    }

    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Zeroed before the superclass attach runs, the same as in the sibling child
            // fragments.
            mToken = 0L;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            // Passes the update to the superclass before rebuilding the rows.
            super.onCanisterUpdated(canister, token, fetchExtras);

            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            if (museumCanister.getError() == null) {
                // Clearing comes first so that repeated updates do not stack duplicate rows. An
                // update with no sponsors leaves the list empty instead of stale.
                mItemsContainer.removeAllViews();
                final IMTGObject mtgObject = museumCanister.getMuseum();
                List<ISponsor> sponsors = mtgObject.getSponsors();
                if (sponsors == null || sponsors.isEmpty()) {
                    return;
                }
                for (final ISponsor sponsor : sponsors) {
                    // Rows are inflated without being attached and are added explicitly at the end
                    // of the loop, so each row is fully set up before it joins the container.
                    View v = LayoutInflater.from(mItemsContainer.getContext()).inflate(R.layout.sponsor_item, mItemsContainer, false);
                    TextView title = (TextView) v.findViewById(android.R.id.title);
                    NetworkImageView icon = (NetworkImageView) v.findViewById(android.R.id.icon);
                    title.setText(sponsor.getName());
                    IMedia logo = sponsor.getLogo();
                    if (logo != null) {
                        // The logo path uses the museum's content provider UUID, turns resolution
                        // off and sets the png extension. A sponsor without a logo keeps the row's
                        // default icon.
                        NetworkImagePath imagePath = new NetworkImagePath(logo.getUuid(), mtgObject.getContentProvider().getUuid());
                        imagePath.setUseResolution(false);
                        imagePath.setFileExt("png");
                        icon.setImagePath(imagePath, 0L);
                    }

                    // Only sponsors with a website get a click listener. The others are plain
                    // rows.
                    if (sponsor.getWebsite() != null) {
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String url = sponsor.getWebsite();
                                Intent openSponsorWebsiteIntent = new Intent(Intent.ACTION_VIEW);
                                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                    url = String.format("http://%s", url);
                                }
                                openSponsorWebsiteIntent.setData(Uri.parse(url));
                                // With no app able to handle the URL, ActivityNotFoundException is
                                // caught and logged, and the click does nothing.
                                try {
                                    startActivity(openSponsorWebsiteIntent);
                                } catch (ActivityNotFoundException ex) {
                                    Log.w(LOG_TAG, "unable to start activity intent = %s", openSponsorWebsiteIntent.toString());
                                }
                            }
                        });
                    }
                    mItemsContainer.addView(v);
                }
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
