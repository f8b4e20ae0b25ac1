/*
 * Contract for binding an outdoor item view to a playback binder and an outdoor object.
 */
package travel.opas.client.ui.outdoor.widget;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.IPlaybackGroupBinder;

public interface IOutdoorItemWidget {
	public void onBind(IPlaybackGroupBinder binder, IMTGObject outdoorObject);
}
