/*
 * Slideshow view that cross-fades through a list of media images, loading each one from the
 * network before it is shown. setImages creates one network image view per item and loads the
 * current image, and start preloads the next one. Each finished preload advances the display,
 * schedules the previous view's image to be cleared and preloads the image after it. Unlooped, the
 * show runs once and ends by preloading and showing image 0 again; looped, it wraps around without
 * end. A tap opens the full-screen viewer at the current index.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.ImageViewerActivity;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.network_image.INetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageConfiguration;
import travel.opas.client.ui.base.widget.network_image.NetworkImageListener;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.Log;

/**
 * Animation container for images with transition effects
 */
public class ImageAnimator extends ViewAnimator implements NetworkImageListener {

    private static final String LOG_TAG = ImageAnimator.class.getSimpleName();
    private String mContentProviderUUID;
    private int mCurrentImageIndex;
    private ArrayList<IMedia> mImages;
    /**
     * UUID of the image being preloaded; only its completion advances the slideshow.
     */
    private String mNextImageUUID;
    private NetworkImageConfiguration mImageConfiguration;
    private AErrorStrategy mImageLoadErrorStrategy;
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * Set once the final preload of image 0 starts, which stops further preloads; stop and
     * restoreInstanceState can clear it.
     */
    private boolean mDone;
    private boolean mIsLooped;
    private ImageOpenListener mImageOpenListener;


    public interface ImageOpenListener {
        void onImageOpen();
    }

    public ImageAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Bundle saveInstanceState() {
        Bundle state = new Bundle();
        state.putInt("next_image_index_extra", mCurrentImageIndex);
        // Done is saved only once the show is back on image 0, so restoring in the middle of the
        // sequence starts preloading again.
        state.putBoolean("done_extra", mDone && mCurrentImageIndex == 0);
        return state;
    }

    public void restoreInstanceState(Bundle state) {
        mDone = state.getBoolean("done_extra");
        mCurrentImageIndex = state.getInt("next_image_index_extra");
    }

    public void setContentProviderUUID(String contentProviderUUID) {
        mContentProviderUUID = contentProviderUUID;
    }

    /**
     * Pause between image transitions, 5 sec by default
     *
     * @param delay {@code long}
     */
    public void setAnimationPauseDelay(long delay) {
        // Sets the delay on the shared configuration that setImages gives to each new image view.
        mImageConfiguration.setLoadingDelay(delay);
    }


    public void setLooped(boolean looped) {
        this.mIsLooped = looped;
    }

    /**
     * Set the listener, which should be notified in case of image open
     *
     * @param listener ImageOpenListener
     */
    public void setImageOpenListener(ImageOpenListener listener) {
        this.mImageOpenListener = listener;
    }


