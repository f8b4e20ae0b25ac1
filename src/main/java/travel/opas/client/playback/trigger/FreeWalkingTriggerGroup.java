/*
 * Groups free walking triggers and, on each poll, picks the one to play from those that are
 * enabled, raised and not already on the playing stack. Every trigger in the group is treated as a
 * key, and the group returns to the state given at construction on creation and on every reset. It
 * never reports itself complete.
 */
package travel.opas.client.playback.trigger;

import android.content.Context;
import android.location.Location;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.tellevik.framework.location.ILocationSource;

import travel.opas.client.util.Log;

public class FreeWalkingTriggerGroup extends SimpleTriggerGroup {
	
	private static final String LOG_TAG = FreeWalkingTriggerGroup.class.getSimpleName();
	
	private final State mDefaultState;
	
	private final ILocationSource mLocationSource;

	public FreeWalkingTriggerGroup(Context ctx, Collection< ? extends Trigger> triggers, State defaultState, ILocationSource locationSource) throws IllegalArgumentException {
		super(triggers);
		mDefaultState = defaultState;
		// Construction fails with IllegalArgumentException when no key UUIDs were collected.
		if(mKeyUuids.isEmpty()) {
			throw new IllegalArgumentException("No tourist attraction or museum triggers found");
		}
		if(getState() != mDefaultState) {
			setNewState(defaultState);
		}
		mLocationSource = locationSource;
	}

	@Override
	protected LinkedList<String> extractKeyUuids(Collection< ? extends Trigger> triggers) {
		LinkedList<String> keyUuids = new LinkedList<String>();
		// This reads mTriggers, not the argument, so every trigger held by the group becomes a
		// key, including repeated UUIDs.
		for(Trigger trigger : mTriggers) {
			keyUuids.add(trigger.getUuid());
		}
		return keyUuids;
	}

	@Override
	public void reset() {
		super.reset();
		setNewState(mDefaultState);
	}

	@Override
	public Trigger poll(Stack<Trigger> playingTriggers, Trigger actual, String followedUuid, /*OUT*/List<Trigger> raisedTriggers) {
		// The location may be null when no fix is known. In that case, distances keep their last
		// values.
		Location location = mLocationSource.getLastKnownLocation();
		Trigger candidate = actual;
		for(Trigger trigger : mTriggers) {
			// The state is checked inside the loop, so leaving ACTIVE at any point stops the loop
			// and hands back actual unchanged, even if a candidate was already picked.
			if(getState() != State.ACTIVE) {
				return actual; // preserve current
			}
			if(playingTriggers.indexOf(trigger) >= 0) {
				continue;
			}
			if(!trigger.isEnabled()) {
				continue;
			}
			if(!trigger.isRaised()) {
				continue;
			}
			if(location != null && trigger instanceof FreeWalkingTrigger) {
				((FreeWalkingTrigger) trigger).updateDistanceTo(location);
			}
			// Quiz triggers are consumed on the spot and never become candidates or enter
			// raisedTriggers.
			if(trigger.getType() == Trigger.Type.QUIZ_TRIGGER) {
				consumeTrigger(trigger);
				continue;
			}
			int priorityNew = trigger.getPriority();
			if(candidate == null) {
				Log.d(LOG_TAG, "Set the actual trigger, new=%s", trigger.toString());
				candidate = trigger;
			} else if(actual == null && (candidate.getPriority() < priorityNew || (candidate.getPriority() == priorityNew && trigger.compareForPriority(candidate)))) {
				Log.d(LOG_TAG, "Replace the actual trigger, old=%s new=%s", candidate.toString(), trigger.toString());
				if(playingTriggers.indexOf(candidate) < 0) {
					candidate.postpone();
				}
				candidate = trigger;
			} else {
				trigger.postpone();
			}
			// raisedTriggers is an optional output that collects each non-quiz trigger examined,
			// including the winner.
			if(raisedTriggers != null) {
				raisedTriggers.add(trigger);
			}
		}
		return candidate;
	}

	@Override
	public boolean isComplete() {
		return false;
	}

}
