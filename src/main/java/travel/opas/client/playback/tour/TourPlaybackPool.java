/*
 * Keeps a tour's playbacks on a stack and decides which one is current. Video always goes on top;
 * other playbacks are ranked by TourPriorities, with the higher number placed above. put and
 * require may destroy displaced entries. DestroyListener, registered on each playback put here,
 * removes an entry once it reports DESTROYED and moves the current playback to the next top.
 * mCurrentPlayback usually equals the stack top, but after a video is destroyed it becomes null
 * while entries remain.
 */
package travel.opas.client.playback.tour;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.IPlaybackPool;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.util.Log;

public class TourPlaybackPool implements IPlaybackPool {
    private static final String LOG_TAG = TourPlaybackPool.class.getSimpleName();

    /**
     * Bottom-to-top order; iterating a Stack goes from the bottom, index 0.
     */
    private Stack<APlayback> mStack = new Stack<>();
    private APlayback mCurrentPlayback;
    private DestroyListener mDestroyListener = new DestroyListener();
    private final String mLogTag;

    public TourPlaybackPool(String logTag) {
        mLogTag = logTag;
    }

    @Override
    public Iterator<APlayback> iterator() {
        return mStack.iterator();
    }

    @Override
    public boolean put(APlayback playback, boolean push) {
        Log.d(LOG_TAG, "%s new playback added, lastRequired=%s, descriptor=%s", mLogTag, push, playback.getDescriptor());
        playback.registerPlaybackListenerInternal(mDestroyListener);
        APlayback previous = mCurrentPlayback;

        // Video bypasses the priority checks and sits above everything else.
        if (playback.getDescriptor().mPlaybackMode == PlaybackDescriptor.PlaybackMode.VIDEO) {
            Log.d(LOG_TAG, "%s Video is going to play, push it on top", mLogTag);
            mStack.push(playback);

        } else if (!mStack.isEmpty()) {
            // otherwise analyze the stack and take the decision if top is changed
            Log.d(LOG_TAG, "%s Stack is not empty, analyze it...", mLogTag);
            int priority = TourPriorities.getPriority(playback.getMtgObject());
            Log.d(LOG_TAG, "%s New playback priority=" + priority, mLogTag);

            List<APlayback> destroy = new LinkedList<>();
            // Scanning stops at the first entry that is not ranked higher than the new one. For
            // example, with stack [attraction(1)], a story(2) is pushed on top. With stack
            // [story(2)] and push true, an attraction(1) causes the story to be queued for
            // destruction.
            for (APlayback iterable : mStack) {
                int iterablePriority = TourPriorities.getPriority(iterable.getMtgObject());
                Log.d(LOG_TAG, "%s Iterable playback priority=" + iterablePriority, mLogTag);
                if (iterablePriority > priority) {
                    Log.d(LOG_TAG, "%s Iterable playback has highier priority than the new one", mLogTag);
                    if (push) {
                        Log.d(LOG_TAG, "%s The new playback is required for playing, so destroy the iterable one", mLogTag);
                        destroy.add(iterable);
                    }
                } else if (iterablePriority == priority) {
                    if (push) {
                        Log.d(LOG_TAG, "%s Iterable playback has the same priority, replace it", mLogTag);
                        // Replaces the entry in place, keeping its depth. The loop breaks right
                        // after this change, so the iterator is not advanced over a modified
                        // stack.
                        int index = mStack.indexOf(iterable);
                        mStack.remove(iterable);
                        mStack.add(index, playback);
                        destroy.add(iterable);
                    } else {
                        Log.w(LOG_TAG, "%s Iterable playback has the same priority, but lastRequired is false, ignore incoming playback", mLogTag);
                    }
                    break;
                } else {
                    mStack.push(playback);
                    break;
                }
            }

            // Destruction waits until the scan ends because the listener removes a playback from
            // mStack when it reports DESTROYED.
            for (APlayback remove : destroy) {
                remove.destroy(null);
            }

            // This covers the case where every entry outranked the new one and was destroyed,
            // leaving an empty stack.
            if (push && mStack.isEmpty()) {
                mStack.push(playback);
            }
        } else {
            Log.d(LOG_TAG, "%s Stack is empty", mLogTag);
            mStack.push(playback);
        }

        // Returns true only when the top differs from the previous current playback; only then
        // does the top become current.
        boolean ok = previous != mStack.peek();
        if (ok) {
            mCurrentPlayback = mStack.peek();
        }

        return ok;
    }

