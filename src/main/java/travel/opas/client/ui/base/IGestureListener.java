/*
 * Declares callbacks for double-tap, down, scroll and up touch gestures.
 */
package travel.opas.client.ui.base;

public interface IGestureListener {

	public void onDoubleTap();
	public void onDown();
	public void onScroll();
	public void onUp();

}
