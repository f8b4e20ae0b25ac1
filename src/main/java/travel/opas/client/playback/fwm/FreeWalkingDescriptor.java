/*
 * Describes a free-walking playback session, passing the fixed tag ".FWM" and true to
 * PlaybackDescriptor. The copy constructor rebuilds one from any descriptor. Two descriptors are
 * equal when uuid and mode match.
 */
package travel.opas.client.playback.fwm;

import android.content.Intent;

import travel.opas.client.playback.PlaybackDescriptor;

class FreeWalkingDescriptor extends PlaybackDescriptor {
	public FreeWalkingDescriptor(String uuid, String language, PlaybackMode mode, Intent nowPlayingIntent) {
		super(uuid, language, ".FWM", mode, nowPlayingIntent, true);
	}
	public FreeWalkingDescriptor(PlaybackDescriptor pi) {
		this(pi.mUuid, pi.mLanguage, pi.mPlaybackMode, pi.mNowPlayingIntent);
	}
	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		} else if((obj instanceof FreeWalkingDescriptor) == false) {
			return false;
		}
		
		FreeWalkingDescriptor pi = (FreeWalkingDescriptor)obj;
		// Delegates so both equality paths share one rule.
		return equals(pi.mUuid, pi.mLanguage, pi.mPlaybackMode);
	}
	@Override
	public boolean equals(String uuid, String language, PlaybackMode mode) {
		// Compares the uuid case-insensitively and ignores language; uuid must not be null.
		return uuid.equalsIgnoreCase(mUuid) && mode.equals(mPlaybackMode); 
	}
}
