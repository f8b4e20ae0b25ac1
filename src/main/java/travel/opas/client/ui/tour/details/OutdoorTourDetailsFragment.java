/*
 * Shows the details screen of an outdoor tour inside the host playback activity and handles its
 * toolbar actions, downloads, purchases, reviews, sponsors and ads. The host's object canister
 * delivers the tour JSON, and the canister listener parses it into mTour. Views are built once,
 * and only after both the tour and the playback binder are available, whichever of the two arrives
 * second. Later updates compare the new data with the previous content and the remembered purchase
 * flags, and refresh only the PDE widget, options menu or review views that changed. Download
 * controller callbacks feed back into the widget state, and a separate listener combines consent
 * status with ad-free data to decide whether an ad is shown.
 */
package travel.opas.client.ui.tour.details;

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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.IRating;
import org.tellevik.core2.v1_2.ISponsor;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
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
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.purchase.sync.SyncPurchaseServiceKt;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.record.HistoryManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.PublisherActivity;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.controller.DownloadController;
import travel.opas.client.ui.base.dialog.SendErrorConfirmationDialog;
import travel.opas.client.ui.base.widget.ExpandableTextLayout;
import travel.opas.client.ui.base.widget.IPDEWidget;
import travel.opas.client.ui.base.widget.MTGObjectLinksWidget;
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
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.feature.ad.UserConsentCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.outdoor.AOutdoorProgressFragment;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackActivity;
import travel.opas.client.ui.purchase.PurchaseIsBeingCompletedDialogKt;
import travel.opas.client.ui.review.RateDialogFragment;
import travel.opas.client.ui.tour.playback.dialog.ResetTourConfirmationDialog;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ShareHelper;
import travel.opas.client.util.ValueFormat;
import travel.opas.client.util.VideoHelper;
import travel.opas.client.util.ViewUtils;

