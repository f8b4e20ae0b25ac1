/*
 * Hosts drawer content in a FrameLayout that slides, fades or both between hidden and shown,
 * tracked by a five-value State. show and hide choose by current state: start an animation,
 * reverse the running one, cut it short, or jump to the end state; onAnimationEnd then settles
 * CHANGE_SHOW or CHANGE_HIDE into SHOWN or HIDDEN. A driver can take over with acquiredByDriver,
 * move the view by drag deltas through onDriverOffset, which sets translationY, and give control
 * back with releasedByDriver. Every state change passes through setState to the StateListeners,
 * and animation progress reaches the AnimationListeners as a visible height in pixels.
 */
package org.tellevik.framework.ui.widget.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import java.util.Iterator;
import java.util.LinkedList;

import org.tellevik.framework.ui.animation.IReversedAnimation;
import org.tellevik.framework.ui.animation.ReverseAlphaAnimation;
import org.tellevik.framework.ui.animation.ReverseAnimationSet;
import org.tellevik.framework.ui.animation.ReverseTranslateAnimation;

import travel.opas.client.util.Log;

public class DrawerContainer extends FrameLayout implements IDrawerContainer,
        Animation.AnimationListener {
    private static final String LOG_TAG = DrawerContainer.class.getSimpleName();
    private String mLogTag = LOG_TAG;
    /**
     * Duration in ms for a full-height move; moves that start from a dragged position scale it by
     * the distance left.
     */
    private long mSlideDuration = 300;
    private State mState = State.HIDDEN;
    /**
     * Target saved by restoreFromBundle before any content exists; addContent applies it when the
     * first drawer is added.
     */
    private State mRestoredState;
    private LinkedList<StateListener> mStateListeners = new LinkedList<StateListener>();
    private LinkedList<AnimationListener> mAnimationListeners = new LinkedList<AnimationListener>();
    /**
     * True until the first layout with children, so an initially shown container reports its
     * visible height to animation listeners only once.
     */
    private boolean mNotifyAnimationListenersOnLayout = true;
    /**
     * Drag distance from the shown position in pixels, clamped to 0..getSlidingHeight(); 0 is
     * fully shown, the sliding height is fully hidden.
     */
    private float mManualAnimationOffset;
    /**
     * Last visible height computed by DrawerSlideAnimation; acquiredByDriver uses it to take over
     * from a running animation at its current position.
     */
    private int mVisibleHeight;
    /**
     * Layer type at construction, put back after each animation that switched to a hardware layer.
     */
    private int mLayerType;
    /**
     * What isEnabled reports; setEnabled does not touch it, so the container counts as disabled
     * until addContent runs.
     */
    private boolean mEnabled;
    private boolean mContentAdded;
    private boolean mTop = true;
    /**
     * Latest drag delta, skipping small positive ones; with a nonzero release policy a positive
     * value means hide on release.
     */
    private float mLastManualOffset;
    private Handler mHandler = new Handler();
    /**
     * Set after the first layout with children, either directly or later through mReadyRunnable
     * when a callback is waiting.
     */
    protected boolean mReady;
    private ReadyCallback mReadyCallback;
    /**
     * Fraction of the view height that slides; onLayout replaces it with alignViewHeight /
     * ownHeight when an align view is set.
     */
    private float mSlideAnimationHeightFactor = 1f;
    private long mAnimationStartOffset;
    private boolean mUseHardwareAcceleration;
    /**
     * When true, the layer type is restored one frame after the animation ends, and a new
     * animation start cancels a restore still pending.
     */
    private boolean mUseHardwareAccelerationWorkaround = false;
    /**
     * Posted from onLayout so the callback runs after the layout pass; clearing the callback makes
     * it fire only once.
     */
    private Runnable mReadyRunnable = new Runnable() {
        @Override
        public void run() {
            mReady = true;
            if (mReadyCallback != null) {
                mReadyCallback.onDrawerContainerReady(DrawerContainer.this);
            }
            mReadyCallback = null;
        }
    };
    private Runnable mOnAnimationEndRunnable = new Runnable() {
        @Override
        public void run() {
            ViewCompat.setLayerType(DrawerContainer.this, mLayerType, null);
        }
    };
    /**
     * Positive drag deltas at or below this many pixels leave mLastManualOffset unchanged; e.g. 1
     * dp at xdpi 320 gives round(1 * 320 / 160) = 2 px.
     */
    private int mMinManualOffsetInPxl;
    private float mMinManualOffsetInDp = 1f;
    /**
     * -1 turns height alignment off; onLayout only looks up ids greater than 0.
     */
    private int mAlignViewId = -1;

    public DrawerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        mUseHardwareAcceleration = true;

        mLayerType = ViewCompat.getLayerType(this);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        mMinManualOffsetInPxl = Math.round(mMinManualOffsetInDp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        // The starting state follows the visibility from XML, set directly so no listener is
        // called.
        mState = getVisibility() == View.VISIBLE ? State.SHOWN : State.HIDDEN;

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Resyncs the state with the restored visibility directly, skipping the listeners and the
        // visibility changes that setState would make.
        mState = getVisibility() == View.VISIBLE ? State.SHOWN : State.HIDDEN;
    }

    public void setLogTag(String tag) {
        mLogTag = " [tag=" + tag + "]";
    }

    /**
     * true hides by moving up (negative Y translation), false hides by moving down.
     */
    public void setTop(boolean top) {
        mTop = top;
    }

    public boolean isTop() {
        return mTop;
    }

    /**
     * Sets the id of the view used for aligning the height of the drawer to.
     */
    public void setAlignHeightAroundView(int viewId) {
        mAlignViewId = viewId;
    }

    /**
     * Inflates the drawer's view into this container, hands the drawer this container, and enables
     * it. Only the first call applies a state saved earlier by restoreFromBundle.
     */
    public void addContent(IDrawer drawer) {
        boolean firstContent = !mContentAdded;
        mEnabled = true;
        mContentAdded = true;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(drawer.onCreateView(getContext(), inflater, this));
        drawer.applyContainer(this);

        if (firstContent && mRestoredState != null) {
            setState(mRestoredState);
        }
    }

    /**
     * If already ready, calls back at once and stores nothing; otherwise replaces any pending
     * callback. Passing null cancels a pending one, which show and hide do.
     */
    public void setReadyCallback(ReadyCallback callback) {
        if (mReady && callback != null) {
            callback.onDrawerContainerReady(this);
        } else {
            mReadyCallback = callback;
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void show(boolean useSliding) {
        show(useSliding, false);
    }

    public void show(boolean useSliding, boolean fading) {
        Log.d(LOG_TAG, "%s Show called, useSliding=%s, fading=%s, state=%s", mLogTag, useSliding, fading, mState);
        setReadyCallback(null);

        // Truncated to whole pixels; with a height of 0, e.g. before layout, a slide-only request
        // jumps straight to SHOWN.
        int height = (int) getSlidingHeight();
        switch (mState) {
            case HIDDEN: {
                if ((useSliding && height > 0) || fading) {
                    setState(State.CHANGE_SHOW);
                    startAnimation(createAnimation(mSlideDuration, useSliding, fading, height, 0, false));
                } else {
                    setState(State.SHOWN);
                }
                break;
            }
            case CHANGE_HIDE: {
                // The running hide is turned around instead of replaced; the cast expects it to
                // implement IReversedAnimation.
                Animation animation = getAnimation();
                if (animation != null && (useSliding || fading)) {
                    setState(State.CHANGE_SHOW);
                    ((IReversedAnimation) animation).reverse();
                } else {
                    clearAnimation();
                    setState(State.SHOWN);
                }
                break;
            }
            case CHANGE_SHOW: {
                // Already moving toward SHOWN; only a request with neither slide nor fade cuts the
                // animation short.
                if (!fading && !useSliding) {
                    clearAnimation();
                    setState(State.SHOWN);
                }
                break;
            }
            case EXTERNAL_CONTROL: {
                if ((useSliding && height > 0) || fading) {
                    setState(State.CHANGE_SHOW);
                    // The duration is scaled by the part still hidden: 300 ms, height 400 and
                    // offset 100 give 75 ms for a slide from 100 px to 0.
                    startAnimation(createAnimation((long) (mSlideDuration * (mManualAnimationOffset / height)), useSliding, fading,
                            (int) mManualAnimationOffset, 0, false));
                } else {
                    setState(State.SHOWN);
                }
                break;
            }
            case SHOWN: {
                break;
            }
            default: {
                throw new RuntimeException("Unexpected state " + mState);
            }
        }
    }

    public void hide(boolean useSliding) {
        hide(useSliding, false);
    }

    public void hide(boolean useSliding, boolean fading) {
        Log.d(LOG_TAG, "%s Hide called, useSliding=%s, fading=%s, state=%s", mLogTag, useSliding, fading, mState);
        setReadyCallback(null);

        int height = (int) getSlidingHeight();
        switch (mState) {
            case HIDDEN: {
                break;
            }
            case CHANGE_HIDE: {
                // Already moving toward HIDDEN; only a request with neither slide nor fade ends it
                // at once.
                if (!useSliding && !fading) {
                    clearAnimation();
                    setState(State.HIDDEN);
                }
                break;
            }
            case CHANGE_SHOW: {
                Animation animation = getAnimation();
                if (animation != null && (useSliding || fading)) {
                    setState(State.CHANGE_HIDE);
                    ((IReversedAnimation) animation).reverse();
                } else {
                    clearAnimation();
                    setState(State.HIDDEN);
                }
                break;
            }
            case SHOWN: {
                if ((useSliding && height > 0) || fading) {
                    setState(State.CHANGE_HIDE);
                    startAnimation(createAnimation(mSlideDuration, useSliding, fading, height, 0, true));
                } else {
                    setState(State.HIDDEN);
                }
                break;
            }
            case EXTERNAL_CONTROL: {
                if ((useSliding && height > 0) || fading) {
                    setState(State.CHANGE_HIDE);
                    // Scaled by the part still to cover: 300 ms, height 400 and offset 100 give
                    // 300 * 300 / 400 = 225 ms, with the slide built from 400 and 100 and
                    // reversed.
                    startAnimation(createAnimation((long) (mSlideDuration * ((height - mManualAnimationOffset) / height)), useSliding,
                            fading, height, (int) mManualAnimationOffset, true));
                } else {
                    setState(State.HIDDEN);
                }
                break;
            }
            default: {
                throw new RuntimeException("Unexpected state " + mState);
            }
        }
    }

    /**
     * Builds a slide, a fade, or both in a ReverseAnimationSet, each reporting to this view's
     * animation callbacks; height and offset are the slide's from and to distances, and hide
     * passes reversed as true.
     */
    protected Animation createAnimation(long duration, boolean useSliding, boolean fading, int height, int offset,
                                        boolean reversed) {
        Animation animation;
        if (useSliding && !fading) {
            animation = new DrawerSlideAnimation(height, offset, reversed, mTop, true);
            animation.setAnimationListener(this);
            animation.setDuration(duration);
            animation.setStartOffset(mAnimationStartOffset);
        } else if (!useSliding && fading) {
            animation = new DrawerAlphaAnimation(reversed);
            animation.setAnimationListener(this);
            animation.setDuration(duration);
            animation.setStartOffset(mAnimationStartOffset);
        } else {
            DrawerSlideAnimation slideAnimation = new DrawerSlideAnimation(height, offset, reversed, mTop, true);
            DrawerAlphaAnimation alphaAnimation = new DrawerAlphaAnimation(reversed);
            ReverseAnimationSet animationSet = new ReverseAnimationSet(true);
            animationSet.addAnimation(slideAnimation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setAnimationListener(this);
            animationSet.setStartOffset(mAnimationStartOffset);
            // This replaces the durations the two child animations set in their constructors.
            animationSet.setDuration(duration);
            animation = animationSet;
        }
        return animation;
    }

    public void setSlideAnimationDuration(long duration) {
        mSlideDuration = duration;
    }

    public void setSlideAnimationFactor(float factor) {
        mSlideAnimationHeightFactor = factor;
    }

    public void setAnimationStartOffset(long offset) {
        mAnimationStartOffset = offset;
    }

    /**
     * On every layout with children, recomputes the slide factor, marks the container ready, and
     * on the first one reports the height of an already shown drawer.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() > 0) {

            // Sync slide height factor
            if (mAlignViewId > 0) {
                View alignView = findViewById(mAlignViewId);
                if (alignView != null) {
                    int alignViewHeight = alignView.getHeight();
                    int height = getHeight();
                    if (alignViewHeight > 0 && height > 0) {
                        // E.g. an align view of 300 px in a 400 px container gives 0.75, so only
                        // 300 px slide.
                        mSlideAnimationHeightFactor = (float) alignViewHeight / (float) height;
                    }
                } else {
                    Log.e(LOG_TAG, "%s View for the height alignment not found, id=" + mAlignViewId, mLogTag);
                }
            }

            // Mark as ready
            if (mReadyCallback != null) {
                // Posted rather than called, so the callback runs after this layout pass; mReady
                // stays false until it runs.
                mHandler.post(mReadyRunnable);
            } else {
                mReady = true;
            }

            // Update animation listeners on the first layout
            if (mState == State.SHOWN && mNotifyAnimationListenersOnLayout) {
                notifyOnAnimationUpdate((int) getSlidingHeight());
            }

            mNotifyAnimationListenersOnLayout = false;
        }
    }

    public boolean isHidden() {
        // A hide in progress counts as hidden, so toBundle saves where a running animation ends;
        // CHANGE_SHOW and EXTERNAL_CONTROL count as not hidden.
        return mState == State.HIDDEN || mState == State.CHANGE_HIDE;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        int height = getHeight();
        Log.d(LOG_TAG, "%s Store state called, hidden=" + isHidden() + ", height=" + height, mLogTag);
        b.putBoolean("org.tellevik.framework.ui.widget.drawer.DrawerContainer" + ".EXTRA_HIDDEN", isHidden());
        return b;
    }

    public void restoreFromBundle(Bundle b) {
        // A missing key restores as hidden.
        boolean hidden = b.getBoolean("org.tellevik.framework.ui.widget.drawer.DrawerContainer.EXTRA_HIDDEN", true);
        Log.d(LOG_TAG, "%s Restore state called, hidden=" + hidden, mLogTag);
        mRestoredState = hidden ? State.HIDDEN : State.SHOWN;
        // Without content only mRestoredState is kept for addContent; with content the state is
        // applied at once without animation.
        if (mContentAdded) {
            if (hidden) {
                hide(false);
            } else {
                show(false);
            }
        }
    }

    /**
     * The only method here that changes mState after construction: the same state is a no-op, and
     * listeners hear of the change before visibility is updated.
     */
    protected void setState(State state) {
        Log.d(LOG_TAG, "%s Set state called, newState=%s, current state=%s", mLogTag, state, mState);
        if (state == mState) {
            return;
        }
        State oldState = mState;
        mState = state;
        notifyOnNewState(oldState, mState);
        if (mState == State.HIDDEN) {
            // INVISIBLE, unlike GONE, keeps the laid-out height that getSlidingHeight reads.
            setVisibility(View.INVISIBLE);
        } else if (mState != State.EXTERNAL_CONTROL) {
            setVisibility(View.VISIBLE);
        }
    }

    public float getSlidingHeight() {
        // E.g. height 400 and factor 0.75 give 300 px.
        return (getHeight() * mSlideAnimationHeightFactor);
    }

    public State getState() {
        return mState;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        Log.v(LOG_TAG, "%s On animation start, state=%s", mLogTag, mState);
        super.onAnimationStart();

        // A hardware layer is used only while an animation runs.
        if (mUseHardwareAcceleration) {
            if (mUseHardwareAccelerationWorkaround) {
                // Cancels a restore left over from the previous animation so it can't drop the
                // layer during this one.
                removeCallbacks(mOnAnimationEndRunnable);
            }
            ViewCompat.setLayerType(this, LAYER_TYPE_HARDWARE, null);
        }
        notifyOnAnimationStart();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.v(LOG_TAG, "%s On animation end, state=%s", mLogTag, mState);
        super.onAnimationEnd();

        if (mUseHardwareAcceleration) {
            if (!mUseHardwareAccelerationWorkaround) {
                ViewCompat.setLayerType(this, mLayerType, null);
            } else {
                // Restore the layer type after the current frame
                post(mOnAnimationEndRunnable);
            }
        }

        // Only the two moving states are settled, and listeners get the end event after the new
        // state is set; in any other state, e.g. after a driver took over, nothing changes.
        if (mState == State.CHANGE_HIDE) {
            setState(State.HIDDEN);
            notifyOnAnimationEnd();
        } else if (mState == State.CHANGE_SHOW) {
            setState(State.SHOWN);
            notifyOnAnimationEnd();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Turns the current state into a starting drag offset and stops any animation, so dragging
     * continues from where the drawer is drawn.
     */
    @Override
    public void acquiredByDriver(IDrawerContainerDriver driver) {
        if (!isReady()) {
            Log.w(LOG_TAG, "%s Aquired by external control but not ready yet", mLogTag);
        }
        switch (mState) {
            case HIDDEN: {
                setState(State.EXTERNAL_CONTROL);
                mManualAnimationOffset = getSlidingHeight();
                updateDriverAnimationOffset();
                break;
            }
            case SHOWN: {
                setState(State.EXTERNAL_CONTROL);
                mManualAnimationOffset = 0;
                break;
            }
            case CHANGE_HIDE: {
                setState(State.EXTERNAL_CONTROL);
                // E.g. sliding height 400 and 150 px visible give an offset of 250.
                mManualAnimationOffset = getSlidingHeight() - mVisibleHeight;
                clearAnimation();
                updateDriverAnimationOffset();
                break;
            }
            case CHANGE_SHOW: {
                setState(State.EXTERNAL_CONTROL);
                mManualAnimationOffset = getSlidingHeight() - mVisibleHeight;
                clearAnimation();
                updateDriverAnimationOffset();
                break;
            }
            case EXTERNAL_CONTROL: {
                Log.w(LOG_TAG, "%s Calling acquire when external control is already enabled", mLogTag);
                break;
            }
            default: {
                throw new RuntimeException("Unexpected state " + mState);
            }
        }
    }

    @Override
    public boolean isAquiredByDriver(IDrawerContainerDriver driver) {
        return mState == State.EXTERNAL_CONTROL;
    }

    /**
     * Positive deltas move toward hidden. A delta is ignored before the container is ready, and
     * also when the drawer is already at the limit in that direction.
     */
    @Override
    public void onDriverOffset(IDrawerContainerDriver driver, float offset) {
        if (!isReady()) {
            return;
        }

        float height = getSlidingHeight();
        if ((mManualAnimationOffset == height && offset >= 0f) || (mManualAnimationOffset == 0 && offset < 0f)) {
            return;
        }

        if (offset < 0f || offset > mMinManualOffsetInPxl) {
            mLastManualOffset = offset;
        }

        // Needed when the drag starts from HIDDEN, since setState leaves an INVISIBLE view as it
        // is under external control.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }

        // E.g. offset 380 of 400 plus a delta of 50 gives 430, clamped to 400.
        mManualAnimationOffset = mManualAnimationOffset + offset;
        if (mManualAnimationOffset < 0f) {
            mManualAnimationOffset = 0f;
        } else if (mManualAnimationOffset > height) {
            mManualAnimationOffset = height;
        }
        updateDriverAnimationOffset();
    }

    /**
     * A force flag decides first; a drawer at exactly 0 or the full height settles there without
     * animation; otherwise a nonzero release policy follows the last drag direction and policy 0
     * picks the nearer end.
     */
    @Override
    public void releasedByDriver(IDrawerContainerDriver driver, boolean useSliding, boolean forceShow, boolean forceHide) {
        float height = getSlidingHeight();
        if (forceShow) {
            show(useSliding);
        } else if (forceHide) {
            hide(useSliding);
        } else if (mManualAnimationOffset == 0) {
            // Container is already at the right position
            setState(State.SHOWN);
        } else if (mManualAnimationOffset == height) {
            setState(State.HIDDEN);
        } else {
            if (driver.getReleasePolicy() != 0) {
                if (mLastManualOffset > 0) {
                    hide(useSliding);
                } else {
                    show(useSliding);
                }
            } else if (mManualAnimationOffset < height / 2) {
                show(useSliding);
            } else {
                hide(useSliding);
            }
        }

        // Runs after show or hide, which read the offset to size their animation; that animation
        // covers the remaining distance itself, so the translation goes back to 0.
        mManualAnimationOffset = 0;
        updateDriverAnimationOffset();
    }

    private void updateDriverAnimationOffset() {
        // The sign depends on mTop: a top drawer hides upward, a bottom drawer downward.
        setTranslationY(mTop ? -mManualAnimationOffset : mManualAnimationOffset);
    }

    /**
     * Slides along Y only, with the sign set by top, and on every frame turns the current Y
     * translation into mVisibleHeight and can pass it on to the listeners.
     */
    public class DrawerSlideAnimation extends ReverseTranslateAnimation {
        private final boolean mNotifyListeners;

        public DrawerSlideAnimation(int fromY, int toY, boolean reversed, boolean top, boolean notifyListeners) {
            super(0, 0, top ? -fromY : fromY, top ? -toY : toY, reversed);
            setDuration(mSlideDuration);
            mNotifyListeners = notifyListeners;
        }

        @Override
        public boolean getTransformation(long curentTime, Transformation outTransformation) {
            boolean transformed = super.getTransformation(curentTime, outTransformation);
            if (transformed) {
                // Transformation matrix array structure is:
                // {  MSCALE_X,  MSKEW_X,   MTRANS_X,
                //    MSKEW_Y,   MSCALE_Y,  MTRANS_Y,
                //    MPERSP_0,  MPERSP_1,  MPERSP_2 }
                float[] transformationArray = new float[9];
                outTransformation.getMatrix().getValues(transformationArray);
                // E.g. top drawer, sliding height 400, MTRANS_Y -100 gives 300 visible; a bottom
                // drawer with MTRANS_Y 100 also gives 300.
                mVisibleHeight = Math.round(mTop ?
                        getSlidingHeight() + transformationArray[Matrix.MTRANS_Y] :
                        getSlidingHeight() - transformationArray[Matrix.MTRANS_Y]);
                if (mNotifyListeners) {
                    notifyOnAnimationUpdate(mVisibleHeight);
                }
            }
            return transformed;
        }
    }

    /**
     * Fades between alpha 0 and 1; hide passes reversed as true.
     */
    public class DrawerAlphaAnimation extends ReverseAlphaAnimation {

        public DrawerAlphaAnimation(boolean reversed) {
            super(0f, 1f, reversed);
            setDuration(mSlideDuration);
        }
    }

    /**
     * The state listener methods are synchronized, while the animation listener list is not.
     */
    public synchronized void registerStateListener(StateListener l) {
        mStateListeners.add(l);
    }

    public synchronized void unregisterStateListener(StateListener l) {
        mStateListeners.remove(l);
    }

    /**
     * Listeners are called in the order they registered, on the thread that called setState.
     */
    private synchronized void notifyOnNewState(State oldState, State newState) {
        Iterator<StateListener> iterator = mStateListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDrawerContainerNewState(this, oldState, newState);
        }
    }

    public void registerAnimationListener(AnimationListener l) {
        mAnimationListeners.add(l);
    }

    public void unregisterAnimationListener(AnimationListener l) {
        mAnimationListeners.remove(l);
    }

    private void notifyOnAnimationStart() {
        Iterator<AnimationListener> iterator = mAnimationListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDrawerContainerAnimationStart(this, mState);
        }
    }

    /**
     * visibleHeight is the number of pixels of the drawer currently showing.
     */
    private void notifyOnAnimationUpdate(int visibleHeight) {
        Iterator<AnimationListener> iterator = mAnimationListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDrawerContainerAnimationUpdate(this, mState, visibleHeight);
        }
    }

    private void notifyOnAnimationEnd() {
        Iterator<AnimationListener> iterator = mAnimationListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDrawerContainerAnimationEnd(this, mState);
        }
    }

    public static interface StateListener {
        void onDrawerContainerNewState(DrawerContainer container, State oldState, State newState);
    }

    public static interface AnimationListener {
        void onDrawerContainerAnimationStart(DrawerContainer container, State state);
        /**
         * Called during the animation.
         */
        void onDrawerContainerAnimationUpdate(DrawerContainer container, State state, int visibleHeight);
        void onDrawerContainerAnimationEnd(DrawerContainer container, State state);
    }

    /**
     * No-op implementation, so a subclass need override only the callbacks it uses.
     */
    public static class EmptyAnimationListener implements AnimationListener {
        @Override
        public void onDrawerContainerAnimationStart(DrawerContainer container, State state) {
            // Empty
        }

        @Override
        public void onDrawerContainerAnimationUpdate(DrawerContainer container, State state, int visibleHeight) {
            // Empty
        }

        @Override
        public void onDrawerContainerAnimationEnd(DrawerContainer container, State state) {
            // Empty
        }
    }

    public static interface ReadyCallback {
        void onDrawerContainerReady(DrawerContainer container);
    }

    /**
     * EXTERNAL_CONTROL means a driver places the view through translationY.
     */
    public static enum State {
        HIDDEN, CHANGE_SHOW, SHOWN, CHANGE_HIDE, EXTERNAL_CONTROL
    }

    /**
     * Fails with a message when the canvas is null, before the framework draws.
     */
    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) {
            throw new NullPointerException("Canvas is null");
        }
        super.draw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (canvas == null) {
            throw new NullPointerException("Canvas is null");
        }
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
