/*
 * Shows one playlist entry of the museum player. It is created with its arguments, embeds an
 * ExhibitDetailsFragment child, and fills the title, image slideshow, info button and quiz button
 * whenever the playlist canister delivers data. addCanisterListeners and removeCanisterListeners
 * attach the listener to the canister keyed by the playlist parent UUID, and the listener reads
 * the list element at mPosition. Changes in visibility start and stop the slideshow and report an
 * exhibit open once per visible period, guarded by mWasExhibitOpened, which survives state saving.
 * Purchase-access checks go to the parent fragment when it implements IMuseumPurchasePoliceman.
 */
package travel.opas.client.ui.museum.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.widget.ImageAnimator;
import travel.opas.client.ui.museum.IMuseumPurchasePoliceman;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.Log;

/**
 * This fragment hosts the child fragment ExhibitDetailsFragment with exhibit links and details
 * <p>
 * This fragment has arguments: playlist parent uuid, parent uri (for quiz), parent title (for quiz), parent cover image (for quiz)
 * and exhibit position in playlist
 *
 * @see ExhibitDetailsFragment
 */
public class ExhibitPageFragment extends AMuseumProgressFragment implements IMuseumPurchasePoliceman {
    /**
     * Tag used by the Log.e calls in the quiz click handler.
     */
    private static final String LOG_TAG = ExhibitPageFragment.class.getSimpleName();

    /**
     * Argument keys carry the class simple name as a prefix, while the UUID and position keys
     * below are plain literals shared by getInstance and onCreate.
     */
    private final static String EXTRA_PLAYLIST_PARENT_URI = ExhibitPageFragment.class.getSimpleName() + "#EXTRA_PLAYLIST_PARENT_URI";
    private final static String EXTRA_PLAYLIST_PARENT_TITLE = ExhibitPageFragment.class.getSimpleName() + "#EXTRA_PLAYLIST_PARENT_TITLE";
    private final static String EXTRA_PLAYLIST_PARENT_IMAGE_URI = ExhibitPageFragment.class.getSimpleName() + "#EXTRA_PLAYLIST_PARENT_IMAGE_URI";

    /**
     * Read from the arguments in onCreate; selects the playlist canister the listener attaches to
     * and is passed along to every statistics call.
     */
    private String mPlayListParentUUID;
    /**
     * Bound in onCreateContentView and released in onDestroyView, so it is null outside the view's
     * lifetime; setUserVisibleHint and onSaveInstanceState check for that.
     */
    private ImageAnimator mImageAnimator;
    /**
     * True once the open has been reported for the current visible period; cleared whenever the
     * fragment becomes invisible and stored under "was_open_extra".
     */
    private boolean mWasExhibitOpened;
    /**
     * Rebuilt on each canister update that has content, so it stays null until data first arrives
     * and onExhibitOpen does nothing before then.
     */
    private IExhibitStatisticHelper mExhibitStatisticHelper;
    /**
     * Index of this exhibit in the playlist; updates are ignored while the list is still shorter
     * than this.
     */
    private int mPosition;
    /**
     * Made visible only when the content has a quiz, otherwise hidden on each update.
     */
    private View mQuizButton;

    @Override
    public void onDestroyView() {
        // After the view is destroyed getView() returns null, so the canister listener skips its
        // work and never touches the released animator.
        super.onDestroyView();
        if (mImageAnimator != null) {
            mImageAnimator.destroy();
            mImageAnimator.setImageOpenListener(null);
            mImageAnimator = null;
        }
    }

