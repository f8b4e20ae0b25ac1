/*
 * Builds and drives the toolbar for a museum or collection screen, and reacts to taps on its
 * items. Two canister listeners are registered through abstract hooks that subclasses implement.
 * They fill in the current object, its language and its parent museum, and each update calls
 * recreate() so the items are rebuilt from that state. When the download item is present, a
 * DownloadController is created. The controller and the download widget report back through
 * listeners that call updatePDEWidgetState, which maps purchase, update and download state onto
 * the widget. Taps go to the hosting IMuseumActivity, to helpers or to dialogs. Purchases use a
 * PurchaseHelper that is made lazily while the items are built and is destroyed on detach.
 */
package travel.opas.client.ui.museum.toolbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonElement;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.purchase.PurchaseHelper;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.record.HistoryManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.controller.DownloadController;
import travel.opas.client.ui.base.dialog.SendErrorConfirmationDialog;
import travel.opas.client.ui.base.widget.IDownloadWidget;
import travel.opas.client.ui.base.widget.IPDEWidget;
import travel.opas.client.ui.base.widget.PDEWidget2;
import travel.opas.client.ui.bookmarks.BookmarksSyncSignInDialog;
import travel.opas.client.ui.download.DownloadCancelConfirmationDialog;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.IMuseumActivity;
import travel.opas.client.ui.museum.dialog.MuseumLanguageSelectionDialogFragment;
import travel.opas.client.ui.purchase.PurchaseIsBeingCompletedDialogKt;
import travel.opas.client.ui.purchase.billing.PurchaseBillingViewModel;
import travel.opas.client.ui.toolbar.ToolBarFragment;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ShareHelper;
import travel.opas.client.util.VideoHelper;

/**
 * Listens for the museum language dialog and for confirmation dialog answers; dialogs created here
 * pass this fragment as their listener, so answers come back to doPositiveClick with the dialog's
 * tag.
 */
