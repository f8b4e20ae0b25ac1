/*
 * Pages through the images of an object's best content, building a network image view for each
 * page on demand, and mirrors the count and current page onto an optional indicator. load fills
 * the shared image list and the content-provider id that the adapter reads, then installs a fresh
 * adapter. The page-change listener registered in the constructor keeps the indicator's selected
 * dot in step. destroy removes that listener and drops the adapter and indicator.
 */
package travel.opas.client.ui.base.widget.image_pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;

import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.IMTGObjectUtils;

/**
 * Pages through the images of an object's best content. An ImagePagerIndicator, when set, shows
 * how many images there are and which one is shown.
 */
public class ImagePagerWidget extends ViewPager {

    /**
     * Cleared and refilled by load; the adapter reads it for the page count and for each page's
     * image id.
     */
    private final ArrayList<IMedia> mImages = new ArrayList<>();
    /**
     * Passed with each image id into NetworkImagePath; it is null when the object has no content
     * provider.
     */
    private String mCpUuid;
    private ImagePagerIndicator mIndicator;

    public ImagePagerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The listener field already holds its value here, because field initialisers run right
        // after the superclass constructor.
        addOnPageChangeListener(mPageChangeListener);
    }

    public void load(IMTGObject object) {
        // Cleared first so a reload never keeps images of the previous object; content with no
        // images gives zero pages.
        mImages.clear();
        IContent content = IMTGObjectUtils.findBestContent(object, getContext(), true);
        if (content != null && content.getImages() != null) {
            mImages.addAll(content.getImages());
        }
        mCpUuid = object.getContentProvider() != null ? object.getContentProvider().getUuid() : null;
        // A new adapter is set each time so the pager rebuilds its pages from the refilled list.
        setAdapter(new ImagesAdapter());
        // This runs after setAdapter, so getCurrentItem reflects the new adapter.
        updateIndicator();
    }

    public void setIndicator(ImagePagerIndicator indicator) {
        mIndicator = indicator;
        // An indicator attached after load gets the current count and page at once.
        updateIndicator();
    }

    public void destroy() {
        // Undoes the constructor's registration, and clearing the adapter and indicator lets the
        // pages and dots be released.
        removeOnPageChangeListener(mPageChangeListener);
        setAdapter(null);
        mIndicator = null;
    }

    private void updateIndicator() {
        if (mIndicator != null) {
            mIndicator.setCount(mImages.size());
            mIndicator.setSelectedPosition(getCurrentItem());
        }
    }

    private final OnPageChangeListener mPageChangeListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (mIndicator != null) {
                mIndicator.setSelectedPosition(position);
            }
        }
    };

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new centre-cropped view that fills the pager. The view itself is the
            // page key that isViewFromObject compares by identity and destroyItem removes.
            NetworkImageView imageView = new NetworkImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setImagePath(new NetworkImagePath(mImages.get(position).getUuid(), mCpUuid), 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
