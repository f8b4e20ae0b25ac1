/*
 * Shows a single details card in a RecyclerView, either for the quest itself or for the object
 * whose uuid was last passed to setTA. The adapter keeps the one view holder it created so it can
 * destroy that holder when a new one is made or when destroy is called, and so it can forward the
 * floating-button drawer callback to it. setTA stores the uuid and asks the list to rebind item 0,
 * which passes the value through onBindViewHolder into the holder.
 */
package travel.opas.client.ui.quest.outdoor.details;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import travel.opas.client.R;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.ui.quest.outdoor.IOutdoorQuestPlaybackController;
import travel.opas.client.ui.quest.outdoor.behavior.ABehaviour;
import travel.opas.client.ui.quest.outdoor.behavior.FABBehavior;

public class OutdoorQuestDetailsAdapter extends RecyclerView.Adapter<OutdoorQuestDetailsViewHolder> implements ABehaviour.IDrawerBehaviourCallback<FABBehavior> {
    private final IOutdoorQuestPlaybackController mPlaybackController;
    private final IOutdoorQuestBinder mBinder;
    private String mSelectedUuid;
    private boolean mAnimate;
    private OutdoorQuestDetailsViewHolder mDetailsViewHolder;
    private final boolean mIsQuestDetails;


    public OutdoorQuestDetailsAdapter(IOutdoorQuestPlaybackController playbackController, IOutdoorQuestBinder binder, boolean isQuestDetails) {
        mPlaybackController = playbackController;
        mBinder = binder;
        mIsQuestDetails = isQuestDetails;

    }

    @Override
    public OutdoorQuestDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_outdoor_quest_ta_details, parent, false);
        // Only one holder is kept live: an earlier one is destroyed before it is replaced, so
        // onDependentViewChanged and destroy always act on the newest.
        if (mDetailsViewHolder != null) {
            mDetailsViewHolder.destroy();
            mDetailsViewHolder = null;
        }
        mDetailsViewHolder = new OutdoorQuestDetailsViewHolder(v, mPlaybackController, mBinder, mIsQuestDetails);
        return mDetailsViewHolder;
    }

    @Override
    public void onBindViewHolder(OutdoorQuestDetailsViewHolder holder, int position) {
        if (mIsQuestDetails) {
            holder.setQuestObject();
        } else {
            // In the non-quest mode nothing is bound until setTA has supplied a uuid, so the
            // holder stays as inflated while the uuid is null.
            if (mSelectedUuid != null) {
                holder.setTA(mSelectedUuid, false);
            }
        }

    }

    @Override
    public int getItemCount() {
        // There is exactly one row, so position 0 is the only position that notifyItemChanged ever
        // needs.
        return 1;
    }

    @Override
    public boolean layoutDependsOn(View dependency) {
        // Not supported.
        return false;
    }

    @Override
    public void onDependentViewChanged(CoordinatorLayout parent, FABBehavior fabBehaviour, View dependency) {
        if (mDetailsViewHolder != null)
            mDetailsViewHolder.onDependentViewChanged(parent, fabBehaviour, dependency);
    }

    public void setTA(String uuid, boolean animate) {
        // Passing the current uuid again does nothing and the card is not rebound. Switching from
        // "a" to "b" stores "b" and rebinds item 0.
        if (mSelectedUuid == null || !mSelectedUuid.equals(uuid)) {
            mSelectedUuid = uuid;
            mAnimate = animate;
            notifyItemChanged(0);
        }
    }

    public void destroy() {
        if (mDetailsViewHolder != null) {
            mDetailsViewHolder.destroy();
            mDetailsViewHolder = null;
        }
    }


}
