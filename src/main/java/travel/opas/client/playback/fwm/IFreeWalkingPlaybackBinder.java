/*
 * Binder for free-walking playback that adds an isPrepared check and two listener kinds on top of
 * IPlaybackGroupBinder. IChildChangeListener receives a new state for a child object identified by
 * uuid. IChildrenLoadingListener follows a loading run: started, progress as a percent, then
 * completed or an error. Each listener kind has a register and unregister pair.
 */
package travel.opas.client.playback.fwm;

import travel.opas.client.playback.IPlaybackGroupBinder;

public interface IFreeWalkingPlaybackBinder extends IPlaybackGroupBinder {
	public interface IChildChangeListener {
		void onChildNewState(IFreeWalkingPlaybackBinder src, String objectUuid, ChildObjectState state);
	}
	
	public interface IChildrenLoadingListener {
		void onChildrenLoadingStarted(IFreeWalkingPlaybackBinder src);
		void onChildrenLoadingProgress(IFreeWalkingPlaybackBinder src, int percent);
		void onChildrenLoadingCompleted(IFreeWalkingPlaybackBinder src);
		void onChildrenLoadingError(IFreeWalkingPlaybackBinder src, FreeWalkingPlaybackError error);
	}
	
	boolean isPrepared();
	
	void registerChildChangeListener(IChildChangeListener listener);
	void unregisterChildChangeListener(IChildChangeListener listener);
	void registerChildrenLoadingListener(IChildrenLoadingListener listener);
	void unregisterChildrenLoadingListener(IChildrenLoadingListener listener);
}
