package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Vertical view pager that uses {@link VerticalPageTransformer} to achieve
 * vertical scrolling effect instead of rotating children view.
 *
 * It also implements swipe gesture detector as ViewPager swipe gestures are
 * centered to horizontal swipes.
 */
public class VerticalViewPager extends SafeViewPager {

    private GestureDetector mGestureDetector;

    private GestureDetector.OnGestureListener mSwipeGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean result = false;
            if (getAdapter() != null && getAdapter().getCount() != 0) {
                try {
                    float diffY = event2.getY() - event1.getY();
                    // Both limits must be passed: over 100 px of travel and over 100 px/s. For
                    // example, a 150 px drag at 80 px/s is ignored.
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                    // Any fling on a non-empty adapter counts as consumed, even one below the
                    // thresholds.
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        private void onSwipeTop() {
            // Swiping up moves to the next page and stops at the last index.
            if (getCurrentItem() < getAdapter().getCount() - 1) {
                setCurrentItem(getCurrentItem() + 1);
            }
        }

        private void onSwipeBottom() {
            if (getCurrentItem() > 0) {
                setCurrentItem(getCurrentItem() - 1);
            }
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true for the down event keeps the rest of the gesture coming to this view.
            // Without it, onFling would never fire.
            return true;
        }

    };

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The transformer remaps every page, so the vertical look depends entirely on it.
        setPageTransformer(true, new VerticalPageTransformer());
        // The edge effect would follow the pager's horizontal scroll, not the vertical layout.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        mGestureDetector = new GestureDetector(getContext(), mSwipeGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the gesture detector sees touches and the pager's own drag handling never runs, so
        // pages change only on a fling.
        return mGestureDetector.onTouchEvent(ev);
    }

    /**
     * This transformer just fades views in and out, and remaps
     * horizontal scrolling into a vertical scrolling.
     * In this fade transformation permits to dim views on the left
     * and on the right during scrolling.
     */
    private class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            if (position < -1.0f) {
                // [-Infinity, -1.0f) page is off the screen to the left,
                // we make it transparent
                view.setAlpha(0);

            } else if (position <= 1.0f) { // [-1, 1]

                // Make it visible and
                view.setAlpha(1.0f);

                // Counteract the default horizontal transformation by a vertical one
                view.setTranslationX(view.getWidth() * -position);
                // X cancels the pager's horizontal offset and Y moves the page vertically instead.
                // With position 0.5 and height 800, the page sits 400 px down.
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);

            } else {
                // (1.0f, +Infinity] this page is off the screen to the right,
                // we make it transparent
                view.setAlpha(0);
            }
        }
    }
}
