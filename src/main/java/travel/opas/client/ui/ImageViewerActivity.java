/*
 * Shows a set of images full-screen in a swipeable pager, opened through intents built by the
 * static factories, which put either image UUIDs or image URIs into extras, along with
 * index-matched titles and a start index. onCreate reads those extras, picks the mode, and
 * installs a state-saving fragment adapter that builds one page fragment per image. One
 * DepthZoomPageTransformer object serves as the pager's transformer, touch listener and
 * page-change listener. It remembers the last touch-up point and which page is current, so pages
 * swiped away get their zoom reset, and the counter and title get updated.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ortiz.touch.TouchImageView;

import java.util.ArrayList;

import org.tellevik.core2.v1_2.IMedia;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.fragment.ImageViewerPageFragment;
import travel.opas.client.util.Log;

public class ImageViewerActivity extends FragmentActivity {
    private static final String LOG_TAG = ImageViewerActivity.class.getSimpleName();
    /**
     * Image UUIDs from the IMAGES extra, used only when no URI array was supplied.
     */
    private String[] mImages;
    private String[] mImageTitles;
    private String[] mImageUris;
    private boolean mUseUris;
    /**
     * Read from the intent only in UUID mode, and passed with each UUID to the page fragment.
     */
    private String mCpUuid;
    /**
     * Page count, taken from the length of whichever array was chosen in onCreate.
     */
    private int mTotal;

    private TextView mImageCounter;
    private View mImagePagerIndicator;
    private TextView mImageTitle;

    public static Intent getLaunchIntent(Context context, ArrayList<IMedia> imageList,
            String cpUuid) {
        return getLaunchIntent(context, imageList, cpUuid, 0);
    }

    /**
     * Throws on a null or empty list, so the viewer never starts with zero pages. UUIDs and titles
     * are copied in the list's iteration order, so index i in both arrays describes the same media
     * item.
     */
    public static Intent getLaunchIntent(Context context, ArrayList<IMedia> imageList,
            String cpUuid, int startPositionIndex) {
        if (imageList == null || imageList.isEmpty())
            throw new RuntimeException(
                    "Image uris=null or empty, null=" + Boolean.toString(imageList == null));
        String[] imageUuids = new String[imageList.size()];
        String[] imageTitles = new String[imageList.size()];

        int i = 0;
        for (IMedia media : imageList) {
            imageUuids[i] = media.getUuid();
            imageTitles[i] = media.getTitle();
            i++;
        }
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("travel.opas.client.extra.IMAGES", imageUuids);
        intent.putExtra("travel.opas.client.extra.EXTRA_IMAGE_TITLES", imageTitles);
        intent.putExtra("travel.opas.client.extra.START_POSITION", startPositionIndex);
        intent.putExtra("travel.opas.client.extra.CP_UUID", cpUuid);
        return intent;
    }

    /**
     * Same as getLaunchIntent, but stores URIs under IMAGE_URIS and leaves out CP_UUID. onCreate
     * sees the URI array and switches to URI mode.
     */
    public static Intent getLaunchIntentWithUris(Context context, ArrayList<IMedia> imageList, int
            startPositionIndex) {
        if (imageList == null || imageList.isEmpty())
            throw new RuntimeException(
                    "Image uris=null or empty, null=" + Boolean.toString(imageList == null));
        String[] imageUris = new String[imageList.size()];
        String[] imageTitles = new String[imageList.size()];

        int i = 0;
        for (IMedia media : imageList) {
            imageUris[i] = media.getUri();
            imageTitles[i] = media.getTitle();
            i++;
        }
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("travel.opas.client.extra.IMAGE_URIS", imageUris);
        intent.putExtra("travel.opas.client.extra.EXTRA_IMAGE_TITLES", imageTitles);
        intent.putExtra("travel.opas.client.extra.START_POSITION", startPositionIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate() called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        mImageCounter = (TextView) findViewById(R.id.tv_counter);
        mImagePagerIndicator = findViewById(R.id.title_bar);
        mImageTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(android.R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticHelper.onNavigation(ImageViewerActivity.this, "Up");
                finish();
            }
        });

        Intent intent = getIntent();
        mImages = intent.getStringArrayExtra("travel.opas.client.extra.IMAGES");
        mImageTitles = intent.getStringArrayExtra("travel.opas.client.extra.EXTRA_IMAGE_TITLES");
        mImageUris = intent.getStringArrayExtra("travel.opas.client.extra.IMAGE_URIS");
        // If an intent carries both arrays, URIs win and the UUID array is ignored.
        if (mImages == null && mImageUris == null)
            throw new RuntimeException("Image uuids == null and uris == null");

        if (mImageUris != null) {
            mUseUris = true;
            mTotal = mImageUris.length;
        } else {
            mUseUris = false;
            mTotal = mImages.length;
            mCpUuid = intent.getStringExtra("travel.opas.client.extra.CP_UUID");
        }
        // For example, a start index of 2 with 5 images selects the third page and shows "3 of 5"
        // through updateTitle.
        int startPositionIndex = getIntent().getIntExtra("travel.opas.client.extra.START_POSITION", 0);

        ViewPager viewPager = (ViewPager) findViewById(R.id.iv_image_pager);
        PagerAdapter pagerAdapter = new ImageViewerPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startPositionIndex);
        // The transformer starts at the same position, so a selection event for the start page
        // does not count as a page change.
        DepthZoomPageTransformer pageTransforer = new DepthZoomPageTransformer(startPositionIndex);
        viewPager.setOnTouchListener(pageTransforer);
        viewPager.setOnPageChangeListener(pageTransforer);
        viewPager.setPageTransformer(true, pageTransforer);

        updateTitle(startPositionIndex);
    }

    @Override
    protected void onStart() {
        Log.v(LOG_TAG, "onStart()");
        super.onStart();
        StatisticHelper.sendScreenView(this, R.string.ga_screen_image_viewer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatisticHelper.onActivityStop(this, isFinishing());
    }

    @Override
    public void onBackPressed() {
        StatisticHelper.onNavigation(this, "Back");
        super.onBackPressed();
    }

    /**
     * The title bar fades out if it is visible and fades in otherwise. The same Animation instance
     * drives both views so they stay in step. The final GONE or VISIBLE is applied only in
     * onAnimationEnd, so a fade-out plays before the views disappear.
     */
    public void toggleImagePagerIndicator() {
        final boolean hide = mImagePagerIndicator.getVisibility() == View.VISIBLE;
        final Animation anim = AnimationUtils.loadAnimation(this,
                hide ? android.R.anim.fade_out : android.R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mImagePagerIndicator.setVisibility(hide ? View.GONE : View.VISIBLE);
                // The enabled flag marks whether the current image has a title. A page without one
                // keeps its title view hidden even when the bar is shown.
                if (mImageTitle.isEnabled())
                    mImageTitle.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        });
        mImagePagerIndicator.startAnimation(anim);
        if (mImageTitle.isEnabled())
            mImageTitle.startAnimation(anim);
    }

    /**
     * Sets the counter to position+1 out of mTotal and shows the title for that index. An empty or
     * null title disables and hides the title view. A non-empty title inherits the bar's current
     * visibility, so it stays hidden while the bar is toggled off.
     */
    private void updateTitle(int position) {
        mImageCounter.setText(getString(R.string.image_of_total, position + 1, mTotal));
        String imageTitle = mImageTitles[position];
        if (imageTitle != null && !imageTitle.isEmpty()) {
            mImageTitle.setText(imageTitle);
            mImageTitle.setEnabled(true);
            mImageTitle.setVisibility(mImagePagerIndicator.getVisibility());
        } else {
            mImageTitle.setText(null);
            mImageTitle.setEnabled(false);
            mImageTitle.setVisibility(View.GONE);
        }
    }

    private class ImageViewerPagerAdapter extends FragmentStatePagerAdapter {

        private ImageViewerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The mode is fixed in onCreate, so every page in one activity uses the same kind of
            // source.
            if (mUseUris) {
                return ImageViewerPageFragment.newInstance(mImageUris[position]);
            }
            return ImageViewerPageFragment.newInstance(mImages[position], mCpUuid);
        }

        @Override
        public int getCount() {
            return mTotal;
        }
    }

    /**
     * Combines three pager callbacks in one object so they share the last touch point and the
     * pending zoom-reset flags.
     */
    private class DepthZoomPageTransformer implements ViewPager.PageTransformer,
            View.OnTouchListener, ViewPager.OnPageChangeListener {
        private int mCurrentPosition;
        private float mLastTouchX;
        private float mLastTouchY;
        /**
         * Both flags are set on each page change and cleared once a page in the matching position
         * range has had its zoom reset.
         */
        private boolean mResetZoomLeft;
        private boolean mResetZoomRight;

        DepthZoomPageTransformer(int currentPosition) {
            mCurrentPosition = currentPosition;
        }

        @Override
        public void transformPage(View view, float position) {
            // Position is the page's offset from the centre in page widths: 0 is fully shown, -1
            // is one page to the left, and 1 is one page to the right.
            int pageWidth = view.getWidth();
            float MIN_SCALE = 0.75f;

            if (position < -1) { // [-Infinity,-1)
                // Page is off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // The scale and translation are reset because views are reused, and one may carry
                // values from an earlier pass through the (0,1] branch.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

                if (mResetZoomLeft) {
                    resetTouchImageViewZoom(view);
                    mResetZoomLeft = false;
                }
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // For example, at position 0.5 the page has alpha 0.5, scale 0.75 + 0.25 × 0.5 =
                // 0.875, and is shifted left by half its width, so it stays in place, shrinking
                // and fading, while the next page slides over it.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Only the first page seen in this range after a page change is reset. The flag
                // then blocks any further resets until the next onPageSelected.
                if (mResetZoomRight) {
                    resetTouchImageViewZoom(view);
                    mResetZoomRight = false;
                }
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Compares the whole action value with ACTION_UP and records where the finger lifted,
            // which becomes the focus point of the next zoom reset.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
            }
            // Returning false leaves the event unconsumed, so the pager still handles swipes.
            return false;
        }

        @Override
        public void onPageSelected(int position) {
            // A repeated selection of the current page is ignored, so it neither resets zoom nor
            // redraws the title.
            if (mCurrentPosition != position) {
                mCurrentPosition = position;
                mResetZoomLeft = true;
                mResetZoomRight = true;
                updateTitle(position);
            }
        }

        private void resetTouchImageViewZoom(View v) {
            // Looks up the image view inside the page. Any page without a TouchImageView with that
            // id is left unchanged.
            View imageView = v.findViewById(R.id.imageViewer);
            if (imageView instanceof TouchImageView) {
                ((TouchImageView) imageView).resetZoomWithAnimation(mLastTouchX, mLastTouchY);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
