/*
 * Shows the exhibits of one museum or collection playlist as swipeable pages, with a pull-down
 * list of the same items, an audio bar, an exhibit-details drawer and a purchase prompt drawer.
 * Its data comes through canister listeners registered on the hosting museum activity. The museum
 * canister supplies purchase state and the header museum name. The playlist-parent canister
 * supplies header text, sets the playlist order and then requests the playlist, whose updates feed
 * both the list adapter and the pager adapter. When a page becomes primary, the pager adapter
 * rebuilds the audio controller and the details fragment, and action modes 1 (list) and 2
 * (details) decide which paging directions the parent flyleaf fragment allows.
 */
package travel.opas.client.ui.museum.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.AListDataRootFragmentPagerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.ui.view.FadeView;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

import travel.opas.client.R;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.data.mtg.object.MTGObjectChildrenExtendedPumpGroup;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.purchase.PurchaseHelper;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.actionbar.ActionBarView;
import travel.opas.client.ui.actionbar.ActionBarView.ActionItem;
import travel.opas.client.ui.actionbar.ActionBarView.ActionMode;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.PurchaseDrawerDialog;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.bookmarks.BookmarksSyncSignInDialog;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.museum.IMuseumPurchasePoliceman;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumCanister;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumExhibitsCanister;
import travel.opas.client.ui.museum.adapters.MuseumPlaylistAdapter;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;
import travel.opas.client.ui.museum.base.IMuseumActivity;
import travel.opas.client.ui.purchase.PurchaseIsBeingCompletedDialogKt;
import travel.opas.client.ui.purchase.billing.PurchaseBillingViewModel;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Hosted inside MuseumPlayerFlyleafFragment; moveToBegin, moveToEnd, updatedParentPaging and the
 * now-playing action cast or check the parent fragment as that type.
 */
