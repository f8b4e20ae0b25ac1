/*
 * Shows the last slide of a museum or collection player: the cover image, a closing message, the
 * parent museum title and share, quiz and rate buttons. Three canister listeners are registered
 * through the host museum activity. The collection listener, keyed by the collection UUID, fills
 * most of the slide and ends in showContent or showError. The museum listener supplies the parent
 * museum title, and the playlist listener reveals the quiz once the exhibit list is full. The full
 * closing line sits in a drawer opened by action mode id 1, and that id is saved so the drawer
 * reopens after recreation.
 */
package travel.opas.client.ui.museum.player;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.actionbar.ActionBarView;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;
import travel.opas.client.ui.review.RateDialogFragment;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ShareHelper;

public class MuseumPlayerFinalSlideFragment extends AMuseumProgressFragment
        implements ActionBarView.ActionModeCallback, DrawerContainer.StateListener {

    private static final String LOG_TAG = MuseumPlayerFinalSlideFragment.class.getSimpleName();

    /**
     * Key under which getInstance stores the collection UUID; onCreate reads it back, and the same
     * UUID keys the parent and playlist canister listeners.
     */
    public static final String ARG_COLLECTION_UUID = "collection_uuid";
    private String mCollectionUUID;

    private NetworkImageView mCollectionImage;
    private TextView mClosingLine;
    private TextView mClosingLineFull;
    private String mMuseumTitle;
    private TextView mMuseumTitleView;
    private View mShareButton;
    private View mQuizButton;
    private View mRateButton;
    private View mReadMessageButton;
    /**
     * Drawer holding the full closing line; its state changes drive the visibility of
     * mMainContainer through onDrawerContainerNewState.
     */
    private DrawerContainer mClosingLineContainer;
    private View mMainContainer;
    /**
     * Non-null from the tap that starts the closing-line action mode until onActionModeFinish;
     * onSaveInstanceState stores its id.
     */
    private ActionBarView.ActionMode mActionMode;
    /**
     * Created in onCreateContentView only when absent, then destroyed and nulled in onDestroyView.
     */
    private AErrorStrategy mImageLoadErrorStrategy;
    /**
     * Id of the action mode that was open when state was saved, or -1. It is read in
     * onCreateContentView and consumed in onActionModeStart. While it is not -1, the collection
     * listener restarts the action mode once data has been shown.
     */
    private int mActionModeId = -1;
    private static final String ARG_ACTION_MODE_ID = "action_mode_id_extra";

    /**
     * Arguments survive fragment recreation, so the UUID passed here is still available to
     * onCreate after a restore.
     */
    public static MuseumPlayerFinalSlideFragment getInstance(String collectionUuid) {
        MuseumPlayerFinalSlideFragment fragment = new MuseumPlayerFinalSlideFragment();

        Bundle args = new Bundle();
        args.putString(ARG_COLLECTION_UUID, collectionUuid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built through getInstance; without arguments getArguments()
        // would be null here.
        mCollectionUUID = getArguments().getString(ARG_COLLECTION_UUID);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sends the screen view only if the fragment is already the visible page at attach time;
        // later visibility changes are reported by setUserVisibleHint.
        if (getUserVisibleHint())
            StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_museum_player_final_slide);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Repeats the white item colour from setUserVisibleHint, because that method skips the
        // colour while mActionBarView is still null.
        if (getUserVisibleHint()) {
            mActionBarView.setItemsColor(getActivity().getResources().getColor(android.R.color.white));
        }
    }

    @Override
    protected void addCanisterListeners() {
        // The parent and playlist listeners are keyed by the collection UUID and the museum
        // listener by nothing; removeCanisterListeners must mirror these pairs exactly.
        mMuseumActivity.addPlayListParentCanisterListener(mCollectionCanisterListener, mCollectionUUID);
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
        mMuseumActivity.addPlaylistCanisterListener(mPlaylistCanisterListener, mCollectionUUID);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removePlayListParentCanisterListener(mCollectionCanisterListener, mCollectionUUID);
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
        mMuseumActivity.removePlaylistCanisterListener(mPlaylistCanisterListener, mCollectionUUID);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before the action bar view exists, so the colour is only set when it
        // is non-null.
        if (mActionBarView != null && isVisibleToUser) {
            //White action bar items for the transparent top bar
            mActionBarView.setItemsColor(getActivity().getResources().getColor(android.R.color.white));
        }

        if (isVisibleToUser) {
            // Puts the parent flyleaf back into paging mode 3 each time this slide becomes
            // visible; onActionModeFinish restores the same value. The activity check is needed
            // because the hint may arrive before attach.
            enableParentPaging(3);
            if(getActivity() != null)
                StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_museum_player_final_slide);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated without a root and not attached; the returned view is handed back to the base
        // progress fragment.
        View view = inflater.inflate(R.layout.fragment_museum_player_final_slide, null, false);
        mMainContainer = view.findViewById(R.id.museum_player_main_container);
        mCollectionImage = (NetworkImageView) view.findViewById(android.R.id.icon);
        mClosingLine = (TextView) view.findViewById(R.id.museum_player_ending_message_text);
        mMuseumTitleView = (TextView) view.findViewById(R.id.museum_player_ending_message_collection);
        mShareButton = view.findViewById(R.id.museum_player_share_ending);
        mQuizButton = view.findViewById(R.id.museum_player_quiz_ending);
        mRateButton = view.findViewById(R.id.museum_player_rate_ending);
        mReadMessageButton = view.findViewById(R.id.museum_player_read_closing_line);
        mClosingLineContainer = (DrawerContainer) view.findViewById(R.id.museum_player_ending_quote);
        // The drawer slides from the bottom and starts hidden without animation, so the slide
        // opens with the main container visible. Registering this fragment makes every drawer
        // state change reach onDrawerContainerNewState.
        mClosingLineContainer.setTop(false);
        mClosingLineContainer.setSlideAnimationFactor(0.4f);
        mClosingLineContainer.hide(false);
        mClosingLineContainer.registerStateListener(this);
        mClosingLineFull = (TextView) view.findViewById(R.id.museum_player_ending_quote_text);

        if (mImageLoadErrorStrategy == null)
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());

        mCollectionImage.setErrorStrategy(mImageLoadErrorStrategy);

        // Without saved state this is -1; onSaveInstanceState always writes the key, so a restored
        // value is either a real id or -1.
        mActionModeId = savedInstanceState != null ? savedInstanceState.getInt(ARG_ACTION_MODE_ID) : -1;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Must run before mClosingLineContainer is nulled below; otherwise the registration could
        // not be removed.
        mClosingLineContainer.unregisterStateListener(this);

        mMainContainer = null;
        mClosingLineContainer = null;
        mClosingLineFull = null;
        mCollectionImage = null;
        mClosingLine = null;
        mMuseumTitleView = null;

        // The anonymous click listeners reference this fragment and loaded objects, so they are
        // detached before the views are dropped.
        mShareButton.setOnClickListener(null);
        mShareButton = null;
        mQuizButton.setOnClickListener(null);
        mQuizButton = null;

        mRateButton.setOnClickListener(null);
        mRateButton = null;

        // The check keeps this from failing if the strategy was already released.
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
    }

    /**
     * Only action mode 1 is handled; other ids leave the drawer and paging untouched.
     */
    @Override
    public void onActionModeStart(ActionBarView.ActionMode actionMode) {
        // 1 is the closing line info action mode
        if (actionMode.getId() == 1) {
            // The close button is made white and finishes the action mode, which leads to
            // onActionModeFinish hiding the drawer again.
            TextView closeButton = (TextView) actionMode.getActionModeView().findViewById(android.R.id.closeButton);
            closeButton.setTextColor(getActivity().getResources().getColor(android.R.color.white));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatisticHelper.onNavigation(getContext(),"Up");
                    actionMode.finish();
                }
            });
            //if we are rotating the screen, we need to show drawer without animation
            mClosingLineContainer.show(mActionModeId == -1, !(mActionModeId != -1));
            mActionModeId = -1;

            // Paging mode 0 is set while the drawer is open; onActionModeFinish sets 3 again.
            enableParentPaging(0);
        }
    }

    @Override
    public void onActionModeFinish(ActionBarView.ActionMode actionMode) {
        if (actionMode.getId() == 1) {
            // Clearing mActionMode makes onSaveInstanceState store -1, so a closed drawer is not
            // reopened after rotation.
            mClosingLineContainer.hide(true, true);
            mActionMode = null;

            enableParentPaging(3);
        }
    }

    @Override
    public void onDrawerContainerNewState(DrawerContainer drawerContainer, DrawerContainer.State oldState, DrawerContainer.State newState) {
        // The main container disappears as soon as the drawer starts opening (CHANGE_SHOW) and
        // returns only once the drawer is fully HIDDEN; any other state leaves visibility
        // unchanged.
        switch (newState) {
            case HIDDEN:
                mMainContainer.setVisibility(View.VISIBLE);
                break;
            case CHANGE_SHOW:
            case SHOWN:
                mMainContainer.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the id of the open action mode, or -1 when none is open; onCreateContentView
        // reads it back.
        outState.putInt(ARG_ACTION_MODE_ID, mActionMode != null ? mActionMode.getId() : -1);
    }

    /**
     * Keeps mMuseumTitle current; the share button reads it at click time to include the parent
     * title for collections.
     */
    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            final MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            // Without data nothing changes and no error is shown here; error handling is left to
            // the collection listener.
            if (museumCanister.getData() != null) {
                final String language = museumCanister.getMuseumLanguage();
                final IContent content = museumCanister.getMuseum().getContent(language);

                if (content != null) {

                    mMuseumTitle = content.getTitle();
                    mMuseumTitleView.setText(mMuseumTitle);

                }
            }
        }

        @Override
        public void onAttachedToCanister(ICanister canister) {
            mToken = 0;
            super.onAttachedToCanister(canister);
        }
    };

    /**
     * Main listener for the object keyed by mCollectionUUID; every branch ends in either
     * showContent or showError.
     */
    private SimpleCanisterListener mCollectionCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            final MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            if (museumCanister.getData() != null) {
                final String language = museumCanister.getMuseumLanguage();
                final IMTGObject museum = museumCanister.getMuseum();

                IContent content = museum.getContent(language);

                if (content != null) {

                    IMedia image = content.getFirstImage();

                    if (image != null) {
                        // The image path combines the image UUID with the content provider UUID of
                        // the object.
                        NetworkImagePath imagePath = new NetworkImagePath(image.getUuid(), museum.getContentProvider().getUuid());
                        mCollectionImage.setImagePath(imagePath, 2L);
                    }

                    final String closingString = content.getClosingLine();

                    // An empty or null closing line gives a default message built from the title,
                    // with no line limit and no read-more button. Otherwise the short view is cut
                    // at 3 lines and the drawer holds the full text. Both are parsed from HTML
                    // when possible, with web URLs linkified.
                    if (TextUtils.isEmpty(closingString)) {
                        mClosingLine.setMaxLines(Integer.MAX_VALUE);
                        mClosingLine.setText(getActivity().getString(R.string.museum_collection_default_closing_message, content.getTitle()));
                        mReadMessageButton.setVisibility(View.GONE);
                    } else {
                        mClosingLine.setMaxLines(3);
                        mClosingLine.setText(HtmlHelper.fromHtmlOrOriginal(closingString));
                        HtmlHelper.linkify(mClosingLine, Linkify.WEB_URLS);
                        mClosingLineFull.setText(HtmlHelper.fromHtmlOrOriginal(closingString));
                        HtmlHelper.linkify(mClosingLineFull, Linkify.WEB_URLS);
                        mReadMessageButton.setVisibility(View.VISIBLE);
                        mReadMessageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Starting action mode id 1 calls back into onActionModeStart,
                                // which opens the drawer with animation.
                                mActionMode = mActionBarView.startActionMode(1, MuseumPlayerFinalSlideFragment.this, R.layout.action_mode_info);
                            }
                        });
                    }
                }

                // Only a collection needs the parent museum title, so the museum is requested; for
                // a standalone object the title view is hidden.
                if (museum.isCollection()) {
                    mMuseumActivity.requestMuseum(false);
                } else {
                    mMuseumTitleView.setVisibility(View.GONE);
                }

                // Sharing is hidden for limited, hidden or story-navigation objects.
                if (museum.isLimited() || museum.isHidden() || museum.isStoryNavigation())
                    mShareButton.setVisibility(View.GONE);
                else {
                    mShareButton.setVisibility(View.VISIBLE);
                    mShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getActivity());

                            // Because mMuseumTitle is read at click time, a collection is shared
                            // with its parent title only if the museum listener has delivered it
                            // by then; otherwise the plain share is used.
                            if (museum.isCollection() && mMuseumTitle != null) {
                                ShareHelper.share(museum, mMuseumTitle, language, getActivity(), preferencesHelper.isRentalModeEnabled());
                            } else {
                                ShareHelper.share(museum, language, getActivity(), preferencesHelper.isRentalModeEnabled());
                            }

                        }
                    });
                }

                final JsonObject myReview = museum.getMyReview();
                // The content hash wins over the object hash. Rating needs both a hash and a
                // content URI, so missing content (null URI) hides the button.
                String objectHash = (content != null && content.getHash() != null) ? content.getHash() : museum.getHash();
                String uri = content != null ? content.getUri() : null;
                String title = content != null ? content.getTitle() : null;

                if (objectHash == null || uri == null) {
                    mRateButton.setVisibility(View.GONE);
                } else if (myReview != null) {
                    mRateButton.setVisibility(View.VISIBLE);


                    // URI, hash and title are stored as tags and read back from the clicked view,
                    // not captured from this update.
                    mRateButton.setTag(R.id.rate_dialog_review_uri, uri);
                    mRateButton.setTag(R.id.rate_dialog_hash, objectHash);
                    mRateButton.setTag(R.id.rate_dialog_title, title);
                    mRateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Expiry compares elapsed time with review_block_expiration. Example:
                            // review at local time 1000 ms, expiration 5000 ms, now 7000 ms gives
                            // 6000 >= 5000, which is expired. The dialog then gets URI, hash and
                            // title plus the old rating and text. Before expiry it gets only the
                            // old rating and text.
                            ModelReview model = Models.mInstance.getModel(ModelReview.class);
                            final int rating = model.getRating(myReview);
                            final String text = model.getText(myReview);
                            long localTimeMs = model.getLocalTime(myReview);
                            long timeMs = v.getContext().getResources().getInteger(R.integer.review_block_expiration);
                            long currentTimeMs = System.currentTimeMillis();


                            boolean rateExpired = currentTimeMs - localTimeMs >= timeMs;

                            //if rate expired
                            if (rateExpired) {
                                String reviewReviewUri = (String) v.getTag(R.id.rate_dialog_review_uri);
                                String reviewObjHash = (String) v.getTag(R.id.rate_dialog_hash);
                                String reviewTitle = (String) v.getTag(R.id.rate_dialog_title);

                                RateDialogFragment dialogFragment = RateDialogFragment.newInstance(MuseumPlayerFinalSlideFragment.this, reviewReviewUri, reviewObjHash, rating, text, reviewTitle);
                                dialogFragment.show(getFragmentManager(), "rate_dialog");
                            } else {
                                RateDialogFragment rateDialogFragment = RateDialogFragment.newInstance(MuseumPlayerFinalSlideFragment.this, rating, text);
                                rateDialogFragment.show(getFragmentManager(), "rate_dialog");
                            }
                        }
                    });

                } else {
                    // With no previous review the dialog opens with rating -1 and null text, plus
                    // the tagged URI, hash and title.
                    mRateButton.setVisibility(View.VISIBLE);

                    mRateButton.setTag(R.id.rate_dialog_review_uri, uri);
                    mRateButton.setTag(R.id.rate_dialog_hash, objectHash);
                    mRateButton.setTag(R.id.rate_dialog_title, title);
                    mRateButton.setVisibility(View.VISIBLE);

                    mRateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String reviewReviewUri = (String) v.getTag(R.id.rate_dialog_review_uri);
                            String reviewObjHash = (String) v.getTag(R.id.rate_dialog_hash);
                            String reviewTitle = (String) v.getTag(R.id.rate_dialog_title);

                            RateDialogFragment rateDialogFragment = RateDialogFragment.newInstance(MuseumPlayerFinalSlideFragment
                                    .this, reviewReviewUri, reviewObjHash, -1, null, reviewTitle);

                            rateDialogFragment.show(getFragmentManager(), "rate_dialog");
                        }
                    });
                }

                // Content is shown only after all views are filled, then an action mode that was
                // open before recreation is restarted.
                showContent();
                if (mActionModeId != -1)
                    mActionMode = mActionBarView.startActionMode(1, MuseumPlayerFinalSlideFragment.this, R.layout.action_mode_info);
            } else {
                // Reached whenever the canister has no data; the canister's error is passed to the
                // base class.
                showError(museumCanister.getError());
            }
        }

        @Override
        public void onAttachedToCanister(ICanister canister) {
            mToken = 0;
            super.onAttachedToCanister(canister);
        }
    };

    /**
     * Decides the quiz button from the parent content of the playlist's museum.
     */
    private SimpleCanisterListener mPlaylistCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            final MuseumCanisterFragment.MuseumExhibitsCanister museumExhibitsCanister = (MuseumCanisterFragment.MuseumExhibitsCanister) canister;
            // The parent canister is looked up by the exhibits canister's museum UUID, not by
            // mCollectionUUID.
            final MuseumCanisterFragment.MuseumCanister parentCanister = (MuseumCanisterFragment.MuseumCanister) mMuseumActivity
                    .getPlayListParentCanister(museumExhibitsCanister.getMuseumUUID());

            // Waits until the exhibit list is full and the parent data is loaded; until then the
            // quiz button keeps whatever state it had.
            if (!museumExhibitsCanister.isFull() || parentCanister.getData() == null)
                return;

            final String language = museumExhibitsCanister.getMuseumLanguage();
            final IMTGObject parentObject = parentCanister.getMuseum();
            final IContent parentContent = parentObject.getContent(language);
            // No content for the language also means no quiz, so the button is hidden.
            final IQuiz quiz = parentContent != null ? parentContent.getQuiz() : null;

            if (quiz == null) {
                mQuizButton.setVisibility(View.GONE);
            } else {
                mQuizButton.setVisibility(View.VISIBLE);
                mQuizButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String quizUri = quiz.getUri();
                        IMedia firstImage = parentContent.getFirstImage();

                        QuizActivity.LaunchIntentBuilder intentBuilder = new QuizActivity.LaunchIntentBuilder()
                                .withMode(0)
                                .withContent(parentContent.getUri(), parentContent.getTitle(), firstImage != null ? firstImage.getUri() : null)
                                .withPreloadedObject(parentObject);

                        // A quiz URI is used when present; otherwise the quiz is identified by the
                        // parent object's UUID and content language.
                        if (quizUri != null)
                            intentBuilder.withQuizUri(quizUri);
                        else
                            intentBuilder.withUuidAndLanguage(parentObject.getUuid(), parentContent.getLanguage());

                        // For a collection the museum UUID from the activity is added to the
                        // event; for other objects it is null.
                        StatisticHelper.onOpen(getContext(),  parentObject.getType(),
                                parentContent.getTitle(), parentObject.getUuid(), parentContent.getLanguage(),
                                parentObject.isCollection()? mMuseumActivity.getMuseumUUID() : null, "Quiz", parentContent.isDownloaded(), false);

                        startActivity(intentBuilder.build(getActivity()));
                    }
                });
            }
        }

        @Override
        public void onAttachedToCanister(ICanister canister) {
            mToken = 0;
            super.onAttachedToCanister(canister);
        }
    };


    /**
     * Passes the paging mode to the parent flyleaf fragment, if there is one.
     * @param paging - paging mode
     */
    private void enableParentPaging(int paging) {
        // Does nothing when the parent is not a MuseumPlayerFlyleafFragment, including when there
        // is no parent fragment.
        Fragment parent = getParentFragment();

        if(parent instanceof MuseumPlayerFlyleafFragment)
            ((MuseumPlayerFlyleafFragment) parent).enablePaging(paging);
    }
}
