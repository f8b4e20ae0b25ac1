/*
 * Shows an image loaded over the network by handing the loading work to a NetworkImageImpl, which
 * the constructor builds from XML attributes. The impl drives this view only through an
 * ImageViewDelegate. Through it the impl sets the bitmap, paints a background color, reads the
 * measured size and schedules runnables on the view's queue. Layout, attach and detach callbacks
 * are passed on to the impl, and setImagePath picks the display animation before it passes the
 * path on.
 */
package travel.opas.client.ui.base.widget.network_image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;

import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class NetworkImageView extends AppCompatImageView implements INetworkImage {
    private static final String LOG_TAG = NetworkImageView.class.getSimpleName();

    private NetworkImageImpl mImpl;
    private Animation mDisplayAnimation;
    /**
     * The impl works through this adapter instead of the view itself, and every method forwards to
     * the enclosing view.
     */
    private ImageViewDelegate mImageDelegate = new ImageViewDelegate() {
        @Override
        public void setImageBitmap(Bitmap bitmap) {
            NetworkImageView.this.setImageBitmap(bitmap);
            // The animation chosen by the latest setImagePath call starts once the bitmap is set;
            // when flag bit 2 was clear it is null and the image appears at once.
            if (NetworkImageView.this.mDisplayAnimation != null)
                startAnimation(mDisplayAnimation);
        }

        @Override
        public void setBackgroundFromColorRes(int colorRes) {
            // The argument is a color resource id, not a color value, so it is resolved through
            // resources before painting.
            setBackgroundColor(getResources().getColor(colorRes));
        }

        @Override
        public int getWidth() {
            // This is the measured width, which stays 0 until the view has been measured.
            return NetworkImageView.this.getMeasuredWidth();
        }

        @Override
        public int getHeight() {
            return NetworkImageView.this.getMeasuredHeight();
        }

        @Override
        public Context getContext() {
            return NetworkImageView.this.getContext();
        }

        @Override
        public void post(Runnable runnable) {
            NetworkImageView.this.post(runnable);
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            NetworkImageView.this.postDelayed(runnable, delayMillis);
        }

        @Override
        public void removeCallbacks(Runnable runnable) {
            NetworkImageView.this.removeCallbacks(runnable);
        }

        @Override
        public boolean isInEditMode() {
            return NetworkImageView.this.isInEditMode();
        }
    };

    public NetworkImageView(Context context) {
        // Passing defStyle 0 applies no default style attribute, so only XML attributes and the
        // styleable's defaults take effect.
        this(context, null, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Any attribute not set in XML yields 0. The five loading colors are filled in order.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NetworkImageView);
        final NetworkImageConfiguration config = new NetworkImageConfiguration();
        config.setDefaultResId(typedArray.getResourceId(R.styleable.NetworkImageView_nivDefaultImage, 0));
        config.setDefaultColorResId(typedArray.getResourceId(R.styleable.NetworkImageView_nivDefaultColor, 0));
        config.setErrorResId(typedArray.getResourceId(R.styleable.NetworkImageView_nivErrorImage, 0));
        config.setErrorColorResId(typedArray.getResourceId(R.styleable.NetworkImageView_nivErrorColor, 0));
        config.setLoadingColors(new int[] {typedArray.getResourceId(R.styleable.NetworkImageView_nivLoadingColor1, 0),
                                            typedArray.getResourceId(R.styleable.NetworkImageView_nivLoadingColor2, 0),
                                            typedArray.getResourceId(R.styleable.NetworkImageView_nivLoadingColor3, 0),
                                            typedArray.getResourceId(R.styleable.NetworkImageView_nivLoadingColor4, 0),
                                            typedArray.getResourceId(R.styleable.NetworkImageView_nivLoadingColor5, 0)});
        config.setLoadingDelay(typedArray.getInteger(R.styleable.NetworkImageView_nivLoadingDelay, 0));
        config.setLoadingDelay(typedArray.getInteger(R.styleable.NetworkImageView_nivLoadingDelay, 0));

        // The config is read once here; later changes go through setConfig, which replaces it on
        // the impl.
        mImpl = new NetworkImageImpl(config, LOG_TAG, mImageDelegate);
    }

    public NetworkImageConfiguration getConfig() {
        return mImpl.getConfig();
    }

    public void setConfig(NetworkImageConfiguration config) {
        mImpl.setConfig(config);
    }

    @Override
    public void setErrorStrategy(IErrorStrategy strategy) {
        mImpl.setErrorStrategy(strategy);
    }


    public void setImageListener(NetworkImageListener networkImageLister) {
        mImpl.setImageListener(networkImageLister);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after the superclass has laid out the view and passes the new bounds and the
        // changed flag on to the impl.
        mImpl.layout(changed, left, top, right, bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mImpl.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.v(LOG_TAG, "Detaching - cancelling the callback");
        // The bitmap is cleared before the impl is told of the detach, so a detached view keeps no
        // image shown.
        setImageBitmap(null);
        mImpl.detachedFromWindow();
        super.onDetachedFromWindow();
    }


    /**
     * Sets the path of the image that should be loaded into this view.
     * When flag bit 2 is set, the image is faded in once displayed.
     *
     * @param path Image path
     */
    @Override
    public void setImagePath(INetworkImagePath path, long flags) {

        // Bit value 2 selects the fade: flags 3 has that bit set and fades, flags 1 does not. The
        // animation is set before the impl gets the path, so a bitmap for this path is shown with
        // the matching choice.
        if ((flags & 2L) != 0) {
            mDisplayAnimation = getFadeDisplayAnimation();
        } else {
            mDisplayAnimation = null;
        }

        mImpl.setImagePath(path, flags);
    }

    private AlphaAnimation getFadeDisplayAnimation() {
        // The fade goes from fully transparent to opaque over 350 ms, easing in and out.
        final AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(350);
        animation.setInterpolator( new AccelerateDecelerateInterpolator());

        return animation;
    }

}
