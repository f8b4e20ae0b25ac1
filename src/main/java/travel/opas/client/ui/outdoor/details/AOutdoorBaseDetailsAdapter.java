/*
 * A two-row RecyclerView adapter: position 0 is a details row whose holder a subclass builds
 * through createDetailsViewHolder, and position 1 is an empty spacer view. The adapter keeps the
 * one live details holder and forwards menu creation, dependent-view changes, object lookup and
 * destruction to it. In playback mode, binding fills the holder from the playback object.
 * Otherwise setTA records a selected uuid and rebinds row 0, which then passes that uuid to the
 * holder.
 */
package travel.opas.client.ui.outdoor.details;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.ui.base.behavior.ABehaviour;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.behaviour.FABBehaviour;

public abstract class AOutdoorBaseDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ABehaviour.IDrawerBehaviourCallback<FABBehaviour> {
    private final IBaseOutdoorPlaybackController mPlaybackController;
    private final boolean mIsPlaybackDetails;
    private String mSelectedUuid;
    private AOutdoorBaseDetailsViewHolder mDetailsViewHolder;

    public AOutdoorBaseDetailsAdapter(IBaseOutdoorPlaybackController playbackController, boolean isPlaybackDetails) {
        mPlaybackController = playbackController;
        mIsPlaybackDetails = isPlaybackDetails;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 gets type 0. Since getItemCount is fixed at 2, position 1 is always type
        // 1, the blank spacer row.
        return ((position == 0) ? 0 : 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ((0))) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_outdoor_tour_ta_details, parent, false);
            // The previous holder is destroyed before it is replaced, so only one details holder
            // stays alive; every forwarding method targets mDetailsViewHolder.
            if (mDetailsViewHolder != null) {
                mDetailsViewHolder.destroy();
                mDetailsViewHolder = null;
            }
            mDetailsViewHolder = createDetailsViewHolder(v, mPlaybackController, mIsPlaybackDetails);
            return mDetailsViewHolder;
        }

        // The spacer row is a bare View with no content, and onBindViewHolder skips it because it
        // is not a details holder.
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
    }

    protected abstract AOutdoorBaseDetailsViewHolder createDetailsViewHolder(View v, IBaseOutdoorPlaybackController playbackController, boolean isPlaybackDetails);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AOutdoorBaseDetailsViewHolder) {
            // Binding goes through mDetailsViewHolder, the last holder created, rather than the
            // holder argument.
            if (mIsPlaybackDetails) {
                mDetailsViewHolder.setPlaybackObject();
            } else {
                // If no uuid has been selected yet, the holder is left as it was created.
                if (mSelectedUuid != null) {
                    mDetailsViewHolder.setTA(mSelectedUuid, false);
                }
            }
        }
    }

    @Override
    public boolean layoutDependsOn(View dependency) {
        // The adapter declares no dependency of its own; the fragment decides dependencies and
        // forwards changes to onDependentViewChanged here.
        return false;
    }

    @Override
    public void onDependentViewChanged(CoordinatorLayout parent, FABBehaviour behaviour, View dependency) {
        if (mDetailsViewHolder != null) {
            mDetailsViewHolder.onDependentViewChanged(parent, behaviour, dependency);
        }
    }

    @Override
    public int getItemCount() {return 2;}

    public void onCreateDetailsOptionsMenu(Menu menu) {
        if (mDetailsViewHolder != null) {
            mDetailsViewHolder.onCreateDetailsOptionsMenu(menu);
        }
    }

    public String getSelectedUUID() {
        // When setTA was never called, the uuid is read from the holder and cached. It stays null
        // if no holder exists yet.
        if (mSelectedUuid == null) {
            if (mDetailsViewHolder != null) {
                mSelectedUuid = mDetailsViewHolder.getUUID();
            }
        }
        return mSelectedUuid;
    }

    public IMTGObject getSelectedObject() {
        return mDetailsViewHolder != null ? mDetailsViewHolder.getMTGObject() : null;
    }

    public void setTA(String uuid) {
        // Only a uuid different from the current one triggers notifyItemChanged(0), so passing the
        // same uuid twice causes no rebind.
        if (mSelectedUuid == null || !mSelectedUuid.equals(uuid)) {
            mSelectedUuid = uuid;
            notifyItemChanged(0);
        }
    }

    /**
     * Called from the fragment's onDestroyView. After this, menu creation and getSelectedObject do
     * nothing or return null until a new row-0 holder is created.
     */
    public void destroy() {
        if (mDetailsViewHolder != null) {
            mDetailsViewHolder.destroy();
            mDetailsViewHolder = null;
        }
    }
}
