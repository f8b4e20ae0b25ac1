package travel.opas.client.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's fonts from the assets once and hands them out by index: 0 is Roboto Medium,
 * 1 is the icon font of IconyTextView.
 */
public final class TypefaceManager {

    private static final String[] FONT_PATHS = {"fonts/Roboto-Medium.ttf", "fonts/icony.ttf"};

    private static final Typeface[] sTypefaces = new Typeface[FONT_PATHS.length];

    private TypefaceManager() {
    }

    public static synchronized Typeface obtaintTypeface(Context context, int index) {
        if (sTypefaces[index] == null) {
            sTypefaces[index] = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATHS[index]);
        }
        return sTypefaces[index];
    }
}
