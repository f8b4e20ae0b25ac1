package org.tellevik.framework.ui.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Wrapper class to change margin of view
 */
public class MarginViewWrapper {
    /**
     * Sets the top margin as an offset from the margin captured on first use, not from whatever
     * the current margin is.
     */
    private final View mWrappedView;
    private int mTopMargin;
    private int mLeftMargin;
    private int mRightMargin;
    private int mBottomMargin;
    private boolean mInitialized;

    /**
     * Public constructor
     * @param view The view whose margins we are operating on
     */
    public MarginViewWrapper(View view) {
        mWrappedView = view;
    }

    /**
     * Returns wrapped view.
     */
    public View getOriginalView() {
        return mWrappedView;
    }

    private ViewGroup.MarginLayoutParams getMarginParams() {
        ViewGroup.LayoutParams layoutParams = mWrappedView.getLayoutParams();
        // Also throws when the view has no layout params yet, because instanceof is false for
        // null.
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            throw new RuntimeException("Wrapped view has to have MarginLayoutParams params");
        }

        return (ViewGroup.MarginLayoutParams)layoutParams;
    }

    private void ensureInitialized() {
        // Margins are captured once. Changes made to the params by others after first use are
        // never treated as the original.
        if (!mInitialized) {
            // Remember the original margins
            ViewGroup.MarginLayoutParams params = getMarginParams();
            mTopMargin = params.topMargin;
            mLeftMargin = params.leftMargin;
            mRightMargin = params.rightMargin;
            mBottomMargin = params.bottomMargin;

            mInitialized = true;
        }
    }

    /**
     * Adds top margin
     * @param addTopMargin Margin to add to original view
     */
    public void addTopMarginToOriginal(int addTopMargin) {
        ensureInitialized();
        ViewGroup.MarginLayoutParams params = getMarginParams();

        // The offset is always added to the captured top margin, so calls do not accumulate. With
        // an original of 16, add 10 gives 26, and a later add 4 gives 20.
        params.setMargins(params.leftMargin, mTopMargin + addTopMargin,
                        params.rightMargin, params.bottomMargin);

        mWrappedView.requestLayout();
    }

}
