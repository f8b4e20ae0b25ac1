/*
 * Text view that sets a typeface from TypefaceManager with argument 0 when it is created, but
 * skips this in the layout editor's edit mode.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import travel.opas.client.util.TypefaceManager;

public class RobotoMediumTextView extends TextView {


    public RobotoMediumTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(TypefaceManager.obtaintTypeface(context, 0));
        }
    }

}
