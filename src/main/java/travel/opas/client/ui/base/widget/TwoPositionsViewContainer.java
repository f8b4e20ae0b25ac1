/*
 * Moves and rescales the container between its laid-out position and a second rectangle set by
 * setSecondPosition, using a reversible scale-plus-translate animation. A four-value State tracks
 * where it is. ORIGINAL and MOVED_TO are at rest, while CHANGE_MOVE_TO and CHANGE_ORIGINAL are
 * animating. moveTo, moveBack and toggle switch on that state: an opposite request during an
 * animation reverses it, and a non-animated request cancels it and jumps. An animated request made
 * while the view has no height is stored as a postponed change and replayed from onLayout through
 * a posted Runnable. onAnimationEnd finishes each transition, and setState notifies the listener
 * of every real change.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import org.tellevik.framework.ui.animation.IReversedAnimation;
import org.tellevik.framework.ui.animation.ReverseAnimationSet;
import org.tellevik.framework.ui.animation.ReverseScaleAnimation;
import org.tellevik.framework.ui.animation.ReverseTranslateAnimation;

import travel.opas.client.util.Log;

public class TwoPositionsViewContainer extends RelativeLayout implements Animation.AnimationListener {

    private static final String LOG_TAG = TwoPositionsViewContainer.class.getSimpleName();

    /**
     * Holds at most one pending animated request, waiting for the view to have a size.
     */
    private enum  PostponedChange
    {
        NO_CHANGE,
        MOVE_TO,
        MOVE_BACK,
    }

    public enum State {
        ORIGINAL,
        CHANGE_MOVE_TO,
        MOVED_TO,
        CHANGE_ORIGINAL
    }

    private State mState = State.ORIGINAL;
    private int mTargetX;
    private int mTargetY;
    private int mTargetWidth;
    private int mTargetHeight;
    /**
     * Target centre derived in setSecondPosition; createAnimation translates the view's centre
     * onto it.
     */
    private int mTargetCenterX;
    private int mTargetCenterY;
    private PostponedChange mPostponedChange = PostponedChange.NO_CHANGE;
    /**
     * Created on the constructing thread, so postponed changes run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    private StateListener mStateListener;

    public interface StateListener {
        void onViewNewState(State newState);
    }

    public TwoPositionsViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // trigger the postponed animation only once the view has been laid out with a non-empty size
        if (l != r && t != b && mPostponedChange != PostponedChange.NO_CHANGE) {
            // Posting defers the replay until after the current layout pass, when getHeight is
            // non-zero.
            mHandler.post(mPostponedChangeRunnable);
        }
    }

    public void setSecondPosition(int targetX, int targetY, int width, int height) {
        mTargetX = targetX;
        mTargetY = targetY;
        mTargetWidth = width;
        mTargetHeight = height;

        // Integer division truncates: a target at x 100 with width 51 gives centre 125.
        mTargetCenterX = targetX + width / 2;
        mTargetCenterY = targetY + height / 2;
    }

    public void toggle(boolean animated) {

        Log.d(LOG_TAG, "Toggle called, animate=" + animated + ", state=" + mState);

        // isMovedTo also counts CHANGE_MOVE_TO, so toggling during a forward animation reverses
        // it.
        if (isMovedTo()) {
            moveBack(animated);
        }
        else {
            moveTo(animated);
        }
    }

    public void moveTo(boolean animated) {

        Log.d(LOG_TAG, "Move to is called, animate=" + animated + ", state=" + mState);

        switch (mState) {

            case ORIGINAL:
                if (animated) {
                    // we need to postpone this animation until relative layout applied his changes
                    if (getHeight() > 0) {
                        setState(State.CHANGE_MOVE_TO);
                        Log.d(LOG_TAG, "Start animation");
                        startAnimation(createAnimation(false));
                    }
                    else {
                        // State stays ORIGINAL; onLayout replays the move once the view has a
                        // non-empty size.
                        mPostponedChange = PostponedChange.MOVE_TO;
                    }
                }
                else {
                    // move to without animation
                    setState(State.MOVED_TO);
                    mPostponedChange = PostponedChange.NO_CHANGE;
                }
                break;

            case CHANGE_MOVE_TO:
                // requested move to while animating to move to, don't change anything
                if (!animated) {
                    // The listener stays attached, so the end callback fired by cancelling moves
                    // the state from CHANGE_MOVE_TO to MOVED_TO.
                    Animation a = getAnimation();
                    a.cancel();
                }
                mPostponedChange = PostponedChange.NO_CHANGE;
                break;

            case CHANGE_ORIGINAL:
                // we're moving back, but now requested another
                Animation a = getAnimation();
                if (animated) {
                    // reverse back animation
                    setState(State.CHANGE_MOVE_TO);
                    ((IReversedAnimation)a).reverse();
                }
                else {
                    // cancel animation and set move_to state
                    a.setAnimationListener(null);
                    a.cancel();
                    setState(State.MOVED_TO);
                }
                mPostponedChange = PostponedChange.NO_CHANGE;
                break;

            case MOVED_TO:
                Log.d(LOG_TAG, "Already moved");
                mPostponedChange = PostponedChange.NO_CHANGE;
                // already moved to, nothing changes
                break;

            default:
                // Unreachable with the four current states; it catches any state added later
                // without handling.
                throw new RuntimeException("Unexpected state " + mState);
        }
    }

    public void moveBack(boolean animated) {

        Log.d(LOG_TAG, "Move back is called, animate=" + animated + ", state=" + mState);

        switch (mState) {

            case ORIGINAL:
                Log.d(LOG_TAG, "Already in original state");
                // already in original state, nothing changes
                mPostponedChange = PostponedChange.NO_CHANGE;
                break;

            case CHANGE_MOVE_TO:
                // Same cast requirement as in moveTo: the running animation must be the reversible
                // set from createAnimation.
                Animation a = getAnimation();
                if (animated) {
                    // reverse existing animation
                    setState(State.CHANGE_ORIGINAL);
                    ((IReversedAnimation)a).reverse();
                }
                else {
                    // cancel animation and set original state
                    a.setAnimationListener(null);
                    a.cancel();
                    setState(State.ORIGINAL);
                }
                mPostponedChange = PostponedChange.NO_CHANGE;
                break;

            case CHANGE_ORIGINAL:
                // requested move back while we in process of moving back
                if (!animated) {
                    // Listener left attached, so cancelling lets onAnimationEnd move the state
                    // from CHANGE_ORIGINAL to ORIGINAL.
                    a = getAnimation();
                    a.cancel();
                }
                mPostponedChange = PostponedChange.NO_CHANGE;
                break;

            case MOVED_TO:
                if (animated) {
                    // we need to postpone this animation until relative layout applied his changes
                    if (getHeight() > 0) {
                        setState(State.CHANGE_ORIGINAL);
                        Log.d(LOG_TAG, "Start animation");
                        startAnimation(createAnimation(true));
                    }
                    else {
                        mPostponedChange = PostponedChange.MOVE_BACK;
                    }
                }
                else {
                    setState(State.ORIGINAL);
                    mPostponedChange = PostponedChange.NO_CHANGE;
                }
                break;

            default:
                throw new RuntimeException("Unexpected state " + mState);
        }
    }

    /**
     * Builds a translation between the current and target centres and a scale equal to the size
     * ratio, pivoting on the view's own centre. For example, a view at (0,0) sized 200×100 and a
     * target at (300,400) sized 100×50 give centres (100,50) and (350,425), so delta (250,375) and
     * scale 0.5. The reverse flag is passed to both parts.
     */
    protected Animation createAnimation(boolean reverse) {

        int[] coordinates = new int[2];
        // Uses screen coordinates, so the values given to setSecondPosition are treated as screen
        // coordinates too.
        getLocationOnScreen(coordinates);
        int fromX = coordinates[0];
        int fromY = coordinates[1];
        int currentWidth = getWidth();
        int currentHeight = getHeight();

        int currentCenterX = fromX + currentWidth / 2;
        int currentCenterY = fromY + currentHeight / 2;

        int deltaX = mTargetCenterX - currentCenterX;
        int deltaY = mTargetCenterY - currentCenterY;

        ReverseTranslateAnimation translateAnimation = new ReverseTranslateAnimation(0, deltaX, 0, deltaY, reverse);
        // Both callers only get here when the height is positive; the width is not checked before
        // dividing.
        float scaleX = (float)mTargetWidth / currentWidth;
        float scaleY = (float)mTargetHeight / currentHeight;

        ReverseScaleAnimation scaleAnimation = new ReverseScaleAnimation(1, scaleX, 1, scaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, reverse);

        ReverseAnimationSet set = new ReverseAnimationSet(true);

        set.addAnimation(scaleAnimation);
        set.addAnimation(translateAnimation);
        // The listener is set on the set rather than on its parts, so onAnimationEnd fires once
        // per transition.
        set.setAnimationListener(this);

        set.setDuration(200);

        return set;
    }

    public boolean isMovedTo() {
        return mState == State.MOVED_TO || mState == State.CHANGE_MOVE_TO;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Only reachable in a changing state; an end callback arriving in ORIGINAL or MOVED_TO throws.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(LOG_TAG, "On animation end, state=%s", mState);
        if (mState == State.CHANGE_ORIGINAL) {
            setState(State.ORIGINAL);
        }
        else if (mState == State.CHANGE_MOVE_TO) {
            setState(State.MOVED_TO);
        }
        else {
            throw new RuntimeException("Unexpected state " + mState);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        
    }

    public void setStateListener(StateListener stateListener) {
        mStateListener = stateListener;
    }

    private void setState(State state) {
        Log.d(LOG_TAG, "Change state from %s to %s", mState, state);
        // Same-state calls return early, so the listener only sees real transitions.
        if (state == mState) {
            return;
        }
        mState = state;
        if (mStateListener != null) {
            mStateListener.onViewNewState(state);
        }
    }

    private Runnable mPostponedChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPostponedChange == PostponedChange.MOVE_TO) {
                moveTo(true);
            }
            else if (mPostponedChange == PostponedChange.MOVE_BACK) {
                moveBack(true);
            }
            // Cleared after the replay whatever moveTo or moveBack stored during it.
            mPostponedChange = PostponedChange.NO_CHANGE;
        }
    };
}
