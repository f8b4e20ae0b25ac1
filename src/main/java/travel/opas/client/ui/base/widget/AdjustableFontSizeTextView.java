/*
 * Shrinks a TextView's font so its text fits the available height, and reports whether all of the
 * text is shown. Both onMeasure and onTextChanged call refitText. It measures with a private
 * TextPaint copy, so trial sizes never touch the displayed paint, and binary-searches between the
 * view's current size and the minimum using StaticLayout heights. The chosen size is applied with
 * setTextSize in pixels, saved in SavedState and reapplied on restore. An optional
 * VisibleHeightCallback can replace the view's own height as the limit, and OnTextAdjustedListener
 * receives the fit result.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import travel.opas.client.R;

public class AdjustableFontSizeTextView extends TextView {
    /**
     * Defaults used when no attributes are given; values read from XML through getDimension are in
     * pixels, and refitText treats every size, including these defaults, as pixels.
     */
    private float mMinTextSize = 18f;
    private float mMaxTextSize = 26f;
    /**
     * The binary search stops once the gap between the upper and lower size is at or below this
     * many pixels.
     */
    private float mThreshold = 1f;
    private TextPaint mTestPaint;
    private int mMaxMeasuredLength = 800; // max length of text to measure
    private OnTextAdjustedListener mListener;
    private VisibleHeightCallback mVisibleHeightCallback;

    public AdjustableFontSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjustableFontSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        mTestPaint = new TextPaint();
        // Starts as a copy of the view's paint so measurements use the same typeface and size;
        // refitText changes its size during searches.
        mTestPaint.set(getPaint());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdjustableFontSizeTextView);
            mMinTextSize = a.getDimension(R.styleable.AdjustableFontSizeTextView_minFontSize, 18);
            mMaxTextSize = a.getDimension(R.styleable.AdjustableFontSizeTextView_maxFontSize, 26);
            mThreshold = a.getDimension(R.styleable.AdjustableFontSizeTextView_fontSizeThreshold, 1);
            mMaxMeasuredLength = a.getInteger(R.styleable.AdjustableFontSizeTextView_maxMeasuredLength, 800);
            a.recycle();
        }
    }


    // Shrinks the text size by binary search until the text fits the visible height.
    private void refitText(String sourceText, int textViewWidth, int textViewHeight) {
        // Before the first layout the width is 0, so a call from onTextChanged on a new view
        // returns here without notifying the listener.
        if (textViewWidth <= 0) {
            return;
        }

        if (getMaxLines() > 0) {
            final int lineCount = getLineCount();
            // Fewer lines than the limit means the text already fits. The 1000 bound keeps a very
            // large limit, such as Integer.MAX_VALUE when no limit is set, from taking this
            // shortcut.
            if (lineCount < getMaxLines() && getMaxLines() < 1000) {
                notifyTextAdjusted(true);
                return;
            }
        }
        // A positive height from the callback replaces the measured height, so the text is fitted
        // to the height the callback reports.
        if (mVisibleHeightCallback != null) {
            int height = mVisibleHeightCallback.getVisibleHeight();
            if (height > 0) {
                textViewHeight = height;
            }
        }

        int targetHeight = textViewHeight - getPaddingTop() - getPaddingBottom();
        int targetWidth = textViewWidth - getPaddingLeft() - getPaddingRight();

        // If the whole text fits on one line at the test paint's size, no height check is needed.
        if (mTestPaint.measureText(sourceText) <= targetWidth) {
            notifyTextAdjusted(true);
            return;
        }
        boolean textFitted = true;
        String measuredText;
        // Only the first mMaxMeasuredLength characters are laid out. A cut text is always reported
        // as not fully shown.
        if (sourceText.length() > mMaxMeasuredLength) {
            measuredText = sourceText.substring(0, mMaxMeasuredLength);
            textFitted = false;
        } else {
            measuredText = sourceText;
        }
        // Height of the text wrapped at the target width; if it already fits at the current size,
        // nothing shrinks.
        float textHeight = getFullyVisibleTextHeight(measuredText, mTestPaint, targetWidth);
        if (textHeight <= targetHeight) {
            notifyTextAdjusted(textFitted);
            return;
        }

        // Resets the test paint to the displayed size so the search starts from it.
        mTestPaint.set(getPaint());

        float hi = mTestPaint.getTextSize();
        float lo = mMinTextSize;
        final float threshold = mThreshold;

        // Invariant: lo is a size that fits or is the minimum, and hi is one that does not.
        // Example with hi 26, lo 18 and threshold 1: 22 fits so lo=22, 24 does not so hi=24, 23
        // fits so lo=23, and the loop ends with 23. If the current size is at or below the
        // minimum, the loop is skipped and the minimum is applied.
        while ((hi - lo) > threshold) {
            float size = (hi + lo) / 2;
            mTestPaint.setTextSize(size);

            if (getFullyVisibleTextHeight(measuredText, mTestPaint, targetWidth) <= targetHeight) {
                lo = size;
            } else {
                hi = size;
            }
        }
        mTestPaint.setTextSize(lo);

        // Reports false when the text was cut or still overflows even at the minimum size.
        final boolean isTextFitted = textFitted && getFullyVisibleTextHeight(measuredText, mTestPaint, targetWidth) <= targetHeight;
        notifyTextAdjusted(isTextFitted);

        // Applied after the listener is told; setting the size requests a new layout.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    /**
     * Interface, responsible for providing visible height of parent view
     * will be used when measure text height.
     */
    public interface VisibleHeightCallback {
        int getVisibleHeight();
    }

    public interface OnTextAdjustedListener {
        void onTextAdjusted(View v, boolean showFullText);
    }

    public void setOnTextAdjustedListener(OnTextAdjustedListener l) {
        mListener = l;
    }

    public void setVisibleHeightCallback(VisibleHeightCallback callback) {
        mVisibleHeightCallback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width comes from the spec's size, while the height is the one super just measured;
        // both are kept as the final dimensions after refitting.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitText(getText().toString(), width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Uses the current laid-out size, so before layout refitText returns early.
        refitText(text.toString(), getWidth(), getHeight());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Persists the current size in pixels so restoring brings back the fitted size.
        return new SavedState(superState, getTextSize());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not produced by this view are passed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ss.textSize);
    }

    private void notifyTextAdjusted(boolean showFullText) {
        if (mListener != null) {
            mListener.onTextAdjusted(this, showFullText);
        }
    }

    @SuppressWarnings("deprecation")
    private int getFullyVisibleTextHeight(String text, TextPaint textPaint, int textViewWidth) {
        // Builds a StaticLayout with the view's line spacing and no extra font padding; its height
        // is the height the wrapped text would take.
        Layout workingLayout = createWorkingLayout(text, textPaint, textViewWidth);
        return workingLayout.getHeight();
    }

    private Layout createWorkingLayout(String workingText, TextPaint textPaint, int textViewWidth) {
        return new StaticLayout(workingText, textPaint, textViewWidth,
                Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
    }

    private static class SavedState extends BaseSavedState {
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Text size in pixels, written after the superclass state and read back in the same order.
         */
        float textSize;

        SavedState(Parcelable superState, float textSize) {
            super(superState);
            this.textSize = textSize;
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            textSize = parcel.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(textSize);
        }

    }
}