    /**
     * Puts every value into the arguments so they survive recreation; the three parent values are
     * handed to the details child and to the quiz launcher.
     */
    public static ExhibitPageFragment getInstance(final String playListParentUUID, final int position, final String parentUri, final String parentTitle, final String parentCoverImageUri) {
        ExhibitPageFragment fragment = new ExhibitPageFragment();
        Bundle args = new Bundle();
        args.putString("playlist_parent_uuid_extra", playListParentUUID);
        args.putInt("position_extra", position);
        args.putString(EXTRA_PLAYLIST_PARENT_URI, parentUri);
        args.putString(EXTRA_PLAYLIST_PARENT_TITLE, parentTitle);
        args.putString(EXTRA_PLAYLIST_PARENT_IMAGE_URI, parentCoverImageUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Assumes arguments are present, so the fragment must be built through getInstance.
        mPlayListParentUUID = arguments.getString("playlist_parent_uuid_extra");
        mPosition = arguments.getInt("position_extra");
        // Restoring the flag stops a recreated, still-visible page from reporting the same open a
        // second time.
        mWasExhibitOpened = savedInstanceState != null ? savedInstanceState.getBoolean("was_open_extra", false) : false;
    }

    @Override
    public boolean onContentRequest(final IMTGObject object, final int purchaseRequestSource) {
        boolean result = true;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof IMuseumPurchasePoliceman)
            result = ((IMuseumPurchasePoliceman) parentFragment).onContentRequest(object, purchaseRequestSource);
        return result;
    }

