/*
 * Puts half-size gaps between grid items and none on the outer edges, so the halves of two
 * neighbours add up to the full divider size.
 */
package travel.opas.client.ui.featured;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FeaturedGuidesItemDecoration extends RecyclerView.ItemDecoration {
	private final int mSpace;
	private final int mColumnsCount;

	public FeaturedGuidesItemDecoration(int columnsCount, int space) {
		this.mSpace = space / 2;
		this.mColumnsCount = columnsCount;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int itemPosition = parent.getChildAdapterPosition(view);
		int itemsCount = parent.getAdapter().getItemCount();
		// For example, with 2 columns, 4 items and size 16, position 2 gets left 0, right 8 and
		// top 8, and bottom 0 because it is among the last two positions.
		outRect.left = itemPosition % mColumnsCount > 0 ? mSpace : 0;
		outRect.right = mColumnsCount - itemPosition % mColumnsCount == 1 ? 0 : mSpace;
		outRect.top = itemPosition / mColumnsCount > 0 ? mSpace : 0;
		outRect.bottom = itemPosition > itemsCount - mColumnsCount - 1 ? 0 : mSpace;
	}
}
