/*
 * Fills the museum info screen from museum canister updates: title, description, a cover image
 * with a story image count, and child fragments for contacts, schedule, links, publisher and
 * sponsors, each in its own container. onCreateView binds the title and description views that the
 * canister listener writes into, and onDestroyView clears them. The base class calls
 * addCanisterListeners and removeCanisterListeners, which attach and detach the listener on the
 * museum activity. Each update looks up child fragments by tag, so an existing child is reused
 * rather than added again, and setFragmentVisible finds the contacts child through the same tag.
 */
package travel.opas.client.ui.museum.info;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.ISponsor;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.ImageViewerActivity;
import travel.opas.client.ui.base.widget.ExpandableTextLayout;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumFragment;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.Log;

public class MuseumInfoFragment extends AMuseumFragment {

    private static final String LOG_TAG = MuseumInfoFragment.class.getSimpleName();

    private TextView mTitle;
    private TextView mDescriptionView;
    private ExpandableTextLayout mExpandedDescription;

    /**
     * Runs the whole screen refresh on every update. When the canister reports an error, nothing
     * on screen changes and the previous content stays.
     */
    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(true) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {

            // Returns before touching any view, with a warning, while no museum activity is
            // attached.
            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }

            // refresh title
            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            if (museumCanister.getError() == null) {

                final IMTGObject mtgObject = museumCanister.getMuseum();
                // Content is taken in the language the canister reports for the museum. The title,
                // description, references and images below all come from this one content object.
                final IContent content = mtgObject.getContent(museumCanister.getMuseumLanguage());
                // Null when the museum has no content provider. It is passed unchanged to the
                // image path and to the image viewer.
                final String contentProviderUUID = (mtgObject.getContentProvider() != null) ? mtgObject.getContentProvider().getUuid() : null;
                mTitle.setText(content.getTitle());
                String description = content.getDescription();
                // Stays true unless the contacts branch below finds that the existing child is
                // already the right variant.
                boolean updateContactsFragment = true;
                // A null or empty description hides the whole expandable block instead of showing
                // it empty.
                if (!TextUtils.isEmpty(description)) {
                    mDescriptionView.setText(HtmlHelper.fromHtmlOrOriginal(description));
                    mExpandedDescription.setVisibility(View.VISIBLE);
                    mExpandedDescription.setTextExpandable(true);
                } else {
                    mExpandedDescription.setVisibility(View.GONE);
                }
                // contacts
                final FragmentManager fragmentManager = getChildFragmentManager();
                Fragment contactsFragment = fragmentManager.findFragmentByTag("museum_contacts_fragment");
                // The contacts container is shown on every successful update, whatever the map
                // state.
                getView().findViewById(R.id.museum_contact_container).setVisibility(View.VISIBLE);
                // An offline map gets the offline fragment, and a map that is not offline gets the
                // online fragment. The existing fragment is swapped only when its variant differs.
                // With no map, an existing fragment is kept; when there is none, the online one is added.
                if (mtgObject.getMap() != null && mtgObject.getMap().isOfflineAvailable()) {
                    if (contactsFragment == null || contactsFragment instanceof OnlineMuseumContactsFragment) {
                        contactsFragment = OfflineMuseumContactsFragment.getInstance(mtgObject.getMap().getUri());
                    } else {
                        updateContactsFragment = false;
                    }
                } else if (contactsFragment == null || (mtgObject.getMap() != null && contactsFragment instanceof OfflineMuseumContactsFragment)) {
                    contactsFragment = OnlineMuseumContactsFragment.getInstance();
                } else {
                    updateContactsFragment = false;
                }

                if (updateContactsFragment) {
                    // Uses replace rather than add, so a variant swap removes the old contacts
                    // child from the container in the same transaction.
                    fragmentManager.beginTransaction().replace(R.id.museum_contact_container, contactsFragment, "museum_contacts_fragment").commit();
                }

                // The schedule, publisher and sponsors children are only added here when missing.
                // After that they refresh themselves through their own canister listeners.
                if (mtgObject.getSchedule() != null) {
                    Fragment timetableFragment = fragmentManager.findFragmentByTag("museum_schedule_fragment_tag");
                    getView().findViewById(R.id.museum_timetable_container).setVisibility(View.VISIBLE);
                    if (timetableFragment == null) {
                        timetableFragment = new MuseumScheduleFragment();
                        fragmentManager.beginTransaction().add(R.id.museum_timetable_container, timetableFragment, "museum_schedule_fragment_tag").commit();
                    }
                }

                List<IMTGObjectReference> links = content.getReferences();
                Fragment linksFragment = fragmentManager.findFragmentByTag("museum_links_fragment_tag");
                // Both a null list and an empty list count as having no links.
                if (links != null && links.size() > 0) {
                    getView().findViewById(R.id.museum_links_container).setVisibility(View.VISIBLE);
                    if (linksFragment == null) {
                        linksFragment = new MuseumLinksFragment();
                        fragmentManager.beginTransaction().add(R.id.museum_links_container, linksFragment, "museum_links_fragment_tag").commit();
                    }
                } else if (linksFragment != null) {
                    fragmentManager.beginTransaction().remove(linksFragment).commit();
                }

                if (mtgObject.getPublisher() != null) {
                    Fragment publisherFragment = fragmentManager.findFragmentByTag("museum_publisher_fragment");
                    getView().findViewById(R.id.museum_publisher_container).setVisibility(View.VISIBLE);
                    if (publisherFragment == null) {
                        publisherFragment = new MuseumPublisherFragment();
                        fragmentManager.beginTransaction().add(R.id.museum_publisher_container, publisherFragment, "museum_publisher_fragment").commit();
                    }
                }

                List<ISponsor> sponsors = mtgObject.getSponsors();
                if (sponsors != null && !sponsors.isEmpty()) {
                    Fragment sponsorsFragment = fragmentManager.findFragmentByTag("museum_sponsors_fragment");
                    getView().findViewById(R.id.museum_sponsors_container).setVisibility(View.VISIBLE);
                    if (sponsorsFragment == null) {
                        sponsorsFragment = new MuseumSponsorFragment();
                        fragmentManager.beginTransaction().add(R.id.museum_sponsors_container, sponsorsFragment, "museum_sponsors_fragment").commit();
                    }

                } else {
                    // An empty sponsor list hides the container. An existing sponsors child stays
                    // in place and clears its own rows on the same update.
                    getView().findViewById(R.id.museum_sponsors_container).setVisibility(View.GONE);
                }

                // cover image
                final NetworkImageView coverView = (NetworkImageView) getView().findViewById(R.id.museum_cover_image);
                TextView imagesCountView =  (TextView) getView().findViewById(R.id.image_count);

                IMedia image = content.getFirstImage();
                // The cover block is shown only when the content has a first image and is hidden
                // otherwise.
                getView().findViewById(R.id.museum_first_image_container).setVisibility(image != null ? View.VISIBLE : View.GONE);
                if (image != null) {
                    final NetworkImagePath imagePath = new NetworkImagePath(image.getUuid(), contentProviderUUID);
                    coverView.setImagePath(imagePath, 0L);
                    // The count is the size of the full story image list, not only the first image
                    // used as the cover.
                    imagesCountView.setText(Integer.toString(content.getStoryImages().size()));

                    // Each update replaces the previous click listener, so the captured museum and
                    // content always come from the latest update.
                    getView().findViewById(R.id.image_count_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Records an image-open statistic before the viewer is launched.
                            StatisticHelper.onOpen(getContext(), mtgObject.getType(), content.getTitle(),
                                    mtgObject.getUuid(), content.getLanguage(),
                                    null, "Images",
                                    content.isDownloaded(), false);
                            // The viewer gets the full story image list and starts at index 0.
                            startActivity(ImageViewerActivity.getLaunchIntent(getActivity(), content.getStoryImages(), contentProviderUUID, 0));
                        }
                    });
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_museum_info, container, false);
        mTitle = (TextView) root.findViewById(android.R.id.title);
        mDescriptionView = (TextView) root.findViewById(R.id.text);
        mExpandedDescription = (ExpandableTextLayout) root.findViewById(R.id.description_container);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // These references are dropped along with the view hierarchy. onCreateView assigns them
        // again for a new view.
        mTitle = null;
        mDescriptionView = null;
        mExpandedDescription = null;
    }

    @Override
    protected void addCanisterListeners() {
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
    }

    /**
     * Forwards visibility to the contacts child, using the same tag it was added under. Does
     * nothing before a successful update has added that child.
     */
    public void setFragmentVisible(boolean isVisible) {
        MuseumContactsFragment fragment =
                (MuseumContactsFragment) getChildFragmentManager().findFragmentByTag("museum_contacts_fragment");
        if (fragment != null) {
            fragment.setFragmentVisible(isVisible);
        }
    }
}