    public void setImages(List<IMedia> images) {
        // The list is copied, so later changes to the caller's list do not affect it; null or
        // empty leaves the slideshow without views.
        this.mImages = images != null ? new ArrayList<>(images) : null;

        // clear all current images
        removeAllViews();

        if (images != null && images.size() > 0) {
            int index = 0;
            for (IMedia image : images) {
                // create NetworkImageView on fly
                NetworkImageView imageView = new NetworkImageView(getContext());
                imageView.setScaleType(mScaleType);
                imageView.setErrorStrategy(mImageLoadErrorStrategy);
                imageView.setConfig(mImageConfiguration);
                imageView.setImageListener(this);

                addView(imageView, index, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                index++;
            }

            // A restored index can exceed a shorter new list; index 4 with three images is clamped
            // to 2.
            if (mCurrentImageIndex >= mImages.size()) {
                mCurrentImageIndex = mImages.size() - 1;
            }

            String imageUUID = mImages.get(mCurrentImageIndex).getUuid();
            NetworkImageView currentImageView = ((NetworkImageView) getChildAt(mCurrentImageIndex));
            // Only the current image is loaded here; preloading the next image waits for start().
            currentImageView.setImagePath(new NetworkImagePath(imageUUID, mContentProviderUUID), 0);
            setDisplayedChild(mCurrentImageIndex);
        }
    }

    /**
     * The global scale type
     *
     * @param scaleType {@code ImageView.ScaleType}
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Read only in setImages, so it applies to views created by later setImages calls.
        mScaleType = scaleType;
    }

    /**
     * Start animations
     */
    public void start() {
        if (!hasImages()) {
            // we dont have media
            return;
        }

        loadNextImage();
    }

    @Override
    public void onLoadingStart(INetworkImagePath imagePath) {
        Log.d(LOG_TAG, "image loading start "+imagePath.getImageUuid());
    }

    @Override
    public void onLoadingError(INetworkImagePath imagePath) {
    }

    @Override
    public void onLoadingCancel(INetworkImagePath imagePath) {
    }

    @Override
    public void onLoadingComplete(INetworkImagePath imagePath) {
        if (imagePath == null) {
            return;
        }
        Log.d(LOG_TAG, "image loading complete "+imagePath.getImageUuid());
        // Completions for other images, such as the current one loaded in setImages, are ignored.
        if (mNextImageUUID != null && mNextImageUUID.equals(imagePath.getImageUuid())) {
            // showNext moves to the following child and wraps to 0 after the last, which is the
            // index that was preloaded.
            showNext();
            releaseImageView(mCurrentImageIndex);

            if (!mDone) {
                mCurrentImageIndex++;
                if (mIsLooped) {
                    // Keeps the index in range: with three images, index 2 becomes 3 and then 0.
                    mCurrentImageIndex %= mImages.size();
                }
                loadNextImage();
            } else {
                // The return to image 0 has finished, so the sequence ends there.
                mCurrentImageIndex = 0;
            }
        }
    }

    public boolean hasImages() {
        return mImages != null && mImages.size() > 0;
    }

    public void stop() {
        if (!hasImages()) {
            // we dont have media
            return;
        }

        // Clears the path of the child after the current one, dropping its pending preload. Past
        // the last child, it wraps to the first.
        int idx = (mCurrentImageIndex + 1) % getChildCount();
        // With one child, the next child is the current one, and its image is kept.
        if (idx != mCurrentImageIndex) {
            NetworkImageView imageViewNext = ((NetworkImageView) getChildAt(idx));
            if (imageViewNext != null) {
                imageViewNext.setImagePath(null, 0);
                if (idx == 0) {
                    // start() preloads image 0 again.
                    mDone = false;
                }
            }
        }
    }

    public void destroy() {
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
    }

    /*
    private
     */
    private void loadImage(int index) {
        NetworkImageView imageView = ((NetworkImageView) getChildAt(index));
        mNextImageUUID = mImages.get(index).getUuid();

        // Cancels a pending release on this view so the 500 ms clear cannot wipe the image being
        // loaded; with two looped images, image 0 is released and preloaded again at once.
        Runnable runnable = (Runnable) imageView.getTag(R.id.release_key);
        if (runnable != null) {
            removeCallbacks(runnable);
            imageView.setTag(R.id.release_key, null);
        }
        imageView.setImagePath(null, 1);
        imageView.setImagePath(new NetworkImagePath(mNextImageUUID, mContentProviderUUID), 1);
    }

    private void releaseImageView(int index) {
        final NetworkImageView imageView = (NetworkImageView) getChildAt(index);
        if (imageView != null) {
            Runnable releaseImageViewRunnable = new Runnable() {
                @Override
                public void run() {
                    imageView.setImagePath(null, 0);
                    imageView.setTag(R.id.release_key, null);
                }
            };

            imageView.setTag(R.id.release_key, releaseImageViewRunnable);
            // The runnable is stored in the view's tag so loadImage can cancel it before it runs.
            postDelayed(releaseImageViewRunnable, 500);
        }
    }

    private void loadNextImage() {
        if (!mDone) {
            // Looped with more than one image, the next index wraps around; otherwise it can go
            // one past the end.
            int nextIndex = mIsLooped && mImages.size() > 1
                    ? (mCurrentImageIndex + 1) % mImages.size()
                    : mCurrentImageIndex + 1;
            if (nextIndex < mImages.size()) {
                loadImage(nextIndex);
            } else if (mImages.size() > 1) {
                mDone = true;
                loadImage(0);
            }
        }
    }

    private void init() {
        mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getContext());
        mImageConfiguration = new NetworkImageConfiguration();
        mImageConfiguration.setLoadingDelay(5000L);
        setInAnimation(getContext(), R.anim.abc_fade_in);
        setOutAnimation(getContext(), R.anim.abc_fade_out);
        // The first child is shown without the fade-in.
        setAnimateFirstView(false);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImages != null && !mImages.isEmpty()) {
                    // The viewer gets the full list, the provider UUID and the current index, and
                    // the listener is notified after the launch.
                    getContext().startActivity(ImageViewerActivity.getLaunchIntent(getContext(), mImages, mContentProviderUUID, mCurrentImageIndex));

                    if (mImageOpenListener != null) {
                        mImageOpenListener.onImageOpen();
                    }
                }
            }
        });
    }
}
