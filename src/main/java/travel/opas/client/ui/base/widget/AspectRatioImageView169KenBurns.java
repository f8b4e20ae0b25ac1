/*
 * KenBurnsView that loads network images and sizes itself to a 16:9 height. Image loading is
 * handed to a NetworkImageImpl, which reaches back into this view through the ImageViewDelegate
 * adapter to set bitmaps, read size and post runnables. Layout and detach events are forwarded to
 * the impl, and the config, image path, listener and error strategy setters pass straight through
 * to it.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.flaviofaria.kenburnsview.KenBurnsView;

import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.ui.base.widget.network_image.INetworkImage;
import travel.opas.client.ui.base.widget.network_image.INetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.ImageViewDelegate;
import travel.opas.client.ui.base.widget.network_image.NetworkImageConfiguration;
import travel.opas.client.ui.base.widget.network_image.NetworkImageImpl;
import travel.opas.client.ui.base.widget.network_image.NetworkImageListener;

public class AspectRatioImageView169KenBurns extends KenBurnsView implements INetworkImage {
    private final NetworkImageImpl mImpl;

    /**
     * Initialized as a field so it already exists when the constructor body passes it to
     * NetworkImageImpl; each method calls the matching method on this view.
     */
    private ImageViewDelegate mImageDelegate = new ImageViewDelegate() {

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            AspectRatioImageView169KenBurns.this.setImageBitmap(bitmap);
        }

        @Override
        public void setBackgroundFromColorRes(int colorRes) {
            // Resolves the color resource to its value before applying it as the background.
            AspectRatioImageView169KenBurns.this.setBackgroundColor(AspectRatioImageView169KenBurns.this.getResources().getColor(colorRes));
        }

        @Override
        public int getWidth() {
            return AspectRatioImageView169KenBurns.this.getWidth();
        }

        @Override
        public int getHeight() {
            return AspectRatioImageView169KenBurns.this.getHeight();
        }

        @Override
        public Context getContext() {
            return AspectRatioImageView169KenBurns.this.getContext();
        }

        @Override
        public void post(Runnable runnable) {
            AspectRatioImageView169KenBurns.this.post(runnable);
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            AspectRatioImageView169KenBurns.this.postDelayed(runnable, delayMillis);
        }

        @Override
        public void removeCallbacks(Runnable runnable) {
            AspectRatioImageView169KenBurns.this.removeCallbacks(runnable);
        }

        @Override
        public boolean isInEditMode() {
            return AspectRatioImageView169KenBurns.this.isInEditMode();
        }
    };

    public AspectRatioImageView169KenBurns(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AspectRatioImageView169KenBurns(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        NetworkImageConfiguration config = new NetworkImageConfiguration();
        config.setRequestWithoutDimensions(true);
        // The impl is given this configuration, the class's simple name and the delegate above.
        mImpl = new NetworkImageImpl(config, AspectRatioImageView169KenBurns.class.getSimpleName(), mImageDelegate);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super so the impl sees the bounds from this layout pass.
        mImpl.layout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The impl is told before the superclass handles the detach.
        mImpl.detachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Orientation is judged from the whole default display, not from the space the parent
        // offers.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        if (screenWidth < screenHeight) {
            // Portrait: height is 9/16 of the measured width, for example 1080 wide gives
            // round(607.5) = 608.
            setMeasuredDimension(getMeasuredWidth(), Math.round((getMeasuredWidth() * 9) / 16.0f));
        } else {
            // Landscape: height is 9/16 of the screen height rather than of the width, for example
            // a 1080-high screen gives 608, while the width stays as measured.
            setMeasuredDimension(getMeasuredWidth(), Math.round((screenHeight * 9) / 16.0f));
        }
    }

    @Override
    public void setImagePath(INetworkImagePath networkImagePath, long flags) {
        mImpl.setImagePath(networkImagePath, flags);
    }

    public NetworkImageConfiguration getConfig() {
        return mImpl.getConfig();
    }

    public void setConfig(NetworkImageConfiguration config) {
        mImpl.setConfig(config);
    }

    @Override
    public void setErrorStrategy(IErrorStrategy errorStrategy) {
        mImpl.setErrorStrategy(errorStrategy);
    }

    public void setImageListener(NetworkImageListener listener) {
        mImpl.setImageListener(listener);
    }
}
