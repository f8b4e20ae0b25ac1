/*
 * Small view helpers: one sizes a large header icon from the display size and layout resources,
 * and the other looks up a child view and returns it only if it has the requested type.
 */
package travel.opas.client.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import travel.opas.client.R;

public class ViewUtils {
    
    /**
     * Width is the display width minus padding on both sides. In two-pane layouts the list width
     * is also subtracted and the height is 16:9. Otherwise landscape halves the width and the
     * height is 4:3. Example: 1080 px wide portrait with 16 px padding gives 1048 x 786. The view
     * must already have layout params, which are changed in place.
     */
    public static void setupSizeForLargeIcon(Context context, View largeIcon) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        int iconWidth = displaySize.x - context.getResources().getDimensionPixelSize(R.dimen.details_vertical_padding) * 2;
        int iconHeight;
        if (context.getResources().getBoolean(R.bool.has_two_panes)) {
            iconWidth -= context.getResources().getDimensionPixelSize(R.dimen.list_width);
            iconHeight = iconWidth * 9 / 16;
        } else {
            if (display.getWidth() > display.getHeight()) {
                iconWidth = iconWidth / 2;
            }
            iconHeight = iconWidth * 3 / 4;
        }
        
        ViewGroup.LayoutParams iconParams = largeIcon.getLayoutParams();
        iconParams.width = iconWidth;
        iconParams.height = iconHeight;
    }
    
    /**
     * Returns null for a null root, a missing id or a view of another type, rather than throwing
     * ClassCastException.
     */
    public static <T extends View> T findViewById(View view, int viewId, Class<T> viewClass) {
        T result = null;
        View foundView = (view != null) ? view.findViewById(viewId) : null;
        if (foundView != null && viewClass.isInstance(foundView)) {
            result = viewClass.cast(foundView);
        }
        return result;
    }

}
