/*
 * Defines a zone trigger for one tourist attraction in free walking, ranked against other such
 * triggers by audio, language preference and distance. The constructor captures the object's first
 * content language, whether it has audio, and its coordinates. The distance starts at zero and
 * only changes through updateDistanceTo, so it should be refreshed with the user's position before
 * compareForPriority is relied on.
 */
package travel.opas.client.playback.trigger;

import android.location.Location;

import java.util.List;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.playback.IPlaybackNotificationManager;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.condition.ICondition;
import travel.opas.client.playback.tour.TourPriorities;

public class FreeWalkingTrigger extends ZoneTrigger {
	
	private final int mLanguagePriority;
	
	private final boolean mHasAudio;
	
	private final Location mLocation;
	
	private double mDistanceTo;

	public FreeWalkingTrigger(IMTGObject mtgObject, ICondition condition, IPlaybackNotificationManager notificationManager, PlaybackDescriptor.PlaybackMode mode, List<String> languagePrio) {
		super(mtgObject.getUuid(), mtgObject.getFirstContent().getLanguage(), 0, TourPriorities.ObjectType.TOURIST_ATTRACTION, condition, mode);
		IContent content = mtgObject.getFirstContent();
		// This is the index in the preference list, so a lower value means a more preferred
		// language. A language missing from the list throws IllegalStateException.
		mLanguagePriority = languagePrio.indexOf(mtgObject.getFirstContent().getLanguage());
		if(mLanguagePriority < 0) {
			throw new IllegalStateException("Could not find object language in the preferences list");
		}
		mHasAudio = content.getFirstAudio() != null;
		ILocation loc = mtgObject.getLocation();
		// The provider name is empty because only the coordinates are used, as the origin for
		// distanceTo.
		mLocation = new Location("");
		mLocation.setLatitude(loc.getLatitude());
		mLocation.setLongitude(loc.getLongitude());
		mLocation.setAltitude(loc.getAltitude());
	}

	public void updateDistanceTo(Location location) {
		// Stores the straight-line distance in metres from the attraction to the given position.
		mDistanceTo = mLocation.distanceTo(location);
	}

	@Override
	public boolean compareForPriority(Trigger trigger) {
		// Any trigger that is not a free walking trigger falls back to the base class ordering.
		if(!(trigger instanceof FreeWalkingTrigger)) {
			return super.compareForPriority(trigger);
		}
		// Returns true when this trigger should win. Having audio beats not having it, then a
		// smaller preference index wins, then the shorter distance. Example: both have audio and
		// index 0, at 40 m versus 120 m, so the result is true.
		FreeWalkingTrigger other = (FreeWalkingTrigger) trigger;
		if(mHasAudio && !other.mHasAudio) {
			return true;
		}
		if(!mHasAudio && other.mHasAudio) {
			return false;
		}
		if(mLanguagePriority < other.mLanguagePriority) {
			return true;
		}
		if(mLanguagePriority > other.mLanguagePriority) {
			return false;
		}
		if(mDistanceTo < other.mDistanceTo) {
			return true;
		}
		// A full tie returns false, so the trigger compared against is kept.
		return false;
	}

	@Override
	public String toString() {
		return super.toString() + " language=" + getLanguage() + " languagePrio=" + mLanguagePriority + " hasAudio=" + mHasAudio + " distanceTo=" + mDistanceTo;
	}
}
