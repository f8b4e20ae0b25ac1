/*
 * Shows one museum collection inside the museum player: its cover image, title, museum name,
 * description, exhibit count with audio length, rating, and a start button. Two canister listeners
 * drive the screen. The collection listener is registered under this fragment's collection UUID
 * and fills most views. The museum listener fills only the museum title. The info button starts
 * action mode 1, which slides a details drawer in and the toolbar out; finishing the mode reverses
 * this. The fragment also tells a parent MuseumPlayerFlyleafFragment whether paging is allowed,
 * forcing 0 when the collection has neither exhibits nor audio.
 */
package travel.opas.client.ui.museum.player;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IRating;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.ImageViewerActivity;
import travel.opas.client.ui.actionbar.ActionBarView;
import travel.opas.client.ui.base.widget.RatingWidget;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;
import travel.opas.client.ui.museum.toolbar.CollectionToolbarFragment;
import travel.opas.client.ui.review.RateDialogFragment;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.Log;

/**
 * Listens to both action bar action modes and item actions, and to state changes of the details
 * drawer, so one instance coordinates the drawer, the toolbar and parent paging.
 */
public class CollectionPageFragment extends AMuseumProgressFragment implements ActionBarView.ActionModeCallback, DrawerContainer.StateListener, ActionBarView.ActionListener {


    private static final String LOG_TAG = CollectionPageFragment.class.getSimpleName();
    private String mCollectionUUID;
    private NetworkImageView mCollectionImage;
    private TextView mCollectionTitle;
    private TextView mMuseumTitle;
    private ActionBarView.ActionMode mActionMode;
    private DrawerContainer mCollectionDetailsContainer;
    private TextView mCollectionDetailsMuseumTitle;
    private TextView mCollectionDetailsTitle;
    private ViewGroup mCollectionImageContainer;
    private TextView mCollectionDescription;
    private TextView mExhibitsCountAndDuration;
    private View mCollectionPreview;
    /**
     * Id of the action mode to restore after recreation, or -1 when none. It is read from saved
     * state in onCreateContentView and reset to -1 once the mode has started.
     */
    private int mActionModeId = -1;
    /**
     * Starts true and is recomputed only when the collection content is non-null. Until then the
     * start button and paging behave as if playback were possible.
     */
    private boolean mCanShowPlayer = true;
    private View mStartExhibitionButton;
    private DrawerContainer mToolBarContainer;
    /**
     * Makes sure onCollectionOpen is reported only once for this fragment, including across
     * recreation, because it is saved under was_open_extra.
     */
    private boolean mWasCollectionOpen;
    private RatingWidget mRatingWidget;
    private View mRateItWidget;

