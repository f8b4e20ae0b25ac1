/*
 * Defines an EXTERNAL_TRIGGER that is built without a condition and records how it was activated
 * and whether it counts as internal. The activation type is fixed at construction, while the
 * internal flag can be changed at any time through setInterruptFlag-free setter calls.
 */
package travel.opas.client.playback.trigger;

import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.tour.TourPriorities;

public class ExternalTrigger extends Trigger {

	private final String mActivationType;
	
	private boolean mIsInternal;

	public ExternalTrigger(String uuid, String language, TourPriorities.ObjectType objectType, PlaybackDescriptor.PlaybackMode playbackMode) {
		super(uuid, language, Type.EXTERNAL_TRIGGER, objectType, playbackMode);
		// The shorter constructor always records the Manual activation type.
		mActivationType = "Manual";
	}

	public ExternalTrigger(String uuid, String language, TourPriorities.ObjectType objectType, PlaybackDescriptor.PlaybackMode playbackMode, String activationType) {
		super(uuid, language, Type.EXTERNAL_TRIGGER, objectType, playbackMode);
		// Only Manual, Numpad, QRCode and Search are accepted, with exact case. A null or any
		// other string throws before the field is assigned.
		if(activationType == null || !(activationType.equals("Manual") || activationType.equals("Numpad") || activationType.equals("QRCode") || activationType.equals("Search"))) {
			throw new IllegalArgumentException("wrong activation type");
		}
		mActivationType = activationType;
	}

	@Override
	public boolean isInternal() {
		return mIsInternal;
	}

	public void setInternal(boolean isInternal) {
		this.mIsInternal = isInternal;
	}

	public String getActivationType() {
		return mActivationType;
	}
}
