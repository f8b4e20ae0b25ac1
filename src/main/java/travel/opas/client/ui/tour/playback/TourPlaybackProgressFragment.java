/*
 * Lists the tour's playback progress in a recycler view inside a drawer owned by the parent
 * fragment. The adapter is built only after playback is created and the binder has children. It is
 * restored from the bundle saved in onSaveInstanceState. Drawer state changes either scroll the
 * list to the top or re-sort the children. A listener on the tour object's canister redraws the
 * item at position 1 when the object's being-purchased flag changes.
 */
package travel.opas.client.ui.tour.playback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.outdoor.AOutdoorFragment;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackActivity;
import travel.opas.client.ui.outdoor.IOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;
import travel.opas.client.util.Log;

public class TourPlaybackProgressFragment extends AOutdoorFragment<ITourPlaybackBinder> implements DrawerBehaviour.IDrawerStateChangeListener, IOutdoorPlaybackActivity.IPlaybackCreationListener
{
    private static final String LOG_TAG = TourPlaybackProgressFragment.class.getSimpleName();

    private IOutdoorPlaybackController mPlaybackController;
    private RecyclerView mRecyclerView;
    private TourPlaybackProgressAdapter mAdapter;
    private Bundle mSavedInstanceState;
    /**
     * Created once per fragment instance, so the same listener object is added and removed from
     * the activity.
     */
    private final SimpleCanisterListener mMTGObjectCanisterListener = new SimpleCanisterListener(false){

        // Null until the first update, so the first update only records the flag and does not
        // trigger a redraw.
        private Boolean mBeingPurchased = null;

        @Override
        public void onCanisterUpdated(ICanister iCanister, long token, Bundle fetchExtras)
        {
            super.onCanisterUpdated(iCanister, token, fetchExtras);
            DataRootCanister canister = (DataRootCanister) iCanister;
            if(canister.hasData())
            {
                IDataRoot dataRoot = canister.getData();
                if(dataRoot != null)
                {
                    Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                    IMTGObject mtgObject = model.getMTGObject(dataRoot.getData(JsonElement.class));
                    // A redraw happens only when the flag actually flips, for example from true to
                    // false. Repeated updates with the same value do nothing.
                    if(mBeingPurchased != null && mBeingPurchased != mtgObject.isBeingPurchased())
                    {
                        if(mAdapter != null)
                        {
                            mAdapter.notifyItemChanged(1);
                        }
                    }
                    mBeingPurchased = mtgObject.isBeingPurchased();
                }
            }
        }
    };

    public static TourPlaybackProgressFragment getInstance()
    {
        return new TourPlaybackProgressFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView.
        addCanisterListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_outdoor_tour_playback_progress, container, false);

        // The parent fragment must implement IOutdoorPlaybackController, or this cast throws
        // ClassCastException.
        mPlaybackController = (IOutdoorPlaybackController) getParentFragment();
        mRecyclerView = (RecyclerView) v.findViewById(android.R.id.list);

        // The same "playback_progress" key is used to unregister in onDestroyView.
        mPlaybackController.registerDrawerStateChangeListener("playback_progress", this);
        // Kept until the adapter is built, which may happen later in onPlaybackCreated.
        mSavedInstanceState = savedInstanceState;

        mOutdoorPlaybackActivity.addPlaybackCreationListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A one-column vertical grid lays the items out as a plain list.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 1,GridLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(manager);
    }

    @Override
    public void onDrawerStateChange(DrawerBehaviour behaviour, View drawerContentWrapper, DrawerBehaviour.State oldState, DrawerBehaviour.State newState, boolean userInitiated)
    {
        // Every listed collapsing, hiding or half-expanded state scrolls back to the first item.
        // EXPANDING re-sorts the children, and any state not listed does nothing.
        switch(newState)
        {
            case COLLAPSED:
            case HIDDEN:
            case COLLAPSING:
            case HIDING:
            case HALF_EXPANDING:
            case HALF_EXPANDED:
                mRecyclerView.getLayoutManager().scrollToPosition(0);
                break;
            case EXPANDING:
                if(mAdapter != null)
                {
                    mAdapter.sortChildren();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(mAdapter != null)
        {
            // Written only when an adapter exists; otherwise the key is absent and the next
            // adapter is built with a null bundle.
            outState.putBundle("bundle_field_list_adapter", mAdapter.toBundle());
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        removeCanisterListeners();
        mOutdoorPlaybackActivity.removePlaybackCreationListener(this);
        mPlaybackController.unregisterDrawerStateChangeListener("playback_progress", this);
        if(mAdapter != null)
        {
            // The adapter is destroyed and cleared so that a rebuilt view creates a fresh one.
            mAdapter.destroy();
            mAdapter = null;
        }
    }

    @Override
    public void onPlaybackCreated()
    {
        ITourPlaybackBinder binder = getPlaybackBinder();
        // The adapter is built only when children are available, since it reads them from the
        // binder.
        if(binder != null && binder.getChildren() != null)
        {
            initViewsAfterCreation();
        }

    }

    @Override
    public void onPlaybackCreationError(PlaybackError tourError)
    {
        Log.e(LOG_TAG, "Got playback creation error, %s", tourError);
    }

    private void initViewsAfterCreation()
    {
        // The saved adapter bundle is applied once and then dropped, so a later rebuild in the
        // same view does not reapply old state.
        mRecyclerView.setAdapter(mAdapter = new TourPlaybackProgressAdapter(mOutdoorPlaybackActivity.getPlaybackBinder(), (IOutdoorPlaybackController) getParentFragment(),
                                                                            mSavedInstanceState != null ? mSavedInstanceState.getBundle("bundle_field_list_adapter") : null));
        mSavedInstanceState = null;
    }

    protected void addCanisterListeners()
    {
        mOutdoorPlaybackActivity.addMTGObjectCanisterListener(mMTGObjectCanisterListener);
    }

    protected void removeCanisterListeners()
    {
        mOutdoorPlaybackActivity.removeMTGObjectCanisterListener(mMTGObjectCanisterListener);
    }
}
