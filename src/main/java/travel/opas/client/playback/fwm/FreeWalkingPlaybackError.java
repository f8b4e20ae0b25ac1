/*
 * Maps framework errors to free-walking playback error codes. Tanker codes 1 and 2 become 8, 4
 * becomes 2, and 3 and 6 become 1. Any other tanker code becomes 0. A location error with code 1
 * becomes 6, and every other location code becomes 7.
 */
package travel.opas.client.playback.fwm;

import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.playback.PlaybackError;

public class FreeWalkingPlaybackError extends PlaybackError {
	FreeWalkingPlaybackError(int errorCode) {
		super(errorCode);
	}
	
	static FreeWalkingPlaybackError fromTankerError(TankerError te) {
		FreeWalkingPlaybackError error;
		switch(te.getErrorCode()) {
		case 1:
		case 2:
			error = new FreeWalkingPlaybackError(8);
			break;
		
		case 4:
			error = new FreeWalkingPlaybackError(2);
			break;
		case 3:
		case 6:
			error = new FreeWalkingPlaybackError(1);
			break;
		default:
			error = new FreeWalkingPlaybackError(0);
			break;
		}
		
		return error;
	}
	
	static FreeWalkingPlaybackError fromLocationError(LocationError le) {
		return le.getCode() == 1 ? new FreeWalkingPlaybackError(6) : 
			new FreeWalkingPlaybackError(7); 
	}
}
