/*
 * Keeps every playback the service creates in a list, newest first, and tracks which one is
 * current. put adds a playback and can make it current. require promotes a playback already in the
 * list. In both cases the previous current playback is stopped if it is a group that can hand
 * control to the new child, and destroyed otherwise. A shared listener removes each playback from
 * the list and clears the current reference once that playback reports DESTROYED.
 */
package travel.opas.client.playback.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.APlaybackGroup;
import travel.opas.client.playback.IPlaybackPool;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.util.Log;

public class PlaybackServicePlaybackPool implements IPlaybackPool {

	private static final String LOG_TAG = PlaybackServicePlaybackPool.class.getSimpleName();
	
	/**
	 * One listener instance is shared by all pooled playbacks, so put registers it and the
	 * listener unregisters itself per source.
	 */
	private DestroyListener mDestroyListener = new DestroyListener();
	/**
	 * Ordered newest first because put uses addFirst, so find returns the most recently added
	 * match when descriptors repeat.
	 */
	private LinkedList<APlayback> mArray;
	/**
	 * Null until a playback is made current, and reset to null when the current playback is
	 * destroyed.
	 */
	private APlayback mCurrentPlayback;

	public PlaybackServicePlaybackPool() {
		mArray = new LinkedList<APlayback>();
	}
	
	@Override
	public Iterator<APlayback> iterator() {
		return mArray.iterator();
	}
	
	private void replaceCurrentPlayback(APlayback playback) {
		Log.d(LOG_TAG, "Replace current playback called");
		if(mCurrentPlayback != null && !mCurrentPlayback.isDestroyed()) {
			// parent group playback is present, so it can pass playback control to its child
			if(mCurrentPlayback instanceof APlaybackGroup && ((APlaybackGroup) mCurrentPlayback).canPlayChild(playback.getDescriptor())) {
				Log.d(LOG_TAG, "Stop current playback");				
				mCurrentPlayback.stop(null);
			}
			else {
				Log.d(LOG_TAG, "Destroy current playback");	
				// A playback carrying creation tags is left alive when replaced; only its current
				// status is lost.
				if(!mCurrentPlayback.hasCreationTags()) {
					mCurrentPlayback.destroy(null);					
				}
			}
		}
		mCurrentPlayback = playback;
	}
	
	/**
	 * Puts a new top item.
	 */
	@Override
	public boolean put(APlayback playback, boolean lastRequired) {
		Log.d(LOG_TAG, "new playback added, lastRequired=%s, descriptor=%s", lastRequired, playback.getDescriptor());
		mArray.addFirst(playback);
		playback.registerPlaybackListenerInternal(mDestroyListener);
		if(lastRequired) {
			replaceCurrentPlayback(playback);
		}
		// Tells the caller whether the new playback became current; with false it only joins the
		// list.
		return lastRequired;
	}

	/**
	 * Moves the requested playback to top of the pool.
	 */
	@Override
	public boolean require(PlaybackDescriptor descriptor) {
		Log.d(LOG_TAG, "require playback, descriptor=%s", descriptor.toString());
		boolean result = true;
		APlayback playback = find(descriptor);
		if(playback != null) {
			Log.d(LOG_TAG, "New playback found successfully");
			// Requiring the playback that is already current changes nothing and reports false.
			if (playback != mCurrentPlayback) {
				replaceCurrentPlayback(playback);
			}
			else {
				Log.w(LOG_TAG, "Required playback is the current one");
				result = false;
			}
		}
		else {
			Log.e(LOG_TAG, "Required playback not found in the pool");
			result = false;
		}
		return result;
	}

	/**
	 * Occasionally may contain NULL, should be handled by the caller
	 */
	@Override
	public APlayback getTop() {
		return mCurrentPlayback;
	}
	
	@Override
	public APlayback find(PlaybackDescriptor searchTerm) {
		APlayback result = null;
		// Linear scan using descriptor equals; returns null when nothing matches, which require
		// treats as failure.
		for(APlayback playback : mArray) {
			PlaybackDescriptor descriptor = playback.getDescriptor();
			if(searchTerm.equals(descriptor)) {
				result = playback;
				break;
			}
		}
		return result;
	}
	
	@Override
	public void destroy() {
		Log.d(LOG_TAG, "Pool destroy called");
		//copy list to make iteration not dependant on update on array
		ArrayList<APlayback> array = new ArrayList<APlayback>(mArray);
		for(APlayback playback : array) {
			// Only playing entries are stopped first; all entries, whatever their state, are then
			// destroyed.
			if(playback.getState() == PlaybackState.PLAYING) {
				playback.stop(null);
			}
			playback.destroy(null);
		}
	}
	
	private class DestroyListener implements APlayback.PlaybackListener {
		@Override public void onPlaybackStateChanged(APlayback source, PlaybackState oldState, PlaybackState newState) {
			if (newState == PlaybackState.DESTROYED) {
				Log.d(LOG_TAG, "Playback destroyed, remove from the pool, descriptor=" + source.getDescriptor());
				// Unregistering and removing here keep the list in step with destroys, including
				// those not started by this pool.
				source.unregisterPlaybackListenerInternal(this);
				mArray.remove(source);
				if (mCurrentPlayback == source) {
					mCurrentPlayback = null;
					Log.d(LOG_TAG, "Current playback is null now");
				}
			}
		}
	}
}