    @Override
    public boolean require(PlaybackDescriptor descriptor) {
        Log.d(LOG_TAG, "%s require playback, descriptor=%s", mLogTag, descriptor.toString());
        boolean ok = false;
        APlayback required = find(descriptor);
        if (required != null) {
            Log.d(LOG_TAG, "%s New playback found successfully", mLogTag);
            if (required != mCurrentPlayback) {
                ok = true;
                List<APlayback> destroy = new LinkedList<>();

                // Everything above the required playback is popped first and then destroyed, so a
                // descriptor lower in the stack brings its own entry back to the top.
                while (!mStack.isEmpty() && mStack.peek() != required) {
                    destroy.add(mStack.pop());
                }

                for (APlayback remove : destroy) {
                    remove.destroy(null);
                }

                // Set after the destroys, because the listener may change mCurrentPlayback while
                // the old current playback is destroyed.
                mCurrentPlayback = required;
            } else {
                Log.w(LOG_TAG, "%s Required playback is the current one", mLogTag);
            }
        } else {
            Log.e(LOG_TAG, "%s Required playback not found in the pool", mLogTag);
        }

        return ok;
    }

    @Override
    public APlayback getTop() {
        // May be null, and after a video is destroyed it can be null while mStack still holds
        // playbacks.
        return mCurrentPlayback;
    }

    @Override
    public APlayback find(PlaybackDescriptor descriptor) {
        // Linear scan from the bottom that returns the first playback whose descriptor is equal.
        for (APlayback playback : mStack) {
            if (playback.getDescriptor().equals(descriptor)) {
                return playback;
            }
        }

        return null;
    }

    @Override
    public void destroy() {
        Log.d(LOG_TAG, "%s Pool destroy called", mLogTag);

        // Iterates over a copy, since each destroy may remove its entry from mStack through the
        // listener.
        for (APlayback playback : new ArrayList<>(mStack)) {
            playback.destroy(null);
        }
    }

    private class DestroyListener implements APlayback.PlaybackListener {

        @Override
        public void onPlaybackStateChanged(APlayback playback, PlaybackState oldState, PlaybackState newState) {
            if (newState == PlaybackState.DESTROYED) {
                Log.d(LOG_TAG, "%s Playback destroyed, remove from the pool, descriptor=" + playback.getDescriptor(), mLogTag);
                // Unregisters and removes the entry; removal does nothing when require has already
                // popped it.
                playback.unregisterPlaybackListenerInternal(this);
                mStack.remove(playback);

                if (mCurrentPlayback == playback) {
                    if (mStack.isEmpty()) {
                        mCurrentPlayback = null;
                        Log.d(LOG_TAG, "%s Current playback is null now", mLogTag);
                    } else if (playback.getDescriptor().mPlaybackMode == PlaybackDescriptor.PlaybackMode.VIDEO) {
                        // special case of the video playback, don't resume it
                        Log.d(LOG_TAG, "%s Video playback destroyed, no resume case", mLogTag);
                        // The playback underneath is left in the stack but not made current, so it
                        // is not resumed automatically.
                        mCurrentPlayback = null;
                    } else {
                        Log.d(LOG_TAG, "%s Current playback is now " + mCurrentPlayback.getDescriptor().toString(), mLogTag);
                        // Any other destroyed current playback hands over to the new top of the
                        // stack.
                        mCurrentPlayback = mStack.peek();
                    }
                }
            }
        }
    }
}
