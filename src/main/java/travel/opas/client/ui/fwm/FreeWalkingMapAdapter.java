/*
 * Shows free-walking map points as adapter positions, turning each object of a data root into a
 * pin whose icon reflects selection, playback, visited and bookmarked state. Positions 0 and 1 are
 * fixed slots that draw the selected and the now-playing pin. Listed objects live at positions
 * from 2 up, held in a sparse array and a UUID-to-position map that setDataRoot keeps in step
 * across updates. Playback callbacks and a canister listener on the host's selection data all end
 * in notifyItemChanged calls, which make the map ask getMarkerOptions again. onDestroy removes the
 * listeners the constructor registers.
 */
package travel.opas.client.ui.fwm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.ui.base.adapter.AMapAdapter;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.util.Log;

/**
 * Adapter for the free walking mode map
 */
public class FreeWalkingMapAdapter extends AMapAdapter implements IPlaybackGroupBinder.IPlaybackGroupListener,
        IFreeWalkingPlaybackBinder.IChildChangeListener {
    /**
     * Reference to the host activity
     */
    private IFreeWalkingActivity    mFreeWalkingActivity;
    /**
     * Playback binder used by adapter to get information regarding children and register listener
     */
    private IFreeWalkingPlaybackBinder      mPlaybackBinder;
    /**
     * The model used to instantiate {@link IMTGObject}
     */
    private Model1_2                mModel;
    /**
     * Bitmaps used in the adapter.
     * [0] - for standard pin state,
     * [1] - for selected pin state
     */
    private Bitmap[]                mNowPlayingBitmaps, mActiveBitmaps, mVisitedBitmaps, mBookmarkedBitmap,
            mBookmarkedVisitedBitmap;

    /**
     * Data roots items associated iwi their adapter positions<br/>
     * Positions begin from 2, so the fist item will have index 2, next will be 3 etc.<br/>
     * Data roots with indices 0 and 1 are reserved for selected and playing items respectively
     */
    private SparseArray<IMTGObject> mObjectsMap = new SparseArray<IMTGObject>();
    /**
     * Mapping between mag object UUIDs and their adapter positions
     * 
     * @see #getItemPositionByUuid(String)
     */
    private Map<String, Integer>    mUuidToPosition = new HashMap<String, Integer>();
    /**
     * Number of the items in the adapter. This is used to count special items and manage adapter view.<br/>
     * NOTE: It is highly possible that the number of 'mapped' items is less than count of the adapter,
     * so <code>mObjectsMap.size()<mCount</code><br/>
     */
    private int                     mCount = 2;

    /**
     * Currently selected object
     */
    private IMTGObject mSelected;
    
    /**
     * Currently playing object
     */
    private IMTGObject mNowPlaying;
    /**
     * Used context
     */
    private Context                 mContext;

    /**
     * Creates the adapter and initializes resources.
     * 
     * @param context Context used by adapter. The host activity must implement {@link IFreeWalkingActivity}
     */
    @SuppressWarnings("unchecked")
    public FreeWalkingMapAdapter(Context context, IDataRoot initData) {
        // The host is taken from the context, which must implement IFreeWalkingActivity or
        // IMainActivity, because the canister listener registration at the end of the constructor
        // calls into it.
        mContext = context;

        if (context instanceof IFreeWalkingActivity)
            mFreeWalkingActivity = (IFreeWalkingActivity) context;
        else if (context instanceof IMainActivity)
            mFreeWalkingActivity = ((IMainActivity) context).getFreeWalkingInterface();

        if (initData != null) {
            // With initial data the model comes from that data; without it the shared Model1_2
            // instance is used and the count stays 2, covering only the two slots.
            mModel = Models.ensureModel(initData.getModel(), Model1_2.class);

            IMTGObject mtgObject;
            // Positions are handed out in data order from 2, so three initial objects land at 2, 3
            // and 4, and mCount becomes 5.
            int index = 2;
            for (JsonElement item : initData.getDataAsList(JsonElement.class)) {
                mtgObject = mModel.getMTGObject(item);
                mObjectsMap.put(index, mtgObject);
                mUuidToPosition.put(mtgObject.getUuid(), index);
                index++;
            }
            mCount = index;
        } else
            mModel = Models.mInstance.getModel(Model1_2.class);

        // Check state of things
        IFreeWalkingPlaybackBinder playBinder = getPlaybackBinder();
        // Listeners are registered only if the host already has a playback binder;
        // getPlaybackBinder caches it, so onDestroy unregisters from that same binder.
        if (playBinder != null) {
            playBinder.registerGroupPlaybackListener(this);
            playBinder.registerChildChangeListener(this);
        }

        // Create bitmaps
        mNowPlayingBitmaps = new Bitmap[2];
        // Each pair holds the normal icon at [0] and the selected icon at [1]. Regular pins read
        // only [0]; slot 0 reads [1] from the playing, visited or active pairs only.
        mNowPlayingBitmaps[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_outdoor_map_pin_playing);
        mNowPlayingBitmaps[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_outdoor_map_pin_playing_selected);

        mActiveBitmaps = new Bitmap[2];
        mActiveBitmaps[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_fwm_map_pin);
        mActiveBitmaps[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_outdoor_map_pin_selected);

        mVisitedBitmaps = new Bitmap[2];
        mVisitedBitmaps[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_fwm_map_pin_visited);
        mVisitedBitmaps[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_outdoor_map_pin_visited_selected);

        mBookmarkedBitmap = new Bitmap[2];
        mBookmarkedBitmap[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_fwm_map_pin_bookmarked);
        mBookmarkedBitmap[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_outdoor_map_pin_selected);

        mBookmarkedVisitedBitmap = new Bitmap[2];
        mBookmarkedVisitedBitmap[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_fwm_map_pin_visited_bookmarked);
        mBookmarkedVisitedBitmap[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_outdoor_map_pin_visited_selected);

        // Check for previously selected item for current TA
        mFreeWalkingActivity.addTACanisterListener(mSelectionCanisterListener);
    }
    
    // ------------------------------------------------------------------------
    // ADAPTER IMPLEMENTATION
    // ------------------------------------------------------------------------
  
    public void setDataRoot(IDataRoot data) {
        // Reconciles new data with the current positions so that unchanged objects keep their
        // pins. Objects whose UUID is already known keep their position and are refreshed only if
        // compareForUpdate reports a difference. Unknown objects fill the lowest free positions
        // from 2. ensureModel sets the model only if none exists yet.
        ensureModel(data);

        Set<Integer> toNotify = new HashSet<Integer>();
        Map<String, Integer> tmpMapping = new HashMap<String, Integer>();
        SparseArray<IMTGObject> newMapping = new SparseArray<IMTGObject>();
        List<IMTGObject> newItems = new LinkedList<IMTGObject>();

        Integer itemIndex;
        IMTGObject newObject, oldObject;
        // First pass - process known objects
        for (JsonElement item : data.getDataAsList(JsonElement.class)) {
            newObject = mModel.getMTGObject(item);
            itemIndex = mUuidToPosition.get(newObject.getUuid());
            if (itemIndex != null) {
                tmpMapping.put(newObject.getUuid(), itemIndex);
                newMapping.put(itemIndex, newObject);
                oldObject = mObjectsMap.get(itemIndex);

                if (!compareForUpdate(newObject, oldObject))
                    toNotify.add(itemIndex);
            } else
                newItems.add(newObject);
        }
        // Second pass - populate newly added objects
        int startIndex = 2;
        // Example: if known objects keep positions 2 and 4, two new objects take 3 and then 5.
        // startIndex is not advanced after a put, because the while loop skips the filled slot
        // when the next item is placed.
        for (IMTGObject item : newItems) {
            while (newMapping.get(startIndex) != null)
                startIndex++;
            newMapping.put(startIndex, item);
            tmpMapping.put(item.getUuid(), startIndex);
            toNotify.add(startIndex);
        }

        // The count only grows. A highest position of 5 gives 6, but a shorter list never lowers
        // mCount, which leaves trailing positions with no object; getMarkerOptions returns empty
        // pins for these.
        if (!tmpMapping.isEmpty()) {
            int maxIndex = Collections.max(tmpMapping.values()) + 1;
            if (maxIndex > mCount)
                mCount = maxIndex;
        }

        // To delete old and abandoned items
        Collection<Integer> currentIndices = mUuidToPosition.values();
        
        // That means that all items, not from new mapping will be deleted
        currentIndices.removeAll(tmpMapping.values());
        // currentIndices is the values view of the old map, so removeAll drops entries from that
        // map and leaves only positions that are no longer used. These positions are notified so
        // their pins are redrawn as empty.
        toNotify.addAll(currentIndices);
        
        // The new mappings are installed before the notifications, so every refresh reads the new
        // state.
        mObjectsMap = newMapping;
        mUuidToPosition = new HashMap<String, Integer>(tmpMapping);
        for (Integer index : toNotify)
            notifyItemChanged(index);

        // The selection is applied again by UUID so that slots 0 and 1 refresh. It survives even
        // if its object left the list, because getItemPositionByUuid then falls back to slot 0,
        // and getItem rebuilds the object from the current selection.
        clearSelectionInternal();
        if (mSelected != null) {
            setSelectedItem(mSelected.getUuid());
        }
    }
    
    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void setSelectedItem(int position) {
        // Positions 0 and 1 are slots, not objects, so selection works only through UUIDs.
        throw new UnsupportedOperationException("Cannot set selected item by index");
    }
    
    @Override
    public ILocation getSelectedItemLocation() {
        return mSelected != null ? mSelected.getLocation() : null;
    }
    
    @Override
    public int setSelectedItem(String uuid) {
        // The lookup gives a listed position, or 0 or 1 when the UUID matches only the selection
        // or the playing object, or -1 if nothing matches. A null UUID always clears the selection
        // and then tells the host to forget its TA. The method always returns 0, the selected
        // slot.
        int index = uuid == null ? -1 : getItemPositionByUuid(uuid);
        if (index >= 0) {
            JsonElement item = getItem(JsonElement.class, index);

            // The previous selection's regular position is refreshed so its normal pin reappears
            // there.
            if (mSelected != null)
                notifyItemChangedByUuid(mSelected.getUuid());

            if (item != null)
                mSelected = mModel.getMTGObject(item);
            else if (mSelected != null && !mSelected.getUuid().equals(uuid))
                mSelected = null;
        } else if (mSelected == null || !mSelected.getUuid().equals(uuid))
            mSelected = null;

        if (mSelected == null && uuid == null)
            mFreeWalkingActivity.forgetTA();

        // The parent receives the found position, or -1.
        super.setSelectedItem(index);
        
        // Refresh the selected and now playing pins
        notifyItemChanged(0);
        // Slot 1 is refreshed as well, because its pin is hidden whenever the playing object is
        // also the selected one.
        notifyItemChanged(1);

        return 0;
    }

    @Override
    public String getSelectedUUID() {
        return mSelected != null ? mSelected.getUuid() : null;
    }

    @Override
    public IModel getModel() {
        return mModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public < T> T getItem(Class<T> c, int index) {
        // Slot 1 reads the now-playing object and slot 0 reads the selection. Other positions read
        // the sparse array. The result is null for an empty slot, a gap or a position past the
        // last object.
        T ret = null;
        if (index == 1) {
            if (mNowPlaying != null)
                ret = mNowPlaying.getData(c);
        }
        else if (index == 0) {
            if (mSelected != null)
                ret = mSelected.getData(c);
        } else {
            IDataRoot mtgObject = mObjectsMap.get(index);
            if (mtgObject != null)
                ret = mtgObject.getData(c);
        }
        return ret;
    }

    protected int getItemPositionByUuid(String uuid) {
        // Check opened items
        int index = -1;
        // This scans the sparse array rather than the UUID map. A listed object takes priority
        // over the slots, so a selected object that is also listed resolves to its regular
        // position.
        for (int i = 0; i < mObjectsMap.size(); i++)
            if (mObjectsMap.valueAt(i).getUuid().equals(uuid)) {
                index = mObjectsMap.keyAt(i);
                break;
            }

        // If not, check selected and now playing items
        if (index == -1) {
            if (mSelected != null && mSelected.getUuid().equals(uuid))
                index = 0;
            else if (mNowPlaying != null && mNowPlaying.getUuid().equals(uuid))
                index = 1;
        }
        return index;
    }
    
    public void setNowPlaying(IMTGObject nowPlaying) {
        // The old playing object's position is refreshed before it is replaced. Afterwards slots 1
        // and 0 are refreshed, since slot 1 depends on mNowPlaying and slot 0's icon depends on
        // playback state.
        if (mNowPlaying != null)
            notifyItemChangedByUuid(mNowPlaying.getUuid());

        mNowPlaying = nowPlaying;
        notifyItemChanged(1);

        notifyItemChanged(0);

    }

    @Override
    public int getSelectedItem() {
        // The selected pin is always drawn at slot 0.
        return 0;
    }

    @Override
    public PinOptions getMarkerOptions(int index) {
        // Any position with nothing to draw gets an empty pin, so every position from 0 to
        // getCount() - 1 yields options.
        IFreeWalkingPlaybackBinder binder = getPlaybackBinder();
        PinOptions ret = null;

        if (index == 1) {
            // Slot 1 is hidden when nothing is playing or when the playing object is selected, so
            // only slot 0 draws that object.
            if (mNowPlaying == null || mNowPlaying.getUuid().equals(mSelected != null ? mSelected.getUuid() : null)) {
                ret = PinOptions.getEmpty(0, 0);
            } else {
                Bitmap icon = mNowPlayingBitmaps[0];
                ILocation objLoc = mNowPlaying.getLocation();
                ret = new PinOptions(icon, objLoc.getLatitude(), objLoc.getLongitude());
                ret.setAnchor(PinOptions.ANCHOR_PIN_NORMAL_U, PinOptions.ANCHOR_PIN_NORMAL_V);
            }
        }
        else if (index == 0) {
            if (mSelected == null) {
                ret = PinOptions.getEmpty(0, 0);
            } else {
                ILocation objLocation = mSelected.getLocation();
                Bitmap[] icon = new Bitmap[1];
                // Icon priority for the selected pin: playing first, then visited, then the active
                // icon.
                if (binder != null && binder.isChildPlaying(mSelected.getUuid()))
                    icon[0] = mNowPlayingBitmaps[1];
                else if (binder != null && binder.hasVisited(mSelected.getUuid()))
                    icon[0] = mVisitedBitmaps[1];
                else
                    icon[0] = mActiveBitmaps[1];
                ret = new PinOptions(icon[0], objLocation.getLatitude(), objLocation.getLongitude());
                ret.setAnchor(PinOptions.ANCHOR_PIN_SELECTED_U, PinOptions.ANCHOR_PIN_SELECTED_V);
            }
        } else {
            JsonElement item = getItem(JsonElement.class, index);
            if (item == null) {
                Log.e("Free Walking Mode Adapter", "Object with specified position %d not found", index);
                ret = PinOptions.getEmpty(0, 0);
            } else {
                IMTGObject mtgObject = mModel.getMTGObject(item);
                IContent content = mtgObject.getFirstContent();
                Bitmap[] icon = null;
                Location mtgObjectLocation = LocationUtils.getMtgObjectLocation(mtgObject);
                String uuid = mtgObject.getUuid();

                // An object that is selected, or playing according to the binder, gets an empty
                // pin at its own coordinates, and slot 0 or 1 draws it instead.
                if (mSelected != null && mSelected.getUuid().equals(uuid) || binder != null && binder.isChildPlaying(uuid))
                    ret = mtgObjectLocation == null ? PinOptions.getEmpty(0, 0)
                            : PinOptions.getEmpty((float) mtgObjectLocation.getLatitude(), (float) mtgObjectLocation.getLongitude());
                else {
                    // The icon starts as bookmarked or active, and a visited state swaps in the
                    // matching visited variant. For example, a bookmarked and visited object uses
                    // mBookmarkedVisitedBitmap.
                    if (content.isBookmarked())
                        icon = mBookmarkedBitmap;
                    else
                        icon = mActiveBitmaps;

                    if (binder != null && binder.hasVisited(uuid)) {
                        if (content.isBookmarked())
                            icon = mBookmarkedVisitedBitmap;
                        else
                            icon = mVisitedBitmaps;
                    }

                    Bitmap markerIcon = icon[0];
                    if (mtgObjectLocation == null) {
                        Log.e("Free Walking Mode Adapter", "Location of the MTG object (uuid=%s) not found", uuid);
                        ret = PinOptions.getEmpty(0, 0);
                    } else {
                        ret = new PinOptions(markerIcon, (float) mtgObjectLocation.getLatitude(), (float) mtgObjectLocation.getLongitude());
                        ret.setAnchor(PinOptions.ANCHOR_PIN_NORMAL_U, PinOptions.ANCHOR_PIN_NORMAL_V);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void onNewSinglePlayback(IPlaybackGroupBinder caller, PlaybackDescriptor playbackDescriptor, ISinglePlaybackBinder playback)
    {
        // Each new single playback gets its own listener, which refreshes that playback's pin on
        // every state change. On DESTROYED it unregisters itself, and the final refresh still
        // runs.
        playback.registerOnPlaybackChangeStateListener(new IPlaybackBinder.OnPlaybackStateChangeListener()
        {

            @Override
            public void onPlaybackStateChanged(PlaybackDescriptor playbackDescriptor, IPlaybackBinder binder, PlaybackState oldState,
                                               PlaybackState newState, Bundle data) {
                switch (newState) {
                    case DESTROYED:
                        binder.unregisterOnPlaybackChangeStateListener(this);
                }
                notifyItemChangedByUuid(playbackDescriptor.mUuid);
            }
        });
    }

    @Override
    public void onNewSinglePlaybackError(IPlaybackGroupBinder caller, PlaybackDescriptor playbackDescriptor, PlaybackError error) {
        // A failed playback still refreshes its pin, so the map drops any playing icon.
        notifyItemChangedByUuid(playbackDescriptor.mUuid);
    }

    @Override
    public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder caller, String uuid, IPlaybackGroupBinder.ChildObjectState state) {
        notifyItemChangedByUuid(uuid);
    }

    @Override
    public void onPlaybackGroupReset(IPlaybackGroupBinder caller) {
    }

    @Override
    public void onChildNewState(IFreeWalkingPlaybackBinder caller, String uuid, IPlaybackGroupBinder.ChildObjectState state) {
        // A child's state change can switch its icon between active, visited and playing, so its
        // pin is redrawn.
        notifyItemChangedByUuid(uuid);
    }

    // ------------------------------------------------------------------------
    // ADDITIONAL METHODS
    // ------------------------------------------------------------------------

    public void onDestroy() {
        // After this call getPlaybackBinder returns null, because the host reference is cleared,
        // and the selection canister no longer feeds the adapter.
        if (mPlaybackBinder != null) {
            mPlaybackBinder.unregisterGroupPlaybackListener(this);
            mPlaybackBinder.unregisterChildChangeListener(this);
            mPlaybackBinder = null;
        }

        mFreeWalkingActivity.removeTACanisterListener(mSelectionCanisterListener);
        mFreeWalkingActivity = null;
    }

    // ------------------------------------------------------------------------
    // AUXILIARY METHODS
    // ------------------------------------------------------------------------

    protected void notifyItemChangedByUuid(String uuid) {
        // UUIDs with no position, neither listed nor in a slot, are ignored.
        int pos = getItemPositionByUuid(uuid);
        if (pos >= 0)
            notifyItemChanged(pos);
    }

    private IFreeWalkingPlaybackBinder getPlaybackBinder() {
        // The binder is fetched lazily and cached once it is non-null.
        if (mPlaybackBinder == null && mFreeWalkingActivity != null)
            mPlaybackBinder = mFreeWalkingActivity.getPlaybackBinder();
        return mPlaybackBinder;
    }

    private boolean compareForUpdate(IMTGObject newObj, IMTGObject currentObj) {
        // A true result means no redraw is needed: the UUID and the first content's bookmark flag
        // are the same. Other differences between the two objects do not trigger a refresh.
        boolean isSame = newObj.getUuid().equals(currentObj.getUuid());
        isSame = isSame && newObj.getFirstContent().isBookmarked() == currentObj.getFirstContent().isBookmarked();

        return isSame;
    }
    
    private void ensureModel(IDataRoot data) {
        // Once set, the model is kept for all later data roots.
        if (mModel == null)
            mModel = Models.ensureModel(data.getModel(), Model1_2.class);
    }

    // ------------------------------------------------------------------------
    // INNER CLASSES
    // ------------------------------------------------------------------------
    
    /**
     * Canister TA listener used to synchronize selected object with currently selected it data region TA
     */
    private SimpleCanisterListener  mSelectionCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onAttachedToCanister(ICanister canister) {
            super.onAttachedToCanister(canister);
            // The inherited mToken is reset to zero each time this listener is attached.
            mToken = 0L;
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long updateId, Bundle additonalData) {
            // On success the canister's object becomes the selection only if its UUID differs from
            // the current one. On error the host's requested TA, if any, is selected through
            // setSelectedItem.
            if (!canister.hasError()) {
                IDataRoot selectedObject = ((DataRootCanister) canister).getData();
                if (selectedObject != null) {
                    Model1_2 model = Models.ensureModel(selectedObject.getModel(), Model1_2.class);
                    IMTGObject mtgObject = model.getMTGObject(selectedObject.getData(JsonElement.class));
                    if (mSelected == null || !mtgObject.getUuid().equals(mSelected.getUuid())) {
                        // The old and new objects' positions are refreshed, then both slots: the
                        // old pin reappears, the new object's pin becomes empty, and slot 0 draws
                        // it.
                        IMTGObject previous = mSelected;
                        mSelected = mtgObject;
                        if (previous != null)
                            notifyItemChangedByUuid(previous.getUuid());
                        notifyItemChangedByUuid(mtgObject.getUuid());
                        notifyItemChanged(0);
                        notifyItemChanged(1);
                    }
                } else
                    Log.w("Free Walking Mode Adapter", "Selection canister data is null");
            } else {
                String ta = mFreeWalkingActivity.getRequestedTA();
                if (ta != null)
                    setSelectedItem(ta);
            }
        };
    };
}
