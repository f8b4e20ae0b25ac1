package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import travel.opas.client.ui.base.widget.network_image.NetworkImageView;

/**
 * NetworkImageView with a 16:9 height, measured as AspectRatioImageView169KenBurns measures: in
 * portrait 9/16 of the measured width, in landscape 9/16 of the screen height.
 */
public class AspectRatioImageView169 extends NetworkImageView {

    public AspectRatioImageView169(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        if (screenWidth < screenHeight) {
            setMeasuredDimension(getMeasuredWidth(), Math.round((getMeasuredWidth() * 9) / 16.0f));
        } else {
            setMeasuredDimension(getMeasuredWidth(), Math.round((screenHeight * 9) / 16.0f));
        }
    }
}
