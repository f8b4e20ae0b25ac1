/*
 * Sets the drag rules for the image picker list: the header row cannot move, and every other row
 * can be dragged left or right but never swiped. The callbacks for a completed move are not
 * overridden here and come from SimpleItemTouchHelperCallback, which receives the same adapter.
 */
package travel.opas.client.ui.user.story;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import travel.opas.client.ui.base.recyclerview.SimpleItemTouchHelperCallback;

class UserStoryImagePickerItemTouchHelperCallback extends SimpleItemTouchHelperCallback {

    private final UserStoryImagePickerRecyclerViewAdapter mAdapter;

    UserStoryImagePickerItemTouchHelperCallback(UserStoryImagePickerRecyclerViewAdapter adapter) {
        super(adapter);
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if(viewHolder instanceof UserStoryImagePickerRecyclerViewAdapter.HeaderViewHolder) {
            return makeMovementFlags(0, 0);
        } else {
            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }
    }

}
