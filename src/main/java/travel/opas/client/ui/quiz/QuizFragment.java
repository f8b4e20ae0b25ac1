/*
 * Runs a single quiz question screen inside a host activity that supplies quiz data through
 * canister listeners and stores or clears the user's answer. Each canister update fills in the
 * question and comment text and, on the first load, either releases a postponed shared-element
 * enter transition or fades the content in. A small state machine in setState (held in mState)
 * drives three overlays: the comment drawer, an optional one-time coach mark over the comment, and
 * the expanded long-answer panel. Drawer callbacks, answer-widget callbacks and a delegating
 * gesture listener feed events back into setState. The options menu is rebuilt after each change
 * so the reset item tracks the current state.
 */
package travel.opas.client.ui.quiz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.base.IFragmentLifecycleExtension;
import travel.opas.client.base.IFragmentTransitionExtension;
import travel.opas.client.ui.base.activity.BaseFragmentActivity;
import travel.opas.client.ui.base.animation.CircularReveal;
import travel.opas.client.ui.base.animation.SimpleAnimatorListener;
import travel.opas.client.ui.base.animation.SimpleTransitionListener;
import travel.opas.client.ui.base.widget.AdjustableFontSizeTextView;
import travel.opas.client.ui.base.widget.QuizAnswerDialog;
import travel.opas.client.ui.base.widget.QuizAnswersWidget;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * The host activity must implement IQuizActivity; onAttach enforces this. Canister listeners are
 * registered from onActivityPostResume and removed in onDestroyView, and both use mQuizActivity,
 * so they rely on the fragment still being attached at those points.
 */
public class QuizFragment extends Fragment implements IFragmentTransitionExtension, IFragmentLifecycleExtension, IDialogListener {

    private static final String LOG_TAG = QuizFragment.class.getSimpleName();

    /**
     * Argument and saved-state keys are prefixed with the class name so they cannot collide with
     * other entries in a shared Bundle.
     */
    private static final String ARGS_EXTRA_SHARED_ELEMENT_NAME = QuizFragment.class.getSimpleName() + "#ARGS_EXTRA_SHARED_ELEMENT_NAME";

    private static final String ARGS_EXTRA_MODE = QuizFragment.class.getSimpleName() + "#ARGS_EXTRA_MODE";
    private static final String ARGS_EXTRA_QUIZ_EXPECTED_STATE = QuizFragment.class.getSimpleName() + "#ARGS_EXTRA_QUIZ_EXPECTED_STATE";
    private static final String EXTRA_STATE = QuizFragment.class.getSimpleName() + "#EXTRA_STATE";
    private static final String EXTRA_CORRECT_ANSWER = QuizFragment.class.getSimpleName() + "#EXTRA_CORRECT_ANSWER";

    /**
     * Passed to the answers widget. Only mode 0 computes mCorrectAnswer on update and offers the
     * reset menu item.
     */
    private int mMode = 0;

    /**
     * Checked only on the first successful canister update, then set to 0 both here and in the
     * arguments, so a recreated fragment does not repeat the check.
     */
    private int mExpectedState = 0;

    /**
     * A single detector serves every gesture target; WrapperGestureListener swaps the delegate it
     * forwards to instead of creating new detectors.
     */
    private GestureDetector mGestureDetector;
    private WrapperGestureListener mWrapperGestureListener = new WrapperGestureListener();
    private CommentStateListener mCommentContainerStateListener = new CommentStateListener();

    /**
     * True when onCreate received saved state. Restored screens skip the fade-in and the postponed
     * shared-element transition.
     */
    private boolean mStateRestored;
    /**
     * Set in onResume; the INITIAL to SHOW_QUESTION transition subtracts it from the current time
     * so the fade-in starts no earlier than the configured appear delay after resume.
     */
    private long mResumedTimestamp;
    private IQuizActivity mQuizActivity;

    private AdjustableFontSizeTextView mQuestionView;
    private ViewGroup mQuizContainer;
    private View mQuestionContainer;
    private View mBackgroundImage;
    private View mSharedBackground;
    private View mCommentView;
    private DrawerContainer mLongAnswerContainer;
    private DrawerContainer mCommentContainer;
    private DrawerContainer mCoachMarkContainer;
    private QuizAnswersWidget mAnswersContainer;

    /**
     * The REQUEST_* states last only while a drawer animates. onSaveInstanceState and
     * restoreViewState collapse them into the settled state that follows.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_SHOW_QUESTION = 1;
    private static final int STATE_REQUEST_SHOW_COMMENT = 2;
    private static final int STATE_SHOWED_COMMENT_COACHLESS = 3;
    private static final int STATE_REQUEST_HIDE_COMMENT = 4;
    private static final int STATE_SHOWING_COMMENT_WITH_COACH = 5;
    private static final int STATE_SHOW_LONG_ANSWER = 6;

    /**
     * Changed only by setState, restoreViewState and onCreate's restore. setState throws
     * IllegalStateException on any transition it does not list.
     */
    private int mState = STATE_INITIAL;

