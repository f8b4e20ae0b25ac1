package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * TextInputLayout for the layouts of the email screens, which look it up by this type.
 */
public class ExtendedTextInputLayout extends TextInputLayout {

    public ExtendedTextInputLayout(Context context) {
        super(context);
    }

    public ExtendedTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
