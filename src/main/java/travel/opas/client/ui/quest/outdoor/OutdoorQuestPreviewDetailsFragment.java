/*
 * Shows the details screen of an outdoor quest before or between play sessions: title,
 * description, images, rating, audio and video buttons, publisher, related links, sponsors,
 * duration, and a combined widget for entering the quest, purchase state and download. Most setup
 * reads the quest through the host activity's playback binder, so when that binder is not yet
 * connected at view creation or resume, the work is deferred to a one-time connection listener.
 * The toolbar menu is rebuilt from scratch from the binder's object whenever bookmark, reset or
 * resume events change what it should show. Review and bookmark canister listeners are registered
 * with the host activity once it exists and removed when the view is destroyed; they update
 * mMyReview and the content's bookmarked flag, then redraw the rating block or menu. Download
 * controller callbacks and the reset dialog's result feed back into updatePDEWidgetState, which
 * derives the widget state from purchase, update, rental and download flags.
 */
package travel.opas.client.ui.quest.outdoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.AModel;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMTGObjectReferenceContent;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.IRating;
import org.tellevik.core2.v1_2.ISponsor;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.utils.ConnectivityUtils;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.data.review.ReviewListCanister;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.record.HistoryManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.PublisherActivity;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.controller.DownloadController;
import travel.opas.client.ui.base.dialog.SendErrorConfirmationDialog;
import travel.opas.client.ui.base.widget.ExpandableTextLayout;
import travel.opas.client.ui.base.widget.IPDEWidget;
import travel.opas.client.ui.base.widget.PDEWidget;
import travel.opas.client.ui.base.widget.PublisherDetailsWidget;
import travel.opas.client.ui.base.widget.RatingWidget;
import travel.opas.client.ui.base.widget.audio.AudioWidget;
import travel.opas.client.ui.base.widget.image_pager.ImagePagerIndicator;
import travel.opas.client.ui.base.widget.image_pager.ImagePagerWidget;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.bookmarks.BookmarksSyncSignInDialog;
import travel.opas.client.ui.download.DownloadCancelConfirmationDialog;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.ui.review.RateDialogFragment;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ShareHelper;
import travel.opas.client.util.ValueFormat;
import travel.opas.client.util.VideoHelper;
import travel.opas.client.util.ViewUtils;

/**
 * Works through the host reference mQuestActivity from the base class and answers two kinds of
 * callback besides the lifecycle: positive and negative clicks from its dialogs, matched by
 * fragment tag, and clicks on every toolbar menu item it creates, because each item is given this
 * fragment as its click listener.
 */
public class OutdoorQuestPreviewDetailsFragment extends AOutdoorQuestFragment implements IDialogListener, MenuItem.OnMenuItemClickListener {
	public static final String LOG_TAG = OutdoorQuestPreviewDetailsFragment.class.getSimpleName();

	/**
	 * Bundle key for the expanded state of the description; prefixing it with the class name keeps
	 * it apart from other keys in the same saved-state bundle.
	 */
	private final static String EXTRA_DESCRIPTION_EXPANDED = OutdoorQuestPreviewDetailsFragment.class.getSimpleName() + "#" + "EXTRA_DESCRIPTION_EXPANDED";

	// Controls.
	private Button mPlayAudioButton;
	/**
	 * The view fields from here down are filled in initViews and set back to null in destroyViews,
	 * so any callback that can arrive after the view is gone has to check them before use.
	 */
	private ImagePagerIndicator mImagePagerIndicator;
	private ImagePagerWidget mImagePagerWidget;
	private PublisherDetailsWidget mPublisherWidget;
	private TextView mPublisherView;
	private RatingWidget mRatingWidget;
	private View mRatingDivider;
	private View mRateItWidget;
	private TextView mDescriptionView;
	private AudioWidget mAudioWidget;
	private ViewGroup mMediaButtonsLayout;
	private Button mWatchVideoButton;
	private ViewGroup mLinksView;
	private TextView mDurationView;
	private LinearLayout mSponsorsItemsContainer;
	private Toolbar mToolbar;

	private ExpandableTextLayout mExpandedDescription;

	// Error strategy.
	protected AErrorStrategy mImageLoadErrorStrategy;

	// Controller.
	private AudioController mAudioController;
	private IPDEWidget mPDEWidget;
	private DownloadController mDownloadViewController;

	// State.
	private boolean mIsRentalModeEnabled;
	/**
	 * Whether the "Full" open statistic has already been sent; it is saved under
	 * "was_quest_open_extra" so a recreated fragment does not report the same opening twice.
	 */
	private boolean mWasQuestOpen;
	/**
	 * True from onSaveInstanceState until the next onResume; the download callbacks check it and
	 * skip showing or dismissing dialogs, since fragment transactions are not allowed once state
	 * has been saved.
	 */
	private boolean mIsStateSaved;

	/**
	 * First entry of the user's own review list as JSON, or null when there is none; it is kept so
	 * that initViews can draw the rating block with it if the review arrived before the views were
	 * created.
	 */
	private JsonObject mMyReview;

	public static OutdoorQuestPreviewDetailsFragment getInstance() {
		return new OutdoorQuestPreviewDetailsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the statistics flag; a fresh start with no saved bundle reads it as false.
		mWasQuestOpen = savedInstanceState != null && savedInstanceState.getBoolean("was_quest_open_extra", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreateView() called");
		return inflater.inflate(R.layout.fragment_quest_details, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each listener added here is removed again in destroyViews, so the activity stops calling
		// into this fragment's views after they are torn down.
		addCanisterListeners();
		setHasOptionsMenu(true);
		// Read once per attach: in rental mode no download controller is built, the widget is
		// forced to the online-only state, and the flag is passed to sharing and statistics.
		mIsRentalModeEnabled = PreferencesHelper.getInstance(getActivity()).isRentalModeEnabled();
	}

	protected void addCanisterListeners() {
		mQuestActivity.addMyReviewCanisterListener(mMyReviewListener);
		mQuestActivity.addBookmarkCanisterListener(mBookmarkCanisterListener);
	}

	protected void removeCanisterListeners() {
		mQuestActivity.removeMyReviewCanisterListener(mMyReviewListener);
		mQuestActivity.removeBookmarkCanisterListener(mBookmarkCanisterListener);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// The bundle is captured by the deferred listener below, so the description's expanded
		// state is still restored when the binder connects later.
		super.onViewCreated(view, savedInstanceState);
		// If quest binder not exist - wait for connection.
		if (mQuestActivity.getPlaybackBinder() == null) {
			mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
				@Override
				public void onPlaybackConnected() {
					// Fragment already detached?
					if (mQuestActivity == null) {
						return;
					}

					initViewAfterCreation(view, savedInstanceState);
				}
			});
		} else {
			initViewAfterCreation(view, savedInstanceState);
		}
	}