    /**
     * Does nothing until the first canister update has built the helper.
     */
    public void onExhibitOpen() {
        if (mExhibitStatisticHelper != null)
            mExhibitStatisticHelper.onExhibitOpen();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // The flag is cleared before the open check, so a page reports again each time it returns:
        // visible reports and sets it true, hidden resets it, visible again reports again.
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            mWasExhibitOpened = false;
        }
        if (!mWasExhibitOpened && isVisibleToUser) {
            onExhibitOpen();
        }
        // Only an animator that already holds images is started or stopped.
        if (mImageAnimator != null && mImageAnimator.hasImages()) {
            if (isVisibleToUser)
                mImageAnimator.start();
            else
                mImageAnimator.stop();
        }
    }

    @Override
    protected View onCreateContentView(final LayoutInflater inflater, final Bundle savedInstanceState) {
        // Inflated without a parent; the base class places the returned view.
        View view = inflater.inflate(R.layout.fragment_museum_exhibit, null, false);

        // Only layouts that contain the container frame host the details child, which is added
        // under the tag "exhibit_links_fragment".
        if (view.findViewById(R.id.fragment_container_frame_layout) != null) {
            Bundle args = getArguments();
            String parentUri = args.getString(EXTRA_PLAYLIST_PARENT_URI);
            String parentTitle = args.getString(EXTRA_PLAYLIST_PARENT_TITLE);
            String parentCoverImageUri = args.getString(EXTRA_PLAYLIST_PARENT_IMAGE_URI);

            getChildFragmentManager().beginTransaction()
                                     .replace(R.id.fragment_container_frame_layout, ExhibitDetailsFragment.getInstance(mPlayListParentUUID, mPosition, parentUri, parentTitle, parentCoverImageUri), "exhibit_links_fragment")
                                     .commit();
        }

        mImageAnimator = (ImageAnimator) view.findViewById(R.id.exhibit_player_image_animator);
        // Brings back the slideshow state stored by onSaveInstanceState under
        // "image_animator_extra".
        if (savedInstanceState != null && savedInstanceState.containsKey("image_animator_extra")) {
            final Bundle savedState = savedInstanceState.getBundle("image_animator_extra");
            mImageAnimator.restoreInstanceState(savedState);
        }
        mQuizButton = view.findViewById(R.id.exhibit_quiz_button);
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore whether this visible period was already reported.
        outState.putBoolean("was_open_extra", mWasExhibitOpened);
        if (mImageAnimator != null) {
            outState.putBundle("image_animator_extra", mImageAnimator.saveInstanceState());
        }
    }

    @Override
    protected void addCanisterListeners() {
        // Listens to the canister for this page's playlist parent only; removeCanisterListeners
        // must pass the same UUID.
        mMuseumActivity.addPlaylistCanisterListener(mPlayListListener, mPlayListParentUUID);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removePlaylistCanisterListener(mPlayListListener, mPlayListParentUUID);
    }

    /**
     * Every update rebuilds this page's content from the exhibit at mPosition.
     */
    private SimpleCanisterListener mPlayListListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(final ICanister canister) {
            // Resets the inherited token to zero before the superclass handles the attach, so each
            // attach starts from a zero token.
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(@NonNull final ICanister canister, final long token, final Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            // Assumes the canister registered for playlists is a MuseumExhibitsCanister.
            MuseumCanisterFragment.MuseumExhibitsCanister playListCanister = (MuseumCanisterFragment.MuseumExhibitsCanister) canister;
            // Skips the update when there is no data yet or the view is already destroyed.
            if (playListCanister.getData() != null && getView() != null) {
                final String language = playListCanister.getMuseumLanguage();
                final IDataRoot data = playListCanister.getData();
                // For example, with mPosition 5 and a list of 3 elements, it returns before any
                // view change, including setContentShown.
                if (mPosition >= data.getListSize()) {
                    // looks like required exhibit not ready yet
                    return;
                }
                // Reads the raw JSON element at mPosition and converts it through the 1.2 model.
                final IMTGObject mtgObject = Models.ensureModel(data.getModel(), Model1_2.class)
                                                   .getMTGObject(data.getListElement(JsonElement.class, mPosition));

                final View view = getView();
                final TextView title = (TextView) view.findViewById(android.R.id.title);
                final View infoButton = view.findViewById(R.id.exhibit_player_info_button);
                final View errorImageView = view.findViewById(R.id.exhibit_error_view);

                // Content for the museum language may be missing; then no fields are filled, but
                // the content view is still shown below.
                final IContent content = mtgObject.getContent(language);
                if (content != null) {
                    final IMedia image = content.getFirstImage();
                    final String imageUuid = image != null ? image.getUuid() : null;
                    final IContentProvider contentProvider = mtgObject.getContentProvider();
                    // The slideshow needs both a content provider and a first image; otherwise the
                    // error view replaces it. It then shows all story images, not just the first
                    // one.
                    if (contentProvider != null && imageUuid != null) {
                        mImageAnimator.setVisibility(View.VISIBLE);
                        errorImageView.setVisibility(View.GONE);
                        mImageAnimator.setContentProviderUUID(contentProvider.getUuid());
                        mImageAnimator.setImages(content.getStoryImages());
                        // Starts only when visible, matching what setUserVisibleHint does later.
                        if (getUserVisibleHint()) {
                            mImageAnimator.start();
                        }
                        // Image opens are counted only for exhibits, with the source "Images".
                        mImageAnimator.setImageOpenListener(new ImageAnimator.ImageOpenListener() {
                            @Override
                            public void onImageOpen() {
                                if (mtgObject.isExhibit()) {
                                    StatisticHelper.onOpen(getContext(), mtgObject.getType(), content.getTitle(), mtgObject.getUuid(),
                                        content.getLanguage(), mPlayListParentUUID, "Images", content.isDownloaded(), false);
                                }
                            }
                        });
                    } else {
                        mImageAnimator.setVisibility(View.GONE);
                        errorImageView.setVisibility(View.VISIBLE);
                    }

                    // Exhibits with a location get their number and title formatted together;
                    // collections and museums show the introduction label; anything else shows its
                    // plain title.
                    if (title != null) {
                        final ILocation location = mtgObject.getLocation();
                        if (mtgObject.isExhibit() && location != null)
                            title.setText(HtmlHelper.fromHtmlOrOriginal(
                                getActivity().getString(R.string.museum_exhibit_title_format_string, location.getNumber(), content.getTitle())));
                        else if (mtgObject.isCollection() || mtgObject.isMuseum())
                            title.setText(R.string.introduction);
                        else
                            title.setText(content.getTitle());
                    }

                    // statistic helper
                    mExhibitStatisticHelper = new IExhibitStatisticHelper() {
                        @Override
                        public void onExhibitOpen() {
                            // Reports only for exhibits and only once per visible period. It uses
                            // the object and content of the update that built it, so a later
                            // update replaces the helper.
                            if (mMuseumActivity != null && !mWasExhibitOpened && mtgObject.isExhibit()) {
                                mWasExhibitOpened = true;
                                mMuseumActivity.onExhibitOpen(content.getTitle(), mtgObject.getUuid(), language, mPlayListParentUUID, content.isDownloaded());
                            }
                        }
                    };
                    // Handles the case where the page became visible before data arrived, when
                    // onExhibitOpen was still a no-op.
                    if (getUserVisibleHint())
                        mExhibitStatisticHelper.onExhibitOpen();

                    // info button opens the exhibit details
                    final View.OnClickListener detailsListener = new View.OnClickListener() {
                        // Assumes the parent fragment is a MuseumPlayerFragment.
                        @Override
                        public void onClick(final View v) {
                            ((MuseumPlayerFragment) getParentFragment()).showExhibitDetails();
                        }
                    };

                    if (infoButton != null) {
                        infoButton.setOnClickListener(detailsListener);
                    }
                    // The quiz button appears only when the current content has a quiz.
                    final IQuiz quiz = content.getQuiz();
                    if (quiz != null) {
                        mQuizButton.setVisibility(View.VISIBLE);
                        mQuizButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                boolean hasAccess;
                                Fragment parentFragment = getParentFragment();
                                // Checks access at click time with request source 3; without a
                                // policeman parent, access is granted.
                                if (parentFragment != null && parentFragment instanceof IMuseumPurchasePoliceman) {
                                    hasAccess = ((IMuseumPurchasePoliceman) parentFragment).onContentRequest(mtgObject, 3);
                                } else {
                                    hasAccess = true;
                                }
                                if (hasAccess) {
                                    // Reads the quiz again at click time, so the launch uses the
                                    // content captured by this update.
                                    final IQuiz quiz = content.getQuiz();
                                    if (quiz != null) {
                                        final FragmentActivity context = ExhibitPageFragment.this.getActivity();
                                        if (context != null) {
                                            // The button's transition name is used for the
                                            // shared-element animation and passed to the quiz
                                            // screen as its enter transition.
                                            final String sharedQuizViewTransitionName = mQuizButton.getTransitionName();
                                            ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                                getActivity(),
                                                mQuizButton, sharedQuizViewTransitionName);
                                            final String language = content.getLanguage();

                                            final String uri = quiz.getUri();

                                            Bundle args = getArguments();
                                            String parentUri = args.getString(ExhibitPageFragment.EXTRA_PLAYLIST_PARENT_URI);

                                            String parentTitle = args.getString(ExhibitPageFragment.EXTRA_PLAYLIST_PARENT_TITLE);

                                            String parentCoverImageUri = args.getString(ExhibitPageFragment.EXTRA_PLAYLIST_PARENT_IMAGE_URI);
                                            // The quiz is given the content's URI, title and first
                                            // image, the already loaded object, and the parent
                                            // context from the arguments.
                                            QuizActivity.LaunchIntentBuilder launchIntentBuilder = new QuizActivity.LaunchIntentBuilder()
                                                .withMode(0)
                                                .withContent(content.getUri(), content.getTitle(), image != null ? image.getUri() : null)
                                                .withPreloadedObject(mtgObject)
                                                .withContext(parentUri, parentTitle, parentCoverImageUri);
                                            launchIntentBuilder.withEnterTransition(sharedQuizViewTransitionName);
                                            // A quiz URI is preferred; without one, the quiz is
                                            // found by the object UUID and the content language.
                                            if (uri != null) {
                                                launchIntentBuilder.withQuizUri(uri);
                                            } else {
                                                launchIntentBuilder.withUuidAndLanguage(mtgObject.getUuid(), language);
                                            }
                                            StatisticHelper.onOpen(context, mtgObject.getType(), content.getTitle(), mtgObject.getUuid(), content.getLanguage(),
                                                mPlayListParentUUID, "Quiz", content.isDownloaded(), false);
                                            // The click is recorded with the source "Quiz" before
                                            // the activity starts.
                                            getActivity().startActivity(launchIntentBuilder.build(getActivity()), activityOptionsCompat.toBundle());
                                        } else {
                                            Log.e(LOG_TAG, "Context is null");
                                        }
                                    } else {
                                        Log.e(LOG_TAG, "Content quiz for the language %s not found", language);
                                    }
                                }
                            }
                        });
                    } else {
                        mQuizButton.setVisibility(View.GONE);
                    }
                }
            } else if (getContentView() != null) {
                // Data is missing, so the base class shows its empty state instead.
                setContentEmpty(true);
            }
            // Reached after every update that has data or none, so progress gives way to content
            // whether or not anything was filled.
            if (getContentView() != null)
                setContentShown(true);
        }
    };

    /**
     * Represents methods for exhibit tracking
     */
    private interface IExhibitStatisticHelper {
        /**
         * Called from onExhibitOpen and right after each canister update while the page is
         * visible.
         */
        void onExhibitOpen();
    }
}