    /**
     * Registered per collection UUID in addCanisterListeners; each update rebuilds the whole page
     * from the canister's data.
     */
    private SimpleCanisterListener mCollectionCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            // force state updated while attaching to canister
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            // Updates can arrive while the fragment is detached from the museum activity, and
            // every branch below uses the activity.
            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }

            // The canister is cast to MuseumCanister, and the collection object is then read
            // through getMuseum() with the canister's museum language.
            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;

            // A null payload switches the progress container to its empty state instead of showing
            // stale views.
            if (museumCanister.getData() != null) {
                String language = museumCanister.getMuseumLanguage();
                IMTGObject mtgObject = museumCanister.getMuseum();
                IContent content = mtgObject.getContent(language);
                String cpUUID = mtgObject.getContentProvider().getUuid();
                if (content != null) {

                    IMedia image = content.getFirstImage();
                    if (image != null) {
                        // The same first image is loaded twice: once into the header icon and once
                        // into the story image inside the image container. The trailing arguments
                        // 2 and 0 are passed straight to setImagePath.
                        mCollectionImage.setImagePath(new NetworkImagePath(image.getUuid(), mtgObject.getContentProvider().getUuid()), 2);
                        // set story image and images list size
                        NetworkImagePath imagePath = new NetworkImagePath(image.getUuid(), cpUUID);
                        NetworkImageView storyImage = mCollectionImageContainer.findViewById(R.id.image);
                        TextView imageCount = mCollectionImageContainer.findViewById(R.id.images_count);
                        storyImage.setImagePath(imagePath, 0);
                        // The badge shows the full story image count, while the thumbnail always
                        // uses the first image.
                        imageCount.setText(Integer.toString(content.getStoryImages().size()));

                        // OnClick Listener for story images
                        mCollectionImageContainer.findViewById(R.id.images_layout).setOnClickListener(new View.OnClickListener() {
                                                                                               @Override
                                                                                               public void onClick(View v) {
                                                                                                   // The image list is read when the click happens, not
                                                                                                   // when the listener is built, so it reflects the
                                                                                                   // content captured by this update.
                                                                                                   ArrayList<IMedia> images = content.getStoryImages();
                                                                                                   StatisticHelper.onOpen(getContext(), mtgObject.getType(),
                                                                                                           content.getTitle(), mtgObject.getUuid(), content.getLanguage(),
                                                                                                           mMuseumActivity.getMuseumUUID(), "Images", content.isDownloaded(), false);
                                                                                                   // The viewer opens at index 0 and receives the
                                                                                                   // content provider UUID so it can resolve image
                                                                                                   // paths.
                                                                                                   startActivity(ImageViewerActivity.getLaunchIntent(getActivity(), images, cpUUID, 0));
                                                                                               }
                                                                                           }
                        );
                    } else {
                        // With no first image the whole container is hidden, so the story image
                        // and its click listener are never set.
                        mCollectionImageContainer.setVisibility(View.GONE);
                    }

                    mCollectionTitle.setText(content.getTitle());
                    mCollectionDetailsTitle.setText(content.getTitle());

                    // description with links
                    String description = content.getDescription();
                    // An empty or null description hides the view, so no blank gap is left in the
                    // layout.
                    if (!TextUtils.isEmpty(description)) {
                        mCollectionDescription.setText(HtmlHelper.fromHtmlOrOriginal(description));
                        mCollectionDescription.setVisibility(View.VISIBLE);
                        HtmlHelper.linkify(mCollectionDescription, Linkify.WEB_URLS);
                    } else {
                        mCollectionDescription.setVisibility(View.GONE);
                    }

                    // calculate duration in minutes (rounded up) and exhibits count
                    int duration = content.getAudioDuration();
                    if (duration > 0) {
                        // Seconds are converted to whole minutes, rounding up. For example, 125
                        // becomes 125/60 = 2, and the remainder 5 adds 1, giving 3. Exactly 120
                        // gives 2. Zero or negative values are left as they are and later count as
                        // "no duration".
                        duration = duration / 60 + (duration % 60 > 0 ? 1 : 0);
                    }

                    Resources res = getActivity().getResources();
                    int exhibitsCount = content.getChildrenCount();

                    if (duration > 0) {
                        // With a duration, the text combines the pluralized exhibit count and the
                        // minutes. Without one, it shows either the count alone or the no-exhibits
                        // string when the count is 0.
                        mExhibitsCountAndDuration.setText(res.getString(R.string.exhibits_count_and_duration_format, res.getQuantityString(R.plurals.collection_exhibits, exhibitsCount, exhibitsCount), duration));
                    } else {
                        mExhibitsCountAndDuration.setText(exhibitsCount > 0 ? res.getQuantityString(R.plurals.collection_exhibits, exhibitsCount, exhibitsCount) : res.getString(R.string.no_exhibits_in_collection));
                    }

                    // Init rating widget
                    initReviewView(mtgObject, content.getHash() != null ? content.getHash() : mtgObject.getHash(), content.getUri(), content.getTitle());

                    // Playback is possible when there is at least one child exhibit or at least
                    // one audio track.
                    mCanShowPlayer = (exhibitsCount > 0 || content.getAudio().size() > 0);
                }

                mMuseumActivity.requestMuseum(false);
                // INVISIBLE rather than GONE keeps the button's space in the layout when playback
                // is impossible.
                mStartExhibitionButton.setVisibility(mCanShowPlayer ? View.VISIBLE : View.INVISIBLE);

                if (!mCanShowPlayer) {
                    // enableParentPaging already forces 0 when playback is impossible; this call
                    // pushes that restriction to the parent as soon as the data is known.
                    enableParentPaging(0);
                }

                setContentShown(true);
                if (getUserVisibleHint()) {
                    // Only the visible page recolors the shared action bar, so off-screen pages in
                    // the parent pager don't override it.
                    mActionBarView.setItemsColor(getResources().getColor(android.R.color.white));
                }
                // A non -1 id means an info action mode was active before recreation, so it is
                // started again. onActionModeStart then shows the drawer without animation.
                if (mActionModeId != -1) {
                    mActionMode = mActionBarView.startActionMode(1, CollectionPageFragment.this, R.layout.action_mode_info);
                }
                // Skipped while content is null, so the open event waits for a load that actually
                // has content.
                if (!mWasCollectionOpen && content != null) {
                    mWasCollectionOpen = true;
                    mMuseumActivity.onCollectionOpen(content.getTitle(), mtgObject.getUuid(),  language, content.isDownloaded());
                }
            } else {
                // Passes false and true to setContentEmpty when the canister holds no data.
                setContentEmpty(false, true);
            }
        }
    };


    /**
     * Updates only the two museum-name views, one on the preview and one in the details drawer. It
     * needs content in the museum's language and does nothing otherwise.
     */
    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Force state updated while attaching to canister
            mToken = 0;
            // The token is reset before the superclass handles attachment, the same way as in the
            // collection listener.
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);

            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }

            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;

            if (museumCanister.getData() != null) {
                IContent content = museumCanister.getMuseum().getContent(museumCanister.getMuseumLanguage());

                if (content != null) {
                    mMuseumTitle.setText(content.getTitle());
                    mCollectionDetailsMuseumTitle.setText(content.getTitle());
                }
            }
        }
    };

    /**
     * Stores the collection UUID under collection_uuid_extra, the key onCreate reads back. That
     * means fragments must be built through this method and not the bare constructor.
     */
    public static CollectionPageFragment getInstance(String collectionUUID) {
        CollectionPageFragment collectionPageFragment = new CollectionPageFragment();
        Bundle args = new Bundle();
        args.putString("collection_uuid_extra", collectionUUID);
        collectionPageFragment.setArguments(args);
        return collectionPageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so a fragment created without arguments fails
        // here.
        mCollectionUUID = getArguments().getString("collection_uuid_extra");
        // Restoring this flag keeps a recreated page from reporting the collection open a second
        // time.
        mWasCollectionOpen = savedInstanceState != null ? savedInstanceState.getBoolean("was_open_extra", false) : false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The screen view is sent only for the page the user can see, and setUserVisibleHint
        // covers pages that become visible later.
        if (getUserVisibleHint()) {
            StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_collection);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getUserVisibleHint()) {
            mActionBarView.setItemsColor(getActivity().getResources().getColor(android.R.color.white));
        }
        // The listener is removed in onDestroyView, which keeps additions and removals paired for
        // each view lifecycle.
        mActionBarView.addActionListener(this);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {

        // The layout is inflated without a parent, and the progress superclass takes the returned
        // view as its content.
        View content = inflater.inflate(R.layout.fragment_museum_collection, null, false);
        mCollectionImage = content.findViewById(android.R.id.icon);
        mCollectionTitle = content.findViewById(R.id.collection_name);
        mExhibitsCountAndDuration = content.findViewById(R.id.gallery_hints);
        mMuseumTitle = content.findViewById(R.id.museum_title);
        mCollectionDetailsContainer = content.findViewById(R.id.collection_detail_container);
        mCollectionPreview = content.findViewById(R.id.collection_preview);
        mCollectionDetailsMuseumTitle = content.findViewById(R.id.museum_title_details);
        mCollectionDetailsTitle = content.findViewById(R.id.collection_title_details);
        mCollectionImageContainer = content.findViewById(R.id.image_container);
        mCollectionDescription = content.findViewById(R.id.description);

        // The details drawer starts hidden with no animation. The fragment listens to its state so
        // the preview can be toggled in onDrawerContainerNewState.
        mCollectionDetailsContainer.setTop(false);
        mCollectionDetailsContainer.hide(false);
        mCollectionDetailsContainer.registerStateListener(this);
        mCollectionDetailsContainer.setSlideAnimationFactor(0.4F);

        mToolBarContainer = content.findViewById(R.id.museum_toolbar_container);
        mToolBarContainer.setTop(false);
        mToolBarContainer.setSlideAnimationFactor(0.4F);

        content.findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1 is the only action mode id this fragment handles in onActionModeStart and
                // onActionModeFinish.
                mActionMode = mActionBarView.startActionMode(1, CollectionPageFragment.this, R.layout.action_mode_info);
            }
        });

        mStartExhibitionButton = content.findViewById(R.id.start_tour);
        mStartExhibitionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MuseumPlayerFlyleafFragment) getParentFragment()).startExhibition();
            }
        });

        // Rating and Review view
        mRatingWidget = content.findViewById(R.id.rating_view);
        // The rate-it view may be missing from the layout, which is why every use of it is
        // null-checked.
        mRateItWidget = content.findViewById(R.id.review_it_view);

        if (mRateItWidget != null) {
            mRateItWidget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads back the values initReviewView stored as tags: uri under tag_cp_uuid,
                    // hash under tag_object_uuid, and the title. The dialog always gets these
                    // values from the latest update.
                    final String uri = (String) v.getTag(R.id.tag_cp_uuid);
                    final String hash = (String) v.getTag(R.id.tag_object_uuid);
                    final String title = (String) v.getTag(R.id.tag_title);
                    RateDialogFragment.newInstance(CollectionPageFragment.this, uri, hash, -1, null, title).show(getFragmentManager(), "rate_dialog");
                }
            });
        }

        // The action mode id is restored here, before any canister update, so the collection
        // listener can restart the mode.
        mActionModeId = savedInstanceState != null ? savedInstanceState.getInt("action_mode_id_extra") : -1;
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // After recreation the child fragment manager restores the toolbar itself, so it is added
        // only when no fragment with that tag exists yet. This avoids a duplicate.
        if (fm.findFragmentByTag("collection_toolbar") == null) {
            fm.beginTransaction().replace(R.id.museum_toolbar_container, CollectionToolbarFragment.getInstance(mCollectionUUID), "collection_toolbar").commit();
        }

    }

    /**
     * Chooses between three states: nothing shown when hash or uri is missing; the rating widget
     * when there are public ratings or the user's own review; otherwise the rate-it button.
     */
    private void initReviewView(IMTGObject object, final String hash, final String uri, final String title){
        // views are released in onDestroyView
        if(mRatingWidget == null){
            return;
        }

        // Without both a hash and a uri, neither view has an identity to show or submit a rating
        // for, so both are hidden.
        if(hash == null || uri == null){
            mRatingWidget.setVisibility(View.GONE);
            if (mRateItWidget != null) {
                mRateItWidget.setVisibility(View.GONE);
            }
        } else {
            final IRating rating = object.getRating();
            final JsonObject myReview = object.getMyReview();
            boolean showRatingWidget = (rating != null && rating.getRatingsCount() > 0) || myReview != null;

            if(showRatingWidget){
                mRatingWidget.setVisibility(View.VISIBLE);
                if (mRateItWidget != null) {
                    mRateItWidget.setVisibility(View.GONE);
                }

                // Get current rating and ratings count
                float aggregatedRating;
                int ratingCount;

                // With no public ratings but a review of the user's own, the average comes from
                // that review through ModelReview and the count is shown as 1.
                if(rating == null || rating.getRatingsCount() == 0){
                    aggregatedRating = Models.mInstance.getModel(ModelReview.class).getRating(myReview);
                    ratingCount = 1;
                } else {
                    aggregatedRating = rating.getRatingAverage();
                    ratingCount = rating.getRatingsCount();
                }

                mRatingWidget.setData(
                        uri,
                        hash,
                        aggregatedRating,
                        getActivity().getResources().getQuantityString(R.plurals.rating_numbers, ratingCount, ratingCount),
                        title
                );
            } else {
                mRatingWidget.setVisibility(View.GONE);
                if (mRateItWidget != null) {
                    // The values are stored on the view so the click listener set in
                    // onCreateContentView can read them later without capturing a particular
                    // update.
                    mRateItWidget.setTag(R.id.tag_cp_uuid, uri);
                    mRateItWidget.setTag(R.id.tag_object_uuid, hash);
                    mRateItWidget.setTag(R.id.tag_title, title);
                    mRateItWidget.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the click listener and nulling the rating views lets a canister update that
        // arrives after this point return early in initReviewView.
        mActionBarView.removeActionListener(this);
        if (mRateItWidget != null) {
            mRateItWidget.setOnClickListener(null);
        }
        mRateItWidget = null;
        mRatingWidget = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the id of the running action mode, or -1 when none, for onCreateContentView to
        // restore.
        outState.putInt("action_mode_id_extra", mActionMode != null ? mActionMode.getId() : -1);
        outState.putBoolean("was_open_extra", mWasCollectionOpen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before the action bar reference is set, so it is
        // null-checked here.
        if (mActionBarView != null && isVisibleToUser) {
            mActionBarView.setItemsColor(getActivity().getResources().getColor(android.R.color.white));
        }

        if( isVisibleToUser ){
            if (mActionMode == null) {
                 // Paging is set to 3 only when no info action mode is open, because an open one
                 // keeps paging at 0. enableParentPaging still forces 0 when playback is
                 // impossible.
                 enableParentPaging(3);
            }
            // The hint can change while detached, and the statistics call needs an activity.
            if(getActivity() != null) {
                StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_collection);
            }
        }
    }

    @Override
    public void onActionModeStart(final ActionBarView.ActionMode actionMode) {
        // The close button is recolored and wired to finish the mode, which leads to
        // onActionModeFinish.
        if (actionMode.getId() == 1) {
            View btnClose = actionMode.getActionModeView().findViewById(android.R.id.closeButton);

            ((TextView) btnClose).setTextColor(getActivity().getResources().getColor(android.R.color.white));
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticHelper.onNavigation(getContext(), "Up");
                    actionMode.finish();
                }
            });
            // A user-started mode (id -1) animates the drawer and toolbar. A mode restored after
            // recreation snaps straight to its final state. The id is then reset so later starts
            // animate.
            mCollectionDetailsContainer.show(mActionModeId == -1, mActionModeId == -1);
            mToolBarContainer.hide(mActionModeId == -1, mActionModeId == -1);
            mActionModeId = -1;
            // Paging is disabled while the details drawer is open.
            enableParentPaging(0);
        }
    }

    @Override
    public void onActionModeFinish(ActionBarView.ActionMode actionMode) {
        if (actionMode.getId() == 1) {
            // Reverses onActionModeStart with animation and clears mActionMode, so
            // setUserVisibleHint may re-enable paging later.
            mCollectionDetailsContainer.hide(true, true);
            mToolBarContainer.show(true, true);
            mActionMode = null;
            enableParentPaging(3);
        }
    }

    @Override
    public boolean onAction(ActionBarView.ActionItem actionItem) {
        // Returning false leaves every action item unhandled by this fragment.
        return false;
    }

    @Override
    public void onDrawerContainerNewState(DrawerContainer drawerContainer, DrawerContainer.State prevState, DrawerContainer.State newState) {
        // The preview is hidden as soon as the drawer starts showing and comes back only when it
        // is fully hidden. Other states leave it as it is.
        switch (newState) {
            case CHANGE_SHOW:
            case SHOWN:
                mCollectionPreview.setVisibility(View.GONE);
                break;
            case HIDDEN:
                mCollectionPreview.setVisibility(View.VISIBLE);
                break;

        }
    }

    @Override
    protected void addCanisterListeners() {
        // The collection listener is keyed by this fragment's UUID and must be removed with the
        // same UUID.
        mMuseumActivity.addPlayListParentCanisterListener(mCollectionCanisterListener, mCollectionUUID);
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removePlayListParentCanisterListener(mCollectionCanisterListener, mCollectionUUID);
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
    }

    /**
     * Does nothing unless the parent is a MuseumPlayerFlyleafFragment. A collection that can't be
     * played always sends 0, whatever value is requested.
     */
    private void enableParentPaging(int paging) {
        Fragment parent = getParentFragment();
        if (parent instanceof MuseumPlayerFlyleafFragment) {
            ((MuseumPlayerFlyleafFragment) parent).enablePaging(!mCanShowPlayer ? 0 : paging);
        }
    }
}
