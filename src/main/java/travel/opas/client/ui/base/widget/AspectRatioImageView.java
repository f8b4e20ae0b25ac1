/*
 * Image view that derives one side from the other using a width:height ratio read from the
 * aspectRatio attribute. With fitBounds set, the width is kept when it is the shorter measured
 * side and the height is computed from it, otherwise the height is kept and the width computed;
 * without fitBounds the width is always kept.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;

public class AspectRatioImageView extends NetworkImageView {
    private final int mWidthAspect;
    private final int mHeightAspect;
    private final boolean mFitBounds;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);

        Pair<Integer, Integer> aspectRatio = getAspectRatio(a.getString(R.styleable.AspectRatioImageView_aspectRatio));

        if (aspectRatio != null) {
            mWidthAspect = aspectRatio.first;
            mHeightAspect = aspectRatio.second;
        } else {
            // With no ratio both aspects are -1, so the formulas return the kept side unchanged
            // and the view becomes square.
            mWidthAspect = -1;
            mHeightAspect = -1;
        }

        mFitBounds = a.getBoolean(R.styleable.AspectRatioImageView_fitBounds, false);

        a.recycle();
    }

    private Pair<Integer, Integer> getAspectRatio(String aspectRatio) {
        Pair<Integer, Integer> pair = null;
        if(!TextUtils.isEmpty(aspectRatio)) {
            // Expects "W:H", for example "16:9" gives (16, 9); any other number of parts throws,
            // and a non-numeric part makes parseInt throw NumberFormatException.
            String[] ratio = aspectRatio.split(":");
            if(ratio.length == 2) {
                pair = new Pair<>(Integer.parseInt(ratio[0]), Integer.parseInt(ratio[1]));
            } else {
                throw new RuntimeException("Incorrect aspect ratio");
            }

        }
        return pair;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Clamps to the max width and height before the ratio is applied.
        int measuredWidth = Math.min(getMeasuredWidth(), getMaxWidth());
        int measuredHeight = Math.min(getMeasuredHeight(), getMaxHeight());
        if(mFitBounds) {
            if(measuredWidth < measuredHeight ) {
                // Example: 320 by 400 measured with ratio 16:9 keeps width 320 and sets height
                // round(320*9/16) = 180.
                setMeasuredDimension(measuredWidth, Math.round((float) (measuredWidth * mHeightAspect) / mWidthAspect));
            } else {
                setMeasuredDimension(Math.round((float) (measuredHeight * mWidthAspect) / mHeightAspect ), measuredHeight);
            }
        } else {
            setMeasuredDimension(measuredWidth, Math.round((float) (measuredWidth * mHeightAspect) / mWidthAspect));
        }
    }
}
