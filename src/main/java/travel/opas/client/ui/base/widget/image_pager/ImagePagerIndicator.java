package travel.opas.client.ui.base.widget.image_pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import travel.opas.client.R;

/**
 * A row of dots, one per image of an ImagePagerWidget, centred in the view; the dot of the shown
 * image is drawn in the selected color. With fewer than two images nothing is drawn.
 */
public class ImagePagerIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor;
    private final int mSelectedColor;
    private final float mRadius;
    private final float mSpacing;
    private int mCount;
    private int mSelectedPosition;

    public ImagePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = getResources().getColor(R.color.image_pager_indicator);
        mSelectedColor = getResources().getColor(R.color.image_pager_indicator_selected);
        mRadius = getResources().getDimension(R.dimen.image_pager_indicator_radius);
        mSpacing = mRadius * 3;
    }

    void setCount(int count) {
        mCount = count;
        invalidate();
    }

    void setSelectedPosition(int position) {
        mSelectedPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount < 2) {
            return;
        }
        float x = (getWidth() - mSpacing * (mCount - 1)) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mSelectedPosition ? mSelectedColor : mColor);
            canvas.drawCircle(x + i * mSpacing, y, mRadius, mPaint);
        }
    }
}
