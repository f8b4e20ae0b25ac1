package travel.opas.client.ui.base.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import travel.opas.client.R;
import travel.opas.client.ui.base.animation.SimpleAnimationListener;
import travel.opas.client.ui.base.animation.SimpleAnimatorListener;

/**
 * This layout has a similar behaviour as the SwipeRefreshLayout (from the support lib). But it adds a 
 * pre-trigger. It moves the content down when the user starts to pull.
 */
public class PullToRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		/**
		 * Called when a swipe gesture triggers a refresh.
		 */
		void onRefresh();
	}

	// the content view that is moved by the pull
	private View mTarget; 

	private int mTouchSlop;
	private int mTargetViewId;

	private MotionEvent mDownEvent;
	private float mPrevY;
	private float mFromPercentage = 0;
	private float mCurrPercentage = 0;
	private float mDistanceToTriggerSync = -1;
	private int mOriginalOffsetTop;
	private int mCurrentTargetOffsetTop;

	private final Rect mRect = new Rect();

	// if true, the target view is moved along with the pull
	private boolean mOverScrollTarget;

	// if true the whole layout is returning to start, no pull to refresh is possible
	private boolean mReturningToStart;
	// if true, a pull to refresh action was ok
	private boolean mRefreshAfterPull;
	// if true, a refresh is active
	private boolean mRefreshing;

	// the starting point, when return to start animation starts
	private int mFrom; 

	// will be called when a refresh is triggered
	private OnRefreshListener mListener;

	// The progress bar, graphical indicator for the refresh state
	private PullToRefreshProgressBar mProgressBar;

	private boolean mUseProgressBar = true;

	// the top Hint bar ----------------------------------------
	private View mHeaderView;
	private int mHintText;
	private int mRefreshingText;
	private TextView mHeaderTextView;
	private boolean mShowHintOnRefresh;

	// interpolators
	private final DecelerateInterpolator mDecelerateInterpolator;
	private final AccelerateInterpolator mAccelerateInterpolator;

	// animation times
	private int mMediumAnimationDuration;

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A tenth of the system slop, truncated, so the pull reacts almost at once. For example, a
		// slop of 24 px gives 2 px.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 10;
		mMediumAnimationDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
		setWillNotDraw(false);

		// init the progress bar
		mProgressBar = new PullToRefreshProgressBar();

		// interpolators
		mDecelerateInterpolator = new DecelerateInterpolator(DECELERATE_INTERPOLATION_FACTOR);
		mAccelerateInterpolator = new AccelerateInterpolator(ACCELERATE_INTERPOLATION_FACTOR);

		// xml attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PullToRefreshLayout);
		setEnabled(a.getBoolean(R.styleable.PullToRefreshLayout_ptrEnabled, true));
		mTargetViewId = a.getResourceId(R.styleable.PullToRefreshLayout_ptrTargetViewId, android.R.id.list);
		mOverScrollTarget = a.getBoolean(R.styleable.PullToRefreshLayout_ptrOverScrollTarget, true);
		mHintText = a.getResourceId(R.styleable.PullToRefreshLayout_ptrHintText, R.string.hintPullToRefresh);
		// 0 means no refreshing text, and startRefresh then leaves the header text unchanged.
		mRefreshingText = a.getResourceId(R.styleable.PullToRefreshLayout_ptrRefreshingText, 0);
		a.recycle();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		removeCallbacks(mCancel);
		removeCallbacks(mReturnToStartPosition);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int width = getMeasuredWidth(); 
		final int height = getMeasuredHeight(); 
		if (getChildCount() == 0) {
			return; 
		} 
		final int childLeft = getPaddingLeft();
		// Adding the current offset keeps a pulled or animating target in place when a relayout
		// happens.
		final int childTop = mCurrentTargetOffsetTop + getPaddingTop(); 
		final int childWidth = width - getPaddingLeft() - getPaddingRight();
		final int childHeight = height - getPaddingTop() - getPaddingBottom();
		// the mTarget is the content view, usually a listView
		mTarget = findViewById(mTargetViewId);

		mTarget.layout(childLeft, childTop,
				childWidth + childLeft, childHeight + childTop); 
		mOriginalOffsetTop = mTarget.getTop() + getPaddingTop();

		if (mHeaderView == null) { 
			// if headerView is null, then we inflate the layout and add it to the window
			mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_ab_hint_layout, (ViewGroup)((Activity) getContext()).getWindow().getDecorView(), false);
			mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.headerTextView);
			mHeaderView.setVisibility(View.INVISIBLE);
			addHeaderViewToActivity();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		// The target gets exactly the padded height minus child 0's current measured height. Other
		// children get at most the padded height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// distribute the space depending on alignment 
		for (int i = 0; i < getChildCount(); i++) {
			// we must reserve space for the headerView, use exactly for the AdapterView (target view)
			if (getChildAt(i).getId() == mTargetViewId)
				getChildAt(i).measure( 
						MeasureSpec.makeMeasureSpec( 
								getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), 
								MeasureSpec.EXACTLY), 
								MeasureSpec.makeMeasureSpec( 
										getMeasuredHeight() - getPaddingTop() - getPaddingBottom()-getChildAt(0).getMeasuredHeight(), 
										MeasureSpec.EXACTLY));
			else
				getChildAt(i).measure( 
						MeasureSpec.makeMeasureSpec( 
								getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), 
								MeasureSpec.EXACTLY), 
								MeasureSpec.makeMeasureSpec( 
										getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), 
										MeasureSpec.AT_MOST)); 
		} 
	} 

	/**
	 * Children can't opt out of interception, so onInterceptTouchEvent keeps seeing every event of
	 * a gesture.
	 */
	@Override
	public void requestDisallowInterceptTouchEvent(boolean b) {
		// Ignored, the layout always keeps intercepting.
	}

	@Override
	public void onDetachedFromWindow() { 
		super.onDetachedFromWindow();
		removeHeaderViewFromActivity(); 
		removeCallbacks(mReturnToStartPosition);
		removeCallbacks(mCancel);
	} 

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ensureTarget();
		// A new DOWN clears the returning state, so a fresh gesture can start while the content is
		// still animating back.
		if (mReturningToStart && ev.getAction() == MotionEvent.ACTION_DOWN) {
			mReturningToStart = false;
		}
		boolean handled = false;
		// only handle the touch when the child is scrolled to its top
		if (isEnabled() && !mReturningToStart && !canChildScrollUp())
			handled = onTouchEvent(ev);

		// Interception takes over only once onTouchEvent returns true, that is after the pull
		// passes the slop or a refresh starts. Before that the child keeps the events.
		if (!handled)
			return super.onInterceptTouchEvent(ev);

		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {

		case MotionEvent.ACTION_MOVE:
			// no pull to refresh possible, do nothing
			if ((mDownEvent == null) || (mReturningToStart)) break; 

			float eventY = event.getY();
			float yDiff = eventY - mDownEvent.getY(); 

			if (yDiff > mTouchSlop) {
				// shows the headerView
				showHeaderView(); 

				// Once set, this stays true for the rest of the gesture, even if the finger moves
				// back above the threshold.
				if (yDiff > mDistanceToTriggerSync)
					mRefreshAfterPull = true;

				// The pull ratio goes through an accelerating curve x^3, since factor 1.5 gives
				// power 3. With a trigger of 600 px and yDiff 300, 0.5 becomes 0.125; any pull
				// past the trigger clamps to 1.
				float interpolation = mAccelerateInterpolator.getInterpolation(yDiff / mDistanceToTriggerSync);
				interpolation = interpolation > 1.0f ? 1.0f : interpolation;

				setTriggerPercentage(interpolation);

				// While the finger moves back up, the content sits one slop below the finger
				// distance. For example, yDiff 100 and slop 2 give 98.
				updateContentOffsetTop((int) (mPrevY > eventY ? yDiff - mTouchSlop: yDiff)); 
				mPrevY = event.getY(); 
				return true; // Handled 
			}
			break; 
		case MotionEvent.ACTION_DOWN: 
			// initialize releated variables
			mCurrPercentage = 0; 
			// The event is copied with obtain because the framework reuses MotionEvent objects
			// after dispatch. The copy is recycled on UP or CANCEL.
			mDownEvent = MotionEvent.obtain(event); 
			mPrevY = mDownEvent.getY(); 
			mReturningToStart = false; 
			mRefreshAfterPull = false; 
			break; 

		case MotionEvent.ACTION_UP: 
		// CANCEL is treated like UP, so a gesture cancelled past the threshold still starts a
		// refresh.
		case MotionEvent.ACTION_CANCEL: 
			// check if the pull to refresh was ok, and then start the refresh or cancel the layout
			if (mRefreshAfterPull) {
				startRefresh();
				handled = true;
			} else 
				mTarget.post(mCancel);
			// if the headerView should stay visible, don't hide it
			if (!mRefreshing || !mShowHintOnRefresh) 
				hideHeaderView();
			if (mDownEvent != null) {  
				mDownEvent.recycle(); 
				mDownEvent = null; 
			} 
			break; 
		} 
		return handled;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setProgressLayout(PullToRefreshProgressContainer progressContainer) {
		progressContainer.setProgressBar(mProgressBar);
	}

	/**
	 * Set the four colors used in the progress animation. The first color will also be the color of the
	 * bar that grows in response to a user swipe gesture.
	 *
	 * @param colorRes1 Color resource.
	 * @param colorRes2 Color resource.
	 * @param colorRes3 Color resource.
	 * @param colorRes4 Color resource.
	 */
	public void setColorScheme(int colorRes1, int colorRes2, int colorRes3,
			int colorRes4) {
		ensureTarget();
		final Resources res = getResources();
		final int color1 = res.getColor(colorRes1);
		final int color2 = res.getColor(colorRes2);
		final int color3 = res.getColor(colorRes3);
		final int color4 = res.getColor(colorRes4);
		mProgressBar.setColorScheme(color1, color2, color3, color4);
	}

	/**
	 * Notify the widget that refresh state has changed. Do not call this when
	 * refresh is triggered by a swipe gesture.
	 *
	 * @param refreshing Whether or not the view should show refresh progress.
	 */
	public void setRefreshing(boolean refreshing) {
		// Repeating the current state does nothing, so the progress bar is not restarted.
		if (mRefreshing != refreshing) {
			ensureTarget();
			mCurrPercentage = 0;
			mRefreshing = refreshing;
			if (mRefreshing) {
				// show the headerView only when the refresh was started by a pull with a refreshing text
				if (mShowHintOnRefresh) 
					showHeaderView();
				if (mUseProgressBar)
					mProgressBar.start();
			} else {
				hideHeaderView();
				// Clearing this means only refreshes started by a pull with a refreshing text keep
				// the header shown.
				mShowHintOnRefresh = false;
				if (mUseProgressBar)
					mProgressBar.stop();
			}
		}
	}

	/**
	 * @return Whether this layout is actively showing refresh
	 *         progress.
	 */
	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void setUseProgressBar(boolean useProgressBar) {
		mUseProgressBar = useProgressBar;
	}

	/**
	 * @return Whether it is possible for the child view of this layout to
	 *         scroll up. Override this if the child view is a custom view.
	 */
	protected boolean canChildScrollUp() {
		// Direction -1 asks whether the target can still scroll toward its top.
		return ViewCompat.canScrollVertically(mTarget, -1);
	}

	// ----------------------------------------------------------------------------------------
	// Headerview related functions for headerView in the window manager

	/**
	 * A helpfull function to make adding headerview easier
	 */
	private void addHeaderViewToActivity() {

		((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(mRect);
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		WindowManager.LayoutParams vl = new WindowManager.LayoutParams(lp.width, lp.height, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 280, PixelFormat.TRANSLUCENT); 
		vl.x = 0;
		// The header window is placed at the top of the visible display frame, below any system
		// bar.
		vl.y = mRect.top;
		vl.gravity = Gravity.TOP;

		((Activity) getContext()).getWindowManager().addView(mHeaderView, vl );
	}

	private void removeHeaderViewFromActivity() {
		// Only an attached header is removed and dropped; the next onLayout then inflates a new
		// one.
		if (mHeaderView != null && mHeaderView.getWindowToken() != null) {
			((Activity) getContext()).getWindowManager().removeViewImmediate(mHeaderView);
			mHeaderView = null;
		}
	}


	/**
	 * Animate the scrolling of the listview
	 */
	private void animateOffsetToStartPosition(int from, AnimationListener listener) {
		// When the target is not moved by the pull, nothing animates and the listener is never
		// called.
		if (mOverScrollTarget) {
			mFrom = from; 
			mAnimateToStartPosition.reset(); 
			mAnimateToStartPosition.setDuration(mMediumAnimationDuration);
			mAnimateToStartPosition.setAnimationListener(listener); 
			mAnimateToStartPosition.setInterpolator(mDecelerateInterpolator); 
			mTarget.startAnimation(mAnimateToStartPosition);
		}
	}

	/**
	 * Util function to set the progress bar precent
	 * @param percent
	 */
	private void setTriggerPercentage(float percent) { 
		// A zero percentage is not passed to the progress bar, which keeps its last value.
		if (percent == 0f) { 
			// No need to invalidate 
			mCurrPercentage = 0; 
			return;
		} 
		mCurrPercentage = percent; 
		mProgressBar.setTriggerPercentage(percent);
	}


	/**
	 * Util to init the mTarget
	 */
	private void ensureTarget() {
		if (mTarget == null) {
			mTarget = findViewById(mTargetViewId);
			mOriginalOffsetTop = mTarget.getTop() + getPaddingTop();
		} 
		// Don't bother getting the parent height if the parent hasn't been laid
		// out yet.
		if (mDistanceToTriggerSync == -1) {
			if (getParent() != null && ((View)getParent()).getHeight() > 0) {
				final DisplayMetrics metrics = getResources().getDisplayMetrics(); 
				// The trigger distance is 60% of the parent height, so 1200 px gives 720 px. It
				// stays -1 until the parent has a non-zero height.
				mDistanceToTriggerSync = ((View) getParent()).getHeight() * 0.60f; 
			}
		} 
	}

	// -------------------- HeaderView related ------------------------------------------------
	/**
	 * Util to show the headerView
	 */
	private void showHeaderView() {
		// Acts only while the header is hidden, so repeated MOVE events don't restart the
		// slide-in. The text is chosen once, at show time.
		if (mHeaderView != null && mHeaderView.getVisibility() != View.VISIBLE) { 
			if (mRefreshing && mRefreshingText != 0)
				mHeaderTextView.setText(mRefreshingText);
			else
				mHeaderTextView.setText(mHintText);
			mHeaderView.setVisibility(View.VISIBLE);
			ObjectAnimator oa = ObjectAnimator.ofFloat(mHeaderView, "translationY", -mHeaderView.getHeight(), 0f);
			oa.setDuration(300);
			oa.start();

		}
	}

	/**
	 * Util to hide the headerView
	 */
	private void hideHeaderView() {
		if (mHeaderView != null && mHeaderView.getVisibility() == View.VISIBLE) {

			ObjectAnimator oa = ObjectAnimator.ofFloat(mHeaderView, "translationY", 0f, -mHeaderView.getHeight());
			oa.addListener(new SimpleAnimatorListener() {

				@Override
				public void onAnimationEnd(Animator animation) {
					// The header may have been removed by a detach while this animation ran.
					if (mHeaderView != null) { 
						mHeaderView.setVisibility(View.INVISIBLE);
					}
				}
			});
			oa.setDuration(300);
			oa.start();
		}
	}

	/**
	 * Util to start the Refresh
	 */
	private void startRefresh() { 
		if (mRefreshingText != 0) {
			mShowHintOnRefresh = true;
			// Requires the header to have been inflated in onLayout.
			mHeaderTextView.setText(mRefreshingText);
		}
		// A pending cancel is dropped before the content starts back, so it can't run after the
		// refresh begins.
		mTarget.removeCallbacks(mCancel);
		mReturnToStartPosition.run();
		if (mUseProgressBar)
			setRefreshing(true);
		else
			mProgressBar.setTriggerPercentage(0);
		// onRefresh fires here only if the target is not moved; otherwise it fires when the return
		// animation ends.
		if (!mOverScrollTarget)
			notifyOnRefresh();
	}


	private void updateContentOffsetTop(int targetTop) {
		if (mOverScrollTarget) {
			final int currentTop = mTarget.getTop(); 
			// Converts an absolute top into a delta, with tops above 0 clamped to 0.
			if (targetTop < 0)
				targetTop = 0;
			setTargetOffsetTopAndBottom(targetTop - currentTop); 
		}
	}

	/**
	 * Util to move the content by the given offset
	 * @param offset
	 */
	private void setTargetOffsetTopAndBottom(int offset) {
		mTarget.offsetTopAndBottom(offset);
		// Recorded so that onLayout and the return animations start from the real position.
		mCurrentTargetOffsetTop = mTarget.getTop(); 
	}


	// ----------------------------------------------------------------------------------------
	// Animations


	private final Animation mAnimateToStartPosition = new Animation() {			private int mRequestedTop;
	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// set the requested position, between the startposition and the top
		mRequestedTop = (mFrom != mOriginalOffsetTop) ? mFrom + (int)  ((mOriginalOffsetTop - mFrom) * interpolatedTime) : 0; 
		// the offset is the requested top position minus the actual top position
		int offset = mRequestedTop - mTarget.getTop();

		// if the visible Top is less the 0, we set the offsettop to 0 
		int currentTop = mTarget.getTop(); 
		// The clamp keeps the target from moving above 0.
		if (offset + currentTop < 0)
			offset = 0 - currentTop;
		// move the view
		setTargetOffsetTopAndBottom(offset);
	} 
	};

	private Animation mShrinkTrigger = new Animation() { 
		@Override 
		public void applyTransformation(float interpolatedTime, Transformation t) {
			// Shrinks from the percentage at cancel time down to 0, so 0.8 at 0.25 gives 0.6.
			float percent = mFromPercentage + ((0 - mFromPercentage) * interpolatedTime); 
			mProgressBar.setTriggerPercentage(percent); 
		} 
	}; 

	private final AnimationListener mShrinkAnimationListener = new SimpleAnimationListener() { 
		@Override 
		public void onAnimationEnd(Animation animation) {
			mCurrPercentage = 0; 
		} 
	}; 

	private final Runnable mReturnToStartPosition = new Runnable() { 
		@Override 
		public void run() {
			mReturningToStart = true; 
			animateOffsetToStartPosition(mCurrentTargetOffsetTop, mReturnToStartPositionListener);
		} 
	}; 

	// Cancel the refresh gesture and animate everything back to its original state. 
	private final Runnable mCancel = new Runnable() { 
		@Override 
		public void run() {
			// Blocks new pulls until the next DOWN.
			mReturningToStart = true; 

			if (mProgressBar != null) {
				mFromPercentage = mCurrPercentage; 
				mShrinkTrigger.setDuration(mMediumAnimationDuration);
				mShrinkTrigger.setAnimationListener(mShrinkAnimationListener);
				mShrinkTrigger.reset();
				mShrinkTrigger.setInterpolator(mDecelerateInterpolator);
				startAnimation(mShrinkTrigger);
			}
			animateOffsetToStartPosition(mCurrentTargetOffsetTop, mCancelAnimationListener);
		} 
	}; 



	/** Simple Animation listeners */
	private final AnimationListener mReturnToStartPositionListener = new SimpleAnimationListener() {
		@Override 
		public void onAnimationEnd(Animation animation) {
			notifyOnRefresh();
			// Once the target content has returned to its start position, reset 
			// the target offset to 0 
			mCurrentTargetOffsetTop = 0; 
		} 
	}; 



	private final AnimationListener mCancelAnimationListener = new SimpleAnimationListener() {
		@Override 
		public void onAnimationEnd(Animation animation) {
			// Once the target content has returned to its start position, reset 
			// the target offset to 0 
			mCurrentTargetOffsetTop = 0; 
		} 
	}; 

	@Override
	public void draw(Canvas canvas) {
		// Fails at once with a named exception instead of somewhere inside the drawing code.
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

	private void notifyOnRefresh() {
		if (mListener != null)
			mListener.onRefresh();
	}

	private static final float DECELERATE_INTERPOLATION_FACTOR = 2f;
	private static final float ACCELERATE_INTERPOLATION_FACTOR = 1.5f;

}