public abstract class AMuseumToolbarFragment extends ToolBarFragment implements
        MuseumLanguageSelectionDialogFragment.LanguageSelectionListener, IDialogListener {
    private static final String LOG_TAG = AMuseumToolbarFragment.class.getSimpleName();
    /**
     * Bundle key that keeps mHistoryUpdated across re-creation, so one loaded state is not
     * recorded in history twice.
     */
    private static final String EXTRA_HISTORY_UPDATED = "history_updated_extra";

    /**
     * Bound to the looper of the thread that builds the fragment; the museum plan call is posted
     * here so it runs in a later message pass rather than inside the item-selection callback.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set in onAttach; the fragment refuses to attach to anything else, so it is non-null from
     * attach onward.
     */
    protected IMuseumActivity mMuseumActivity;
    /**
     * Parent museum taken from the parent canister. It limits when the download item appears,
     * supplies a fallback location for bookmarks and gives the museum title when sharing. It stays
     * at its last value if a later parent update carries no data.
     */
    private IMTGObject mParentMTGObject;

    /**
     * Current object from the canister. It is null before data arrives and after a load error;
     * onCreateToolBarItems then returns an empty list.
     */
    private IMTGObject mMTGObject;
    /**
     * First video of the current content, reassigned on every item rebuild. The video action reads
     * it, and that action only exists when it was non-null at build time.
     */
    private IMedia mVideo;

    private String mLanguage;

    /**
     * Exists only while the download item is shown and its language matches mLanguage; recreate,
     * onToolBarItemsCreated and onDestroyView each tear it down in the same order.
     */
    private DownloadController mDownloadViewController;
    /**
     * True once the download widget's listeners are wired to the controller; cleared whenever
     * those listeners are removed, so updatePDEWidgetState wires the next widget view again.
     */
    private boolean mPDEWidgetInitialized;

    /**
     * Read once at attach and used for history and sharing; item building and widget state read
     * the preference again each time instead.
     */
    private boolean mIsRentalModeEnabled;
    private PurchaseHelper mPurchaseHelper;

    /**
     * True once the current load has been written to history; cleared only by a language change.
     */
    private boolean mHistoryUpdated;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView, so canister updates arrive only while the
        // view exists.
        addCanisterListener(mMTGObjectCanisterListener);
        addParentCanisterListener(mParentMTGObjectCanisterListener);
        // A fresh start has no saved state and begins with false; a re-created fragment keeps the
        // saved flag.
        mHistoryUpdated = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_HISTORY_UPDATED);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IMuseumActivity; any other host fails at once with
        // IllegalStateException instead of failing later on a null.
        if (context instanceof IMuseumActivity)
            mMuseumActivity = (IMuseumActivity) context;
        else
            throw new IllegalStateException("attached activity shall implement IMuseumActivity interface");
        mIsRentalModeEnabled = PreferencesHelper.getInstance(context).isRentalModeEnabled();
    }

    @Override
    public void onLanguageSelected(String language) {
        // Only re-arms history recording. mLanguage is not changed here; it is taken from the next
        // canister update.
        mHistoryUpdated = false;
    }

    @Override
    protected List<ToolBarItem> onCreateToolBarItems() {
        // Items are added in a fixed order: scan, numpad, buy or download, video, quiz, language,
        // directions, map, bookmark, share. That order is the toolbar order.
        List<ToolBarItem> items = new LinkedList<ToolBarItem>();

        // Read fresh on every rebuild, so a change to rental mode shows up at the next recreate.
        boolean isRentalMode = PreferencesHelper.getInstance(getActivity()).isRentalModeEnabled();
        if (mMTGObject != null) {
            boolean showDownloadItem = false;
            IContent content = mMTGObject.getContent(mLanguage);

            // Downloading is offered only outside rental mode, and only when the object is free or
            // already bought.
            if (!isRentalMode
                    && (!mMTGObject.canBePurchased() || mMTGObject.isPurchased())) {
                if (mMTGObject.isMuseum()) {
                    showDownloadItem = true;
                } else if (mMTGObject.isCollection()) {
                    if (content != null && content.isDownloaded()) {
                        showDownloadItem = true;
                    } else if (mParentMTGObject != null
                            && (!mParentMTGObject.canBePurchased() || mParentMTGObject.isPurchased())) {
                        showDownloadItem = true;
                    }
                }
            }

            // With a parent known, the download item stays only if the parent has content in this
            // language that is not downloaded. A collection inside an already downloaded museum,
            // or with no parent content in this language, shows no download item.
            if (showDownloadItem && mParentMTGObject != null) {
                IContent parentContent = mParentMTGObject.getContent(mLanguage);
                showDownloadItem = parentContent != null && !parentContent.isDownloaded();
            }

            // Every item depends on content in the current language; if the object has none, the
            // list stays empty.
            if (content != null) {
                items.add(new ToolBarItem(R.id.action_qr, getActivity().getString(R.string.icon_qr), R.string.toolbar_item_scan_qr));
                items.add(new ToolBarItem(R.id.action_numpad, getActivity().getString(R.string.icon_numpad), R.color.toolbar_icon_color, R.string.toolbar_item_numpad));

                // An unbought object gets the buy item, or the processing item while a purchase
                // runs, in place of download. Download appears only in the else branch.
                if (mMTGObject.canBePurchased() && !mMTGObject.isPurchased()) {
                    IPurchase purchase = mMTGObject.getPurchase();
                    if (mMTGObject.isBeingPurchased()) {
                        items.add(new ToolBarItem(R.id.action_purchase, null, R.string.purchase_processing, R.layout.tool_bar_item_being_paid, -1));
                    } else {
                        // The label is the currency symbol, one space, then the price as returned
                        // by the purchase.
                        items.add(new ToolBarItem(R.id.action_buy,
                                PurchaseResourcesHelper.getCurrencySymbol(purchase.getCurrency())+" " + purchase.getPrice(),
                                R.string.buy, R.layout.tool_bar_item_price, -1));
                    }

                    // Built only once per attach, from the content present at that moment. It
                    // keeps that content's language, title and image until onDetach clears it.
                    if (mPurchaseHelper == null) {
                        IMedia titleImage = content.getFirstImage();

                        // ViewModelProvider(this) scopes the billing view model to this fragment,
                        // so it survives configuration changes along with the fragment.
                        PurchaseBillingViewModel purchaseBillingViewModel = new ViewModelProvider(this).get(PurchaseBillingViewModel.class);
                        mPurchaseHelper = new PurchaseHelper(getActivity(),
                                purchaseBillingViewModel,
                                mMTGObject.getUuid(),
                                content.getLanguage(),
                                mMTGObject.getLanguages(),
                                content.getTitle(),
                                titleImage != null ? titleImage.getUuid() : null,
                                mMTGObject.getContentProvider().getUuid());
                    }
                } else if (showDownloadItem) {
                    items.add(new ToolBarItem(R.id.action_download, null, -1, R.layout.tool_bar_item_download, R.layout.list_item_toolbar_item_download));
                }

                // Refreshing the field here keeps the video action tied to the content in the
                // current language.
                mVideo = content.getFirstVideo();
                if (mVideo != null)
                    items.add(new ToolBarItem(R.id.action_video, getActivity().getString(R.string.icon_video), R.string.video));

                if (content.getQuiz() != null)
                    items.add(new ToolBarItem(R.id.action_quiz, getActivity().getString(R.string.icon_quiz), R.string.quiz));

                if (mMTGObject.isMuseum()) {
                    // Shows the language code upper-cased, for example "en" as "EN"; Locale.US
                    // keeps the result free of locale-specific casing rules such as Turkish dotted
                    // i.
                    items.add(new ToolBarItem(R.id.action_language, mLanguage.toUpperCase(Locale.US), R.string.language, R.layout.tool_bar_item_language,
                            R.layout.list_item_toolbar_item_language));
                }

                if (mMTGObject.getLocation() != null) {
                    items.add(new ToolBarItem(R.id.action_directions, getActivity().getString(R.string.icon_directions), R.string.get_directions));
                }

                List<IMedia> contentImages = content.getImages();
                // The map item appears if any image is flagged as a map; the loop stops at the
                // first such image.
                if (contentImages != null && contentImages.size() > 0) {
                    boolean hasMap = false;
                    for (IMedia media : contentImages) {
                        if (media.isMap()) {
                            hasMap = true;
                            break;
                        }
                    }
                    if (hasMap) {
                        items.add(new ToolBarItem(R.id.action_map, getActivity().getString(R.string.icon_map), R.string.map));
                    }
                }

                // Hidden objects and story-navigation objects get neither bookmark nor share;
                // limited objects get bookmark but no share.
                if (!mMTGObject.isHidden()) {
                    if (!mMTGObject.isStoryNavigation()) {
                        // Filled icon with the selected color and a "saved" label when bookmarked,
                        // outline icon and a "save" label otherwise.
                        String bookmarkIconText = getActivity().getString(content.isBookmarked() ? R.string.icon_bookmark : R.string.icon_bookmark_outline);
                        if (content.isBookmarked()) {
                            items.add(new ToolBarItem(R.id.action_bookmarks, bookmarkIconText, R.color.toolbar_icon_color_selected, R.string.toolbar_item_saved));
                        } else {
                            items.add(new ToolBarItem(R.id.action_bookmarks, bookmarkIconText, R.string.toolbar_item_save));
                        }
                        if (!mMTGObject.isLimited()) {
                            items.add(new ToolBarItem(R.id.action_share, getActivity().getString(R.string.icon_share),
                                    R.string.share));
                        }
                    }
                }
            }
        }

        return items;
    }

    @Override
    protected void onToolBarItemsCreated() {
        super.onToolBarItemsCreated();

        // The presence of the download item's view decides whether a controller should exist.
        if (findItemView(R.id.action_download) != null) {
            // mMTGObject is non-null here, because the download item is added only when an object
            // is present.
            IContent content = mMTGObject.getContent(mLanguage);
            if (content != null) {
                if (mDownloadViewController == null) {
                    // On first creation the widget is not wired yet; wiring happens when
                    // updatePDEWidgetState runs from the controller's listener callbacks or from
                    // the else branch on a later rebuild.
                    mDownloadViewController = new DownloadController(getActivity(), mMTGObject.getUuid(), content.getLanguage(), content.getTitle());
                    mDownloadViewController.setListener(mDownloadControllerStateListener);
                } else {
                    updatePDEWidgetState();
                }
            }
        } else {
            // With no download item, an existing controller is unhooked from listener and widget
            // before being destroyed and dropped.
            if (mDownloadViewController != null) {
                mDownloadViewController.setListener(null);
                mDownloadViewController.setWidget(null);
                mDownloadViewController.destroy();
                mDownloadViewController = null;
            }
        }
    }

    @Override
    protected void onToolBarItemSelected(int itemID) {
        FragmentActivity activity = getActivity();
        // Read before the activity check and may be null. mMTGObject itself is assumed set, since
        // items exist only while it is.
        IContent content = mMTGObject.getContent(mLanguage);

        if (activity != null) {
            switch (itemID) {
                case R.id.action_purchase:
                    // The processing item only explains that a purchase is under way; it starts
                    // nothing.
                    PurchaseIsBeingCompletedDialogKt.showPurchaseIsBeingProcessDialog(getChildFragmentManager());
                    break;
                case R.id.action_buy:
                    if (mPurchaseHelper != null) {
                        mPurchaseHelper.start();
                    }
                    break;
                case R.id.action_qr:
                    // The scanner and numpad are opened by the host with this object's uuid and
                    // the current language.
                    mMuseumActivity.showQrReader(mMTGObject.getUuid(), mLanguage);
                    break;
                case R.id.action_numpad:
                    mMuseumActivity.showNumpad(mMTGObject.getUuid(), mLanguage);
                    break;
                case R.id.action_language:
                    // The answer arrives through onLanguageSelected on this fragment.
                    MuseumLanguageSelectionDialogFragment.getInstance(mMTGObject.getLanguages(), mLanguage)
                            .show(getChildFragmentManager(), "museum_language_selection_dialog");
                    break;
                case R.id.action_bookmarks:
                    // Toggles the bookmark. Removing needs only uuid and language; adding also
                    // needs a content provider uuid, and without one only an internal-error toast
                    // is shown.
                    if (content != null) {
                        BookmarksManager bookmarksManager = BookmarksManager.getInstance(activity);
                        if (content.isBookmarked()) {
                            bookmarksManager.removeRecord(activity, mMTGObject.getUuid(), mLanguage);
                        } else {
                            String contentProviderUuid;
                            if (mMTGObject.getContentProvider() != null) {
                                contentProviderUuid = mMTGObject.getContentProvider().getUuid();
                            } else {
                                contentProviderUuid = null;
                            }

                            if (contentProviderUuid != null) {
                                String imageUuid = content.getFirstImage() != null ? content.getFirstImage().getUuid() : null;
                                ILocation location = mMTGObject.getLocation();
                                // Falls back to the parent's location when the object has none, or
                                // when its altitude and longitude are both 0.0. For example, a
                                // collection stored at altitude 0, longitude 0 inside a museum is
                                // bookmarked with the museum's location.
                                if (mParentMTGObject != null && (location == null || (location.getAltitude() == 0.0f && location.getLongitude() == 0.0f))) {
                                    location = mParentMTGObject.getLocation();
                                }
                                bookmarksManager.addRecord(activity, mMTGObject.getType(), mMTGObject.getUuid(), mLanguage,
                                        mMTGObject.getParentUuid(), content.getTitle(), contentProviderUuid, imageUuid, location, mMTGObject.isQuest());
                                Toast.makeText(activity, R.string.toast_bookmark_add, Toast.LENGTH_SHORT).show();
                                // The sign-in offer is shown at most once: the preference is
                                // cleared before showing it. It is shown only when online, and the
                                // tag lookup stops a second copy if one is already showing.
                                if(ConnectivityUtils.isOnline(getActivity()) && PreferencesHelper.getInstance(getActivity()).getShouldShowBookmarksAddSignInDialog()) {
                                    // show bookmarks sync sign in dialog
                                    PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);
                                    String dialogName = BookmarksSyncSignInDialog.FRAGMENT_TAG;
                                    if(getFragmentManager().findFragmentByTag(dialogName) == null) {
                                        BookmarksSyncSignInDialog dialog = BookmarksSyncSignInDialog.newInstance(this);
                                        dialog.show(getFragmentManager(), dialogName);
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.toast_internal_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Flips the in-memory flag so the rebuilt toolbar shows the new icon
                        // without reloading the content.
                        content.setBookmarked(!content.isBookmarked());
                        recreate(); // Refresh toolbar items to reflect the bookmark state
                    }
                    break;
                case R.id.action_map:
                    // Posted rather than called directly, so the plan opens after this selection
                    // callback has returned.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMuseumActivity.showMuseumPlan(mMTGObject.getUuid());
                        }
                    });
                    break;
                case R.id.action_directions:
                    DirectionsUtils.showDirections(activity, mMTGObject.getLocation());
                    break;
                case R.id.action_video:
                    // A video with no URI cannot play while Tankers forbids network loading, so a
                    // blocking dialog is shown instead of launching.
                    if(mVideo.getUri() == null && !Tankers.mInstance.isNetworkLoadingAllowed()) {
                        showPlayingBlockDialog();
                        break;
                    }
                    String objectPlace = null;
                    // For a collection, the parent uuid is passed as the place of the video.
                    if (mMTGObject.isCollection()) {
                        objectPlace = mMTGObject.getParentUuid();
                    }

                    VideoHelper.launchVideo(
                            getActivity(),
                            mMTGObject,
                            mMTGObject.getContent(mLanguage),
                            mVideo,
                            objectPlace);
                    break;
                case R.id.action_download:
                    if (content != null) {
                        // Forwards the tap to the widget, so the widget's own state decides
                        // whether the tap means download, update check or purchase.
                        PDEWidget2 widget = (PDEWidget2) findItemView(R.id.action_download);
                        if (widget != null) {
                            widget.onClick();
                        }
                    } else {
                        Log.e(LOG_TAG, "Content for the language %s not found", mLanguage);
                    }
                    break;
                case R.id.action_quiz:
                    if (content != null) {
                        IQuiz quiz = content.getQuiz();
                        if (quiz != null) {
                            String contentLanguage = content.getLanguage();
                            IMedia contentTitleImage = content.getFirstImage();

                            String quizUri = quiz.getUri();

                            // Mode 0 and the preloaded object are always set. The quiz is opened
                            // by its URI when it has one, otherwise by object uuid and content
                            // language.
                            QuizActivity.LaunchIntentBuilder launchIntentBuilder = new QuizActivity.LaunchIntentBuilder()
                                    .withMode(0)
                                    .withContent(content.getUri(), content.getTitle(), contentTitleImage != null ? contentTitleImage.getUri() : null)
                                    .withPreloadedObject(mMTGObject);
                            if (quizUri != null) {
                                launchIntentBuilder.withQuizUri(quizUri);
                            } else {
                                launchIntentBuilder.withUuidAndLanguage(mMTGObject.getUuid(), contentLanguage);
                            }

                            // Logs the open before the quiz starts. The museum uuid is passed only
                            // for a collection, and null for a museum.
                            StatisticHelper.onOpen(
                                    activity,
                                    mMTGObject.getType(),
                                    content.getTitle(),
                                    mMTGObject.getUuid(),
                                    content.getLanguage(),
                                    mMTGObject.isCollection() ? mMuseumActivity.getMuseumUUID() : null,
                                    "Quiz",
                                    content.isDownloaded(),
                                    false);
                            startActivity(launchIntentBuilder.build(getActivity()));
                        } else {
                            Log.e(LOG_TAG, "Content quiz for the language %s not found", mLanguage);
                        }
                    } else {
                        Log.e(LOG_TAG, "Content for the language %s not found", mLanguage);
                    }
                    break;
                case R.id.action_share:
                    // The museum title comes from the parent's content in the same language; it
                    // stays null if the parent or that content is missing.
                    String museumTitle = null;
                    if (mParentMTGObject != null) {
                        IContent museumContent = mParentMTGObject.getContent(mLanguage);
                        if (museumContent != null) {
                            museumTitle = museumContent.getTitle();
                        }
                    }

                    ShareHelper.share(mMTGObject, museumTitle, mLanguage, activity, mIsRentalModeEnabled);
                    break;
            }
        } else {
            // With no activity attached the tap is only logged; none of the actions above run.
            Log.e(LOG_TAG, "Context not attached");
        }
    }

    /**
     * Non-cancelable alert whose only button dismisses it; nothing else happens after the tap.
     */
    private void showPlayingBlockDialog() {
        Log.d(LOG_TAG, "Show playing blocked dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_playing_blocked_text)
                .setTitle(R.string.dialog_playing_blocked_title)
                .setPositiveButton(R.string.video_view_error_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).setIcon(R.drawable.ic_dialog_alert).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "onSaveInstanceState() called");
        super.onSaveInstanceState(outState);
        // Written after super so the history flag travels in the same bundle that
        // onActivityCreated reads.
        outState.putBoolean(EXTRA_HISTORY_UPDATED, mHistoryUpdated);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void recreate() {
        // Before a rebuild, the old widget view is unhooked and the flag is cleared, so
        // updatePDEWidgetState wires the widget view that replaces it.
        PDEWidget2 widget = (PDEWidget2) findItemView(R.id.action_download);
        if (mDownloadViewController != null && widget != null) {
            widget.setOnDownloadListener(null);
            widget.setOnPurchaseListener(null);
            mPDEWidgetInitialized = false;
        }

        // A controller made for another language is destroyed, so onToolBarItemsCreated builds a
        // new one for mLanguage. After an error mLanguage is null, equals returns false, and the
        // controller is dropped as well.
        if (mDownloadViewController != null && !mDownloadViewController.getLanguage().equals(mLanguage)) {
            mDownloadViewController.setListener(null);
            mDownloadViewController.setWidget(null);
            mDownloadViewController.destroy();
            mDownloadViewController = null;
        }
        super.recreate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops canister updates first, so no update triggers a rebuild while the view is going
        // away.
        removeCanisterListener(mMTGObjectCanisterListener);
        removeParentCanisterListener(mParentMTGObjectCanisterListener);
        // Same teardown as in recreate and onToolBarItemsCreated: the widget is unhooked, then the
        // controller loses its listener and widget and is destroyed.
        if (mDownloadViewController != null) {
            PDEWidget2 widget = (PDEWidget2) findItemView(R.id.action_download);
            if (widget != null) {
                widget.setOnDownloadListener(null);
                widget.setOnPurchaseListener(null);
                mPDEWidgetInitialized = false;
            }

            mDownloadViewController.setListener(null);
            mDownloadViewController.setWidget(null);
            mDownloadViewController.destroy();
            mDownloadViewController = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The helper is tied to the attached activity. It is rebuilt lazily by
        // onCreateToolBarItems on the next attach.
        if (mPurchaseHelper != null) {
            mPurchaseHelper.destroy();
            mPurchaseHelper = null;
        }
    }

    /**
     * Subclasses choose which canister supplies the current object; called once from
     * onActivityCreated.
     */
    protected abstract void addCanisterListener(ICanisterListener canisterListener);

    /**
     * Subclasses choose which canister supplies the parent museum.
     */
    protected abstract void addParentCanisterListener(ICanisterListener canisterListener);

    /**
     * Counterpart of addCanisterListener, called from onDestroyView.
     */
    protected abstract void removeCanisterListener(ICanisterListener canisterListener);

    protected abstract void removeParentCanisterListener(ICanisterListener canisterListener);

    /**
     * Sets the download widget state. The first call after a rebuild also wires the widget's
     * listeners and hands its inner download widget to the controller. Nothing happens without an
     * object, an activity, the widget view or a controller.
     */
    private void updatePDEWidgetState() {
        if (mMTGObject != null && getActivity() != null) {
            PDEWidget2 widget = (PDEWidget2) findItemView(R.id.action_download);
            if (widget != null && mDownloadViewController != null) {
                if (!mPDEWidgetInitialized) {
                    widget.setOnDownloadListener(mOnDownloadListener);
                    widget.setOnPurchaseListener(mOnPurchaseListener);
                    mDownloadViewController.setWidget(widget.getDownloadWidget());
                    mPDEWidgetInitialized = true;
                }

                IContent content = mMTGObject.getContent(mLanguage);
                if (content != null) {
                    boolean isRentalMode = PreferencesHelper.getInstance(getActivity()).isRentalModeEnabled();
                    IDownloadWidget.DownloadWidgetState downloadViewState = widget.getDownloadWidget().getState();
                    // While the inner widget itself is downloading, estimating or processing, the
                    // widget is kept in CONTENT_DOWNLOADING and content state is ignored.
                    if (downloadViewState != IDownloadWidget.DownloadWidgetState.DOWNLOADING && downloadViewState != IDownloadWidget.DownloadWidgetState.ESTIMATING && downloadViewState != IDownloadWidget.DownloadWidgetState.PROCESSING) {
                        // The checks run in priority order: not paid, then update state 1, then
                        // rental mode, then download state. For example, a free object with update
                        // state 0, outside rental mode, with download state 2 shows
                        // CONTENT_DOWNLOADING; with state 4 it shows CONTENT_OFFLINE; with state 0
                        // it shows CONTENT_ONLINE.
                        if (mMTGObject.canBePurchased() && !mMTGObject.isPurchased()) {
                            widget.setState(IPDEWidget.PDEWidgetState.CONTENT_NOT_PAID);
                        } else if (content.getUpdateState() == 1) {
                            widget.setState(IPDEWidget.PDEWidgetState.CONTENT_UPDATE_AVAILABLE);
                        } else if (isRentalMode) {
                            widget.setState(IPDEWidget.PDEWidgetState.CONTENT_ONLINE_ONLY);
                        } else {
                            // download states 1-3 are in progress, 4 is downloaded
                            switch (content.getDownloadState()) {
                                case 4:
                                    widget.setState(IPDEWidget.PDEWidgetState.CONTENT_OFFLINE);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    widget.setState(IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING);
                                    break;
                                default:
                                    widget.setState(IPDEWidget.PDEWidgetState.CONTENT_ONLINE);
                                    break;
                            }
                        }
                    } else {
                        widget.setState(IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING);
                    }
                }
            }
        }
    }

    /**
     * Receives the current object. Every update or error ends in recreate, so the toolbar always
     * follows the latest canister state.
     */
    private SimpleCanisterListener mMTGObjectCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            // mToken is cleared on every attach, before the superclass handles the attach.
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);

            // The canister is assumed to be a MuseumCanister; any other type fails the cast here.
            MuseumCanisterFragment.MuseumCanister museumCanister = ((MuseumCanisterFragment.MuseumCanister) canister);
            if (museumCanister.getError() == null) {
                IDataRoot dataRoot = museumCanister.getData();
                // The object is parsed from the canister's JSON data through the 1.2 model.
                mMTGObject = ((Model1_2) dataRoot.getModel()).getMTGObject(dataRoot.getData(JsonElement.class));
                mLanguage = museumCanister.getMuseumLanguage();
                // History is written before the rebuild, using the language just read from the
                // canister.
                updateHistory(mMTGObject, mMTGObject.getContent(mLanguage));
                recreate();
            } else {
                // On error the object, language and video are cleared, and the toolbar is rebuilt
                // without items, so no handler is reached with a null mMTGObject.
                Log.v(LOG_TAG, "MTG Object data not available");
                mMTGObject = null;
                mLanguage = null;
                mVideo = null;
                recreate();
            }
        }
    };

    /**
     * Receives the parent museum. An update without data leaves the previous parent in place and
     * triggers no rebuild.
     */
    private SimpleCanisterListener mParentMTGObjectCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);

            MuseumCanisterFragment.MuseumCanister museumCanister = ((MuseumCanisterFragment.MuseumCanister) canister);
            if (museumCanister.getData() != null) {
                // The museum object is taken from the canister as is, not parsed from JSON here.
                mParentMTGObject = museumCanister.getMuseum();
                recreate();
            }
        }
    };

    private DownloadController.DownloadControllerStateListener mDownloadControllerStateListener = new DownloadController.DownloadControllerStateListener() {
        @Override
        public void onDownloadEnabled() {
            // Re-enables the widget and refreshes its state; when the widget view is absent this
            // does nothing.
            PDEWidget2 widget = (PDEWidget2) findItemView(R.id.action_download);
            if (widget != null) {
                widget.setEnabled(true);
                updatePDEWidgetState();
            }
        }

        @Override
        public void onUpdateCheckingStart() {
            Log.v(LOG_TAG, "onUpdateCheckingStart() called");
            PDEWidget2 widget = (PDEWidget2) findItemView(R.id.action_download);
            // Shows downloading only while the controller reports an active download; a plain
            // update check leaves the widget state as it is.
            if (widget != null && mDownloadViewController != null && mDownloadViewController.isDownloadActive()) {
                widget.setState(IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING);
            }
        }

        @Override
        public void onUpdateCheckingFinish() {
            Log.v(LOG_TAG, "onUpdateCheckingFinish() called");
            // When the check ends, the state is recomputed from content, so an available update or
            // an offline copy is shown.
            updatePDEWidgetState();
        }

        @Override
        public void onDownloadStart() {
            Log.v(LOG_TAG, "onDownloadStart() called");
            PDEWidget2 widget = (PDEWidget2) findItemView(R.id.action_download);
            if (widget != null && mDownloadViewController != null && mDownloadViewController.isDownloadActive()) {
                widget.setState(IPDEWidget.PDEWidgetState.CONTENT_DOWNLOADING);
            }
        }

        @Override
        public void onDownloadError(DownloadController.DownloadErrorType errorType) {
            // Reads errorType before the null-context check, so a null errorType would throw here.
            Log.v(LOG_TAG, "onDownloadError() called. errorType = %s", errorType.toString());
            Context context = getActivity();
            if (context != null) {
                // Two error kinds produce a toast. Any other kind opens a confirmation dialog that
                // offers to send the error, titled with the content title when content exists.
                if (errorType == DownloadController.DownloadErrorType.DOWNLOAD_ERROR) {
                    Toast.makeText(context, R.string.toast_error_downloading, Toast.LENGTH_LONG).show();
                } else if (errorType == DownloadController.DownloadErrorType.DOWNLOAD_ERROR_NO_SPACE) {
                    Toast.makeText(context, R.string.toast_error_downloading_no_space, Toast.LENGTH_LONG).show();
                } else {
                    IContent content = mMTGObject.getContent(mLanguage);
                    SendErrorConfirmationDialog
                            .newInstance(
                                    context.getString(R.string.dialog_error_importing_title),
                                    context.getString(R.string.dialog_error_importing_text),
                                    content != null ? content.getTitle() : null)
                            .show(getFragmentManager(), "send_error_confirmation_dialog");
                }

                // The widget is refreshed after any error, so it leaves the downloading state.
                updatePDEWidgetState();
            } else {
                Log.w(LOG_TAG, "Context is not accessible");
            }
        }

        @Override
        public void onDownloadFinish(boolean success) {
            Log.v(LOG_TAG, "onDownloadFinish() called. success = %s", Boolean.toString(success));
            // Only a failed finish triggers a refresh here; a successful one does not.
            if (!success) {
                updatePDEWidgetState();
            }
        }

        @Override
        public void showDownloadCancelDialog() {
            // The tag lookup prevents a second cancel dialog. This fragment is its listener, and a
            // confirm reaches doPositiveClick under the same tag.
            if (getFragmentManager().findFragmentByTag("download_cancel_confirmation_dialog") == null) {
                DownloadCancelConfirmationDialog.newInstance(AMuseumToolbarFragment.this).show(getFragmentManager(), "download_cancel_confirmation_dialog");
            }
        }

        @Override
        public void removeCancelDialog() {
            // Dismisses the cancel dialog only if one is showing under that tag.
            DialogFragment fragment = (DialogFragment)getFragmentManager().findFragmentByTag("download_cancel_confirmation_dialog");
            if(fragment != null) {
                fragment.dismiss();
            }
        }
    };

    /**
     * Wired to the widget by updatePDEWidgetState. Taps while no controller exists are only
     * logged.
     */
    private final IPDEWidget.OnDownloadListener mOnDownloadListener = new IPDEWidget.OnDownloadListener() {
        @Override
        public void onDownload() {
            Log.v(LOG_TAG, "onDownload() called");
            if (mDownloadViewController != null) {
                mDownloadViewController.startDownload(true, true, true);
            } else {
                Log.e(LOG_TAG, "Download controller is null");
            }
        }

        @Override
        public void onCheckUpdate() {
            Log.v(LOG_TAG, "onCheckUpdate() called");
            if (mDownloadViewController != null) {
                mDownloadViewController.startUpdateChecking();
            } else {
                Log.e(LOG_TAG, "Download controller is null");
            }
        }
    };

    /**
     * Widget-side purchase; it starts the same helper as the buy item and does nothing before the
     * helper exists.
     */
    private final IPDEWidget.OnPurchaseListener mOnPurchaseListener = new IPDEWidget.OnPurchaseListener() {
        @Override
        public void onPurchase() {
            Log.d(LOG_TAG, "onPurchase purchasing called");
            if (mPurchaseHelper != null) {
                mPurchaseHelper.start();
            }
        }
    };

    @Override
    public void doPositiveClick(String dialogTag) {
        // A confirmed cancel is passed on to the controller, if one still exists.
        if ("download_cancel_confirmation_dialog".equals(dialogTag)) {
            if (mDownloadViewController != null) {
                mDownloadViewController.cancelConfirmed();
            }
        } else if(BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(dialogTag)) {
            // Clears the sync sign-in preference, then asks for an auth token for feature 1, with
            // the result delivered to the host's listener.
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
            AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, mMuseumActivity.getAuthResultListener());
        }
    }

    @Override
    public void doNegativeClick(String dialogTag) {

    }

    /**
     * Records at most one history entry per loaded state. It is reset only by a language change
     * and kept across re-creation through saved state. It is skipped in rental mode and when
     * detached. content must be non-null.
     */
    private void updateHistory(IMTGObject mtgObject, IContent content) {
        FragmentActivity context = getActivity();
        // History is written only when the fragment is attached, nothing was recorded for this
        // state yet and rental mode is off.
        if (context != null && !mHistoryUpdated && !mIsRentalModeEnabled) {
            IMedia titleIcon = content.getFirstImage();
            final IContentProvider contentProvider = mtgObject.getContentProvider();
            // The image uuid is stored only when both a first image and a content provider exist;
            // otherwise it is null.
            String imageUuid = (titleIcon != null && contentProvider != null) ? titleIcon.getUuid() : null;
            HistoryManager.getInstance(context).addRecord(
                    context,
                    mtgObject.getType(),
                    mtgObject.getUuid(),
                    mLanguage,
                    mtgObject.getParentUuid(),
                    content.getTitle(),
                    (contentProvider != null) ? contentProvider.getUuid() : null,
                    imageUuid,
                    null);
            // Set only after a record is written, so a skipped call, such as one while detached,
            // is tried again on the next update.
            mHistoryUpdated = true;
        }
    }
}
