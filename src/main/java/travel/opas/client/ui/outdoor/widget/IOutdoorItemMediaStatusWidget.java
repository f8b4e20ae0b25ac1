/*
 * Contract for binding a media-status view to a playback binder and an outdoor object.
 */
package travel.opas.client.ui.outdoor.widget;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.IPlaybackGroupBinder;

public interface IOutdoorItemMediaStatusWidget {
	public void onBind(IPlaybackGroupBinder binder, IMTGObject outdoorObject);
}