	/**
	 * Order matters: initViews assigns mExpandedDescription, so the expanded state can only be
	 * restored after it, and the history record is written once per view creation.
	 */
	private void initViewAfterCreation(View view, Bundle savedInstanceState) {
		IMTGObject questObject = mQuestActivity.getQuestObject();
		initViews(view, questObject);
		if (mExpandedDescription != null && savedInstanceState != null) {
			mExpandedDescription.setExpanded(savedInstanceState.getBoolean(EXTRA_DESCRIPTION_EXPANDED));
		}
		updateHistory(questObject);
	}

	/**
	 * Builds every menu item anew from the binder's current object, so it is safe to call
	 * repeatedly after bookmark, reset or resume changes. The binder is dereferenced without a
	 * check, so callers only reach this once it is connected, and a null toolbar means the view is
	 * gone.
	 */
	private void updateOptionsMenu() {
		if (mToolbar == null) {
			// View is destroyed.
			return;
		}

		// Get menu.
		Menu menu = mToolbar.getMenu();

		// Clear previous values.
		menu.clear();

		// Reset if started.
		IOutdoorQuestBinder playbackBinder = mQuestActivity.getPlaybackBinder();
		// Reset is only offered once the quest has been started; after a reset the rebuild drops
		// it again.
		if (playbackBinder.isStarted()) {
			menu.add(Menu.NONE, R.id.action_reset_quest, Menu.CATEGORY_SYSTEM, R.string.reset) //
					.setOnMenuItemClickListener(this) //
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		// Quiz.
		final IMTGObject mtgObject = playbackBinder.getMtgObject();
		// Quiz, bookmark and language state all come from the first content, the one in the
		// language currently shown.
		final IContent content = mtgObject.getFirstContent();
		if (content.getQuiz() != null) {
			menu.add(Menu.NONE, R.id.action_quiz, Menu.CATEGORY_SYSTEM, R.string.action_quiz) //
			.setIcon(R.drawable.ic_action_quiz) //
			.setOnMenuItemClickListener(this) //
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// Bookmark.
		boolean isBookmarked = content.isBookmarked();
		menu.add(Menu.NONE, R.id.action_bookmark, Menu.CATEGORY_SYSTEM, isBookmarked ? R.string.action_bookmark_delete : R.string.action_bookmark_add) //
		.setIcon(isBookmarked ? R.drawable.ic_action_bookmark_active : R.drawable.ic_action_bookmark) //
		.setOnMenuItemClickListener(this) //
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Sharing is offered only for published objects that are not limited.
		if (mtgObject.isPublished() && !mtgObject.isLimited()) {
			// Share.
			menu.add(Menu.NONE, R.id.action_share, Menu.CATEGORY_SYSTEM, R.string.share) //
			.setIcon(R.drawable.ic_action_share) //
			.setOnMenuItemClickListener(this) //
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// Languages selection.
		Menu subMenu = menu.addSubMenu(Menu.NONE, R.id.action_language, 0, R.string.action_language);
		final String[] languages = mtgObject.getLanguages();
		// Each language item uses its array index as both item id and order; onMenuItemClick maps
		// the id back with languages[id], so the array must keep the same order between building
		// and clicking. For example, with languages {"en", "de"} the second item has id 1 and
		// selecting it picks "de".
		for (int i = 0; i < languages.length; ++i) {
			String language = languages[i];
			Locale loc = new Locale(language);
			// The name is shown in its own language and capitalized, so "de" is listed under the
			// German name of German rather than the English one.
			MenuItem languageItem = subMenu.add(R.id.group_language, i /* itemId */, i /* order */, WordUtils.capitalize(loc.getDisplayName(loc)));
			// Only the item matching the content's current language is checked.
			languageItem.setChecked(language.equals(content.getLanguage()));
			languageItem.setOnMenuItemClickListener(this);
		}
		// Exclusive checking makes the language group act like a radio group with one selected
		// entry.
		subMenu.setGroupCheckable(R.id.group_language, true, true);

		// Directions to Quest.
		final ILocation location = mtgObject.getLocation();
		// Directions are offered only when the object has a usable location.
		if (!LocationUtils.isEmpty(location)) {
			menu.add(Menu.NONE, R.id.action_directions, Menu.CATEGORY_SYSTEM, R.string.action_directions) //
			.setIcon(R.drawable.ic_action_directions) //
			.setOnMenuItemClickListener(this) //
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem itemData) {
		// Get quest data.
		IOutdoorQuestActivity questActivity = mQuestActivity;
		if (questActivity == null) {
			return false;
		}

		// Get quest.
		IMTGObject mtgObject = questActivity.getPlaybackBinder().getMtgObject();
		IContent content = mtgObject.getFirstContent();

		// Language action.
		if (itemData.getGroupId() == R.id.group_language) {
			final String[] languages = mtgObject.getLanguages();
			String selectedLanguage = languages[itemData.getItemId()];
			questActivity.restartWithLanguage(selectedLanguage);

		} else {
			switch (itemData.getItemId()) {
				case R.id.action_directions: {
					final ILocation location = mtgObject.getLocation();
					DirectionsUtils.showDirections(getContext(), location);
					return true;
				}
				case R.id.action_bookmark: {
					// Removing a bookmark deletes the stored record for this uuid and language and
					// clears the in-memory flag, so the rebuilt menu shows the add variant.
					if (content.isBookmarked()) {
						BookmarksManager.getInstance(getActivity()).removeRecord(getActivity(), mtgObject.getUuid(), content.getLanguage());
						content.setBookmarked(false);
					} else {
						// The thumbnail is the first image's uuid, or null when the content has no
						// image.
						String thumb = null;
						IMedia image = content.getFirstImage();
						if (image != null) {
							thumb = image.getUuid();
						}
						ILocation location = mtgObject.getLocation();
						IContentProvider contentProvider = mtgObject.getContentProvider();
						BookmarksManager.getInstance(getActivity()).addRecord(getActivity(), mtgObject.getType(), mtgObject.getUuid(), content.getLanguage(), null,
								content.getTitle(), contentProvider.getUuid(), thumb, location, mtgObject.isQuest());
						content.setBookmarked(true);

						// Show sign in dialog if need to show.
						if (ConnectivityUtils.isOnline(getActivity()) && PreferencesHelper.getInstance(getActivity()).getShouldShowBookmarksAddSignInDialog()) {
							// Set that we already show it.
							PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);

							// Show dialog.
							FragmentManager fm = getFragmentManager();
							String tag = BookmarksSyncSignInDialog.FRAGMENT_TAG;
							// Looking the tag up first keeps a second copy of the dialog from
							// stacking on top of one already shown.
							if (fm.findFragmentByTag(tag) == null) {
								BookmarksSyncSignInDialog.newInstance(this).show(getFragmentManager(), tag);
							}
						}
					}

					// Reinitialize controls.
					updateOptionsMenu();

					return true;
				}
				case R.id.action_quiz: {
					// Get quiz.
					final String language = content.getLanguage();
					IQuiz quiz = content.getQuiz();
					IMedia image = content.getFirstImage();

					// Get uri.
					final String quizUri = quiz.getUri();

					// Prepare builder.
					QuizActivity.LaunchIntentBuilder launchIntentBuilder = //
					new QuizActivity.LaunchIntentBuilder() //
					.withMode(0)
							.withContent(content.getUri(), content.getTitle(), image != null ? image.getUri() : null) //
							.withPreloadedObject(mtgObject) //
							;

					// A quiz that has its own URI is opened by that URI; otherwise it is looked up
					// by the object's uuid and the content language.
					if (quizUri != null) { // Quiz with record.
						launchIntentBuilder.withQuizUri(quizUri);
					} else { // Quiz with content.
						launchIntentBuilder.withUuidAndLanguage(mtgObject.getUuid(), language);
					}

					// Write statistics.
					StatisticHelper.onOpen(getContext(), mtgObject.getType(), content.getTitle(), mtgObject.getUuid(), content.getLanguage(), null, //
							"Quiz", content.isDownloaded(), false);

					// Start activity.
					startActivity(launchIntentBuilder.build(getActivity()));
					return true;
				}
				case R.id.action_share: {
					ShareHelper.share(mtgObject, content.getLanguage(), getActivity(), mIsRentalModeEnabled);
					return true;
				}
				case R.id.action_reset_quest: {
					// Create and show dialog to confirm the quest reset
					ResetQuestConfirmationDialog dialog = new ResetQuestConfirmationDialog();
					// Request code 456 ties the dialog's result to the matching case in
					// onActivityResult.
					dialog.setTargetFragment(OutdoorQuestPreviewDetailsFragment.this, 456);
					dialog.show(getFragmentManager(), "quit_quest_dialog");
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Does nothing once the fragment is detached. Views are looked up before any update method
	 * runs, and mExpandedDescription must be assigned before updateDescriptionView and
	 * updateReferencesViews, which both change its expandability.
	 */
	private void initViews(View view, IMTGObject mtgObject) {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Create image load error strategy.
		mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());

		// Find controls.
		mExpandedDescription = (ExpandableTextLayout) view.findViewById(R.id.quest_description);
		mMediaButtonsLayout = (ViewGroup) view.findViewById(R.id.media_buttons);
		mWatchVideoButton = (Button) view.findViewById(R.id.watch_video_button);
		mAudioWidget = (AudioWidget) view.findViewById(R.id.audio_widget);
		mPlayAudioButton = (Button) view.findViewById(R.id.play_audio_button);
		mPublisherWidget = (PublisherDetailsWidget) view.findViewById(R.id.publisher);
		mPublisherView = (TextView) view.findViewById(R.id.publisher_text);
		mRatingWidget = (RatingWidget) view.findViewById(R.id.quest_rating);
		mRatingDivider = view.findViewById(R.id.quest_rating_divider);
		mRateItWidget = view.findViewById(R.id.rate_it);
		mLinksView = (ViewGroup) view.findViewById(R.id.links);
		mDurationView = (TextView) view.findViewById(R.id.quest_details_length_value);
		mSponsorsItemsContainer = (LinearLayout) view.findViewById(R.id.content_sponsors_list);
		mDescriptionView = (TextView) view.findViewById(R.id.text);

		// Initialize audio widget.
		IContent content = mtgObject.getFirstContent();
		final Intent launchIntent = OutdoorQuestActivity.getLaunchIntent(getActivity(), content.getUri());
		// The controller gets an intent that reopens this quest by content URI, handed to the
		// audio controller along with the widget, object and content language.
		mAudioController = new AudioController(getActivity(), mAudioWidget, mtgObject, content.getLanguage(), launchIntent, null, true, mtgObject);

		// optional header
		((TextView) view.findViewById(android.R.id.title)).setText(content.getTitle());

		// description
		updateDescriptionView(mtgObject);

		// Initialize image pager.  Images.
		mImagePagerWidget = (ImagePagerWidget) view.findViewById(R.id.image_pager_widget);
		// The image pager may be absent from the layout, so sizing, loading and indicator wiring
		// all depend on finding it.
		if (mImagePagerWidget != null) {
			// Set extended size of image pager.
			ViewUtils.setupSizeForLargeIcon(activity, mImagePagerWidget);

			// Load images.
			mImagePagerWidget.load(mtgObject);

			mImagePagerIndicator = (ImagePagerIndicator) view.findViewById(R.id.image_pager_widget_indicator);
			mImagePagerWidget.setIndicator(mImagePagerIndicator);
		}

		// Uses whatever review has already arrived; onMyReviewUpdate redraws this block when a
		// newer one comes in.
		updateReviewView(mtgObject, mMyReview);

		// Audio & Video.
		updateMediaViews(mtgObject);

		// Publisher.
		updatePublisherView(mtgObject);

		// Related.
		updateReferencesViews(mtgObject);

		// Initialize download widget and controller.
		mPDEWidget = (PDEWidget) view.findViewById(R.id.quest_pdewidget);
		mPDEWidget.setOnEnterListener(mOnEnterListener);

		// Set button title according quest state.
		IOutdoorQuestBinder questBinder = mQuestActivity.getPlaybackBinder();
		// Button text follows the binder state: not started gives Start, started and complete
		// gives Results, started but not complete gives Continue.
		mPDEWidget.setOpenButtonText(
				questBinder.isStarted() ? getString(questBinder.isComplete() ? R.string.btn_results : R.string.btn_continue) : getActivity().getString(
						R.string.btn_start));

		//  Download widget shows only if rental server feature disabled.
		if (!mIsRentalModeEnabled) {
			// The controller is created only outside rental mode, which is why destroyViews and
			// the download listeners check it for null.
			mDownloadViewController = new DownloadController(getActivity(), mtgObject.getUuid(), content.getLanguage(), content.getTitle());
			mDownloadViewController.setWidget(mPDEWidget.getDownloadWidget());
			mDownloadViewController.setListener(mDownloadControllerStateListener);
			// Download stays disabled until the controller reports onDownloadEnabled.
			mPDEWidget.setDownloadEnabled(false);
			mPDEWidget.setDownloadEnabled(false);
			mPDEWidget.setOnDownloadListener(mOnDownloadListener);
		}
		// Sets the widget state and sets the button text again from the binder.
		updatePDEWidgetState();

		updateDurationView(mtgObject);
		updateSponsorsView(view, mtgObject);

		// Action bar.
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setTitle(R.string.quest);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticHelper.onNavigation(getContext(), "Up");

				// If not launched from inside the app, start the main activity first.
				// Then finish activity.
				if (!mQuestActivity.isInternalLaunch()) {
					Intent mainIntent = new Intent(getActivity(), MainActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mainIntent);
				}

				getActivity().finish();
			}
		});
		mToolbar = toolbar;

		// Statistic.
		if (!mWasQuestOpen) {
			mWasQuestOpen = true;
			StatisticHelper.onOpen(getActivity(), mtgObject.getType(), content.getTitle(), mtgObject.getUuid(), content.getLanguage(), null, //
					"Full", content.isDownloaded(), mIsRentalModeEnabled);
		}
	}

	/**
	 * An empty or null description hides the whole expandable block. When text exists it starts as
	 * not expandable; updateReferencesViews runs later and turns expandability on when related
	 * links are shown.
	 */
	private void updateDescriptionView(IMTGObject mtgObject) {
		String description = mtgObject.getFirstContent().getDescription();
		if (!TextUtils.isEmpty(description)) {
			// Main fields.
			mDescriptionView.setText(HtmlHelper.fromHtmlOrOriginal(description));

			// Extended fields.
			if (mExpandedDescription != null) {
				mExpandedDescription.setVisibility(View.VISIBLE);
				mExpandedDescription.setTextExpandable(false);
			}

		} else {
			// Extended fields.
			if (mExpandedDescription != null) {
				mExpandedDescription.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When there is no publisher, neither publisher view is touched and both keep their layout's
	 * visibility. Both views lead to the publisher screen through the listeners below.
	 */
	private void updatePublisherView(IMTGObject mtgObject) {
		// Get publisher.
		final IPublisher publisher = mtgObject.getPublisher();
		if (publisher != null) {
			// Large.
			PublisherDetailsWidget publisherWidget = mPublisherWidget;
			if (publisherWidget != null) {
				publisherWidget.setListener(mPublisherDetailsWidgetListener);
				publisherWidget.enable(mtgObject.getUuid(), publisher);
			}

			// Text.
			View publisherTextView = mPublisherView;
			if (publisherTextView != null) {
				publisherTextView.setVisibility(View.VISIBLE);
				mPublisherView.setText(publisher.getName());
				mPublisherView.setOnClickListener(mPublisherViewOnClickListener);
			}
		}
	}

	/**
	 * Hides the whole rating block when neither a hash nor a content URI is available. It shows
	 * the rating widget when the object has at least one rating or the user has their own review;
	 * otherwise it shows a rate-it invitation.
	 */
	private void updateReviewView(IMTGObject mtgObject, JsonObject myReview) {
		if (mRatingWidget == null) {
			return;
		}

		IContent content = mtgObject.getFirstContent();
		// Get hash from first content, or from the object if the content has none.
		String uuid = content.getHash() != null ? content.getHash() : mtgObject.getHash();
		String uri = content.getUri();
		String title = content.getTitle();

		if (uuid == null || uri == null) {
			// Hide whole block.
			mRatingDivider.setVisibility(View.GONE);
			mRatingWidget.setVisibility(View.GONE);
			if (mRateItWidget != null) {
				mRateItWidget.setVisibility(View.GONE);
			}
			return;
		}

		IRating rating = mtgObject.getRating();

		// Example: 12 ratings with no own review shows the widget; 0 ratings with an own review
		// also shows it; 0 ratings and no review falls through to the invitation.
		boolean showRatingWidget = (rating != null && rating.getRatingsCount() > 0) || myReview != null;

		if (showRatingWidget) { // Has any ratings.

			// Hide logo and rating on rating widget.
			mRatingWidget.findViewById(R.id.logo).setVisibility(View.GONE);
			mRatingWidget.findViewById(R.id.rating).setVisibility(View.GONE);

			mRatingWidget.setVisibility(View.VISIBLE);
			if (mRateItWidget != null) {
				mRateItWidget.setVisibility(View.GONE);
			}

			float rate;
			int ratingsCount;
			// Without server ratings, the only rating is the user's own, so its value is shown
			// with a count of 1; otherwise the server's average and count are used, for example
			// 4.3 from "12".
			if (rating == null || rating.getRatingsCount() == 0) {
				rate = Models.mInstance.getModel(ModelReview.class).getRating(myReview);
				ratingsCount = 1;
			} else {
				rate = rating.getRatingAverage();
				ratingsCount = rating.getRatingsCount();
			}
			mRatingWidget.setData(uri, uuid, rate, Integer.toString(ratingsCount), title);
		} else {
			// Hide rating widget.
			mRatingWidget.setVisibility(View.GONE);

			// Show invitation to rate
			if (mRateItWidget != null) {
				// The values are stored as tags and read back on click, so the listener sees the
				// values from the latest update.
				mRateItWidget.setTag(R.id.tag_uri, uri);
				mRateItWidget.setTag(R.id.tag_uuid, uuid);
				mRateItWidget.setTag(R.id.tag_title, title);

				// Hide logo.
				mRateItWidget.findViewById(R.id.logo).setVisibility(View.GONE);

				mRateItWidget.setVisibility(View.VISIBLE);
				mRateItWidget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tagUri = (String) v.getTag(R.id.tag_uri);
						String tagUuid = (String) v.getTag(R.id.tag_uuid);
						String tagTitle = (String) v.getTag(R.id.tag_title);
						RateDialogFragment.newInstance(OutdoorQuestPreviewDetailsFragment.this, tagUri, tagUuid, -1, null, tagTitle)
								.show(getFragmentManager(), "rate_dialog");
					}
				});
			}
		}
	}

	/**
	 * The surrounding button row is hidden only when the content has neither audio nor video.
	 */
	private void updateMediaViews(IMTGObject mtgObject) {
		final IContent content = mtgObject.getFirstContent();

		// Play audio button.
		final IMedia audio = content.getFirstAudio();
		if (audio != null) {
			mPlayAudioButton.setVisibility(View.VISIBLE);
			mPlayAudioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playAudio();
				}
			});
		} else {
			mPlayAudioButton.setVisibility(View.GONE);
		}

		// Watch video button.
		final IMedia video = content.getFirstVideo();
		if (video != null) {
			mWatchVideoButton.setVisibility(View.VISIBLE);
			mWatchVideoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					watchVideo(video);
				}
			});

		} else {
			mWatchVideoButton.setVisibility(View.GONE);
		}

		if (audio == null && video == null) {
			mMediaButtonsLayout.setVisibility(View.GONE);
		} else {
			mMediaButtonsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts playback only when nothing is playing; a second press while audio runs just shows a
	 * toast. It does nothing if the controller was destroyed with the view.
	 */
	private void playAudio() {
		Log.v(LOG_TAG, "playAudio() called");
		if (mAudioController != null) {
			if (!mAudioController.isPlaying()) {
				mAudioController.startAudio();
			} else {
				Toast.makeText(getActivity(), R.string.toast_audio_is_already_playing, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void watchVideo(final IMedia media) {
		Log.v(LOG_TAG, "watchVideo() called");

		// Fill content.
		final IMTGObject mtgObject = mQuestActivity.getPlaybackBinder().getMtgObject();

		// Check whether maybe we have constraints.
		if (!media.isOfflineAvailable() && !Tankers.mInstance.isNetworkLoadingAllowed()) {
			// Blocked - show dialog.
			showPlayingBlockDialog();
		} else { // Not blocked - play.
			IContent content = mtgObject.getFirstContent();
			VideoHelper.launchVideo(getActivity(), mtgObject, content, media, null);
		}
	}

	/**
	 * Not cancelable, so the user has to press the single button to close it.
	 */
	private void showPlayingBlockDialog() {
		Log.d(LOG_TAG, "Show playing blocked dialog");
		new AlertDialog.Builder(getActivity()) //
		.setMessage(R.string.dialog_playing_blocked_text) //
		.setTitle(R.string.dialog_playing_blocked_title) //
		.setPositiveButton(R.string.video_view_error_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}) //
		.setCancelable(false) //
		.setIcon(R.drawable.ic_dialog_alert) //
		.show();
	}

	/**
	 * With no references the links section is hidden. With references, the container is cleared
	 * first so repeated calls do not duplicate cards, and the description is made expandable.
	 */
	private void updateReferencesViews(IMTGObject mtgObject) {
		final IContent content = mtgObject.getFirstContent();
		if (!content.getReferences().isEmpty()) {
			List<IMTGObjectReference> references = content.getReferences();

			// Related museums and tours.
			if (mLinksView != null) {
				View linksTitle = mLinksView.findViewById(R.id.links_title);
				LinearLayout linksContainer = (LinearLayout) mLinksView.findViewById(R.id.related_references_links_list);

				linksContainer.removeAllViews();
				linksTitle.setVisibility(View.VISIBLE);
				fillLinksContainer(references, linksContainer, content.getLanguage());
				mLinksView.setVisibility(View.VISIBLE);

				mExpandedDescription.setTextExpandable(true);
			} else {
				Log.e(LOG_TAG, "Links widget not found");
			}
		} else {
			if (mLinksView != null) {
				mLinksView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each card is inflated without attaching and then added explicitly, once per reference and in
	 * list order.
	 */
	private void fillLinksContainer(List<IMTGObjectReference> references, LinearLayout container, String language) {
		Context context = getActivity();

		if (context != null) {
			// Get layout inflater.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			for (IMTGObjectReference reference : references) {
				// Inflate view.
				ViewGroup linkView = (ViewGroup) inflater.inflate(R.layout.list_item_link_card, container, false);

				// Fill view.
				fillOneLinkView(context, linkView, reference, language);

				// Add view.
				container.addView(linkView);
			}
		} else {
			Log.e(LOG_TAG, "Context is null");
		}
	}

	/**
	 * Looks up the reference's content in the current language; when there is none, only an error
	 * is logged and the card stays unfilled.
	 */
	private void fillOneLinkView(Context context, ViewGroup linkView, IMTGObjectReference reference, final String language) {
		// Get content.
		IMTGObjectReferenceContent content = reference.getContent(language);

		if (content != null) {
			TextView titleView = (TextView) linkView.findViewById(android.R.id.title);
			TextView subTitleView = (TextView) linkView.findViewById(R.id.category);

			// Fill title view.
			titleView.setText(content.getTitle());

			// Fill subtitle view.
			if (reference.isMuseum()) {
				subTitleView.setText(R.string.museum);
			} else if (reference.isQuest()) {
				subTitleView.setText(R.string.quest);
			} else if (reference.isTour()) {
				subTitleView.setText(IMTGObjectUtils.getNameByTourCategory(reference.getCategory()));
			}

			// Load image.
			IMedia firstImage = content.getFirstImage();
			if (firstImage != null) {
				NetworkImageView imageView = (NetworkImageView) linkView.findViewById(android.R.id.icon);
				imageView.setErrorStrategy(mImageLoadErrorStrategy);
				// The image path is built from the image uuid and the reference's own content
				// provider, not the quest's.
				imageView.setImagePath(new NetworkImagePath(firstImage.getUuid(), reference.getContentProvider().getUuid()), 0L);
			}

			// The reference is kept as a tag and read back in the click handler.
			linkView.setTag(reference);
			linkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentActivity activity = getActivity();
					if (activity != null) {
						// Get link object.
						IMTGObjectReference reference = (IMTGObjectReference) v.getTag();
						if (reference.isMuseum()) { // Detect museum link.
							Intent intent = MuseumActivity.getLaunchIntent(activity, reference.getUuid(), language, true);
							startActivity(intent);
						} else if (reference.isTour()) { // if tour.
							// Tours and quests are opened by a content URI made from the default
							// model's scheme, the current request authority, the reference uuid
							// and the language, while museums open directly by uuid.
							AModel model = Models.ensureModelDefault(Model1_2.class);
							RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(activity);
							String authority = builder.getCurrentAuthority();
							Uri contentUri = UrisModel1_2.getContentUri(model.getScheme(), authority, reference.getUuid(), language);
							Intent intent = OutdoorTourActivity.getLaunchIntent(activity, contentUri.toString());
							startActivity(intent);
						} else if (reference.isQuest()) { // if quest.
							AModel model = Models.ensureModelDefault(Model1_2.class);
							RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(activity);
							String authority = builder.getCurrentAuthority();
							Uri contentUri = UrisModel1_2.getContentUri(model.getScheme(), authority, reference.getUuid(), language);
							Intent intent = OutdoorQuestActivity.getLaunchIntent(activity, contentUri.toString());
							startActivity(intent);
						} else { // only museums, tours and quests are supported
							Log.e(LOG_TAG, "Unknown link type " + reference.getType());
						}
					} else {
						Log.e(LOG_TAG, "Context is null");
					}
				}
			});
		} else {
			Log.e(LOG_TAG, "Reference content not found, uuid=%s language=%s", reference.getUuid(), language);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// From here on fragment transactions are allowed again, so the download dialogs may be
		// shown.
		mIsStateSaved = false;

		// If quest binder not exist - wait for connection.
		if (mQuestActivity.getPlaybackBinder() == null) {
			// Same deferral as in onViewCreated: the menu needs the binder, so rebuilding waits
			// for the connection when it is missing.
			mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
				@Override
				public void onPlaybackConnected() {
					// Fragment already detached?
					if (mQuestActivity == null) {
						return;
					}
					// Reinitialize controls.
					updateOptionsMenu();
				}
			});
		} else {
			// Reinitialize controls.
			updateOptionsMenu();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Result of the reset confirmation dialog. On OK the binder is reset, the menu is
			// rebuilt without the reset item, and the button goes back to Start.
			case 456: { // Reset quest
				if (resultCode == Activity.RESULT_OK) {
					IPlaybackBinder playbackBinder = mQuestActivity.getPlaybackBinder();
					if (playbackBinder != null) {
						playbackBinder.reset();
						updateOptionsMenu();
						mPDEWidget.setOpenButtonText(getActivity().getString(R.string.btn_start));
					}
				}
				break;
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(LOG_TAG, "onSaveInstanceState() called");
		super.onSaveInstanceState(outState);

		// Set before anything else can run, so download callbacks arriving after this point skip
		// their dialogs.
		mIsStateSaved = true;
		if (mExpandedDescription != null) {
			outState.putBoolean(EXTRA_DESCRIPTION_EXPANDED, mExpandedDescription.isExpanded());
		}
		outState.putBoolean("was_quest_open_extra", mWasQuestOpen);
	}

	/**
	 * Chooses the widget state in priority order: not paid first, then an available update, then
	 * online-only for rental mode, and otherwise the download state. It returns early when the
	 * host, the quest object or the widget is missing.
	 */
	private void updatePDEWidgetState() {
		if (mQuestActivity == null) {
			return;
		}

		// Get quest object.
		IMTGObject questMTGObject = mQuestActivity.getQuestObject();
		if (questMTGObject == null) {
			return;
		}

		if (mPDEWidget != null) {
			IContent firstContent = questMTGObject.getFirstContent();
			if (firstContent != null) {
				if (questMTGObject.canBePurchased() && !questMTGObject.isPurchased()) {
					mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_NOT_PAID);
				} else {
					// 1 - update available.
					if (firstContent.getUpdateState() == 1) {
						mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_UPDATE_AVAILABLE);
					} else {
						if (mIsRentalModeEnabled) {
							mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_ONLINE_ONLY);
						} else {
							IPDEWidget.PDEWidgetState state;
							// Download states 1, 2 and 3 all show downloading, 4 shows offline,
							// and 0 or any unlisted value shows online; for example, state 2 maps
							// to CONTENT_DOWNLOADING.
							switch (firstContent.getDownloadState()) {
								case 0:
									state = IPDEWidget.PDEWidgetState.CONTENT_ONLINE;
									break;
								case 1:
								case 2:
								case 3:
									state = IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING;
									break;
								case 4:
									state = IPDEWidget.PDEWidgetState.CONTENT_OFFLINE;
									break;
								default:
									state = IPDEWidget.PDEWidgetState.CONTENT_ONLINE;
									break;
							}
							mPDEWidget.setState(state);
						}
					}
				}

				// Set button title according quest state.
				IOutdoorQuestBinder questBinder = mQuestActivity.getPlaybackBinder();
				mPDEWidget.setOpenButtonText(
						questBinder.isStarted() ? getString(questBinder.isComplete() ? R.string.btn_results : R.string.btn_continue) : getActivity().getString(
								R.string.btn_start));
			}
		}
	}

	/**
	 * Hidden when the duration is zero or negative. With a positive distance the text is the
	 * duration followed by the distance in parentheses; otherwise it is the duration alone.
	 */
	private void updateDurationView(IMTGObject mtgObject) {
		FragmentActivity activity = getActivity();
		if (mDurationView != null) {
			int duration = mtgObject.getDuration();
			if (duration > 0) {
				int dist = mtgObject.getDistance();
				if (dist > 0) {
					mDurationView.setText(String.format("%s (%s)", ValueFormat.durationToString(activity, duration), ValueFormat.distanceToString(activity, dist)));
				} else {
					mDurationView.setText(ValueFormat.durationToString(activity, duration));
				}
				mDurationView.setVisibility(View.VISIBLE);
			} else {
				mDurationView.setVisibility(View.GONE);
			}
		}
	}

	private void updateSponsorsView(View rootView, IMTGObject mtgObject) {
		if (mSponsorsItemsContainer != null) {
			// Get sponsors.
			List<ISponsor> sponsors = mtgObject.getSponsors();
			// Cleared on every call so redrawing does not duplicate sponsor rows; the title is
			// visible only when at least one sponsor exists.
			mSponsorsItemsContainer.removeAllViews();

			// Add sponsors.
			if (sponsors != null && !sponsors.isEmpty()) {
				rootView.findViewById(R.id.content_sponsors_title).setVisibility(View.VISIBLE);
				for (final ISponsor sponsor : sponsors) {
					// Inflate view.
					View itemView = LayoutInflater.from(mSponsorsItemsContainer.getContext()).inflate(R.layout.sponsor_item,
							mSponsorsItemsContainer, false);

					// Get views.
					final TextView titleView = (TextView) itemView.findViewById(android.R.id.title);
					final NetworkImageView logoView = (NetworkImageView) itemView.findViewById(android.R.id.icon);

					// Fill title.
					titleView.setText(sponsor.getName());

					// Load logo.
					final IMedia logo = sponsor.getLogo();
					if (logo != null) {
						NetworkImagePath logoPath = new NetworkImagePath(logo.getUuid(), mtgObject.getContentProvider().getUuid());
						// Logos are requested without a resolution suffix and with a png
						// extension, using the quest's content provider.
						logoPath.setUseResolution(false);
						logoPath.setFileExt("png");
						logoView.setImagePath(logoPath, 0L);
					}

					// Open web site.
					if (sponsor.getWebsite() != null) {
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = sponsor.getWebsite();
								Intent openInBrowser = new Intent(Intent.ACTION_VIEW);
								openInBrowser.setData(Uri.parse(!url.startsWith("http://") && !url.startsWith("https://") ? String.format("http://%s", url) : url));

								try {
									startActivity(openInBrowser);
								} catch (ActivityNotFoundException e) {
									Log.w(LOG_TAG, "unable to start activity intent = %s", openInBrowser.toString());
								}
							}
						});
					}

					// Add view.
					mSponsorsItemsContainer.addView(itemView);
				}
			} else {
				rootView.findViewById(R.id.content_sponsors_title).setVisibility(View.GONE);
			}
		}
	}

	/*************************************************************************************************************
	 * Dialogs callback.
	 ************************************************************************************************************/
	@Override
	public void doNegativeClick(String tag) {
	}

	@Override
	public void doPositiveClick(String tag) {
		// Dialogs are matched by their fragment tag: the download cancel confirmation confirms the
		// cancel on the controller, and the sign-in dialog starts the auth request using the
		// activity's result listener.
		if ("download_cancel_confirmation_dialog".equals(tag)) {
			mDownloadViewController.cancelConfirmed();
		} else if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(tag)) {
			// Set that we already show it.
			PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
			AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, getAuthResultListener());
		}
	}

	private IAuthResultListener getAuthResultListener() {
		return mQuestActivity.getAuthResultsListener();
	}

	@Override
	public void onDestroyView() {
		Log.v(LOG_TAG, "onDestroyView() called");
		super.onDestroyView();
		destroyViews();
	}

	/**
	 * Canister listeners are removed first so no late update reaches views that are about to be
	 * nulled; controllers and widgets with their own cleanup are destroyed before their fields are
	 * cleared.
	 */
	private void destroyViews() {
		removeCanisterListeners();

		// Remove controls.
		mPlayAudioButton = null;
		mImagePagerIndicator = null;
		mPublisherWidget = null;
		mPublisherView = null;
		mRatingWidget = null;
		mRateItWidget = null;
		mRatingDivider = null;
		mDescriptionView = null;
		mAudioWidget = null;
		mMediaButtonsLayout = null;
		mWatchVideoButton = null;
		mLinksView = null;
		mDurationView = null;
		mSponsorsItemsContainer = null;
		mToolbar = null;
		// Destroy controllers.
		if (mAudioController != null) {
			mAudioController.destroy();
			mAudioController = null;
		}
		if (mExpandedDescription != null) {
			mExpandedDescription.destroy();
			mExpandedDescription = null;
		}
		if (mImagePagerWidget != null) {
			mImagePagerWidget.destroy();
			mImagePagerWidget = null;
		}

		// Destroy error strategy.
		if (mImageLoadErrorStrategy != null) {
			mImageLoadErrorStrategy.destroy();
			mImageLoadErrorStrategy = null;
		}
		// Widget listeners are cleared so the widget no longer calls back into this fragment after
		// the view is gone.
		if (mPDEWidget != null) {
			mPDEWidget.setOnDownloadListener(null);
			mPDEWidget.setOnEnterListener(null);
			mPDEWidget.setOnPurchaseListener(null);
			// The download controller is not created in rental mode.
			if (mDownloadViewController != null) {
				mDownloadViewController.destroy();
				mDownloadViewController = null;
			}
			mPDEWidget = null;
		}
	}

	/*************************************************************************************************************
	 * Listeners.
	 ************************************************************************************************************/
	private PublisherDetailsWidget.PublisherDetailsWidgetListener mPublisherDetailsWidgetListener = new PublisherDetailsWidget.PublisherDetailsWidgetListener() {
		@Override
		public void onPublisherDetailsWidgetClick() {
			IOutdoorQuestActivity activity = OutdoorQuestPreviewDetailsFragment.this.mQuestActivity;
			Activity currentActivity = (Activity) activity;
			if (currentActivity != null) {
				// Get quest.
				IMTGObject questObject = activity.getPlaybackBinder().getMtgObject();
				IPublisher publisher = questObject.getPublisher();

				// Start activity.
				if (publisher != null) {
					currentActivity.startActivity(PublisherActivity.getLaunchIntent(currentActivity, publisher.getUuid(), questObject.getFirstContent().getLanguage()));
				}
			}
		}
	};

	/**
	 * Same action as the publisher widget listener, for the plain text line.
	 */
	private View.OnClickListener mPublisherViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IOutdoorQuestActivity activity = OutdoorQuestPreviewDetailsFragment.this.mQuestActivity;
			Activity currentActivity = (Activity) activity;
			if (currentActivity != null) {
				// Get quest.
				IMTGObject questObject = activity.getPlaybackBinder().getMtgObject();
				IPublisher publisher = questObject.getPublisher();

				// Start activity.
				if (publisher != null) {
					currentActivity.startActivity(PublisherActivity.getLaunchIntent(currentActivity, publisher.getUuid(), questObject.getFirstContent().getLanguage()));
				}
			}
		}
	};

	/**
	 * Entering from the widget hands control to the host activity to start the quest.
	 */
	private IPDEWidget.OnEnterListener mOnEnterListener = new IPDEWidget.OnEnterListener() {
		@Override
		public void onEnter() {
			mQuestActivity.startQuest();
		}
	};

	private DownloadController.DownloadControllerStateListener mDownloadControllerStateListener = new DownloadController.DownloadControllerStateListener() {
		@Override
		public void onDownloadStart() {
			Log.v(LOG_TAG, "onDownloadStart() called");
			if (mDownloadViewController != null) {
				if (mDownloadViewController.isDownloadActive()) {
					mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING);
				}
			}
		}

		@Override
		public void onDownloadError(final DownloadController.DownloadErrorType errorType) {
			Log.v(LOG_TAG, "onDownloadError() called. errorType = %s", errorType.toString());
			// Show text msg.
			Context context = getActivity();
			if (context != null) {
				if (errorType == DownloadController.DownloadErrorType.DOWNLOAD_ERROR) {
					Toast.makeText(context, R.string.toast_error_downloading, Toast.LENGTH_LONG).show();
				} else if (errorType == DownloadController.DownloadErrorType.DOWNLOAD_ERROR_NO_SPACE) {
					Toast.makeText(context, R.string.toast_error_downloading_no_space, Toast.LENGTH_LONG).show();
				} else {
					if (!mIsStateSaved) {
						IMTGObject questMTGObject = mQuestActivity.getQuestObject();
						if (questMTGObject != null) {
							IContent firstContent = questMTGObject.getFirstContent();
							SendErrorConfirmationDialog.newInstance(context.getString(R.string.dialog_error_importing_title),
									context.getString(R.string.dialog_error_importing_text), firstContent != null ? firstContent.getTitle() : null).show(
									getFragmentManager(), "send_error_confirmation_dialog");
						}
					} else {
						Log.w(LOG_TAG, "Cannot show error");
					}
				}

				// Set state.
				updatePDEWidgetState();

			} else {
				Log.w(LOG_TAG, "Context is not accessible");
			}
		}

		@Override
		public void onDownloadFinish(boolean success) {
			Log.v(LOG_TAG, "onDownloadFinish() called. success = %s", Boolean.toString(success));

			// A successful download restarts the host activity so the quest is reloaded; a failed
			// one only recomputes the widget state.
			if (success) {
				IOutdoorQuestActivity activity = mQuestActivity;
				if (activity != null) {

					// Restart activity.
					activity.restartActivity();
				}
			} else {
				updatePDEWidgetState();
			}
		}

		@Override
		public void onDownloadEnabled() {
			// The matching step to the setDownloadEnabled(false) call made when the controller was
			// created.
			Log.v(LOG_TAG, "onDownloadEnabled() called");
			mPDEWidget.setDownloadEnabled(true);
		}

		@Override
		public void showDownloadCancelDialog() {
			// Skipped after state is saved, and shown only when no copy with the same tag already
			// exists.
			if (mIsStateSaved) {
				return;
			}
			FragmentManager fm = getFragmentManager();
			if (fm.findFragmentByTag("download_cancel_confirmation_dialog") == null) {
				DownloadCancelConfirmationDialog.newInstance(OutdoorQuestPreviewDetailsFragment.this).show(fm, "download_cancel_confirmation_dialog");
			}
		}

		@Override
		public void removeCancelDialog() {
			// Skipped after state is saved, and it only dismisses a cancel dialog that is actually
			// showing.
			if (mIsStateSaved) {
				return;
			}
			FragmentManager fm = getFragmentManager();
			DialogFragment downloadCancelConfirmationDialog = (DialogFragment) fm.findFragmentByTag("download_cancel_confirmation_dialog");
			if (downloadCancelConfirmationDialog != null) {
				downloadCancelConfirmationDialog.dismiss();
			}
		}

		@Override
		public void onUpdateCheckingStart() {
			Log.v(LOG_TAG, "onDownloadStart() called");
			if (mDownloadViewController != null) {
				if (mDownloadViewController.isDownloadActive()) {
					mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING);
				}
			}
		}

		@Override
		public void onUpdateCheckingFinish() {
			Log.v(LOG_TAG, "onUpdateCheckingFinish() called.");
			updatePDEWidgetState();
		}
	};

	private IPDEWidget.OnDownloadListener mOnDownloadListener = new IPDEWidget.OnDownloadListener() {
		@Override
		public void onDownload() {
			Log.v(LOG_TAG, "onDownload() called");
			if (mDownloadViewController != null) {
				// The three true flags are passed through to the controller unchanged.
				mDownloadViewController.startDownload(true, true, true);
			} else {
				Log.e(LOG_TAG, "Download controller is null");
			}
		}

		@Override
		public void onCheckUpdate() {
			if (mDownloadViewController != null) {
				mDownloadViewController.startUpdateChecking();
			} else {
				Log.e(LOG_TAG, "Download controller is null");
			}
		}
	};

	/**
	 * An error or empty result passes null on, which clears mMyReview and redraws the rating block
	 * without an own review.
	 */
	private SimpleCanisterListener mMyReviewListener = new SimpleCanisterListener(false /* uiThread */) {
		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
			super.onCanisterUpdated(canister, token, fetchExtras);
			IDataRoot myReviewRoot = null;

			if (!canister.hasError()) {
				// If success - get data.
				if (canister.hasData()) {
					ReviewListCanister reviewCanister = (ReviewListCanister) canister;
					myReviewRoot = reviewCanister.getData();
				}
			}

			// Handle review data.
			onMyReviewUpdate(myReviewRoot);
		}
	};

	/**
	 * The quest counts as bookmarked when the bookmark query returns at least one row. The flag is
	 * written onto the binder's first content and the menu is rebuilt, waiting for the binder
	 * connection if it is not there yet.
	 */
	private SimpleCanisterListener mBookmarkCanisterListener = new SimpleCanisterListener(false) {
		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
			super.onCanisterUpdated(canister, token, fetchExtras);

			boolean isBookmarked = false;
			DataRootCanister bookmarkCanister = (DataRootCanister) canister;
			if (bookmarkCanister.hasData()) {
				IDataRoot root = bookmarkCanister.getData();
				isBookmarked = root.getListSize() > 0;
			}

			final boolean markBookmarked = isBookmarked;
			IPlaybackBinder binder = OutdoorQuestPreviewDetailsFragment.this.mQuestActivity.getPlaybackBinder();
			if (binder == null) { // if binder isn't ready - wait for connect.
				mQuestActivity.addPlaybackConnectionOneTimeListener(new IOutdoorQuestActivity.IPlaybackConnectionListener() {
					@Override
					public void onPlaybackConnected() {
						if (mQuestActivity == null) {
							return;
						}
						mQuestActivity.getPlaybackBinder().getMtgObject().getFirstContent().setBookmarked(markBookmarked);
						updateOptionsMenu();
					}
				});
			} else {
				binder.getMtgObject().getFirstContent().setBookmarked(markBookmarked);
				updateOptionsMenu();
			}
		}
	};

	/**
	 * Adds a history record each time the view is set up, with a null content provider uuid or
	 * thumbnail when these are missing.
	 */
	private void updateHistory(IMTGObject mtgObject) {
		// Get content.
		IContent content = mtgObject.getFirstContent();

		// Get content provider uuid.
		IContentProvider contentProvider = mtgObject.getContentProvider();
		String contentProviderUuid = contentProvider != null ? contentProvider.getUuid() : null;

		// Get thumb uuid.
		String thumbUuid = null;
		IMedia thumb = content.getFirstImage();
		if (thumb != null) {
			thumbUuid = thumb.getUuid();
		}

		// Add record to history.
		HistoryManager.getInstance(getActivity()).addRecord(getActivity(), //
				mtgObject.getType(), //
				mtgObject.getUuid(), //
				content.getLanguage(), //
				null /* draftUuid */, //
				content.getTitle(), //
				contentProviderUuid, //
				thumbUuid, //
				null);
	}

	/**
	 * Stores only the first element of the review list as a JSON object; an empty or null list
	 * clears it. It then redraws the rating block, unless the host or quest object is gone.
	 */
	private void onMyReviewUpdate(IDataRoot myReview) {
		IOutdoorQuestActivity activity = mQuestActivity;

		if (activity == null) {
			return;
		}

		IMTGObject questObject = activity.getQuestObject();
		if (questObject == null) {
			return;
		}

		// Handle review.
		if (myReview != null && myReview.getListSize() > 0) {
			mMyReview = myReview.getDataAsList(JsonElement.class).get(0).getAsJsonObject();
		} else {
			mMyReview = null;
		}

		updateReviewView(questObject, mMyReview);
	}
}
