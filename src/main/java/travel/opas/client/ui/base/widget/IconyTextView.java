/*
 * Text view that shows one glyph chosen in layout XML. Outside the layout editor it applies
 * typeface 1 from TypefaceManager, and when the iconKey attribute is nonzero it sets its text to
 * the single character with that code.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.util.TypefaceManager;

/**
 * Icony text view
 */
public class IconyTextView extends TextView {

    public IconyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {
            this.setTypeface(TypefaceManager.obtaintTypeface(this.getContext(), 1));
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconyTextView);
        int iconKeyID = a.getInt(R.styleable.IconyTextView_iconKey, 0);
        a.recycle();
        if (iconKeyID != 0) {
            this.setText(Character.toString((char) iconKeyID));
        }
    }

}
