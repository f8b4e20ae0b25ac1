/*
 * Expandable layout around a text view that limits long text to five lines when collapsed. After
 * each layout pass it decides from the setTextExpandable flag and the laid-out line count whether
 * the text is expandable, and hands that to the base class, which posts onExpand or onCollapse.
 * Touches on the text view are consumed and read by a gesture detector: a tap either follows a
 * link or toggles the layout.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class ExpandableTextLayout extends ExpandableLayout {
    private static final String LOG_TAG = ExpandableTextLayout.class.getSimpleName();
    private TextView mTextView;
    private boolean mIsTextExpandable = false;

    public ExpandableTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set whether text is expandable
     *
     * @param isTextExpandable whether text is expandable
     */
    public void setTextExpandable(boolean isTextExpandable) {
        if (mIsTextExpandable != isTextExpandable) {
            mIsTextExpandable = isTextExpandable;
            // The new layout pass makes onLayout check expandability again with the new flag.
            requestLayout();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mTextView = (TextView) findViewById(R.id.text);
        this.mTextView.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    CharSequence text = mTextView.getText();
                    Spanned buffer = Spannable.Factory.getInstance().newSpannable(text);
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Moves the tap from view coordinates to layout coordinates by removing
                    // padding and adding scroll; a tap at x 50 with left padding 10 and no scroll
                    // gives 40.
                    x -= mTextView.getTotalPaddingLeft();
                    y -= mTextView.getTotalPaddingTop();

                    x += mTextView.getScrollX();
                    y += mTextView.getScrollY();

                    Layout layout = mTextView.getLayout();
                    // Without a layout there are no text positions, so the tap is left unhandled.
                    if (layout == null) return false;
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                    if (link.length != 0) {
                        try {
                            // Only the first span at the offset runs; if it throws, the error is
                            // logged and the tap still counts as handled.
                            link[0].onClick(mTextView);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e);
                        }
                    } else {
                        // A tap outside any link acts as a click on the layout, which onClick
                        // ignores unless the layout is expandable.
                        onClick(ExpandableTextLayout.this);
                    }

                    return true;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                this.gestureDetector.onTouchEvent(event);
                // Returning true consumes every touch, so the text view's own touch handling does
                // not run.
                return true;
            }
        });
    }

    public void destroy() {
        if (this.mTextView!=null) {
            this.mTextView.setOnTouchListener(null);
            this.mTextView = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // True only with the flag set and more than three laid-out lines; before layout or after
        // destroy it is false, so the base class expands.
        boolean expandable = mIsTextExpandable && mTextView != null && mTextView.getLayout() != null && mTextView.getLayout().getLineCount() > 3;
        setExpandable(expandable);
    }

    @Override
    protected boolean onExpand() {
        if (this.mTextView != null) {
            this.mTextView.setMaxLines(Integer.MAX_VALUE);
        }

        return true;
    }

    @Override
    protected boolean onCollapse() {
        if (this.mTextView != null) {
            mTextView.setMaxLines(5);
        }

        return true;
    }
}
