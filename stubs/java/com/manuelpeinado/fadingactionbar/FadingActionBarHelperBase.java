/*
 * Stand-in for FadingActionBar (com.manuelpeinado:fadingactionbar; the registry has only an apklib without this
 * class): the helper that MuseumFragment, PublisherProfileFragment and FollowUsFragment build. createView puts the
 * header layout above the content layout: as the first header of the content's list (android.R.id.list), or
 * else above the content in a scroll view. As the content scrolls, the action bar background goes from
 * transparent (header fully shown) to opaque (header scrolled away under the bar), and the scroll listener gets
 * the scroll position in pixels.
 */
package com.manuelpeinado.fadingactionbar;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

public abstract class FadingActionBarHelperBase {

    private static final String STATE_ALPHA = "com.manuelpeinado.fadingactionbar.FadingActionBarHelperBase.ALPHA";

    public interface onScrollListener {
        void onScroll(int position);
    }

    private Drawable mActionBarBackground;
    private int mHeaderLayoutResId;
    private int mContentLayoutResId;
    private boolean mParallax;
    private int mHeaderHeightOffset;
    private onScrollListener mOnScrollListener;
    private int mAlpha;

    private FrameLayout mHeaderContainer;
    private View mHeaderView;
    private ListView mListView;
    private ScrollView mScrollView;

    public FadingActionBarHelperBase actionBarBackground(Drawable drawable) {
        // Mutated, so that fading it leaves other users of the same drawable resource alone.
        mActionBarBackground = drawable != null ? drawable.mutate() : null;
        return this;
    }

    public FadingActionBarHelperBase headerLayout(int layoutResId) {
        mHeaderLayoutResId = layoutResId;
        return this;
    }

    public FadingActionBarHelperBase contentLayout(int layoutResId) {
        mContentLayoutResId = layoutResId;
        return this;
    }

    /**
     * With parallax the header scrolls at half the speed of the content.
     */
    public FadingActionBarHelperBase parallax(boolean parallax) {
        mParallax = parallax;
        return this;
    }

    /**
     * Added to the header's height where the fade ends.
     */
    public void setHeaderHeightOffset(int offset) {
        mHeaderHeightOffset = offset;
    }

    public void setOnScrollListener(onScrollListener listener) {
        mOnScrollListener = listener;
    }

    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mAlpha = savedInstanceState.getInt(STATE_ALPHA, mAlpha);
        }
        mHeaderContainer = new FrameLayout(inflater.getContext());
        mHeaderView = inflater.inflate(mHeaderLayoutResId, mHeaderContainer, false);
        mHeaderContainer.addView(mHeaderView);
        final View content = inflater.inflate(mContentLayoutResId, null, false);
        final View list = content instanceof ListView ? content : content.findViewById(android.R.id.list);
        final View root;
        if (list instanceof ListView) {
            mListView = (ListView) list;
            mListView.addHeaderView(mHeaderContainer, null, false);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    final View top = view.getChildAt(0);
                    if (top == null) {
                        return;
                    }
                    onNewScroll(firstVisibleItem == 0 && top == mHeaderContainer ? -top.getTop() : mHeaderContainer.getHeight());
                }
            });
            root = content;
        } else {
            final LinearLayout column = new LinearLayout(inflater.getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(mHeaderContainer);
            column.addView(content);
            mScrollView = new ScrollView(inflater.getContext()) {
                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                    super.onScrollChanged(l, t, oldl, oldt);
                    onNewScroll(t);
                }
            };
            mScrollView.addView(column);
            root = mScrollView;
        }
        setActionBarBackgroundAlpha(mAlpha);
        return root;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_ALPHA, mAlpha);
    }

    /**
     * Scrolls the content back to its top.
     */
    public void reset() {
        if (mListView != null) {
            mListView.setSelection(0);
        } else if (mScrollView != null) {
            mScrollView.scrollTo(0, 0);
        }
    }

    public void destroyView() {
        if (mListView != null) {
            mListView.setOnScrollListener(null);
        }
        mListView = null;
        mScrollView = null;
        mHeaderContainer = null;
        mHeaderView = null;
    }

    /**
     * Sets the alpha (0 to 255) of the action bar background.
     */
    protected void setActionBarBackgroundAlpha(int alpha) {
        mAlpha = alpha;
        if (mActionBarBackground != null) {
            mActionBarBackground.setAlpha(alpha);
        }
    }

    /**
     * The height of the action bar that the header scrolls away under.
     */
    protected abstract int getActionBarHeight();

    private void onNewScroll(int scrollPosition) {
        if (mHeaderContainer == null) {
            return;
        }
        final int fadeHeight = mHeaderContainer.getHeight() + mHeaderHeightOffset - getActionBarHeight();
        final int position = Math.max(0, scrollPosition);
        setActionBarBackgroundAlpha(fadeHeight > 0 ? Math.min(position, fadeHeight) * 255 / fadeHeight : 255);
        if (mParallax) {
            mHeaderView.setTranslationY(position / 2f);
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(position);
        }
    }
}
