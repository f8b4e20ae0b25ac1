/*
 * A RelativeLayout used as an outdoor tour item whose children come from its layout XML. Its
 * onBind takes a binder and an item but changes nothing.
 */
package travel.opas.client.ui.tour.playback.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.ui.outdoor.widget.IOutdoorItemWidget;

public class OutdoorTourItemWidget extends RelativeLayout implements IOutdoorItemWidget {

    public OutdoorTourItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBind(IPlaybackGroupBinder binder, IMTGObject outdoorObject) {

    }
}