public class MuseumPlayerFragment extends AMuseumProgressFragment
        implements AdapterView.OnItemClickListener,
        DrawerContainer.StateListener, View.OnClickListener, ActionBarView.ActionListener, ActionBarView.ActionModeCallback,
        MTGObjectErrorFragment.IMTGObjectErrorFragmentListener, IMuseumPurchasePoliceman,
        IMuseumActivity.NowPlayingListener, IDialogListener {

    private static final String LOG_TAG = MuseumPlayerFragment.class.getSimpleName();

    private ListView mListView;

    private DrawerContainer mListContainer;
    private DrawerContainer mPlayerContainer;
    private DrawerContainer mExhibitDetailsContainer;
    private FadeView mFadeView;

    private DrawerContainer mPurchaseDialogContainer;
    private PurchaseDrawerDialog mPurchaseDrawerDialog;
    private ViewPager mViewPager;

    private MuseumPlaylistAdapter mListAdapter;
    private PlayerPagerAdapter mPagerAdapter;

    private PurchaseHelper mPurchaseHelper;

    /**
     * View state restored in onCreateContentView is parked here until addCanisterListeners has set
     * the adapters, then applied once and cleared.
     */
    private Parcelable mListViewSaveState;
    private Parcelable mViewPagerSaveState;

    /**
     * Playlist parent UUID from the arguments; it is the key for every playlist canister lookup,
     * listener registration and removal in this class.
     */
    private String mParentUUID;

    private IAudioWidget mAudioWidget;
    private MuseumAudioController mAudioController;

    private final MuseumCanisterListener mMuseumCanisterListener = new MuseumCanisterListener();
    private final PlayListParentListener mPlayListParentListener = new PlayListParentListener();

    private ActionBarView.ActionMode mActionMode;
    /**
     * Id of an action mode to restart after recreation, or -1 for none; onActionModeStart also
     * reads it to show the drawer without animation when restoring.
     */
    private int mActionModeId = -1;

    /**
     * Last museum object from the museum canister; onContentRequest uses it to decide whether
     * content is locked behind a purchase.
     */
    private IMTGObject mMuseumObject;

    /**
     * The four playlist-parent fields are filled by PlayListParentListener and handed to every
     * page and details fragment, and the language also to the numpad and QR reader.
     */
    private String mPlaylistParentLanguage;
    private String mPlaylistParentUri;
    private String mPlaylistParentImageUri;
    private String mPlaylistParentTitle;

    /**
     * Exhibit the pager should show; saved across recreation and searched for in each playlist
     * update by PlayerPagerAdapter.onCanisterUpdated.
     */
    private String mSelectedUUID;
    /**
     * Read from the arguments only on a first creation and cleared in addCanisterListeners, so a
     * forced activation happens at most once.
     */
    private String mForcePlayActivationType;
    /**
     * Selection to apply when adapters are built: the saved selection after recreation, otherwise
     * the requested one from the arguments.
     */
    private String mSelectedUuidExtra;
    private View mListViewHeader;
    /**
     * Created lazily when the view is built and destroyed in onDestroyView, so each view gets its
     * own strategy.
     */
    private AErrorStrategy mImageLoadErrorStrategy;

    /**
     * Creates museum player fragment instance
     * @param parentUuid playlist UUID
     * @param selectedUuid exhibit UUID to play
     * @param forcePlayActivationType activation type to force playback of the selected exhibit with, or null
     * @return MuseumPlayerFragment instance
     */
    public static MuseumPlayerFragment getInstance(final String parentUuid, final String selectedUuid, final String forcePlayActivationType) {
        // The argument keys written here are read back in onCreate and onCreateContentView.
        final MuseumPlayerFragment instance = new MuseumPlayerFragment();
        final Bundle args = new Bundle();
        args.putString("parent_uuid_extra", parentUuid);
        args.putString("selected_uuid_extra", selectedUuid);
        args.putString("force_play_activation_type_extra", forcePlayActivationType);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activation type is taken only when there is no saved state, so a recreated fragment
        // never forces playback a second time.
        mParentUUID = getArguments().getString("parent_uuid_extra");
        if (savedInstanceState == null) {
            mForcePlayActivationType = getArguments().getString("force_play_activation_type_extra");
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Records a screen view only if already visible when attached; later visibility changes
        // record it in setUserVisibleHint.
        if (this.getUserVisibleHint()) {
            StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_museum_player);
        }
    }

    @Override
    protected View onCreateContentView(final LayoutInflater inflater, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_museum_player, null, false);

        mListContainer = view.findViewById(R.id.layout_list_container);
        mListView = view.findViewById(android.R.id.list);
        mViewPager = view.findViewById(R.id.view_pager);
        mPlayerContainer = view.findViewById(R.id.layout_player_container);
        mPlayerContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        mListView.setCacheColorHint(ContextCompat.getColor(getActivity(), android.R.color.white));

        mExhibitDetailsContainer = view.findViewById(R.id.drawer_exhibit_details);
        mExhibitDetailsContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        mAudioWidget = view.findViewById(R.id.img_play_pause);

        // Both drawers start hidden with no animation; the player bar is shown by
        // updateAudioWidget once a data page becomes primary, the details drawer by action mode 2.
        mPlayerContainer.setTop(false);
        mPlayerContainer.hide(false);
        mPlayerContainer.registerStateListener(this);
        mPlayerContainer.setSlideAnimationFactor(0.4f);
        mListView.setOnItemClickListener(this);

        mExhibitDetailsContainer.setTop(false);
        mExhibitDetailsContainer.hide(false);
        mExhibitDetailsContainer.setSlideAnimationFactor(0.4f);

        mPurchaseDialogContainer = view.findViewById(R.id.drawer_purchase_dialog);
        mPurchaseDialogContainer.registerStateListener(this);
        mPurchaseDialogContainer.setTop(false);
        mPurchaseDrawerDialog = new PurchaseDrawerDialog(true);
        mPurchaseDialogContainer.addContent(mPurchaseDrawerDialog);

        mFadeView = view.findViewById(R.id.view_fade);

        // Purchase drawer and fade state are restored at once, while list and pager state are only
        // stored because their adapters do not exist yet.
        if ((savedInstanceState != null)) {
            if (savedInstanceState.containsKey("purchase_dialog_extra")) {
                mPurchaseDrawerDialog.restoreFromBundle(savedInstanceState.getBundle("purchase_dialog_extra"));
            }
            if (savedInstanceState.containsKey("purchase_dialog_container_extra")) {
                mPurchaseDialogContainer.restoreFromBundle(savedInstanceState.getBundle("purchase_dialog_container_extra"));
            }
            if (savedInstanceState.containsKey("purchase_fade_view_extra")) {
                mFadeView.restoreFromBundle(savedInstanceState.getBundle("purchase_fade_view_extra"));
            }
            if(savedInstanceState.containsKey("list_view_extra")) {
                mListViewSaveState = savedInstanceState.getParcelable("list_view_extra");
            }
            if(savedInstanceState.containsKey("view_pager_data_extra")) {
                mViewPagerSaveState = savedInstanceState.getParcelable("view_pager_data_extra");
            }
        }

        // A saved selection wins over the argument, so after rotation the last viewed exhibit is
        // shown again rather than the one first requested.
        if (savedInstanceState != null) {
            mSelectedUuidExtra = savedInstanceState.getString("adapter_uuid_extra");
        } else {
            mSelectedUuidExtra = getArguments().getString("selected_uuid_extra");
        }

        view.findViewById(R.id.txt_next).setOnClickListener(this);
        view.findViewById(R.id.txt_previous).setOnClickListener(this);
        view.findViewById(R.id.txt_scan_qr_code).setOnClickListener(this);
        view.findViewById(R.id.btn_numpad_challenge).setOnClickListener(this);

        mListViewHeader = inflater.inflate(R.layout.playlist_header_view, null, false);

        // The non-selectable header makes each list position one higher than its pager page, which
        // onItemClick compensates for.
        mListView.addHeaderView(mListViewHeader, null, false);

        // A saved id other than -1 makes addCanisterListeners restart that action mode.
        mActionModeId = savedInstanceState != null ? savedInstanceState.getInt("action_mode_extra", -1) : -1;

        if (mImageLoadErrorStrategy == null) {
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListContainer.setTop(false);
        mListContainer.hide(false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Request the playlist parent without forcing a refresh
        mMuseumActivity.requestPlayListParent(mParentUUID, false);

        super.onActivityCreated(savedInstanceState);

        // If the playlist parent is not the current museum, request the museum data
        if (mParentUUID != null && !mParentUUID.equals(mMuseumActivity.getMuseumUUID())) {
            mMuseumActivity.requestMuseum(false);
        }

        // The list action is visible only while this fragment is the one the user sees;
        // setUserVisibleHint keeps that in step.
        mActionBarView.addAction(new ActionItem(R.id.action_list, R.string.icon_list, 4));
        mActionBarView.setActionShown(R.id.action_list, getUserVisibleHint());
        mActionBarView.addActionListener(this);

        if (getUserVisibleHint()) {
            mActionBarView.setItemsColor(ContextCompat.getColor(getActivity(), R.color.museum_action_bar_item_color));
        }

        // Lets the list mark the now-playing item; unregistered in onDestroyView.
        mMuseumActivity.registerNowPlayingListener(this);
    }

    @Override
    protected void addCanisterListeners() {
        // The adapters are nulled in onDestroyView, so this block runs once per created view and
        // rebuilds everything for the new one.
        if (mListAdapter == null) { // add listeners only once
            // Creating list adapter for playlist
            mListAdapter = new MuseumPlaylistAdapter(getActivity(), mMuseumActivity.getPlayListPager(mParentUUID), mImageLoadErrorStrategy,
                    mMuseumActivity.getNowPlayingDescriptor());
            mListView.setAdapter(mListAdapter);

            // Scroll position is applied only after the adapter is set, then dropped so later
            // calls do not reapply it.
            if (mListViewSaveState != null) {
                mListView.onRestoreInstanceState(mListViewSaveState);
                mListViewSaveState = null;
            }

            // all listeners added here should be removed in removeCanisterListeners
            mMuseumActivity.addPlaylistCanisterListener(mListAdapter, mParentUUID);

            // A forced activation needs both an exhibit and a type; for exhibit X and type T the
            // pair (X, T) lets the adapter pass T to the audio controller the first time page X
            // becomes primary.
            Pair<String, String> forcePlay = null;
            if (mForcePlayActivationType != null && mSelectedUuidExtra != null) {
                forcePlay = new Pair<>(mSelectedUuidExtra, mForcePlayActivationType);
            }
            // forcePlayActivationType will be requested only once
            mForcePlayActivationType = null;

            // Creating playlist adapter.
            mPagerAdapter = new PlayerPagerAdapter(getChildFragmentManager(), mMuseumActivity.getPlayListPager(mParentUUID), mParentUUID, forcePlay);

            // Pager state is restored before the adapter is set and then cleared, so it is used
            // for this view only.
            if(mViewPagerSaveState != null) {
                mViewPager.onRestoreInstanceState(mViewPagerSaveState);
                mViewPagerSaveState = null;
            }

            // The pager adapter is also the page-change listener, although its page-change
            // callbacks do nothing.
            mViewPager.setOnPageChangeListener(mPagerAdapter);
            mViewPager.setAdapter(mPagerAdapter);

            // A null extra leaves any selection already set by setSelectedUuid untouched.
            if (mSelectedUuidExtra != null) {
                mSelectedUUID = mSelectedUuidExtra;
            }

            // Restarts the list or details mode that was open when state was saved;
            // onActionModeStart then shows its drawer without animation.
            if (mActionModeId != -1) {
                mActionMode = mActionBarView.startActionMode(mActionModeId, this, R.layout.action_mode_player_list);
            }

            // Each listener added here has a matching removal in removeCanisterListeners, where
            // the adapters are removed only if they exist.
            mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
            mMuseumActivity.addPlayListParentCanisterListener(mPlayListParentListener, mParentUUID);
            mMuseumActivity.addPlaylistCanisterListener(mPlayListListener, mParentUUID);

            mMuseumActivity.addPlaylistCanisterListener(mPagerAdapter, mParentUUID);
        }
    }

    @Override
    protected void removeCanisterListeners() {
        // Runs the reverse of addCanisterListeners; the adapter listeners are skipped while the
        // adapters are null.
        mMuseumActivity.removePlaylistCanisterListener(mPlayListListener, mParentUUID);
        mMuseumActivity.removePlayListParentCanisterListener(mPlayListParentListener, mParentUUID);
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
        if (mListAdapter != null) {
            mMuseumActivity.removePlaylistCanisterListener(mListAdapter, mParentUUID);
        }

        if (mPagerAdapter != null) {
            mMuseumActivity.removePlaylistCanisterListener(mPagerAdapter, mParentUUID);
        }
    }


    @Override
    public void onClick(final View v) {
        // Next moves one page forward, or on the last page hands over to the parent; with 5 pages
        // and page 4 current, moveToEnd is called. Previous mirrors this at page 0.
        switch (v.getId()) {
            case R.id.txt_next:
                if (mPagerAdapter != null && mViewPager.getCurrentItem() < mPagerAdapter.getCount() - 1) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                } else {
                    moveToEnd();
                }
                break;
            case R.id.txt_previous:
                if (mPagerAdapter != null && mViewPager.getCurrentItem() > 0) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                } else {
                    moveToBegin();
                }
                break;
            // Numpad and QR reader both receive the playlist and its language as set by
            // PlayListParentListener; the language is null until that listener has run.
            case R.id.btn_numpad_challenge: {
                mMuseumActivity.showNumpad(mParentUUID, mPlaylistParentLanguage);
                break;
            }
            case R.id.txt_scan_qr_code: {
                mMuseumActivity.showQrReader(mParentUUID, mPlaylistParentLanguage);
                break;
            }
        }
    }

    /**
     * Playlist listener that only handles the loading state; the data itself reaches the list and
     * pager adapters through their own registrations.
     */
    private final SimpleCanisterListener mPlayListListener = new SimpleCanisterListener(false) {

        @Override
        public void onAttachedToCanister(final ICanister canister) {
            // Reset the token so the current canister data is processed again on attach
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterLoading(final ICanister canister, final boolean loading, final Bundle params) {
            super.onCanisterLoading(canister, loading, params);

            // The playlist canister is assumed to be a MuseumExhibitsCanister here and elsewhere.
            final MuseumExhibitsCanister canisterExh = (MuseumExhibitsCanister) canister;

            // Show loading on the playlist update
            if (loading &&
                    (canisterExh.getData() == null || isContentError() || isContentEmpty())) {
                showLoading();
                // The list and map actions stay hidden while loading; the showContent paths in
                // setSelectedUuid and onCanisterUpdated show them again.
                mActionBarView.setActionShown(R.id.action_list, false);
                mActionBarView.setActionShown(R.id.action_map, false);
            }
        }
    };

    @Override
    public void onActionModeStart(final ActionMode actionMode) {
        // Id 1 is the playlist drawer started from the list action, id 2 the details drawer
        // started by showExhibitDetails; other ids are ignored.
        final int id = actionMode.getId();
        switch (id) {
            case 1:
                // The mode's close button finishes the mode, which hides the drawer through
                // onActionModeFinish.
                final View clButton = actionMode.getActionModeView().findViewById(android.R.id.closeButton);
                clButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        StatisticHelper.onNavigation(getContext(), "Up");
                        actionMode.finish();
                    }
                });

                // A mode restarted after recreation (id not -1) shows its drawer instantly;
                // resetting to -1 makes later starts animate.
                mListContainer.show(mActionModeId == -1, mActionModeId == -1);
                mActionModeId = -1;
                mActionMode = actionMode;
                // With a mode open updatedParentPaging reports 0, so the parent cannot page away
                // while a drawer covers the player.
                updatedParentPaging();
                break;
            case 2:
                final View closeButton = actionMode.getActionModeView().findViewById(android.R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        StatisticHelper.onNavigation(getContext(), "Up");
                        actionMode.finish();
                    }
                });

                mExhibitDetailsContainer.show(mActionModeId == -1, mActionModeId == -1);
                mActionModeId = -1;
                mActionMode = actionMode;
                updatedParentPaging();
                // Opening details also records the current object in history through the audio
                // controller, if one exists.
                if (mAudioController != null) {
                    mAudioController.addObjectToHistory();
                }
                break;
            default:
                return;
        }
    }

    @Override
    public void onActionModeFinish(final ActionMode mode) {
        // Closing a mode hides its drawer animated, clears mActionMode and lets paging follow the
        // current page again; closing details also drops the purchase prompt.
        final int id = mode.getId();
        switch (id) {
            case 1:
                mListContainer.hide(true, true);
                mActionMode = null;
                updatedParentPaging();
                break;
            case 2:
                mExhibitDetailsContainer.hide(true, true);
                hidePurchaseDialog(false);
                mActionMode = null;
                updatedParentPaging();
                break;
            default:
                return;
        }
    }


    @Override
    public void onNowPlayingChange(PlaybackDescriptor nowPlayingDescriptor) {
        // Ignored until the list adapter exists; the adapter receives the current descriptor at
        // creation instead.
        if (mListAdapter != null) {
            mListAdapter.setNowPlayingDescriptor(nowPlayingDescriptor);
        }
    }

    @Override
    public boolean onAction(final ActionItem actionItem) {
        // Actions are handled only while content is shown; returning false lets other listeners
        // handle them.
        if (isContentShown()) {
            if (actionItem.getId() == R.id.action_list) {
                mActionBarView.startActionMode(1, this, R.layout.action_mode_player_list);
                hidePurchaseDialog(false);
                return true;
            } else if (actionItem.getId() == R.id.action_now_playing) {
                // The now-playing action carries the playing museum, playlist, language and
                // exhibit; it is handled here only when playlist and language match this player
                // and the exhibit is among the loaded pages.
                final Intent data = (Intent) actionItem.getData();
                if (data.hasExtra("museum_uuid_intent_extra")) {
                    final String lang = data.getStringExtra("museum_language_intent_extra");
                    final String playlistUuid = data.getStringExtra("playlist_uuid_intent_extra");
                    final String selectedExhUuid = data.getStringExtra("exhibit_uuid_intent_extra");

                    if (mParentUUID.equals(playlistUuid) && mMuseumActivity.getMuseumLanguage().equals(lang)) {
                        if (mPagerAdapter != null) {
                            for (int i = 0; i < mPagerAdapter.getDataSize(); i++) {
                                // Each page's JSON is mapped to an object through the adapter's
                                // data model to compare its UUID with the playing exhibit.
                                final Model1_2 model = Models.ensureModel(mPagerAdapter.getDataModel(), Model1_2.class);
                                final IMTGObject mtgObject = model.getMTGObject(mPagerAdapter.getItemAs(JsonElement.class, i));
                                if (mtgObject.getUuid().equals(selectedExhUuid)) {
                                    mViewPager.setCurrentItem(i);
                                    // player is not visible yet: start the exhibition in the parent
                                    if(!getUserVisibleHint()) {
                                        // When this player is not the visible page of its parent,
                                        // the parent is asked to start the exhibition so the jump
                                        // becomes visible.
                                        MuseumPlayerFlyleafFragment playerFlyleafFragment = (MuseumPlayerFlyleafFragment) getParentFragment();
                                        playerFlyleafFragment.startExhibition();
                                    }
                                    StatisticHelper.onNowPlaying(getActivity());
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The header takes position 0, so a tap on position 1 selects page 0.
        mViewPager.setCurrentItem(position - 1);

        // Choosing an item closes the list mode, which hides the list drawer.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // View-based state is written only while the view exists, since onDestroyView nulls the
        // pager.
        if (mViewPager != null) {
            outState.putParcelable("view_pager_data_extra", mViewPager.onSaveInstanceState());
            // Stores the open mode's id, read back in onCreateContentView and restarted in
            // addCanisterListeners.
            outState.putInt("action_mode_extra", mActionMode != null ? mActionMode.getId() : -1);

            outState.putBundle("purchase_dialog_container_extra", mPurchaseDialogContainer.toBundle());
            outState.putBundle("purchase_fade_view_extra", mFadeView.toBundle());
            outState.putBundle("purchase_dialog_extra", mPurchaseDrawerDialog.toBundle());

            outState.putParcelable("list_view_extra", mListView.onSaveInstanceState());
        }
        // The selection is saved even without a view, so onCreateContentView reselects it after
        // recreation.
        if (mSelectedUUID != null) {
            outState.putString("adapter_uuid_extra", mSelectedUUID);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Releases everything tied to this view; the adapters are nulled so addCanisterListeners
        // builds new ones for the next view.
        super.onDestroyView();

        mPlayerContainer.unregisterStateListener(this);
        mPurchaseDialogContainer.unregisterStateListener(this);
        mListAdapter = null;
        mPagerAdapter = null;

        mListViewHeader = null;

        if (mAudioController != null) {
            // The controller is bound to the audio widget of this view, so it cannot outlive it.
            mAudioController.destroy();
            mAudioController = null;
        }

        // remove action bar actions and listener:
        mActionBarView.removeAction(R.id.action_list);
        mActionBarView.removeAction(R.id.action_map);
        mActionBarView.removeActionListener(this);

        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }

        mListView.setOnItemClickListener(null);
        mListView = null;
        mViewPager = null;
        mPurchaseDialogContainer = null;
        mFadeView = null;
        mPurchaseDrawerDialog = null;

        // Matches the registration in onActivityCreated.
        mMuseumActivity.unregisterNowPlayingListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The purchase helper outlives view recreation and is released only on detach;
        // MuseumCanisterListener creates a new one when needed.
        if (mPurchaseHelper != null) {
            mPurchaseHelper.destroy();
            mPurchaseHelper = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Parcelables not yet applied by addCanisterListeners are dropped with the fragment.
        mListViewSaveState = null;
        mViewPagerSaveState = null;
    }


    @Override
    public void onRefresh() {
        // With loaded pages the adapter reloads its data; with none, a forced parent request
        // starts the chain that ends in PlayListParentListener requesting the playlist.
        if (mPagerAdapter.getDataSize() >  0) {
            // We have data: reload it
            mPagerAdapter.reload();
        } else {
            // No data for the moment: full refresh
            mMuseumActivity.requestPlayListParent(mParentUUID, true);
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // Called as the parent pages between players; shows or hides this player's actions,
        // recolours them, updates parent paging and screen statistics, and passes visibility on to
        // the current page fragment.
        super.setUserVisibleHint(isVisibleToUser);
        if (mActionBarView != null) {
            mActionBarView.setActionShown(R.id.action_list, isVisibleToUser);
            mActionBarView.setActionShown(R.id.action_map, isVisibleToUser);

            if (isVisibleToUser) {
                mActionBarView.setItemsColor(ContextCompat.getColor(getActivity(),
                        R.color.museum_action_bar_item_color));
            }
        }

        if (isVisibleToUser) {
            updatedParentPaging();

            if (getActivity() != null) {
                StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_museum_player);
            }
        }

        if (mPagerAdapter != null) {
            mPagerAdapter.onUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public boolean onContentRequest(final IMTGObject mtgObject, final int contentRequestSource) {
        // Returns whether content may open. Collections and museums always may; otherwise a
        // purchasable, unbought museum blocks it and shows a prompt by source: 1 audio, 2 video, 3
        // quiz, anything else the general text. Before museum data arrives everything is allowed.
        boolean result;
        if (mtgObject != null && (mtgObject.isCollection() || mtgObject.isMuseum())) {
            result = true;
        } else if (mMuseumObject != null && mMuseumObject.canBePurchased() && !mMuseumObject.isPurchased()) {
            int promptId = R.string.purchase_general_warning_museum;
            switch (contentRequestSource) {
                case 1:
                    promptId = R.string.purchase_audio_warning_museum;
                    break;
                case 2:
                    promptId = R.string.purchase_video_warning_museum;
                    break;
                case 3:
                    promptId = R.string.purchase_quizz_warning_museum;
                    break;
                default:
                    break;
            }
            showPurchaseDialog(promptId);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void doPositiveClick(String tag) {
        // Only the bookmarks sign-in dialog is handled: it is turned off for the future and the
        // sign-in flow is started with the activity's result listener.
        if (BookmarksSyncSignInDialog.FRAGMENT_TAG.equals(tag) && mMuseumActivity != null) {
            // Do not show the dialog next time
            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksSyncSignInDialog(false);
            // Show the login screen
            AuthTokenProvider.requestAuthTokenForFeature(getActivity(), 1, mMuseumActivity.getAuthResultListener());
        }
    }

    @Override
    public void doNegativeClick(String tag) {

    }

    @Override
    public void onDrawerContainerNewState(final DrawerContainer container, final DrawerContainer.State oldState, final DrawerContainer.State newState) {
    }

    public void showExhibitDetails() {
        // Starting mode 2 opens the details drawer through onActionModeStart; the audio
        // controller's info callback calls this.
        mActionBarView.startActionMode(2, this, R.layout.action_mode_info);
    }

    /**
     * Selects an exhibit by UUID, optionally forcing playback with an activation type; reselecting
     * the current exhibit with no activation type does nothing.
     */
    public void setSelectedUuid(final String selectedUuid, final String selectedActivationType) {

        if (mSelectedUUID != null && mSelectedUUID.equals(selectedUuid)) {
            if (selectedActivationType == null) {
                return;
            }
        }

        if (selectedActivationType != null) {
            if (mPagerAdapter != null) {
                // The pending activation is consumed by getForcePlayActivationType the next time
                // that exhibit's audio bar is built.
                mPagerAdapter.mForcePlayActivation = new Pair<>(selectedUuid, selectedActivationType);
            }
        }

        mSelectedUUID = selectedUuid;
        // When playlist data exists the selected exhibit is searched for; with none yet a forced
        // playlist request is made and the pager adapter's update performs the search.
        final ListDataRootCanister playlistCanister = (ListDataRootCanister) mMuseumActivity.getPlaylistCanister(mParentUUID);
        final IDataRoot dataRoot;
        if (playlistCanister.getData() != null) {
            int selectedPosition = -1;
            if (selectedUuid != null) {
                dataRoot = playlistCanister.getData();
                final Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                int i = 0;
                final int count = dataRoot.getListSize();
                while (i < count) {
                    final IMTGObject mtgObject = model.getMTGObject(dataRoot.getListElement(JsonElement.class, i));
                    if (mtgObject != null && mtgObject.getUuid().equals(selectedUuid)) {
                        selectedPosition = i;
                        // If the exhibit is already the current page, setCurrentItem does not
                        // change the primary item, so the audio bar is rebuilt here to apply the
                        // new activation.
                        if (mViewPager.getCurrentItem() == selectedPosition) {
                            mPagerAdapter.updateAudioWidget(i);
                        }
                        mViewPager.setCurrentItem(i);
                        break;
                    }
                    ++i;
                }
            }

            // Done when nothing was requested or it was found; removing the argument stops a later
            // fresh view from jumping back to this exhibit.
            if (selectedUuid == null || selectedPosition != -1) {
                mActionBarView.setActionShown(R.id.action_list, getUserVisibleHint());
                mActionBarView.setActionShown(R.id.action_map, getUserVisibleHint());
                showContent();

                getArguments().remove("selected_uuid_extra");
            } else if (playlistCanister.hasError()) {
                final boolean refresh = true;
                mMuseumActivity.requestPlayList(mParentUUID, refresh);
            } else if (playlistCanister.hasNextPage()) {
                showLoading();
                playlistCanister.requestNextPage();
            } else {
                showNoItemError();
            }
        } else {
            final boolean refresh = true;
            mMuseumActivity.requestPlayList(mParentUUID, refresh);
        }
    }

    // purchase support
    private void showPurchaseDialog(final int promptId) {
        // The prompt slides in and the fade view darkens the player behind it.
        mPurchaseDrawerDialog.setPrompt(promptId);
        mPurchaseDialogContainer.show(true, false);
        mFadeView.fadein(true);
    }

    private void hidePurchaseDialog(final boolean animated) {
        // Hiding never touches the prompt text, so it stays as last set.
        mPurchaseDialogContainer.hide(animated, false);
        mFadeView.fadeout(animated);
    }

    /**
     * Keeps mMuseumObject, the header museum name and the purchase prompt and helper in step with
     * the museum canister.
     */
    private final class MuseumCanisterListener extends SimpleCanisterListener {

        public MuseumCanisterListener() {
            super(false);
        }

        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Reset the token so the current canister data is processed again on attach
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(final ICanister canister, final long newToken, final Bundle bundle) {
            super.onCanisterUpdated(canister, newToken, bundle);

            // Updates that arrive while no museum activity is attached are dropped.
            if (mMuseumActivity == null) {
                // The fragment is not attached to the museum activity: ignore the call
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }

            final MuseumCanister museumCanister = (MuseumCanister) canister;
            if (museumCanister.getData() != null) {

                mMuseumObject = museumCanister.getMuseum();

                final IContent content = mMuseumObject.getContent(museumCanister.getMuseumLanguage());
                String museumName = null;
                if (content != null) {
                    museumName = content.getTitle();
                }

                final TextView museumNameText = (TextView) mListViewHeader.findViewById(R.id.txt_museum_name);
                // The museum name is shown only when the playlist parent is not the museum itself,
                // that is, for a collection inside it.
                if (!mParentUUID.equals(mMuseumActivity.getMuseumUUID())) {
                    museumNameText.setText(museumName);
                    museumNameText.setVisibility(View.VISIBLE);
                } else {
                    museumNameText.setVisibility(View.GONE);
                }

                // Purchase UI is set up only for a museum that can be bought and is not bought
                // yet.
                if (mMuseumObject.canBePurchased() && !mMuseumObject.isPurchased()) {
                    mPurchaseDrawerDialog.setListener((dialog, which) -> {
                        switch (which) {
                            // Choice 0 starts the purchase, or shows the in-progress dialog if a
                            // purchase is already running; choice 1 only closes the prompt. Both
                            // close it animated.
                            case 0:
                                if (mMuseumObject.isBeingPurchased()) {
                                    PurchaseIsBeingCompletedDialogKt.showPurchaseIsBeingProcessDialog(getChildFragmentManager());
                                } else {
                                    mPurchaseHelper.start();
                                }
                                hidePurchaseDialog(true);
                                break;
                            case 1:
                                hidePurchaseDialog(true);
                                break;
                            default:
                                break;
                        }
                    });
                    mPurchaseDrawerDialog.setTitle(museumName);
                    final IMedia firstImage = content.getFirstImage();
                    if (firstImage != null) {
                        NetworkImagePath imagePath = new NetworkImagePath(firstImage.getUuid(), mMuseumObject.getContentProvider().getUuid());
                        mPurchaseDrawerDialog.getIconView().setImagePath(imagePath, 2L);
                    }
                    final TextView purchaseButton = mPurchaseDrawerDialog.getPurchaseButton();
                    if (purchaseButton != null) {
                        // The button shows a processing label during an ongoing purchase,
                        // otherwise the default purchase text for the museum's offer.
                        if(mMuseumObject.isBeingPurchased()) {
                            purchaseButton.setText(R.string.purchase_processing);
                        } else {
                            purchaseButton.setText(PurchaseResourcesHelper.getPurchaseMuseumDefaultButtonText(getActivity(), mMuseumObject.getPurchase()));
                        }
                    }
                    // One helper per attachment, using a billing view model scoped to this
                    // fragment; it is created in the same update that installs the click listener
                    // above.
                    if (mPurchaseHelper == null) {
                        PurchaseBillingViewModel purchaseBillingViewModel = new ViewModelProvider(MuseumPlayerFragment.this).get(PurchaseBillingViewModel.class);
                        mPurchaseHelper = new PurchaseHelper(
                                getActivity(),
                                purchaseBillingViewModel,
                                mMuseumObject.getUuid(),
                                content.getLanguage(),
                                mMuseumObject.getLanguages(),
                                content.getTitle(),
                                firstImage != null ? firstImage.getUuid() : null,
                                mMuseumObject.getContentProvider().getUuid());
                    }
                }
            }
        }

    }

    /**
     * Fills the playlist-parent fields and list header, sets how the playlist is ordered, then
     * requests the playlist.
     */
    private final class PlayListParentListener extends SimpleCanisterListener {

        public PlayListParentListener() {
            super(false);
        }

        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Reset the token so the current canister data is processed again on attach
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(final ICanister canister, final long newToken, final Bundle bundle) {
            final MuseumCanister museumCanister = (MuseumCanister) canister;
            if (museumCanister.getData() != null) {
                final IMTGObject mtgObject = museumCanister.getMuseum();

                final IContent content = mtgObject.getContent(museumCanister.getMuseumLanguage());

                if (content != null) {
                    if (mPagerAdapter != null) {
                        final IDataRoot dataRoot = museumCanister.getData();
                        // The parent's data is used as a pager header only when the parent has
                        // audio of its own; otherwise no header is set.
                        if (content.getFirstAudio() != null) {
                            mPagerAdapter.setHeader(dataRoot, false);
                        } else {
                            mPagerAdapter.setHeader(null, false);
                        }
                    }

                    mPlaylistParentLanguage = content.getLanguage();
                    mPlaylistParentUri = content.getUri();

                    final IMedia image = content.getFirstImage();
                    mPlaylistParentImageUri = image != null ? image.getUri(): null;
                    mPlaylistParentTitle = content.getTitle();

                    // Set parent title
                    final TextView title = (TextView) mListViewHeader.findViewById(R.id.txt_collection_name);
                    title.setText(mPlaylistParentTitle);

                    // Set header subtitle
                    final TextView subTitle = (TextView) mListViewHeader.findViewById(R.id.txt_exhibit_count);
                    // The duration is rounded up to whole minutes: 125 gives 2 + 1 = 3, 120 gives
                    // 2, and 0 or less gives 0, in which case the subtitle shows only the exhibit
                    // count.
                    final int duration = content.getAudioDuration();
                    final int mins;
                    if (duration > 0) {
                        mins = duration / 60 + (duration % 60 > 0 ? 1 : 0);
                    } else {
                        mins = 0;
                    }
                    final Resources resources = getResources();
                    if (mins > 0) {
                        subTitle.setText(resources.getString(R.string.exhibits_count_and_duration_format,
                                resources.getQuantityString(R.plurals.collection_exhibits, content.getChildrenCount(), content.getChildrenCount()), mins));
                    } else {
                        subTitle.setText(resources.getQuantityString(R.plurals.collection_exhibits, content.getChildrenCount(), content.getChildrenCount()));
                    }
                }

                final MuseumExhibitsCanister exhCanister = (MuseumExhibitsCanister) mMuseumActivity.getPlaylistCanister(mParentUUID);

                // playback order and sorting are set for collections only
                if (mtgObject.isCollection()) {
                    // Collections use their own playback order with no sort, or, without one, sort
                    // by exhibit number; for museums the canister keeps its current settings.
                    if (content != null && content.getPlayback() != null) {
                        exhCanister.setPlaybackOrder(content.getPlayback().getOrder());
                        exhCanister.setSort(null);
                    } else {
                        exhCanister.setPlaybackOrder(null);
                        exhCanister.setSort(MTGObjectChildrenExtendedPumpGroup.SORT_EXHIBITS_NUMBER);
                    }
                }

                // The request comes after order and sort are set so the playlist loads with them;
                // it is not forced.
                final boolean forceRefresh = false;
                mMuseumActivity.requestPlayList(mParentUUID, forceRefresh);


                // When no museum is known yet, the museum UUID is taken from the loaded parent's
                // own parent.
                if (mMuseumActivity.getMuseumUUID() == null) {
                    mMuseumActivity.setMuseumUUID(mtgObject.getParentUuid());
                }
            }
        }
    }

    /**
     * Tells the flyleaf parent which way paging is allowed: 2 on the first page, 1 on the last,
     * combined. With 3 pages, page 0 gives 2, page 2 gives 1, and a single page gives 3; an open
     * action mode gives 0.
     */
    private void updatedParentPaging() {
        if (getUserVisibleHint()) {
            if (mViewPager != null && mPagerAdapter != null) {
                int paging = 0;
                if (mActionMode == null) {
                    // 2: at the first page, 1: at the last page
                    paging = (mViewPager.getCurrentItem() == 0 ? 2 : 0)
                            | (mViewPager.getCurrentItem() == (mPagerAdapter.getCount() - 1) ? 1 : 0);
                }
                final Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof MuseumPlayerFlyleafFragment) {
                    ((MuseumPlayerFlyleafFragment) parentFragment).enablePaging(paging);
                }
            }
        }
    }

    /**
     * Builds one page fragment per playlist item, listens to the playlist canister, and on each
     * new primary page drives the audio bar, the selection and the details drawer.
     */
    private class PlayerPagerAdapter extends AListDataRootFragmentPagerAdapter
            implements ViewPager.OnPageChangeListener {
        private String mPlaylistUUID;

        private Fragment mCurrentFragment;

        /**
         * One-shot (exhibit UUID, activation type) pair, set at construction or by
         * setSelectedUuid.
         */
        private Pair<String, String> mForcePlayActivation;

        public PlayerPagerAdapter(final FragmentManager fragmentManager, final IPager pager, final String playlistUUID, Pair<String, String> forcePlayActivation) {
            super(fragmentManager, pager);
            mPlaylistUUID = playlistUUID;
            mForcePlayActivation = forcePlayActivation;
        }

        @Override
        public Fragment getItem(int position) {
            // Only when the base class returns no fragment is a new one made by type: type 1 gives
            // a navigation story page, types 0 and 2 an exhibit page.
            Fragment f = super.getItem(position);
            if (f == null) {
                switch (getItemType(position)) {
                    case 1:
                        f = MuseumNavStoryPageFragment.getInstance(mPlaylistUUID, position);
                        break;
                    case 0:
                    case 2:

                        f = ExhibitPageFragment.getInstance(mPlaylistUUID, position, mPlaylistParentUri, mPlaylistParentTitle, mPlaylistParentImageUri);
                        break;
                }
            }
            return f;
        }

        /**
         * Maps an item to 0 for exhibits, 1 for story navigation and 2 for museums or collections;
         * any other object type throws.
         */
        public int getItemType(int position) {
            final JsonElement jsonElement = getItemAs(JsonElement.class, position);
            final IMTGObject mtgObject = Models.ensureModel(mPagerAdapter.getDataModel(), Model1_2.class).getMTGObject(jsonElement);
            if (mtgObject.isExhibit()) {
                return 0;
            }
            if (mtgObject.isStoryNavigation()) {
                return 1;
            }
            if (mtgObject.isMuseum() || mtgObject.isCollection()) {
                return 2;
            }
            throw new IllegalArgumentException("Unsupported object type in player");
        }

        @Override
        protected Fragment getLoadingItem() {
            return new ExhibitLoadingFragment();
        }

        @Override
        protected Fragment getNoDataItem() {
            return MTGObjectErrorFragment.getInstance(4);
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            super.setPrimaryItem(container, position, object);
            if (mCurrentFragment != object) {
                mCurrentFragment = (Fragment) object;
                final boolean userVisible = getUserVisibleHint();
                mCurrentFragment.setUserVisibleHint(userVisible);
                final FragmentManager fragmentManager = getChildFragmentManager();
                if (position < getDataSize()) {
                    updateAudioWidget(position);
                    updateSelectedUuid(position);
                    fragmentManager.beginTransaction().replace(R.id.drawer_exhibit_details, ExhibitDetailsFragment.getInstance(mPlaylistUUID, position, mPlaylistParentUri, mPlaylistParentTitle, mPlaylistParentImageUri), "exhibit_links_fragment").commit();
                    // Runs the replacement at once instead of waiting for the next pass of the
                    // fragment manager.
                    fragmentManager.executePendingTransactions();
                    updatedParentPaging();
                } else {
                    // A position past the data (a loading or no-data page) has no details to show,
                    // so the details fragment is removed and the player bar hidden.
                    final Fragment detailsFragment = fragmentManager.findFragmentById(R.id.drawer_exhibit_details);
                    if (detailsFragment != null) {
                        fragmentManager.beginTransaction().remove(detailsFragment).commit();
                        fragmentManager.executePendingTransactions();
                    }
                    mPlayerContainer.hide(true, false);
                }
            }
        }

        /**
         * Builds a new audio controller for the item at this position after destroying the old
         * one, so only one controller drives the shared audio widget.
         */
        private void updateAudioWidget(final int position) {
            final JsonElement jsonElement = getItemAs(JsonElement.class, position);
            final IMTGObject mtgObject = Models.ensureModel(getDataModel(), Model1_2.class).getMTGObject(jsonElement);
            if (mAudioController != null) {
                mAudioController.destroy();
            }

            final String museumUuid = mMuseumActivity.getMuseumUUID();
            // Returns the pending activation type only for the exhibit it was requested for,
            // clearing it.
            final String forcePlayActivationType = getForcePlayActivationType(mtgObject.getUuid());


            final MuseumAudioController.MuseumAudioControllerCallback callback = new MuseumAudioController.MuseumAudioControllerCallback() {
                @Override
                public void onShowInfo() {
                    showExhibitDetails();
                }
            };

            // A forced activation is passed only if onContentRequest allows audio (source 1); when
            // it refuses, the purchase prompt opens and null is passed. With no activation type
            // the check is skipped, so no prompt appears.
            mAudioController = new MuseumAudioController(
                    MuseumPlayerFragment.this.getActivity(),
                    mAudioWidget, callback, mtgObject, mtgObject.getFirstContent(),
                    MuseumPlayerFragment.this.mParentUUID, museumUuid, MuseumPlayerFragment.this, (forcePlayActivationType == null || onContentRequest(mtgObject, 1) ? forcePlayActivationType : null));
            // Shows the player bar, hidden when a loading or no-data page is primary.
            mPlayerContainer.show(true, true);
        }

        /**
         * The selection follows the pager only while content is shown, so pages displayed during
         * loading do not overwrite a selection still being searched for.
         */
        private void updateSelectedUuid(final int position) {
            if (isContentShown()) {
                final JsonElement jsonElement = getItemAs(JsonElement.class, position);
                final IMTGObject mtgObject = Models.ensureModel(getDataModel(), Model1_2.class).getMTGObject(jsonElement);
                mSelectedUUID = mtgObject.getUuid();
            }
        }

        /**
         * With a pending pair (X, T), page Y returns null and keeps the pair; page X returns T and
         * clears it.
         */
        private String getForcePlayActivationType(final String mtgObjectUuid) {
            String forcePlayActivationType = null;
            if (mForcePlayActivation != null) {
                if (mForcePlayActivation.first.equals(mtgObjectUuid)) {
                    forcePlayActivationType = mForcePlayActivation.second;
                    mForcePlayActivation = null;
                }
            }
            return forcePlayActivationType;

        }

        @Override
        public void onCanisterUpdated(final ICanister canister, final long newToken, final Bundle hints) {
            super.onCanisterUpdated(canister, newToken, hints);

            final MuseumExhibitsCanister exhCanister = (MuseumExhibitsCanister) canister;

            if (exhCanister.getData() != null) {
                final IDataRoot dataRoot;
                int selectedPosition = -1;
                if (mSelectedUUID != null) {
                    dataRoot = exhCanister.getData();
                    final Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                    int i = 0;
                    final int count = dataRoot.getListSize();
                    while (i < count) {
                        final IMTGObject mtgObject = model.getMTGObject(dataRoot.getListElement(JsonElement.class, i));
                        if (mtgObject != null && mtgObject.getUuid().equals(mSelectedUUID)) {
                            selectedPosition = i;
                            mViewPager.setCurrentItem(i);
                            break;
                        }
                        ++i;
                    }
                }

                if (mSelectedUUID == null || selectedPosition != -1) {
                    mActionBarView.setActionShown(R.id.action_list, getUserVisibleHint());
                    mActionBarView.setActionShown(R.id.action_map, getUserVisibleHint());
                    showContent();

                    getArguments().remove("selected_uuid_extra");
                } else if (exhCanister.hasError()) {
                    // Unlike setSelectedUuid, a canister error here is shown to the user instead
                    // of triggering a reload.
                    showError(exhCanister.getError());
                } else if (exhCanister.hasNextPage()) {
                    exhCanister.requestNextPage();
                } else {
                    showNoItemError();
                }
            } else {
                // Without data the canister's error is shown.
                showError(exhCanister.getError());
            }
        }

        /**
         * Passes this player's visibility to the current page fragment so it matches the player's
         * state.
         */
        public void onUserVisibleHint(final boolean visible) {
            if (mCurrentFragment != null) {
                mCurrentFragment.setUserVisibleHint(visible);
            }
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // nothing to do
        }

        @Override
        public void onPageSelected(final int position) {
            // nothing to do
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // nothing to do
        }
    }

    /**
     * Delegates to the flyleaf parent; with any other parent nothing happens.
     */
    public void moveToBegin() {
        final Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof MuseumPlayerFlyleafFragment) {
            ((MuseumPlayerFlyleafFragment) parentFragment).moveToBegin();
        }
    }

    /**
     * Delegates to the flyleaf parent; with any other parent nothing happens.
     */
    public void moveToEnd() {
        final Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof MuseumPlayerFlyleafFragment) {
            ((MuseumPlayerFlyleafFragment) parentFragment).moveToEnd();
        }
    }

}