public class OutdoorTourDetailsFragment extends AOutdoorProgressFragment<ITourPlaybackBinder> implements IDialogListener, MenuItem.OnMenuItemClickListener,
		IOutdoorPlaybackActivity.IPlaybackCreationListener, MTGObjectErrorFragment.IMTGObjectErrorFragmentListener {
	private static final String LOG_TAG = OutdoorTourDetailsFragment.class.getSimpleName();
	public static final String FRAGMENT_TAG = OutdoorTourDetailsFragment.class.getSimpleName();

	/**
	 * Bundle key for the description's expanded flag, prefixed with the class name to keep it
	 * distinct from other keys in the same bundle.
	 */
	private static final String EXTRA_DESCRIPTION_EXPANDED = OutdoorTourDetailsFragment.class.getSimpleName() + "#EXTRA_DESCRIPTION_EXPANDED";

	/**
	 * Created in initViews and released in destroyViews, so it is null before views exist;
	 * playAudio checks for that.
	 */
	private AudioController mAudioController;

	private ImagePagerWidget mImagePagerWidget;
	private ImagePagerIndicator mImagePagerIndicator;
	private MTGObjectLinksWidget mLinksWidget;
	private ExpandableTextLayout mExpandedDescription;
	private Toolbar mToolbar;

	private IPDEWidget mPDEWidget;

	/**
	 * Stays null in rental mode, because initViews creates it only when rental mode is off.
	 */
	private DownloadController mDownloadViewController;

	protected AErrorStrategy mImageLoadErrorStrategy;

	private AdView mAdView;

	private View mAdViewDivider;

	/**
	 * Read once in onActivityCreated. It decides whether a download controller exists and whether
	 * the widget shows the online-only state, and it is passed on when sharing.
	 */
	private boolean mIsRentalModeEnabled;

	/**
	 * Set in onSaveInstanceState and cleared in onResume. While it is true, dialogs and error
	 * fragments are skipped, since fragment transactions committed after state is saved throw
	 * IllegalStateException.
	 */
	private boolean mIsStateSaved;
	private View mContentView;

	/**
	 * Makes initViewAfterCreation build views once per view lifecycle, even though the
	 * playback-created callback and every canister update can both call it; reset in
	 * onDestroyView.
	 */
	private boolean mViewsInitialized;

	/**
	 * Latest tour parsed from the object canister, and null until the first update arrives. View
	 * building and the options menu read its first content without a null check.
	 */
	private IMTGObject mTour;

	public static OutdoorTourDetailsFragment getInstance() {
		return new OutdoorTourDetailsFragment();
	}

	/**
	 * The layout is inflated into mContentView, but the view returned comes from the base class;
	 * onViewCreated then hands mContentView over through setContentView, so it must already exist
	 * by then.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreateView() called");
		mContentView = inflater.inflate(R.layout.fragment_outdoor_tour_details, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Registers the canister and playback-creation listeners; onDestroyView removes both sets, so
	 * each view lifecycle adds and removes exactly one set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		addCanisterListeners();
		mIsRentalModeEnabled = PreferencesHelper.getInstance(getActivity()).isRentalModeEnabled();
		mPlaybackActivity.addPlaybackCreationListener(this);
	}

	/**
	 * Builds views when the tour arrived before playback was created; the canister listener covers
	 * the opposite order by building views once a binder exists.
	 */
	@Override
	public void onPlaybackCreated() {
		if (mTour != null) {
			setContentShown(true);
			initViewAfterCreation(mContentView, null);
			updateOptionsMenu();
		}
	}

	@Override
	public void onPlaybackCreationError(PlaybackError playbackError) {
		// maps the playback error code to the error fragment UI mode
		int errorCode = 2;
		// Translates the playback error code into the error fragment's UI mode: code 1 stays 1,
		// code 2 becomes 3, and any other code keeps the default 2. For example, code 2 leads to
		// MTGObjectErrorFragment.getInstance(3).
		switch (playbackError.mErrorCode) {
			case 1:
				errorCode = 1;
				break;
			case 2:
				errorCode = 3;
				break;
		}
		// Skipped after state is saved, because swapping in the error fragment uses the child
		// fragment manager.
		if (!mIsStateSaved) {
			setContentEmpty(false, true);
			setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(errorCode));
			setContentShown(true);
			updateOptionsMenu();
		}
	}

	/**
	 * One mUserConsentListener instance receives both consent and ad-free nudge data, and tells
	 * them apart by canister type.
	 */
	protected void addCanisterListeners() {
		mPlaybackActivity.addMTGObjectCanisterListener(mMTGObjectCanisterListener);
		mPlaybackActivity.addUserConsentCanisterListener(mUserConsentListener);
		mPlaybackActivity.addAdFreeNudgeDataListener(mUserConsentListener);
	}

	/**
	 * Mirrors addCanisterListeners and is called from destroyViews, so the host stops delivering
	 * data once the view is gone.
	 */
	protected void removeCanisterListeners() {
		mPlaybackActivity.removeMTGObjectCanisterListener(mMTGObjectCanisterListener);
		mPlaybackActivity.removeUserConsentListener(mUserConsentListener);
		mPlaybackActivity.removeAddFreeNudgeDataListener(mUserConsentListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setContentView(mContentView);
		// The ad view and divider may be missing from the layout, hence the null checks here and
		// wherever they are used.
		mAdView = mContentView.findViewById(R.id.ad_view);
		mAdViewDivider = mContentView.findViewById(R.id.divider3);
		if (mAdView != null) {
			Context context = view.getContext().getApplicationContext();
			// Uses the application context, which outlives the activity, and passes the tour ad
			// unit id string to the statistics listener.
			mAdView.setAdListener(new StatisticHelper.StatisticAdListener(context, context.getString(R.string.ad_mob_tour_unit_id)));
		}
	}

	@Override
	public void onRefresh() {
		// A refresh restarts the whole host activity rather than reloading the data in place.
		mPlaybackActivity.restartActivity();
	}

	/**
	 * The early return also keeps updateHistory from adding a record on every later canister
	 * update; it adds one only per view build.
	 */
	private void initViewAfterCreation(View view, Bundle savedInstanceState) {
		if (mViewsInitialized) {
			return;
		}
		initViews(view);
		if (mExpandedDescription != null && savedInstanceState != null) {
			mExpandedDescription.setExpanded(savedInstanceState.getBoolean(EXTRA_DESCRIPTION_EXPANDED));
		}
		updateHistory(mTour);
		mViewsInitialized = true;
	}

	/**
	 * Rebuilds the menu from scratch (cleared first), so items follow the current binder,
	 * bookmark, publish and location state. Returns early until initViews has assigned mToolbar,
	 * for example when onResume runs before data arrives.
	 */
	private void updateOptionsMenu() {
		if (mToolbar == null) {
			return;
		}

		final Menu optionsMenu = mToolbar.getMenu();
		optionsMenu.clear();

		ITourPlaybackBinder tourPlaybackBinder = mPlaybackActivity.getPlaybackBinder();
		// Reset is offered only after tour playback has started.
		if (tourPlaybackBinder != null && tourPlaybackBinder.isStarted()) {
			optionsMenu.add(Menu.NONE, R.id.action_reset, Menu.CATEGORY_SECONDARY, R.string.reset).setOnMenuItemClickListener(this)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		IContent firstContent = mTour.getFirstContent();

		if (firstContent.getQuiz() != null) {
			optionsMenu.add(Menu.NONE, R.id.action_quiz, Menu.CATEGORY_SECONDARY, R.string.action_quiz).setIcon(R.drawable.ic_action_quiz)
					.setOnMenuItemClickListener(this).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// Title and icon both follow the bookmark flag; onMenuItemClick toggles the flag and calls
		// this method again to redraw.
		final boolean isBookmarked = firstContent.isBookmarked();
		optionsMenu.add(Menu.NONE, R.id.action_bookmark, Menu.CATEGORY_SECONDARY, isBookmarked ? R.string.action_bookmark_delete : R.string.action_bookmark_add)
				.setIcon(isBookmarked ? R.drawable.ic_action_bookmark_active : R.drawable.ic_action_bookmark).setOnMenuItemClickListener(this)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// only published and not limited tours can be shared

		if (mTour.isPublished()) {
			if (!mTour.isLimited()) {
				optionsMenu.add(Menu.NONE, R.id.action_share, Menu.CATEGORY_SECONDARY, R.string.share).setIcon(R.drawable.ic_action_share)
						.setOnMenuItemClickListener(this).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}

		// Each language item's id is its index in getLanguages(), and onMenuItemClick uses that
		// index to look the code back up. For example, with {"en","de"} the second item has id 1,
		// and clicking it restarts with "de".
		SubMenu subMenu = optionsMenu.addSubMenu(Menu.NONE, R.id.action_language, 0, R.string.action_language);
		String[] languages = mTour.getLanguages();
		for (int i = 0; i < languages.length; i++) {
			String lang = languages[i];
			// Each name is shown in its own language and capitalized, so "de" is listed as
			// "Deutsch" whatever the device locale is.
			Locale locale = new Locale(lang);
			MenuItem item = subMenu.add(R.id.action_language_group, i, i, WordUtils.capitalize(locale.getDisplayName(locale)));
			item.setChecked(lang.equals(firstContent.getLanguage()));
			item.setOnMenuItemClickListener(this);
		}
		// An exclusive checkable group, so only the item whose code matches the current content
		// language appears checked.
		subMenu.setGroupCheckable(R.id.action_language_group, true, true);

		// Directions are offered only when the tour has a non-empty location.
		if (!LocationUtils.isEmpty(mTour.getLocation())) {
			optionsMenu.add(Menu.NONE, R.id.action_directions, Menu.CATEGORY_SECONDARY, R.string.action_directions).setIcon(R.drawable.ic_action_directions)
					.setOnMenuItemClickListener(this).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * Returns false without the host, so the click is not consumed; each handled action returns
	 * true.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (mPlaybackActivity == null) {
			return false;
		}
		IContent firstContent = mTour.getFirstContent();
		// Language items are recognized by their group, because their item ids are plain indexes
		// rather than action ids.
		if (item.getGroupId() == R.id.action_language_group) {
			String language = mTour.getLanguages()[item.getItemId()];
			mPlaybackActivity.restartWithLanguage(language);
		} else {
			switch (item.getItemId()) {
				case R.id.action_bookmark:
					if (firstContent.isBookmarked()) {
						// Removal passes the tour uuid and content language. The local flag is
						// then flipped so the menu redraw shows the new state without waiting for
						// a reload.
						BookmarksManager.getInstance(getActivity()).removeRecord(getActivity(), mTour.getUuid(), firstContent.getLanguage());
						firstContent.setBookmarked(false);
					} else {
						String imageUuid;
						IMedia firstImage = firstContent.getFirstImage();
						// The bookmark image uuid is null when the content has no image.
						imageUuid = firstImage != null ? firstImage.getUuid() : null;
						ILocation location = mTour.getLocation();
						BookmarksManager.getInstance(getActivity())
								.addRecord(getActivity(), mTour.getType(), mTour.getUuid(), firstContent.getLanguage(), null, firstContent.getTitle(),
										mTour.getContentProvider().getUuid(), imageUuid, location, mTour.isQuest());
						firstContent.setBookmarked(true);
						// The sign-in prompt appears only while online and only once: the
						// preference is cleared before showing it, and the tag lookup prevents a
						// second copy if one is already on screen.
						if (ConnectivityUtils.isOnline(getActivity()) && PreferencesHelper.getInstance(getActivity()).getShouldShowBookmarksAddSignInDialog()) {
							PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
							if (getFragmentManager().findFragmentByTag(BookmarksSyncSignInDialog.FRAGMENT_TAG) == null) {
								BookmarksSyncSignInDialog.newInstance(this).show(getFragmentManager(), BookmarksSyncSignInDialog.FRAGMENT_TAG);
							}
						}
					}
					updateOptionsMenu();
					return true;
				case R.id.action_share:
					ShareHelper.share(mTour, firstContent.getLanguage(), getActivity(), mIsRentalModeEnabled);
					return true;
				case R.id.action_directions:
					DirectionsUtils.showDirections(getContext(), mTour.getLocation());
					return true;
				case R.id.action_quiz:
					String objectLanguage = firstContent.getLanguage();
					IQuiz quiz = firstContent.getQuiz();
					IMedia firstImage = firstContent.getFirstImage();
					// launch quiz
					String quizUri = quiz.getUri();
					QuizActivity.LaunchIntentBuilder quizLaunchBuilder = new QuizActivity.LaunchIntentBuilder()
							.withMode(0)
							.withContent(firstContent.getUri(), firstContent.getTitle(), firstImage != null ? firstImage.getUri() : null)
							.withPreloadedObject(mTour);
					// A quiz URI is preferred; without one, the quiz activity gets the tour uuid
					// and language instead.
					if (quizUri != null) {
						quizLaunchBuilder.withQuizUri(quizUri);
					} else {
						quizLaunchBuilder.withUuidAndLanguage(mTour.getUuid(), objectLanguage);
					}
					StatisticHelper.onOpen(getContext(), mTour.getType(), firstContent.getTitle(), mTour.getUuid(), firstContent.getLanguage(), null, "Quiz",
							firstContent.isDownloaded(), false);
					startActivity(quizLaunchBuilder.build(getActivity()));
					return true;
				case R.id.action_reset:
					// Request code 333 returns in onActivityResult, which resets playback only
					// when the dialog result is RESULT_OK.
					ResetTourConfirmationDialog
							.newInstance(this, 333)
							.show(getFragmentManager(), "reset_tour_confirmation_dialog");
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds every detail view from mTour and returns early if the fragment is detached. Order
	 * matters: the description comes before the references, because updateReferencesViews
	 * overrides the expandable flag that updateDescriptionView clears. mToolbar is assigned last,
	 * and that is what lets updateOptionsMenu run.
	 */
	private void initViews(View view) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Created on each view build, given to the links widget and released in destroyViews.
		mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());

		mExpandedDescription = view.findViewById(R.id.more_info);
		mLinksWidget = view.findViewById(R.id.detail_links_widget);
		mLinksWidget.setImageErrorStrategy(mImageLoadErrorStrategy);

		IContent tourContent = mTour.getFirstContent();

		// The audio controller receives an intent that relaunches the tour activity for this
		// content's URI.
		Intent launchIntent = OutdoorTourActivity.getLaunchIntent(getActivity(), tourContent.getUri());

		mAudioController = new AudioController(getActivity(), (AudioWidget) view.findViewById(R.id.audio_widget), mTour, tourContent.getLanguage(), launchIntent, null,
				true, mTour);
		TextView titleView = view.findViewById(android.R.id.title);
		titleView.setText(tourContent.getTitle());
		updateDescriptionView(mTour);

		mImagePagerWidget = view.findViewById(R.id.image_pager);
		// The image pager is optional in the layout; the indicator is only looked up when the
		// pager exists.
		if (mImagePagerWidget != null) {
			ViewUtils.setupSizeForLargeIcon(activity, mImagePagerWidget);
			mImagePagerWidget.load(mTour);
			mImagePagerIndicator = view.findViewById(R.id.image_pager_indicator);
			mImagePagerWidget.setIndicator(mImagePagerIndicator);
		}

		updateReviewView(mTour);

		updateMediaViews(mTour);

		updatePublisherView(mTour);

		updateReferencesViews(mTour);

		mPDEWidget = (PDEWidget) view.findViewById(R.id.pde_widget);

		mPDEWidget.setOnEnterListener(mOnEnterListener);

		// The button label follows playback progress: not started gives Start, started but
		// incomplete gives Continue, and complete gives Results. updatePDEWidgetState repeats the
		// same choice.
		ITourPlaybackBinder playbackBinder = mPlaybackActivity.getPlaybackBinder();
		if (playbackBinder != null) {
			mPDEWidget.setOpenButtonText(playbackBinder.isStarted()
					? playbackBinder.isComplete() ? getString(R.string.btn_results) : getString(R.string.btn_continue)
					: getActivity().getString(R.string.btn_start));
		}

		// In rental mode no download controller is created, so the widget never gets a download
		// listener.
		if (!mIsRentalModeEnabled) {
			// Any earlier controller is destroyed first, so two controllers never drive the same
			// widget.
			if (mDownloadViewController != null) {
				mDownloadViewController.destroy();
				mDownloadViewController = null;
			}
			mDownloadViewController = new DownloadController(getActivity(), mTour.getUuid(), tourContent.getLanguage(), tourContent.getTitle());
			mDownloadViewController.setWidget(mPDEWidget.getDownloadWidget());
			mDownloadViewController.setListener(mDownloadControllerStateListener);
			// Download stays disabled until the controller calls onDownloadEnabled.
			mPDEWidget.setDownloadEnabled(false);
			mPDEWidget.setDownloadEnabled(false);
			mPDEWidget.setOnDownloadListener(mOnDownloadListener);
		}
		// Sets the initial widget state from purchase, update and download status now that the
		// widget and controller are wired.
		updatePDEWidgetState();

		updateDurationView(mTour);
		updateCategoryView(mTour);
		updateSponsorsView(view, mTour);

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setTitle(R.string.tour);
		// When the screen was launched from outside the app, Up first opens the main screen in a
		// new task so there is somewhere to return to; in every case the host activity then
		// finishes.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticHelper.onNavigation(getContext(), "Up");

				if (!mPlaybackActivity.isInternalLaunch()) {
					Intent upIntent = new Intent(getActivity(), MainActivity.class);
					upIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(upIntent);
				}
				getActivity().finish();
			}
		});
		mToolbar = toolbar;

	}

	/**
	 * An empty or null description hides the expandable container. Otherwise the container is
	 * shown and marked non-expandable, and updateReferencesViews turns expansion on if links
	 * exist.
	 */
	private void updateDescriptionView(IMTGObject tourObject) {
		TextView descriptionView = mContentView.findViewById(R.id.text);
		String description = tourObject.getFirstContent().getDescription();

		if (!TextUtils.isEmpty(description)) {
			descriptionView.setText(HtmlHelper.fromHtmlOrOriginal(description));
			if (mExpandedDescription != null) {
				mExpandedDescription.setVisibility(View.VISIBLE);
				mExpandedDescription.setTextExpandable(false);
			}
		} else if (mExpandedDescription != null) {
			mExpandedDescription.setVisibility(View.GONE);
		}
	}

	/**
	 * Expansion is enabled only when the content has at least one reference; a null or empty list
	 * leaves it off. Unlike updateDescriptionView, this expects mExpandedDescription to be
	 * present.
	 */
	private void updateReferencesViews(IMTGObject tourObject) {
		IContent tourContent = tourObject.getFirstContent();
		List<IMTGObjectReference> list = tourContent.getReferences();
		mLinksWidget.addReferences(list, tourContent.getLanguage());
		mExpandedDescription.setTextExpandable(list != null && !list.isEmpty());
	}

	/**
	 * Returns before touching either view when the tour has no publisher, so both keep their
	 * layout defaults.
	 */
	private void updatePublisherView(IMTGObject tourObject) {

		TextView publisherName = mContentView.findViewById(R.id.publisher_name_text);
		PublisherDetailsWidget publisherWidget = mContentView.findViewById(R.id.publisher_view);

		IPublisher publisher = tourObject.getPublisher();
		if (publisher == null) {
			return;
		}

		if (publisherWidget != null) {
			publisherWidget.setListener(mPublisherDetailsWidgetListener);
			publisherWidget.enable(tourObject.getUuid(), publisher);
		}

		if (publisherName != null) {
			publisherName.setVisibility(View.VISIBLE);
			publisherName.setText(publisher.getName());
			// The click reads the publisher again at click time and opens its screen in the
			// content language.
			publisherName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = (Activity) mPlaybackActivity;
					if (activity != null) {
						IPublisher publisher = tourObject.getPublisher();
						if (publisher != null) {
							activity.startActivity(PublisherActivity.getLaunchIntent(activity, publisher.getUuid(), tourObject.getFirstContent().getLanguage()));
						}
					}
				}
			});
		}

	}

	/**
	 * Chooses between showing a rating and offering a leave-review button. It needs a hash (the
	 * content hash, else the object hash) and the content URI; if either is null, all three views
	 * are hidden.
	 */
	private void updateReviewView(IMTGObject tourObject) {
		RatingWidget ratingWidget = mContentView.findViewById(R.id.detail_rating_widget);
		View reviewLabel = mContentView.findViewById(R.id.detail_rating_label);
		View leaveRatingButton = mContentView.findViewById(R.id.detail_add_review_button);
		IContent tourContent = tourObject.getFirstContent();
		String hash = tourContent.getHash() != null ? tourContent.getHash() : tourObject.getHash();
		String uuid = tourContent.getUri();
		String title = tourContent.getTitle();
		if (hash == null || uuid == null) {
			reviewLabel.setVisibility(View.GONE);
			ratingWidget.setVisibility(View.GONE);
			if (leaveRatingButton != null) {
				leaveRatingButton.setVisibility(View.GONE);
			}
			return;
		}

		// if we have rating from server update widget else get data from local review
		IRating rating = tourObject.getRating();
		JsonObject myReview = tourObject.getMyReview();
		// A rating is shown when the server reports at least one rating or the user has a local
		// review.
		boolean hasRating = (rating != null && rating.getRatingsCount() > 0) || (myReview != null);

		if (hasRating) {
			float avg;
			String numberOfRatings;
			ratingWidget.findViewById(R.id.detail_rating_new_label).setVisibility(View.GONE);
			ratingWidget.findViewById(R.id.detail_rating_new_sublabel).setVisibility(View.GONE);
			ratingWidget.setVisibility(View.VISIBLE);
			if (leaveRatingButton != null) {
				leaveRatingButton.setVisibility(View.GONE);
			}

			// Server data wins when it has ratings; otherwise the single local review supplies the
			// average and the count is shown as "1". For example, a server count of 0 plus a local
			// review gives ModelReview's value and "1", while a server count of 12 gives the
			// server average and "12".
			if (rating == null || rating.getRatingsCount() == 0) {

				ModelReview modelReview = Models.mInstance.getModel(ModelReview.class);
				avg = modelReview.getRating(myReview);
				numberOfRatings = "1";
			} else {
				avg = rating.getRatingAverage();
				numberOfRatings = Integer.toString(rating.getRatingsCount());
			}
			ratingWidget.setData(uuid, hash, avg, numberOfRatings, title);
		} else {
			ratingWidget.setVisibility(View.GONE);
			if (leaveRatingButton != null) {
				// The review identifiers are stored as view tags and read back in the click
				// handler to open the rate dialog.
				leaveRatingButton.setTag(R.id.detail_add_review_button_uuid, uuid);
				leaveRatingButton.setTag(R.id.detail_add_review_button_hash, hash);
				leaveRatingButton.setTag(R.id.detail_add_review_button_title, title);
				leaveRatingButton.findViewById(R.id.detail_rating_new_label).setVisibility(View.GONE);
				leaveRatingButton.setVisibility(View.VISIBLE);
				leaveRatingButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String uuid = (String) v.getTag(R.id.detail_add_review_button_uuid);
						String hash = (String) v.getTag(R.id.detail_add_review_button_hash);
						String title = (String) v.getTag(R.id.detail_add_review_button_title);
						RateDialogFragment.newInstance(OutdoorTourDetailsFragment.this, uuid, hash, -1, null, title)
								.show(getFragmentManager(), "rate_dialog");
					}
				});
			}
		}
	}

	/**
	 * Each button appears only when the content has that media type, and only the first audio and
	 * first video are used. The surrounding layout is hidden when neither exists.
	 */
	private void updateMediaViews(IMTGObject tourObject) {
		IContent tourContent = tourObject.getFirstContent();
		// Init Media controllers
		ViewGroup mediaView = mContentView.findViewById(R.id.detail_media_layout);
		Button playVideo = mContentView.findViewById(R.id.detail_play_video_button);
		Button playAudio = mContentView.findViewById(R.id.detail_play_audio_button);

		IMedia audioMedia = tourContent.getFirstAudio();
		if (audioMedia != null) {
			playAudio.setVisibility(View.VISIBLE);
			playAudio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playAudio();
				}
			});
		} else {
			playAudio.setVisibility(View.GONE);
		}

		IMedia videoMedia = tourContent.getFirstVideo();
		if (videoMedia != null) {
			playVideo.setVisibility(View.VISIBLE);
			playVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					watchVideo(videoMedia);
				}
			});
		} else {
			playVideo.setVisibility(View.GONE);
		}

		if (audioMedia == null && videoMedia == null) {
			mediaView.setVisibility(View.GONE);
		} else {
			mediaView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts audio only when nothing is playing; a second tap shows a toast instead of restarting.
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

	/**
	 * Playback is blocked only when the video is not available offline and network loading is also
	 * disallowed; either condition alone lets it play.
	 */
	private void watchVideo(IMedia selectedVideo) {
		Log.v(LOG_TAG, "watchVideo() called");
		if (!selectedVideo.isOfflineAvailable() && !Tankers.mInstance.isNetworkLoadingAllowed()) {
			showPlayingBlockDialog();
		} else {
			VideoHelper.launchVideo(getActivity(), mTour, mTour.getFirstContent(), selectedVideo, null);
		}
	}

	/**
	 * The dialog is non-cancelable, so it closes only through its single button.
	 */
	private void showPlayingBlockDialog() {
		Log.d(LOG_TAG, "Show playing blocked dialog");
		new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_playing_blocked_text).setTitle(R.string.dialog_playing_blocked_title)
				.setPositiveButton(R.string.video_view_error_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).setIcon(R.drawable.ic_dialog_alert).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_tour_details);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared because fragment transactions are allowed again after resume. The menu is then
		// refreshed to pick up changes made while paused.
		mIsStateSaved = false;
		updateOptionsMenu();
		if (mAdView != null) {
			// The ad view is resumed and paused in step with the fragment.
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	/**
	 * Only the reset dialog's code 333 with RESULT_OK resets the binder. The rebuilt menu then
	 * drops its Reset item, and the button returns to Start.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (333 == requestCode && resultCode == Activity.RESULT_OK) {
			IPlaybackBinder playbackBinder = mPlaybackActivity.getPlaybackBinder();
			if (playbackBinder != null) {
				playbackBinder.reset();
				updateOptionsMenu();
				mPDEWidget.setOpenButtonText(getActivity().getString(R.string.btn_start));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(LOG_TAG, "onSaveInstanceState() called");
		super.onSaveInstanceState(outState);
		// From here until onResume, dialogs and error fragments are skipped.
		mIsStateSaved = true;
		if (mExpandedDescription != null) {
			outState.putBoolean(EXTRA_DESCRIPTION_EXPANDED, mExpandedDescription.isExpanded());
		}
	}

	/**
	 * Parses each object update into mTour and decides what to refresh by comparing it with the
	 * previous first content and the remembered purchase flags. Both flags stay null until an
	 * update records them.
	 */
	private SimpleCanisterListener mMTGObjectCanisterListener = new SimpleCanisterListener(false) {

		private Boolean mPurchased = null;
		private Boolean mBeingPurchased = null;

		@Override
		public void onCanisterLoading(ICanister canister, boolean isRefreshing, Bundle extras) {
			super.onCanisterLoading(canister, isRefreshing, extras);
			// Only a refresh hides the content; the initial load leaves visibility to the base
			// class.
			if (isRefreshing) {
				setContentShown(false);
			}
		}

		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
			super.onCanisterUpdated(canister, token, fetchExtras);
			DataRootCanister dataRootCanister = (DataRootCanister) canister;
			if (dataRootCanister.hasData()) {
				IDataRoot data = dataRootCanister.getData();
				if (data != null) {
					// The data root's JSON payload is parsed through the 1.2 model into the tour
					// object.
					Model1_2 model = Models.ensureModel(data.getModel(), Model1_2.class);
					IMTGObject mtgObject = model.getMTGObject(data.getData(JsonElement.class));
					// The previous first content is kept so later updates can be compared against
					// it.
					IContent oldFirstContent = null;
					if (mTour != null) {
						oldFirstContent = mTour.getFirstContent();
					}
					IContent newFirstContent = mtgObject.getFirstContent();
					mTour = mtgObject;
					// A tour without first content is treated as not found.
					if (newFirstContent != null) {
						// Views are built only once the playback binder exists. Without a binder,
						// the update just stores mTour and the purchase flags, and
						// onPlaybackCreated builds the views later.
						if (mPlaybackActivity.getPlaybackBinder() != null) {
							setContentShown(true);
							initViewAfterCreation(mContentView, null);
							// On the first content, everything is refreshed and the purchase flags
							// get their baseline values.
							if (oldFirstContent == null) { // first content received
								updatePDEWidgetState();
								updateOptionsMenu();
								mPurchased = mtgObject.isPurchased();
								mBeingPurchased = mtgObject.isBeingPurchased();
							} else {
								// Later updates refresh selectively. A change in the download
								// flag, a purchase completing (recorded false, now true) or the
								// being-purchased flag flipping redraws the widget; a bookmark
								// change redraws the menu.
								if (oldFirstContent.isDownloaded() != newFirstContent.isDownloaded()) {
									updatePDEWidgetState();
								}
								if ((mPurchased != null && !mPurchased) && mtgObject.isPurchased()) {
									updatePDEWidgetState();
								} else if ((mBeingPurchased != null) && (mBeingPurchased != mtgObject.isBeingPurchased())) {
									updatePDEWidgetState();
								}
								if (oldFirstContent.isBookmarked() != newFirstContent.isBookmarked()) {
									updateOptionsMenu();
								}
							}
							// The review view is refreshed on every update with a binder, since
							// ratings can change.
							updateReviewView(mTour);
						}

						mPurchased = mtgObject.isPurchased();
						// A purchase sync is sent only while mBeingPurchased is still null,
						// meaning no update has recorded it yet, and the tour reports a purchase
						// in progress.
						if (mBeingPurchased == null && mtgObject.isBeingPurchased()) {
							FragmentActivity activity = getActivity();
							if (activity != null) {
								SyncPurchaseServiceKt.sendSyncIntent(activity, PreferencesHelper.getInstance(activity).getLanguages());
							}
						}
						mBeingPurchased = mtgObject.isBeingPurchased();
					} else {
						onContentLoadingErrorNotFound();
					}

					// Ad visibility depends on the tour's sponsors, so it is re-evaluated on every
					// data update and not only on consent changes.
					mUserConsentListener.updateAddView();
				}
			} else if (dataRootCanister.hasError()) {
				// Loading errors map to an error fragment mode through MTGObjectErrorFragment.
				onContentLoadingError(dataRootCanister.getError());
			}
		}

	};

	/**
	 * Routes by dialog tag. The download-cancel tag confirms the cancel through the controller;
	 * the sign-in tag clears its preference and requests an auth token, reporting to the host's
	 * result listener.
	 */
	@Override
	public void doPositiveClick(final String dialogTag) {
		if ("download_cancel_confirmation_dialog".equals(dialogTag)) {
			mDownloadViewController.cancelConfirmed();
		} else if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(dialogTag)) {
			PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
			AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, getAuthResultListener());
		}
	}

	private IAuthResultListener getAuthResultListener() {
		return mPlaybackActivity.getAuthResultsListener();
	}

	/**
	 * A negative answer needs no action for any of these dialogs.
	 */
	@Override
	public void doNegativeClick(String dialogTag) {
	}

	/**
	 * Replaces the content with the error fragment, shows it and rebuilds the menu.
	 */
	private void onContentLoadingError(MTGObjectExError error) {
		setContentEmpty(false, true);
		setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(MTGObjectErrorFragment.mtgObjectErrorToUIMode(error)));
		setContentShown(true);
		updateOptionsMenu();
	}

	/**
	 * A not-found tour uses UI mode 3, the same mode that playback error code 2 maps to in
	 * onPlaybackCreationError.
	 */
	private void onContentLoadingErrorNotFound() {
		setContentEmpty(false, true);
		setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(3));
		setContentShown(true);
		updateOptionsMenu();
	}

	/**
	 * Chooses the widget state in this order: purchasable but unpaid, then update state 1, then
	 * rental online-only, then the download state. Returns quietly if the host, tour, widget or
	 * first content is missing.
	 */
	private void updatePDEWidgetState() {
		if (mPlaybackActivity == null) {
			return;
		}
		if (mTour == null || mPDEWidget == null) {
			return;
		}
		IContent tourContent = mTour.getFirstContent();
		if (tourContent == null) {
			return;
		}

		if (mTour.canBePurchased() && !mTour.isPurchased()) {
			if (mTour.isBeingPurchased()) {
				mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_BEING_PAID);
				mPDEWidget.setPurchaseButtonText(getString(R.string.purchase_processing));
			} else {
				mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_NOT_PAID);
				String purchaseButtonText = PurchaseResourcesHelper.getPurchaseDefaultButtonText(getActivity(), mTour.getPurchase());
				mPDEWidget.setPurchaseButtonText(purchaseButtonText);
			}
			// The listener checks purchase status at click time: it starts a purchase, or shows
			// the processing dialog if one is already running, so repeated taps don't start a
			// second purchase.
			mPDEWidget.setOnPurchaseListener(() -> {
				if (!mTour.isBeingPurchased()) {
					mPlaybackActivity.startOutdoorObjectPurchase();
				} else {
					PurchaseIsBeingCompletedDialogKt.showPurchaseIsBeingProcessDialog(getChildFragmentManager());
				}
			});
		} else if (tourContent.getUpdateState() == 1) {
			mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_UPDATE_AVAILABLE);
		} else if (mIsRentalModeEnabled) {
			mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_ONLINE_ONLY);
		} else {
			IPDEWidget.PDEWidgetState state;
			// Download states 1 to 3 give DOWNLOADING, 4 gives OFFLINE, and any other value,
			// including 0, gives ONLINE. For example, state 2 leads to CONTENT_DOWNLOADING.
			switch (tourContent.getDownloadState()) {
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

		// The open button label is refreshed after each state change, using the same rule as
		// initViews.
		ITourPlaybackBinder playbackBinder = mPlaybackActivity.getPlaybackBinder();
		if (playbackBinder != null) {
			mPDEWidget.setOpenButtonText(playbackBinder.isStarted()
					? playbackBinder.isComplete() ? getString(R.string.btn_results) : getString(R.string.btn_continue)
					: getActivity().getString(R.string.btn_start));
		}
	}

	/**
	 * Hidden when the duration is 0 or less. Distance is added in parentheses only when both
	 * values are positive, and is never shown alone; for example, a duration of 3600 with a
	 * distance of 0 shows only the formatted duration.
	 */
	private void updateDurationView(IMTGObject tourObject) {
		FragmentActivity activity = getActivity();
		TextView durationView = mContentView.findViewById(R.id.detail_duration_text);
		if (durationView == null) {
			return;
		}
		int duration = tourObject.getDuration();
		if (duration > 0) {
			int distance = tourObject.getDistance();
			if (distance > 0) {
				durationView.setText(String.format("%s (%s)", ValueFormat.durationToString(activity, duration),
						ValueFormat.distanceToString(activity, distance)));
			} else {
				durationView.setText(ValueFormat.durationToString(activity, duration));
			}
			durationView.setVisibility(View.VISIBLE);
		} else {
			durationView.setVisibility(View.GONE);
		}
	}

	/**
	 * The category line is always shown when the layout includes it.
	 */
	private void updateCategoryView(IMTGObject tourObject) {
		TextView categoryView = mContentView.findViewById(R.id.detail_category_text);
		if (categoryView != null) {
			categoryView.setText(IMTGObjectUtils.getNameByTourCategory(tourObject.getCategory()));
			categoryView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Old sponsor rows are cleared first so repeated calls don't duplicate them; the title is
	 * hidden when there are no sponsors.
	 */
	private void updateSponsorsView(View view, IMTGObject tourObject) {
		LinearLayout sponsorsLayout = mContentView.findViewById(R.id.sponsors_layout);
		if (sponsorsLayout == null) {
			return;
		}
		List<ISponsor> sponsors = tourObject.getSponsors();
		sponsorsLayout.removeAllViews();
		if (sponsors == null || sponsors.isEmpty()) {
			view.findViewById(R.id.sponsors_title).setVisibility(View.GONE);
			return;
		}
		view.findViewById(R.id.sponsors_title).setVisibility(View.VISIBLE);
		for (ISponsor sponsor : sponsors) {
			View sponsorView = LayoutInflater.from(sponsorsLayout.getContext()).inflate(R.layout.sponsor_item, sponsorsLayout, false);
			TextView sponsorName = sponsorView.findViewById(android.R.id.title);
			NetworkImageView sponsorLogo = sponsorView.findViewById(android.R.id.icon);
			sponsorName.setText(sponsor.getName());
			IMedia logo = sponsor.getLogo();
			if (logo != null) {
				// The logo path is built from the logo uuid and the content provider uuid, as a
				// png with resolution turned off.
				NetworkImagePath imagePath = new NetworkImagePath(logo.getUuid(), tourObject.getContentProvider().getUuid());
				imagePath.setUseResolution(false);
				imagePath.setFileExt("png");
				sponsorLogo.setImagePath(imagePath, 0L);
			}
			// Only sponsors that have a website get a click handler.
			if (sponsor.getWebsite() != null) {
				sponsorView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String website = sponsor.getWebsite();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// websites without a scheme are opened over http
						intent.setData(Uri.parse(!website.startsWith("http://") && !website.startsWith("https://")
								? String.format("http://%s", website) : website));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w(LOG_TAG, "unable to start activity intent = %s", intent.toString());
						}
					}
				});
			}
			sponsorsLayout.addView(sponsorView);
		}
	}

	@Override
	public void onDestroyView() {
		Log.v(LOG_TAG, "onDestroyView() called");
		super.onDestroyView();
		// Removed here because onActivityCreated adds it again for the next view.
		mPlaybackActivity.removePlaybackCreationListener(this);
		destroyViews();
		// Reset so the next view build runs initViewAfterCreation again, which also adds another
		// history record.
		mViewsInitialized = false;
	}

	/**
	 * Releases widgets and clears their listeners so late callbacks don't reach destroyed views.
	 * Canister listeners are removed here too, so they are added back only in onActivityCreated.
	 */
	private void destroyViews() {
		removeCanisterListeners();
		mImagePagerIndicator = null;
		mLinksWidget = null;
		mToolbar = null;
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
		if (mImageLoadErrorStrategy != null) {
			mImageLoadErrorStrategy.destroy();
			mImageLoadErrorStrategy = null;
		}
		if (mPDEWidget != null) {
			mPDEWidget.setOnDownloadListener(null);
			mPDEWidget.setOnEnterListener(null);
			mPDEWidget.setOnPurchaseListener(null);
			// no download controller exists in rental mode
			if (mDownloadViewController != null) {
				mDownloadViewController.setListener(null);
				mDownloadViewController.destroy();
				mDownloadViewController = null;
			}
			mPDEWidget = null;
		}
		if (mAdView != null) {
			mAdView.setAdListener(null);
			mAdView.destroy();
			mAdView = null;
		}

	}

	/*
	 * Listeners
	 */

	private PublisherDetailsWidget.PublisherDetailsWidgetListener mPublisherDetailsWidgetListener = new PublisherDetailsWidget.PublisherDetailsWidgetListener() {

		@Override
		public void onPublisherDetailsWidgetClick() {
			// Reads the tour from the playback binder rather than mTour, and opens the publisher
			// in that content's language.
			Activity activity = (Activity) mPlaybackActivity;
			if (activity != null) {
				ITourPlaybackBinder playbackBinder = mPlaybackActivity.getPlaybackBinder();
				IMTGObject tour = playbackBinder.getMtgObject();
				IPublisher publisher = tour.getPublisher();
				if (publisher != null) {
					activity.startActivity(PublisherActivity.getLaunchIntent(activity, publisher.getUuid(), tour.getFirstContent().getLanguage()));
				}
			}
		}
	};
	private IPDEWidget.OnEnterListener mOnEnterListener = new IPDEWidget.OnEnterListener() {
		@Override
		public void onEnter() {
			// The widget's open action asks the host to start playback, which the host then
			// performs.
			mPlaybackActivity.requestPlaybackStart();
		}
	};

	private DownloadController.DownloadControllerStateListener mDownloadControllerStateListener = new DownloadController.DownloadControllerStateListener() {

		@Override
		public void onDownloadStart() {
			Log.v(LOG_TAG, "onDownloadStart() called");
			// The widget switches to downloading only if the controller reports an active
			// download.
			if (mDownloadViewController != null && mDownloadViewController.isDownloadActive()) {
				mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING);
			}
		}

		@Override
		public void onDownloadError(DownloadController.DownloadErrorType errorType) {
			Log.v(LOG_TAG, "onDownloadError() called. errorType = %s", errorType.toString());
			Context context = getActivity();
			if (context == null) {
				Log.w(LOG_TAG, "Context is not accessible");
			} else {
				// Plain and no-space errors get a toast. Any other error opens the send-error
				// dialog unless state is saved. The widget state is refreshed after every error
				// whenever a context exists.
				if (errorType == DownloadController.DownloadErrorType.DOWNLOAD_ERROR) {
					Toast.makeText(context, R.string.toast_error_downloading, Toast.LENGTH_LONG).show();
				} else if (errorType == DownloadController.DownloadErrorType.DOWNLOAD_ERROR_NO_SPACE) {
					Toast.makeText(context, R.string.toast_error_downloading_no_space, Toast.LENGTH_LONG).show();
				} else if (!mIsStateSaved) {
					if (mTour != null) {
						IContent tourContent = mTour.getFirstContent();
						SendErrorConfirmationDialog
								.newInstance(context.getString(R.string.dialog_error_importing_title), context.getString(R.string.dialog_error_importing_text),
										tourContent != null ? tourContent.getTitle() : null)
								.show(getFragmentManager(), "send_error_confirmation_dialog");
					}
				} else {
					Log.w(LOG_TAG, "Cannot show error");
				}
				updatePDEWidgetState();
			}
		}

		@Override
		public void onDownloadFinish(boolean success) {
			Log.v(LOG_TAG, "onDownloadFinish() called. success = %s", Boolean.toString(success));
			// A successful download restarts the host activity so it reloads with the downloaded
			// content; a failure only refreshes the widget.
			if (success) {
				if (mPlaybackActivity != null) {
					mPlaybackActivity.restartActivity();
				}
			} else {
				updatePDEWidgetState();
			}
		}

		@Override
		public void onDownloadEnabled() {
			Log.v(LOG_TAG, "onDownloadEnabled() called");
			// Re-enables the download that initViews disabled.
			mPDEWidget.setDownloadEnabled(true);
		}

		@Override
		public void showDownloadCancelDialog() {
			if (mIsStateSaved) {
				return;
			}
			// The tag lookup prevents duplicate dialogs, and the same tag routes the confirmation
			// in doPositiveClick.
			if (getFragmentManager().findFragmentByTag("download_cancel_confirmation_dialog") == null) {
				DownloadCancelConfirmationDialog.newInstance(OutdoorTourDetailsFragment.this).show(getFragmentManager(), "download_cancel_confirmation_dialog");
			}
		}

		@Override
		public void removeCancelDialog() {
			if (mIsStateSaved) {
				return;
			}
			// Dismisses the cancel dialog if it is still shown, for example when the download ends
			// first.
			DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag("download_cancel_confirmation_dialog");
			if (fragment != null) {
				fragment.dismiss();
			}
		}

		@Override
		public void onUpdateCheckingStart() {
			Log.v(LOG_TAG, "onDownloadStart() called");
			// Uses the same active-download check as onDownloadStart.
			if (mDownloadViewController != null && mDownloadViewController.isDownloadActive()) {
				mPDEWidget.setState(IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING);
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
			// Widget buttons are forwarded to the controller; without one, the request is logged
			// and dropped.
			if (mDownloadViewController != null) {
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

	private void updateHistory(IMTGObject tourObject) {
		IContent tourContent = tourObject.getFirstContent();
		IContentProvider contentProvider = tourObject.getContentProvider();
		// The provider and image uuids are null when the tour has no provider or image.
		String contentProviderUuid = contentProvider != null ? contentProvider.getUuid() : null;
		IMedia firstImage = tourContent.getFirstImage();
		String imageUuid = firstImage != null ? firstImage.getUuid() : null;
		HistoryManager.getInstance(getActivity()).addRecord(getActivity(), tourObject.getType(), tourObject.getUuid(), tourContent.getLanguage(), null,
				tourContent.getTitle(), contentProviderUuid, imageUuid, null);
	}

	/**
	 * Caches the latest consent status and ad-free data from two canisters, and updates the ad
	 * view whenever either one changes.
	 */
	private class UserConsentCanisterListener extends SimpleCanisterListener {
		private ConsentStatus status = null;
		private AdFreeNudgeData adFreeNudgeData = null;

		public UserConsentCanisterListener() {
			super(true);
		}

		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
			super.onCanisterUpdated(canister, token, fetchExtras);
			if (canister instanceof UserConsentCanister) {
				status = ((UserConsentCanister) canister).getData();
			} else if (canister instanceof AdFreeNudgeCanister) {
				adFreeNudgeData = ((AdFreeNudgeCanister) canister).getData();
			}
			updateAddView();
		}

		public void updateAddView() {
			Context context = getContext();
			List<ISponsor> sponsors = mTour != null ? mTour.getSponsors() : null;
			// Nothing changes until both values are known, the ad view exists, a tour is loaded
			// and the tour has no sponsors; for sponsored tours the ad view is left as it is.
			if (status != null && adFreeNudgeData != null && mAdView != null && mTour != null && (sponsors == null || sponsors.isEmpty())) {
				// An ad-free purchase hides the ad regardless of consent.
				if (adFreeNudgeData.mHasPurchase) {
					mAdView.setVisibility(View.GONE);
					if (mAdViewDivider != null) {
						mAdViewDivider.setVisibility(View.GONE);
					}
				} else if (context == null || ConnectivityUtils.isOnline(context)) {
					switch (status) {
						case NON_PERSONALIZED:
							mAdView.setVisibility(View.VISIBLE);
							if (mAdViewDivider != null) {
								mAdViewDivider.setVisibility(View.VISIBLE);
							}
							Bundle extras = new Bundle();
							// "npa" set to "1" is the AdMob network extra that requests
							// non-personalized ads, matching the NON_PERSONALIZED consent.
							extras.putString("npa", "1");
							mAdView.loadAd(new AdRequest.Builder()
									.addNetworkExtrasBundle(AdMobAdapter.class, extras)
									.build());
							break;
						case PERSONALIZED:
							mAdView.setVisibility(View.VISIBLE);
							if (mAdViewDivider != null) {
								mAdViewDivider.setVisibility(View.VISIBLE);
							}
							mAdView.loadAd(new AdRequest.Builder().build());
							break;
						case UNKNOWN:
							mAdView.setVisibility(View.GONE);
							if (mAdViewDivider != null) {
								mAdViewDivider.setVisibility(View.GONE);
							}
							break;
					}
				} else {
					// When offline, the ad view is hidden.
					mAdView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Final, because add and remove must receive the same instance.
	 */
	private final UserConsentCanisterListener mUserConsentListener = new UserConsentCanisterListener();
}
