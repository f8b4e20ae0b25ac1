/*
 * Adds spacing between items of a RecyclerView laid out in columns. Each inner side gets half the
 * given space, so two neighbours add up to the full space; the outer left, right and bottom edges
 * get none, and the first row gets a separate top offset. With a GridLayoutManager, row and column
 * come from its span lookup, which counts items that span several columns; otherwise they come
 * from the position and the column count.
 */
package travel.opas.client.ui.explore;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ExploreListItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;
    private final int mTopOffset;
    private final int mColumnsCount;

    public ExploreListItemDecoration(int columnsCount, int space, int topOffsetSpace) {
        // Halved, e.g. space 16 gives 8 per side and 16 between columns.
        this.mSpace = space / 2;
        mColumnsCount = columnsCount;
        mTopOffset = topOffsetSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager.SpanSizeLookup spanSizeLookup = ((GridLayoutManager)layoutManager).getSpanSizeLookup();
            int row = spanSizeLookup.getSpanGroupIndex(position, mColumnsCount);
            int col = spanSizeLookup.getSpanIndex(position, mColumnsCount);
            outRect.top = row == 0 ? mTopOffset : mSpace;
            outRect.left = col > 0 ? mSpace : 0;
            int cols = mColumnsCount - col;
            outRect.right = cols == 1 ? 0 : mSpace;
            // The bottom is zero only for the row that holds the last adapter item.
            outRect.bottom = row != spanSizeLookup.getSpanGroupIndex(itemCount - 1, mColumnsCount) ? mSpace : 0;
        } else {
            outRect.top = position < mColumnsCount ? mTopOffset : mSpace;
            outRect.left = ((position % mColumnsCount) > 0) ? mSpace : 0;
            outRect.right = (mColumnsCount - position % mColumnsCount == 1) ? 0 : mSpace;
            outRect.bottom = position > itemCount - mColumnsCount - 1 ? 0 : mSpace;
        }
    }
}