    /**
     * In mode 0 this is set on each update from the first answer marked answered. It is saved only
     * while mState is a settled state.
     */
    private boolean mCorrectAnswer;

    public static QuizFragment newInstance(int mode, int expectedState) {
        return newInstance(mode, expectedState, null);
    }

    /**
     * The shared element name may be null. In that case onSharedElementStart adds no reveal and
     * the canister update calls showContent directly.
     */
    public static QuizFragment newInstance(int mode, int expectedState, @Nullable String transitionSharedElementName) {
        Bundle args = new Bundle();
        args.putString(ARGS_EXTRA_SHARED_ELEMENT_NAME, transitionSharedElementName);
        args.putInt(ARGS_EXTRA_MODE, mode);
        args.putInt(ARGS_EXTRA_QUIZ_EXPECTED_STATE, expectedState);
        QuizFragment answerFragment = new QuizFragment();
        answerFragment.setArguments(args);
        return answerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments are always set by newInstance. A QuizFragment built another way would fail
        // here on getInt.
        mMode = getArguments().getInt(ARGS_EXTRA_MODE);
        mExpectedState = getArguments().getInt(ARGS_EXTRA_QUIZ_EXPECTED_STATE);
        // Saved state exists only after recreation, so its presence is what marks a restored
        // fragment.
        mStateRestored = savedInstanceState != null;
        if (mStateRestored) {
            mState = savedInstanceState.getInt(EXTRA_STATE, STATE_INITIAL);
            mCorrectAnswer = savedInstanceState.getBoolean(EXTRA_CORRECT_ANSWER, false);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must be an IQuizActivity. Any other host fails fast with a RuntimeException
        // instead of failing later on a null mQuizActivity.
        if (context instanceof IQuizActivity) {
            mQuizActivity = (IQuizActivity) context;
        } else {
            throw new RuntimeException("Parent activity has to support IQuizActivity2 interface");
        }
    }

    @Override
    public void onActivityPostResume() {
        // Registers both the fragment's listener and the answers widget with the host's quiz
        // canister once the activity has finished resuming.
        addCanisterListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request code 1 with RESULT_OK, clears the stored answer and scrolls the question
            // back to the top, the same as the reset menu item and onRetry.
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    if (mQuizActivity != null) {
                        mQuizActivity.clearResult();
                        resetQuestionScroll();
                    }
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quiz, container, false);
        mQuizContainer = (ViewGroup) v.findViewById(R.id.quiz_container);
        mLongAnswerContainer = (DrawerContainer) v.findViewById(R.id.quiz_long_answer_container);
        // The long-answer drawer gets its content view once here and starts hidden without
        // animation. setState later fills its text and shows it.
        mLongAnswerContainer.addView(createExpandedQuestionView(mLongAnswerContainer));
        mLongAnswerContainer.hide(false);

        mCommentContainer = (DrawerContainer) v.findViewById(R.id.quiz_comment_container);
        mCommentView = createCommentView(mCommentContainer);
        mCommentContainer.addView(mCommentView);
        mCommentContainer.setTop(false);
        // The comment drawer is hidden before its state listener is registered, so this initial
        // hide cannot trigger setState(STATE_SHOW_QUESTION) while mState is still INITIAL, which
        // would be accepted and skip the fade-in.
        mCommentContainer.hide(false);
        mCommentContainer.registerStateListener(mCommentContainerStateListener);
        mCoachMarkContainer = (DrawerContainer) v.findViewById(R.id.quiz_comment_coach_container);
        mCoachMarkContainer.setTop(false);
        mCoachMarkContainer.hide(false);

        // The widget's expand, comment and answer callbacks, plus its state-change listener, all
        // lead back into this fragment's state machine or options menu.
        mAnswersContainer = (QuizAnswersWidget) v.findViewById(R.id.quiz_answers_container);
        mAnswersContainer.setMode(mMode);
        mAnswersContainer.setOnExpandClickListener(mAnswerExpandClickListener);
        mAnswersContainer.setOnCommentClickListener(mCommentCLickListener);
        mAnswersContainer.setOnAnswerListener(mOnAnswerListener);
        mAnswersContainer.addStateChangeListener(mQuizAnswersStateListener);
        mGestureDetector = new GestureDetector(getActivity(), mWrapperGestureListener);

        mBackgroundImage = v.findViewById(R.id.quiz_bg);
        mSharedBackground = v.findViewById(R.id.quiz_background);
        mQuestionContainer = v.findViewById(R.id.quiz_question_container);
        mQuestionView = (AdjustableFontSizeTextView) v.findViewById(R.id.quiz_question_text);
        // The question view queries this callback for the space it may use; see
        // mQuestionHeightCallback.
        mQuestionView.setVisibleHeightCallback(mQuestionHeightCallback);

        // All views must be looked up before this call, since restoring a saved state touches the
        // containers, drawers and action bar.
        restoreViewState();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The reset item appears only in mode 0, while the plain question is showing and the
        // answers widget shows results. The menu is invalidated after each state change, widget
        // state change and canister update so this is re-evaluated.
        if (mMode == 0 && mState == STATE_SHOW_QUESTION && mAnswersContainer != null && mAnswersContainer.getState()
                == QuizAnswersWidget.State.SHOW_RESULTS) {
            menu.add(Menu.NONE, R.id.option_menu_quiz_reset, Menu.CATEGORY_SECONDARY, R.string.reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false once detached, so mQuizActivity, which onDetach nulls, is not used.
        if (getActivity() == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.option_menu_quiz_reset: {
                mQuizActivity.clearResult();
                resetQuestionScroll();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken at each resume. A later resume moves the reference point for the INITIAL fade
        // delay.
        mResumedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Settled states are saved as they are, together with mCorrectAnswer. The two request
        // states are saved as the state their animation was heading to; for example, saving during
        // STATE_REQUEST_SHOW_COMMENT (2) stores STATE_SHOWED_COMMENT_COACHLESS (3), so the comment
        // reopens already shown.
        switch (mState) {
            case STATE_INITIAL:
            case STATE_SHOW_QUESTION:
            case STATE_SHOWED_COMMENT_COACHLESS:
            case STATE_SHOW_LONG_ANSWER:
            case STATE_SHOWING_COMMENT_WITH_COACH:
                outState.putInt(EXTRA_STATE, mState);
                outState.putBoolean(EXTRA_CORRECT_ANSWER, mCorrectAnswer);
                break;
            case STATE_REQUEST_SHOW_COMMENT:
                outState.putInt(EXTRA_STATE, STATE_SHOWED_COMMENT_COACHLESS);
                break;
            case STATE_REQUEST_HIDE_COMMENT:
                outState.putInt(EXTRA_STATE, STATE_SHOW_QUESTION);
                break;
            default:
                Log.w(LOG_TAG, "Got unexpected state, %s", mState);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView() called");
        super.onDestroyView();

        // Listeners are removed before the view fields are nulled, because removeCanisterListeners
        // passes mAnswersContainer to the host. Stopping gesture detection clears the delegate so
        // the next startGestureDetection on a new view does not throw.
        removeCanisterListeners();
        mWrapperGestureListener.stopGestureDetection(mCommentContainer);
        // Clear references to minimize memory leak
        mQuizContainer = null;
        mBackgroundImage = null;
        mSharedBackground = null;
        mCommentView = null;
        mLongAnswerContainer = null;
        mCommentContainer = null;
        mCoachMarkContainer = null;
        mQuestionContainer = null;
        // The callback is detached before the reference is dropped so the question view no longer
        // points back into this fragment.
        if (mQuestionView != null) {
            mQuestionView.setVisibleHeightCallback(null);
            mQuestionView = null;
        }
        if (mAnswersContainer != null) {
            mAnswersContainer.removeStateChangeListener(mQuizAnswersStateListener);
            mAnswersContainer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the fragment and its activity to the application's watchRef after destruction.
        OpasApplication.watchRef(getActivity(), this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. Callbacks that can run later check mQuizActivity for null before
        // using it.
        mQuizActivity = null;
    }

    private void addCanisterListeners() {
        mQuizActivity.addQuizCanisterListener(mQuizCanisterListener);
        // The answers widget is itself a canister listener and receives the same quiz updates as
        // mQuizCanisterListener.
        mQuizActivity.addQuizCanisterListener(mAnswersContainer);
    }

    private void removeCanisterListeners() {
        mQuizActivity.removeQuizCanisterListener(mQuizCanisterListener);
        mQuizActivity.removeQuizCanisterListener(mAnswersContainer);
    }

    @Override
    public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
        for (String name : names) {
            // Only the museum-quiz-button transition name is mapped, to the shared background
            // view. Any other name in the list is left unmapped.
            if (getString(R.string.transition_museum_quiz_button).equals(name)) {
                sharedElements.put(name, mSharedBackground);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Transition onSharedElementStart(List<String> names, List<View> sharedElements, List<View> localSharedElements) {
        getActivity().findViewById(R.id.content_frame);
        TransitionSet transition = new TransitionSet();
        final String sharedName = getTransitionSharedElementName();
        // With no shared name, or none matching the incoming names, an empty TransitionSet is
        // returned and content is shown later by the canister update instead of by a reveal.
        if (!TextUtils.isEmpty(sharedName)) {
            for (int i = 0; i < names.size(); i++) {
                if (TextUtils.equals(sharedName, names.get(i))) {
                    View sharedElement = sharedElements.get(i);
                    final CircularReveal circularReveal = new CircularReveal(sharedElement);
                    // The system bar backgrounds are excluded so the circular reveal animates only
                    // the shared element.
                    circularReveal.excludeTarget(android.R.id.navigationBarBackground, true);
                    circularReveal.excludeTarget(android.R.id.statusBarBackground, true);
                    circularReveal.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(Transition transition) {
                            // The end of the reveal moves the state from INITIAL to SHOW_QUESTION.
                            // Because mStateRestored is false here, the content fades in after any
                            // remaining appear delay. The listener removes itself so it runs only
                            // once.
                            showContent();
                            circularReveal.removeListener(this);
                        }
                    });
                    transition.addTransition(circularReveal);
                    transition.setDuration(getResources().getInteger(R.integer.anim_quiz_window_reveal_duration));
                    return transition;
                }
            }
        }
        // Reached when no name matched; the set has no transitions.
        return transition;
    }

    @Override
    public void doPositiveClick(String text) {
        // The dialog's positive button passes the typed text to the answers widget. The negative
        // button does nothing.
        mAnswersContainer.onAnswerEntered(text);
    }

    @Override
    public void doNegativeClick(String text) {
    }

    private View createExpandedQuestionView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.quiz_expand_layout, parent, false);
    }

    private View createCommentView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.quiz_comment_layout, parent, false);
    }

    /**
     * Each case handles one current state, checks that newState is an allowed successor, runs that
     * transition's side effects and assigns mState. Requesting the current state returns early, so
     * repeated drawer callbacks are harmless. Any other transition logs and throws.
     */
    private void setState(int newState) {
        if (newState == mState) {
            return;
        }

        switch (mState) {
            case STATE_INITIAL: {
                if (newState != STATE_SHOW_QUESTION) {
                    Log.e(LOG_TAG, "Unexpected state transition, from %s to %s", mState, newState);
                    throw new IllegalStateException();
                }

                // A restored fragment shows its content at once. A fresh one fades in from alpha 0
                // after the remaining appear delay.
                if (mStateRestored) {
                    mQuizContainer.setVisibility(View.VISIBLE);
                    mBackgroundImage.setVisibility(View.VISIBLE);
                } else {
                    // Only the part of the appear delay not already spent since onResume remains.
                    // For example, with a delay of 500 ms and 200 ms elapsed, the fade starts
                    // after 300 ms; with 700 ms elapsed, it starts at once.
                    int delay = (int) (System.currentTimeMillis() - mResumedTimestamp);
                    int appearDelay = getResources().getInteger(R.integer.anim_quiz_content_appear_delay);
                    if (appearDelay > delay) {
                        delay = appearDelay - delay;
                    } else {
                        delay = 0;
                    }

                    mQuizContainer.setVisibility(View.VISIBLE);
                    mBackgroundImage.setVisibility(View.VISIBLE);

                    // Alpha is zeroed after the views become visible so they do not flash at full
                    // opacity before the animators start.
                    mQuizContainer.setAlpha(0f);
                    mBackgroundImage.setAlpha(0f);

                    ObjectAnimator canvasAlpha = ObjectAnimator.ofFloat(mQuizContainer, "alpha", 1f);
                    canvasAlpha.setDuration(getResources().getInteger(R.integer.anim_quiz_question_appear_duration));
                    canvasAlpha.setStartDelay(delay);
                    ObjectAnimator bgAlpha = ObjectAnimator.ofFloat(mBackgroundImage, "alpha", 1f);
                    bgAlpha.setDuration(getResources().getInteger(R.integer.anim_quiz_question_appear_duration));
                    bgAlpha.setStartDelay(delay);
                    canvasAlpha.start();
                    bgAlpha.start();
                }
                mState = newState;
                break;
            }
            case STATE_SHOW_QUESTION: {
                switch (newState) {
                    // Starts the comment drawer's animated show. The move to
                    // STATE_SHOWED_COMMENT_COACHLESS happens when CommentStateListener sees the
                    // drawer reach SHOWN.
                    case STATE_REQUEST_SHOW_COMMENT: {
                        mCommentContainer.show(true, true);
                        mState = newState;
                        break;
                    }
                    case STATE_SHOW_LONG_ANSWER: {
                        // Opening the long answer hides the action bar, dims the quiz to alpha
                        // 0.05 and makes the answers widget intercept touches so the dimmed
                        // answers cannot be used.
                        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (supportActionBar != null) {
                            supportActionBar.hide();
                        }
                        mLongAnswerContainer.show(false, true);
                        mQuizContainer.setAlpha(0.05f);
                        mAnswersContainer.startInterceptTouchEvents();
                        // The back button returns to STATE_SHOW_QUESTION, which undoes each of
                        // these changes.
                        mLongAnswerContainer.findViewById(R.id.quiz_long_answer_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setState(QuizFragment.STATE_SHOW_QUESTION);
                            }
                        });
                        mState = newState;
                        break;
                    }
                    default: {
                        Log.e(LOG_TAG, "Unexpected state transition, from %s to %s", mState, newState);
                        throw new IllegalStateException();
                    }
                }
                break;
            }
            case STATE_REQUEST_SHOW_COMMENT: {
                // STATE_REQUEST_SHOW_COMMENT + 1 is STATE_SHOWED_COMMENT_COACHLESS (3), the only
                // state allowed after the show request.
                if (newState != STATE_REQUEST_SHOW_COMMENT + 1) {
                    Log.e(LOG_TAG, "Unexpected state transition, from %s to %s", mState, newState);
                    throw new IllegalStateException();
                }

                // mState is updated before the nested setState call, so the nested call starts
                // from STATE_SHOWED_COMMENT_COACHLESS and takes that state's coach-mark branch.
                // With the coach mark already completed, tapping the comment is armed to close it.
                mState = newState;
                if (PreferencesHelper.getInstance(getActivity()).getQuizCommentCoachMarkCompleted()) {
                    // No coachmark required
                    mWrapperGestureListener.startGestureDetection(mCommentView, mCommentCloseGestureListener);
                } else {
                    setState(STATE_SHOWING_COMMENT_WITH_COACH);
                }
                ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.hide();
                }
                break;
            }
            case STATE_SHOWED_COMMENT_COACHLESS: {
                switch (newState) {
                    case STATE_REQUEST_HIDE_COMMENT: {
                        mCommentContainer.hide(true);
                        mWrapperGestureListener.stopGestureDetection(mCommentView);
                        mState = newState;
                        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (supportActionBar != null) {
                            supportActionBar.hide();
                        }
                        break;
                    }
                    case STATE_SHOWING_COMMENT_WITH_COACH: {
                        // The coach OK button stores completion in preferences, so the coach mark
                        // is shown only until it is acknowledged once, and then returns to
                        // STATE_SHOWED_COMMENT_COACHLESS.
                        mCoachMarkContainer.findViewById(R.id.quiz_comment_coach_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PreferencesHelper.getInstance(getActivity()).setQuizCommentCoachMarkCompleted(true);
                                setState(STATE_SHOWED_COMMENT_COACHLESS);
                            }
                        });
                        // The comment body fades to 0.05 first, and the coach mark drawer is shown
                        // only when that fade ends. The one-shot listener removes itself.
                        final ObjectAnimator objectAnimator = getCommentFadeAnimator(false);
                        objectAnimator.addListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                objectAnimator.removeListener(this);
                                mCoachMarkContainer.show(false, true);
                            }
                        });
                        objectAnimator.start();
                        mState = newState;
                        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (supportActionBar != null) {
                            supportActionBar.hide();
                        }
                        break;
                    }
                    default: {
                        Log.e(LOG_TAG, "Unexpected state transition, from %s to %s", mState, newState);
                        throw new IllegalStateException();
                    }
                }
                break;
            }
            // The hide request ends when CommentStateListener sees the drawer reach HIDDEN. This
            // shows the action bar again.
            case STATE_REQUEST_HIDE_COMMENT: {
                if (newState != STATE_SHOW_QUESTION) {
                    Log.e(LOG_TAG, "Unexpected state transition, from %s to %s", mState, newState);
                    throw new IllegalStateException();
                }
                ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
                mState = newState;
                break;
            }
            case STATE_SHOW_LONG_ANSWER: {
                if (newState != STATE_SHOW_QUESTION) {
                    Log.e(LOG_TAG, "Unexpected state transition, from %s to %s", mState, newState);
                    throw new IllegalStateException();
                }
                ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
                // Reverses the long-answer changes: touch interception off, drawer hidden, quiz
                // alpha restored to 1.
                mAnswersContainer.stopInterceptTouchEvents();
                mLongAnswerContainer.hide(false, true);
                mQuizContainer.setAlpha(1f);
                mState = newState;
                break;
            }
            case STATE_SHOWING_COMMENT_WITH_COACH: {
                if (newState != STATE_SHOWED_COMMENT_COACHLESS) {
                    Log.e(LOG_TAG, "Unexpected state transition, from %s to %s", mState, newState);
                    throw new IllegalStateException();
                }
                // The OK listener is removed before the coach mark hides, so a second tap cannot
                // run setState again.
                mCoachMarkContainer.findViewById(R.id.quiz_comment_coach_ok).setOnClickListener(null);
                mCoachMarkContainer.hide(false, true);
                // The comment body fades back to full opacity. Tap-to-close is armed only after
                // that fade, so a tap during the fade does not close the comment.
                final ObjectAnimator objectAnimator = getCommentFadeAnimator(true);
                objectAnimator.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        objectAnimator.removeListener(this);
                        mWrapperGestureListener.startGestureDetection(mCommentView, mCommentCloseGestureListener);
                    }
                });
                objectAnimator.start();
                mState = newState;
                ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.hide();
                }
                break;
            }
            default: {
                Log.e(LOG_TAG, "Unexpected current state %s", mState);
                throw new IllegalStateException("Unexpected current state");
            }
        }
        // Runs after every accepted transition, including the outer call when a transition nests
        // another setState.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void showContent() {
        setState(STATE_SHOW_QUESTION);
    }

    private void showComment() {
        setState(STATE_REQUEST_SHOW_COMMENT);
    }

    /**
     * Settles any saved state into one the view can show without animation. Request and
     * long-answer states fall back to their resting states: the long-answer panel is not reopened
     * and the comment opens without the drawer animation.
     */
    private void restoreViewState() {
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        switch (mState) {
            case STATE_INITIAL:
                mQuizContainer.setVisibility(View.INVISIBLE);
                mBackgroundImage.setVisibility(View.INVISIBLE);
                break;
            case STATE_SHOW_QUESTION:
            case STATE_REQUEST_HIDE_COMMENT:
            case STATE_SHOW_LONG_ANSWER:
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
                mQuizContainer.setVisibility(View.VISIBLE);
                mBackgroundImage.setVisibility(View.VISIBLE);
                // STATE_SHOW_LONG_ANSWER is restored as the plain question, because the
                // long-answer text is set only on an expand click.
                mState = STATE_SHOW_QUESTION;
                break;
            case STATE_REQUEST_SHOW_COMMENT:
            case STATE_SHOWED_COMMENT_COACHLESS:
                // Tap-to-close is armed directly. If the drawer then reports SHOWN, setState
                // returns early because mState already matches.
                mWrapperGestureListener.startGestureDetection(mCommentView, mCommentCloseGestureListener);
                mCommentContainer.show(false);
                if (supportActionBar != null) {
                    supportActionBar.hide();
                }
                mState = STATE_SHOWED_COMMENT_COACHLESS;
                break;
            // The coach mark cannot be shown until the comment drawer is shown, so the state is
            // set to COACHLESS and the comment listener is flagged. The drawer's SHOWN callback
            // then moves to STATE_SHOWING_COMMENT_WITH_COACH through the normal path.
            case STATE_SHOWING_COMMENT_WITH_COACH:
                mState = STATE_SHOWED_COMMENT_COACHLESS;
                mCommentContainerStateListener.setCoachOnShow();
                mCommentContainer.show(false);
                break;
            default:
                Log.w(LOG_TAG, "Got unexpected state, %s", mState);
        }
    }

    /**
     * Fades the comment body between full opacity and 0.05 rather than 0, so the comment stays
     * faintly visible behind the coach mark.
     */
    private ObjectAnimator getCommentFadeAnimator(boolean show) {
        ObjectAnimator objectAnimator;
        if (show) {
            objectAnimator = ObjectAnimator.ofFloat(mCommentContainer.findViewById(R.id.quiz_comment_body), "alpha", 0.05f, 1f);
        } else {
            objectAnimator = ObjectAnimator.ofFloat(mCommentContainer.findViewById(R.id.quiz_comment_body), "alpha", 1f, 0.05f);
        }
        objectAnimator.setDuration(300);
        return objectAnimator;
    }

    private String getTransitionSharedElementName() {
        Bundle args = getArguments();
        // Null when there are no arguments or no name was given.
        return args != null ? args.getString(ARGS_EXTRA_SHARED_ELEMENT_NAME) : null;
    }

    private void resetQuestionScroll() {
        ScrollView questionScroll = (ScrollView) mQuestionContainer.findViewById(R.id.quiz_question_scroll);
        // Scrolls the question back to the top, and only when it is not already there.
        if (questionScroll.getScrollY() != 0) {
            questionScroll.scrollTo(0, 0);
        }
    }

    //region Listeners

    private final SimpleCanisterListener mQuizCanisterListener = new SimpleCanisterListener(false) {

        // Resets the listener's inherited token to 0 whenever it is attached to a canister.
        @Override
        public void onAttachedToCanister(ICanister canister) {
            super.onAttachedToCanister(canister);
            mToken = 0L;
        }

        @Override
        public void onCanisterLoading(ICanister canister, boolean started, Bundle fetchExtras) {
            super.onCanisterLoading(canister, started, fetchExtras);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long newToken, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, newToken, fetchExtras);
            // Updates are cast to DataRootCanister. A canister with an error leaves the screen
            // unchanged, including an INITIAL state that has not yet shown content.
            DataRootCanister c = (DataRootCanister) canister;
            if (!c.hasError()) {
                IDataRoot dataRoot = c.getData();
                // The quiz is read from the first content of the data root's object under the 1.2
                // model.
                Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                JsonElement data = dataRoot.getData(JsonElement.class);
                IQuiz quiz = model.getMTGObject(data).getFirstContent().getQuiz();

                // When expected state 2 arrives with answer text already present, the stored
                // result is cleared and this update is skipped. The next update is processed
                // normally because mExpectedState is already 0.
                if (mExpectedState != 0) {
                    boolean needClearState = false;
                    if (mExpectedState == 2 && quiz.getAnswerText() != null) {
                        Log.e(LOG_TAG, "Quiz inconsintant state");
                        mQuizActivity.clearResult();
                        needClearState = true;
                    }
                    // Reset state after we received update
                    mExpectedState = 0;
                    // The argument is cleared as well, so recreation, which reads mExpectedState
                    // from the arguments again, does not repeat the check.
                    getArguments().putInt(ARGS_EXTRA_QUIZ_EXPECTED_STATE, 0);
                    if (needClearState) {
                        return;
                    }
                }

                // In mode 0 the result comes from the first answer marked answered. With answer
                // text but no answered entry, or with no answer text at all, it stays false.
                if (mMode == 0) {
                    if (quiz.getAnswerText() == null) {
                        mCorrectAnswer = false;
                    } else {
                        mCorrectAnswer = false;
                        Iterator<IQuiz.IAnswer> it = quiz.getAnswers().iterator();
                        while (it.hasNext()) {
                            IQuiz.IAnswer answer = it.next();
                            if (answer.isAnswered()) {
                                mCorrectAnswer = answer.isCorrect();
                                break;
                            }
                        }
                    }
                }

                ((TextView) mQuizContainer.findViewById(R.id.quiz_question_text)).setText(quiz.getQuestion());

                // An empty or null comment leaves the previous comment text in place.
                if (!TextUtils.isEmpty(quiz.getComment())) {
                    ((TextView) mCommentContainer.findViewById(R.id.quiz_comment_text)).setText(quiz.getComment());
                }

                final String sharedName = getTransitionSharedElementName();
                // On a first, non-restored load with a shared element and transition support, the
                // postponed enter transition is released, and the reveal's end listener shows the
                // content. Otherwise content is shown here. Later updates, with mState past
                // INITIAL, only refresh text and the menu.
                if (((BaseFragmentActivity)getActivity()).isActivityTransitionSupported() && !TextUtils.isEmpty(sharedName) && !mStateRestored && mState == STATE_INITIAL) {
                    getActivity().supportStartPostponedEnterTransition();
                }
                else if (mState == STATE_INITIAL) {
                    showContent();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    };

    private AdjustableFontSizeTextView.VisibleHeightCallback mQuestionHeightCallback = new AdjustableFontSizeTextView.VisibleHeightCallback() {
        @Override
        public int getVisibleHeight() {
            // Returns -1 after the view is destroyed. Otherwise returns the content height, for
            // example 800 minus padding 16 and 24 gives 760.
            if (mQuestionContainer == null) {
                return -1;
            } else {
                return mQuestionContainer.getHeight() - mQuestionContainer.getPaddingTop() - mQuestionContainer.getPaddingBottom();
            }
        }
    };

    private QuizAnswersWidget.OnExpandClickListener mAnswerExpandClickListener = new QuizAnswersWidget.OnExpandClickListener() {
        @Override
        public void onExpandClick(int answerIndex) {
            // The index is used directly on the host's quiz answer list. The long-answer state can
            // only be entered from STATE_SHOW_QUESTION, otherwise setState throws.
            IQuiz.IAnswer answer = mQuizActivity.getQuiz().getAnswers().get(answerIndex);
            ((TextView) mLongAnswerContainer.findViewById(R.id.quiz_long_answer_text)).setText(answer.getContent());
            setState(STATE_SHOW_LONG_ANSWER);
        }
    };

    private QuizAnswersWidget.OnCommentClickListener mCommentCLickListener = new QuizAnswersWidget.OnCommentClickListener() {
        @Override
        public void onCommentClick() {
            showComment();
        }
    };

    private QuizAnswersWidget.OnAnswerListener mOnAnswerListener = new QuizAnswersWidget.OnAnswerListener() {
        @Override
        public void onAnswerListener(@Nullable String answerId, boolean isCorrect) {
            // The answer id may be null and is stored only while attached.
            if (mQuizActivity != null) {
                mQuizActivity.storeResult(answerId);
            }
        }

        @Override
        public void onShowEnterDialog(@Nullable String callbackTag) {
            // The dialog gets the callback tag only once the correct answer is available;
            // otherwise it gets null.
            QuizAnswerDialog
                    .getInstance(QuizFragment.this, isCorrectAnswerAvailable() ? callbackTag : null)
                    .show(getFragmentManager(), "rate_dialog");
        }

        @Override
        public void onRetry() {
            if (mQuizActivity != null) {
                mQuizActivity.clearResult();
                resetQuestionScroll();
            }
        }

        @Override
        public boolean isCorrectAnswerAvailable() {
            // True from the fifth attempt on. For example, 4 total attempts gives false, and false
            // also results when detached.
            return mQuizActivity != null ? mQuizActivity.getTotalAttempts() >= 5 : false;
        }

        @Override
        public void onContinue() {
            // Continue finishes the host activity.
            getActivity().finish();
        }
    };

    /**
     * Turns comment drawer visibility into state changes. SHOWN ends a show request and HIDDEN
     * ends a hide request. A one-time flag set during restore turns the next SHOWN into the
     * coach-mark state.
     */
    private class CommentStateListener implements DrawerContainer.StateListener {

        private boolean mSetCoachOnShow;

        public void setCoachOnShow() {
            mSetCoachOnShow = true;
        }

        @Override
        public void onDrawerContainerNewState(DrawerContainer container, DrawerContainer.State previousState, DrawerContainer.State currentState) {

            // The flag is cleared before setState, so only the first SHOWN after a restore shows
            // the coach mark.
            if (mSetCoachOnShow && currentState == DrawerContainer.State.SHOWN) {
                mSetCoachOnShow = false;
                setState(STATE_SHOWING_COMMENT_WITH_COACH);
            } else if (currentState == DrawerContainer.State.SHOWN) {
                setState(STATE_SHOWED_COMMENT_COACHLESS);
            } else if (currentState == DrawerContainer.State.HIDDEN) {
                setState(STATE_SHOW_QUESTION);
            }
        }
    }

    private QuizAnswersWidget.OnStateChangeListener mQuizAnswersStateListener = new QuizAnswersWidget.OnStateChangeListener() {
        @Override
        public void onStateChanged(QuizAnswersWidget.State previousState, QuizAnswersWidget.State currentState) {
            // The reset item depends on the widget reaching SHOW_RESULTS, so each widget state
            // change rebuilds the menu.
            getActivity().supportInvalidateOptionsMenu();
        }
    };

    private GestureDetector.OnGestureListener mCommentCloseGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap anywhere on the comment starts hiding it. This works only while the
            // comment is fully shown, since setState accepts the hide request only from
            // STATE_SHOWED_COMMENT_COACHLESS.
            setState(STATE_REQUEST_HIDE_COMMENT);
            return true;
        }
    };

    /**
     * Forwards the shared detector's callbacks to one delegate at a time. With no delegate, each
     * callback does nothing and the boolean ones return false.
     */
    private class WrapperGestureListener implements GestureDetector.OnGestureListener {

        private GestureDetector.OnGestureListener mGestureListener;

        @SuppressLint("ClickableViewAccessibility")
        public void startGestureDetection(View v, GestureDetector.OnGestureListener listener) {
            // Starting again with the same delegate is ignored, which covers restore followed by a
            // repeat start. Starting a different delegate while one is active throws.
            if (listener == mGestureListener) {
                return;
            }
            if (mGestureListener != null) {
                throw new IllegalStateException("Gesture detection in progress for another view");
            }
            mGestureListener = listener;
            v.setOnTouchListener(mOnTouchListener);
        }

        public void stopGestureDetection(View v) {
            // Detaches the touch listener from the given view and clears the delegate, whichever
            // view it was started on.
            v.setOnTouchListener(null);
            mGestureListener = null;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return mGestureListener != null && mGestureListener.onDown(e);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return mGestureListener != null && mGestureListener.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return mGestureListener != null && mGestureListener.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onLongPress(e);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mGestureListener != null && mGestureListener.onFling(e1, e2, velocityX, velocityY);
        }

        private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch on the watched view is fed into the single detector, which calls back
                // into this wrapper.
                return mGestureDetector.onTouchEvent(motionEvent);
            }
        };
    }

    //endregion
}
