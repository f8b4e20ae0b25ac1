/*
 * The tour version of the outdoor playback screen. It supplies the base class with factories for
 * the map, details, progress and results fragments and for the dialogs, and shows either an
 * autoplay notice or the current score in the toolbar. It listens to the binder for child state
 * changes and tour completion from initViewsAfterCreation until onDestroyView. It also records
 * whether the map fragment was created with an offline map.
 */
package travel.opas.client.ui.tour.playback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.base.dialog.LocationNotAvailableDialog;
import travel.opas.client.ui.outdoor.AOutdoorFragment;
import travel.opas.client.ui.outdoor.AOutdoorPlaybackFragment;
import travel.opas.client.ui.outdoor.AOutdoorPlaybackMapFragment;
import travel.opas.client.ui.outdoor.details.AOutdoorPlaybackDetailsFragment;
import travel.opas.client.ui.purchase.PurchaseIsBeingCompletedDialogKt;
import travel.opas.client.ui.tour.details.OutdoorTourPlaybackDetailsFragment;
import travel.opas.client.ui.tour.playback.dialog.TourPurchaseDialog;

public class OutdoorTourPlaybackFragment extends AOutdoorPlaybackFragment<ITourPlaybackBinder> implements ITourPlaybackBinder.IChildChangeListener, ITourPlaybackBinder.ITourCompleteListener {
    public static final String FRAGMENT_TAG = OutdoorTourPlaybackFragment.class.getName();

    /**
     * Set in createPlaybackMapFragment and read by isOfflineMapDisplayed; it stays false until a
     * map fragment has been created.
     */
    private boolean mIsOfflineMapDisplayed;

    public static OutdoorTourPlaybackFragment getInstance() {
        return new OutdoorTourPlaybackFragment();
    }

    @Override
    protected View onCreateOutdoorPlaybackView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_outdoor_tour_playback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected AOutdoorPlaybackMapFragment<ITourPlaybackBinder> createPlaybackMapFragment(boolean preferOfflineMap, boolean showTriggerZone, String selectedTA) {
        IMTGObject outdoorObject = mOutdoorPlaybackActivity.getOutdoorObject();
        IMap map = outdoorObject != null ? outdoorObject.getMap() : null;
        // The offline map is used only when it is preferred and the map reports offline data;
        // otherwise the map fragment receives a null URI.
        String offlineMapUri = preferOfflineMap && map != null && map.isOfflineAvailable() ? map.getUri() : null;
        mIsOfflineMapDisplayed = offlineMapUri != null;
        return OutdoorTourPlaybackMapFragment.getInstance(getActivity(), offlineMapUri, showTriggerZone, selectedTA);
    }

    @Override
    protected AOutdoorPlaybackDetailsFragment<ITourPlaybackBinder> createPlaybackDetailsFragment() {
        // The two details factories differ only in the boolean passed to getInstance.
        return OutdoorTourPlaybackDetailsFragment.getInstance(true);
    }

    @Override
    protected AOutdoorPlaybackDetailsFragment<ITourPlaybackBinder> createTADetailsFragment() {
        return OutdoorTourPlaybackDetailsFragment.getInstance(false);
    }

    @Override
    protected AOutdoorFragment<ITourPlaybackBinder> createPlaybackProgressFragment() {
        return TourPlaybackProgressFragment.getInstance();
    }

    @Override
    protected Fragment createResultsFragment() {
        return new TourResultsFragment();
    }

    @Override
    protected DialogFragment createQuitConfirmationDialog() {
        return new QuitTourConfirmationDialog();
    }

    @Override
    protected DialogFragment createLocationNotAvailableDialog() {
        return new LocationNotAvailableDialog();
    }

    @Override
    protected void initViewsAfterCreation() {
        super.initViewsAfterCreation();

        ITourPlaybackBinder groupBinder = getPlaybackBinder();

        // The status is filled in at once rather than waiting for the first child change.
        updateScore(groupBinder);

        groupBinder.registerChildChangeListener(this);

        // If the tour is already complete, completion handling runs now instead of registering for
        // the event.
        if (!groupBinder.isComplete()) {
            groupBinder.registerTourCompleteListener(this);
        } else {
            onPlaybackGroupComplete();
        }
    }

    @Override
    protected boolean isOfflineMapAvailable() {
        IMTGObject outdoorObject = mOutdoorPlaybackActivity.getOutdoorObject();
        IMap map = outdoorObject != null ? outdoorObject.getMap() : null;
        return map != null && map.isOfflineAvailable();
    }

    @Override
    public void onChildNewState(ITourPlaybackBinder group, String childObjectUuid, IPlaybackGroupBinder.ChildObjectState state) {
        updateScore(group);
    }

    @Override
    protected boolean isOfflineMapDisplayed() {
        return mIsOfflineMapDisplayed;
    }

    @Override
    public void showPurchaseDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager returns null when the fragment is not attached, and in that case no
        // dialog is shown.
        if (fragmentManager != null) {
            TourPurchaseDialog purchaseDialog = TourPurchaseDialog.createInstance(this, 555);
            purchaseDialog.show(fragmentManager, "tour_purchase_dialog");
        }
    }

    @Override
    public void showPurchaseIsBeingProcessed() {
        PurchaseIsBeingCompletedDialogKt.showPurchaseIsBeingProcessDialog(getChildFragmentManager());
    }

    @Override
    protected void onCreatePlaybackOptionsMenu(Menu menu) {
        super.onCreatePlaybackOptionsMenu(menu);

        ITourPlaybackBinder groupBinder = getPlaybackBinder();

        if (groupBinder != null && groupBinder.canPlayInSequence()) {
            // The item is added only when the binder allows sequence play, and its title follows
            // the current mode, for example "stop autoplay" while autoplay is on.
            menu.add(0, R.id.outdoor_menu_item_playback_sequence_mode, 0, groupBinder.isPlayInSequence() ? R.string.tour_stop_autoplay : R.string.tour_start_autoplay);
        }
    }

    private void updateScore(ITourPlaybackBinder groupBinder) {
        // The autoplay notice replaces the score. Otherwise the toolbar shows the score times the
        // multiplier, so a score of 7 with a multiplier of 10 shows 70. A null binder leaves the
        // status unchanged.
        if (groupBinder != null && groupBinder.isPlayInSequence()) {
            mMainToolbar.setStatus(getString(R.string.tour_autoplay_is_on));
        } else if (groupBinder != null) {
            mMainToolbar.setStatus(getString(R.string.outdoor_quest_current_score, (groupBinder.getScore() * groupBinder.getScoreMultiplier())));
        }
    }

    @Override
    protected boolean onPlaybackOptionsMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.outdoor_menu_item_playback_sequence_mode) {
            ITourPlaybackBinder groupBinder = getPlaybackBinder();
            if (groupBinder != null) {
                groupBinder.setPlayInSequence(!groupBinder.isPlayInSequence());
                // The status is refreshed straight after the toggle so the toolbar matches the new
                // mode.
                updateScore(groupBinder);
            }
            // The event is consumed even when the binder is null.
            return true;
        }
        return super.onPlaybackOptionsMenuItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ITourPlaybackBinder groupBinder = getPlaybackBinder();
        if (groupBinder != null) {
            // Both listeners are unregistered, even when only the child listener was registered
            // because the tour was already complete.
            groupBinder.unregisterChildChangeListener(this);
            groupBinder.unregisterTourCompleteListener(this);
        }
    }

    @Override
    public void onTourComplete() {
        // The completion handling runs before the results are shown.
        onPlaybackGroupComplete();
        onShowResults();
    }
}
