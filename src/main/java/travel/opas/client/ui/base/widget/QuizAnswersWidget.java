/*
 * Shows a quiz's answer choices and then its result, driven by quiz data from a data-root
 * canister. Every canister callback goes to a SimpleCanisterListener delegate. On a successful
 * update the delegate reads the quiz, stores the comment flag and the answers, and calls
 * onDataLoaded, which picks SHOW_ANSWERS or SHOW_RESULTS. setState builds the matching views and
 * then notifies state listeners. A choice quiz gets tappable tiles in one or more columns, and any
 * other quiz gets one tile that opens an enter-answer dialog. A tap goes through
 * updateAnswerViews, which starts background transitions, reports to OnAnswerListener and posts a
 * delayed switch to results, while a typed answer comes back through onAnswerEntered. mMode
 * decides whether the correct tile is revealed and which result buttons appear.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.ui.base.animation.SimpleAnimationListener;
import travel.opas.client.util.Log;

/**
 * Implements ICanisterListener by forwarding every callback to mCanisterListenerDelegate, so the
 * widget itself can be registered on a canister while the delegate handles the update logic.
 */
public class QuizAnswersWidget extends LinearLayout implements ICanisterListener {

    private static final String LOG_TAG = QuizAnswersWidget.class.getSimpleName();
    /**
     * Read only in updateAnswerViews and onShowResult. With 0 the comment shows whatever the
     * outcome and correct tiles are revealed after any tap. 0 and 3 never show Retry, and any
     * other value shows Retry after a wrong answer.
     */
    private int mMode = 0;

    /**
     * Receives the position of an answer whose text did not fit. The expand button that fires it
     * only becomes visible after the title view reports that its text could not be fitted.
     */
    public interface OnExpandClickListener {

        /**
         * clicks  on extended answer button
         *
         * @param position
         */
        void onExpandClick(int position);
    }

    /**
     * Fired by the comment button of the result view, which is only wired when onShowResult
     * decides to show the comment.
     */
    public interface OnCommentClickListener {

        /**
         * clicks on the comment button
         *
         */
        void onCommentClick();
    }

    /**
     * For tapped answers, onAnswerListener fires before the delayed switch to results. For entered
     * answers it fires after the switch. isCorrectAnswerAvailable and onShowEnterDialog are called
     * on this listener without a null check, so it must be set before a non-choice quiz is loaded.
     */
    public interface OnAnswerListener {

        /**
         * Called when the quiz has been answered.
         *
         * @param selectedAnswer the selected answer
         * @param asnwerIsCorrect whether the selected answer is correct
         */
        void onAnswerListener(String selectedAnswer, boolean asnwerIsCorrect);

        /**
         * User selected to retry the quiz.
         */
        void onRetry();

        /**
         * User selected to continue with the tour.
         */
        void onContinue();

        /**
         * Show the dialog with 'enter answer' text field
         */
        void onShowEnterDialog(String hint);

        /**
         * Chooses the label of the enter-answer tile: true gives the view-answer string, false the
         * plain answer string.
         */
        boolean isCorrectAnswerAvailable();
    }

    /**
     * INIT is only the starting value, because setState only ever moves to SHOW_ANSWERS or
     * SHOW_RESULTS. A reload whose quiz has no answer text can move from SHOW_RESULTS back to
     * SHOW_ANSWERS.
     */
    public enum State {
        INIT,
        SHOW_ANSWERS,
        SHOW_RESULTS,
    }

    private OnExpandClickListener mOnExpandClickListener;
    private OnCommentClickListener mOnCommentClickListener;
    private OnAnswerListener mOnAnswerListener;
    private State mState = State.INIT;
    /**
     * A copy-on-write list lets a listener add or remove listeners from inside onStateChanged
     * while notifyStateChange is iterating, without a ConcurrentModificationException.
     */
    private List<OnStateChangeListener> mStateListeners = new CopyOnWriteArrayList<OnStateChangeListener>();
    /**
     * While true, onInterceptTouchEvent takes every gesture away from the answer tiles, so they
     * cannot be tapped.
     */
    private boolean mInterceptTouchEvents;
    /**
     * Answers from the last successful update. They are used for matching typed answers and for
     * the enter-dialog hint, and they stay null until the first update, so onAnswerEntered does
     * nothing before then.
     */
    private List<IQuiz.IAnswer> mAnswers;
    /**
     * Set on each successful update and read by onShowResult when it decides whether the comment
     * button appears.
     */
    private boolean mHasComment;

    public QuizAnswersWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuizAnswersWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /*
     canister listener delegation------------------------------------------------------------------------- 
    */
    private SimpleCanisterListener mCanisterListenerDelegate = new SimpleCanisterListener(false) {

        // Errors are ignored, so the previous views and state stay as they were. The canister is
        // cast to DataRootCanister, and the quiz is taken from the first content of the object
        // built by the Model1_2 model.
        @SuppressWarnings("unchecked")
        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            DataRootCanister dataCanister = (DataRootCanister) canister;
            if (!dataCanister.hasError()) {
                IDataRoot dataRoot = dataCanister.getData();
                final Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                IQuiz quiz = model.getMTGObject(dataRoot.getData(JsonElement.class)).getFirstContent().getQuiz();

                // Stored before onDataLoaded runs, because onDataLoaded can reach onShowResult in
                // the same call, and onShowResult reads this flag.
                mHasComment = !TextUtils.isEmpty(quiz.getComment());

                // Also stored before onDataLoaded, so that the enter-answer tile's hint and
                // onAnswerEntered see the answers of the current quiz.
                mAnswers =  quiz.getAnswers();
                onDataLoaded(quiz);
            }
        }

    };
    /**
     * Each choice tile's plain tag holds its index, set in setupAnswersViews. onAnswerSelected
     * accepts it only in SHOW_ANSWERS.
     */
    private OnClickListener mAnswerCLickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            onAnswerSelected(index);
        }

    };

    /**
     * fixed == false means the title did not fit. The expand button in the same parent is then
     * shown and copies the title's position tag, so a click can report which answer it belongs to.
     * Nothing here hides the button again.
     */
    private AdjustableFontSizeTextView.OnTextAdjustedListener mTextAdjustedListener = new AdjustableFontSizeTextView.OnTextAdjustedListener() {

        @Override
        public void onTextAdjusted(View view, boolean fixed) {
            if (!fixed) {
                View parent = (View) view.getParent();
                View button = parent.findViewById(R.id.quiz_answer_title_expand);
                button.setVisibility(View.VISIBLE);
                button.setTag(R.id.quiz_answer_tag_position, view.getTag(R.id.quiz_answer_tag_position));
                button.setOnClickListener(mExpandButtonClickListener);
            }
        }

    };

    private OnClickListener mExpandButtonClickListener = new OnClickListener() {

        /**
         * Button is clicked.
         */
        @Override
        public void onClick(View v) {
            if (mOnExpandClickListener != null) {
                // The position tag is null if the text-adjusted listener never wired this button,
                // and then no callback is made.
                Integer position = (Integer) v.getTag(R.id.quiz_answer_tag_position);
                if (position != null && mOnExpandClickListener != null) {
                    mOnExpandClickListener.onExpandClick(position);
                }
            }
        }

    };

    /**
     * The token is whatever the delegate holds, because the delegate receives all canister
     * callbacks.
     */
    @Override
    public long getToken() {
        return mCanisterListenerDelegate.getToken();
    }

    @Override
    public void onAttachedToCanister(ICanister canister) {

        mCanisterListenerDelegate.onAttachedToCanister(canister);
    }

    @Override
    public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle options) {

        mCanisterListenerDelegate.onCanisterLoading(canister, isLoading, options);
    }

    @Override
    public void onCanisterInvalidated(ICanister canister, Bundle options) {

        mCanisterListenerDelegate.onCanisterInvalidated(canister, options);
    }

    @Override
    public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {

        mCanisterListenerDelegate.onCanisterUpdated(canister, token, fetchExtras);
    }

    @Override
    public void onDetachFromCanister(ICanister canister) {

        mCanisterListenerDelegate.onDetachFromCanister(canister);
    }

    /**
     * Duplicate registrations are ignored, so each listener is called once per state change.
     */
    public void addStateChangeListener(OnStateChangeListener listener) {

        if (!mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public void removeStateChangeListener(OnStateChangeListener listener) {

        mStateListeners.remove(listener);
    }

    public State getState() {

        return mState;
    }

    /**
     * A tap in INIT or SHOW_RESULTS, for example from a view still on screen, only logs a warning
     * and changes nothing.
     */
    private void onAnswerSelected(int index) {

        switch (mState) {
            case SHOW_ANSWERS:
                // Answer is selected.
                // Update views to indicate success or failure.
                updateAnswerViews(index, true);
                break;
            default:
                Log.w(
                        LOG_TAG,
                        "onAnswerSelected called in unexpected state %s", //
                        mState);
                break;
        }
    }

    /**
     * hasAnswer tells whether the quiz already stores answer text. isCorrect comes from the first
     * answer marked as answered, and stays false if none is. For example, stored text with answer
     * A answered and wrong, loaded in INIT, shows the incorrect result without animation.
     */
    private void onDataLoaded(final IQuiz quiz) {
        boolean hasAnswer = quiz.getAnswerText() != null;
        boolean isCorrect = false;
        for (IQuiz.IAnswer answer : quiz.getAnswers()) {
            if (answer.isAnswered()) {
                isCorrect = answer.isCorrect();
                break;
            }
        }

        // Without stored answer text the widget shows answers. With stored text only INIT switches
        // to results, so an update that arrives while answers or results are shown leaves the
        // screen alone.
        if (!hasAnswer) { //
            // Answers already shown are kept, because setState does not rebuild the current state.
            if (mState != State.SHOW_ANSWERS) {
                removeAllViews();
            }
            setState(State.SHOW_ANSWERS, quiz, false);
        } else {
            if (mState == State.INIT) {
                setState(State.SHOW_RESULTS, quiz, isCorrect);
            }
        }
    }

    /**
     * quiz is only used for SHOW_ANSWERS, so callers that move to SHOW_RESULTS pass null, and
     * showCorrect is only used for SHOW_RESULTS. A call for the current state returns before any
     * view work or notification.
     */
    private void setState(final State newState, IQuiz quiz, boolean showCorrect) {

        if (mState == newState) {
            return; // nothing to do
        }
        switch (newState) {
            case SHOW_ANSWERS:
                setupAnswersViews(quiz);
                break;
            case SHOW_RESULTS:
                // Coming from SHOW_ANSWERS means the user just answered, so the result animates.
                // Coming from INIT means a stored answer was loaded, so the result appears at
                // once. The SHOW_RESULTS case cannot happen here, because equal states return
                // early.
                switch (mState) {
                    case SHOW_ANSWERS:
                        onShowResult(showCorrect, true);
                        break;
                    case INIT:
                        onShowResult(showCorrect, false);
                        break;
                }
                break;
        }

        // mState changes only after the views are built, and listeners are told last, so a
        // listener sees the new views and getState() already returns newState.
        final State oldState = mState;
        mState = newState;
        notifyStateChange(oldState, newState);
    }

    private void notifyStateChange(final State oldState, final State newState) {

        for (OnStateChangeListener listener : mStateListeners) {
            listener.onStateChanged(oldState, newState);
        }
    }

    /**
     * Replaces every child with one result view. Example: mode 0, a wrong answer and a comment
     * give Comment and Continue. Mode 1 with a wrong answer gives only Retry. A correct answer
     * gives Continue, plus Comment if the quiz has one.
     */
    private void onShowResult(final boolean correct, boolean animated) {

        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View resultView = inflater.inflate(R.layout.quiz_result, this, false);
        int iconRes, textRes;

        if (correct) {
            iconRes = R.drawable.ic_quiz_correct_big;
            textRes = R.string.quiz_result_title_correct;

            ImageView icon = resultView.findViewById(R.id.quiz_result_icon);
            icon.setImageResource(iconRes);
            TextView text = resultView.findViewById(R.id.quiz_result_title);
            text.setText(textRes);

        } else {
            iconRes = R.drawable.ic_quiz_wrong_big;
            textRes = R.string.quiz_result_title_incorrect;

            ImageView icon = resultView.findViewById(R.id.quiz_result_icon);
            icon.setImageResource(iconRes);
            TextView text = resultView.findViewById(R.id.quiz_result_title);
            text.setText(textRes);
        }

        // The comment appears only if the quiz has one, and then for mode 0 or for a correct
        // answer.
        boolean showComment = mHasComment && (mMode == 0 || correct == true);
        boolean showRetry = mMode != 3 && mMode != 0 && !correct;
        // Continue is shown exactly when Retry is hidden, so exactly one of the two buttons is
        // visible.
        final boolean showContinue = !showRetry;

        if (!showComment) {
            resultView.findViewById(R.id.quiz_result_comment).setVisibility(View.GONE);
        } else {
            resultView.findViewById(R.id.quiz_result_comment).setVisibility(View.VISIBLE);
            resultView.findViewById(R.id.quiz_result_comment).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mOnCommentClickListener != null) {
                        mOnCommentClickListener.onCommentClick();
                    }
                }

            });
        }

        if (!showRetry) {
            resultView.findViewById(R.id.quiz_result_retry).setVisibility(View.GONE);
        } else {
            resultView.findViewById(R.id.quiz_result_retry).setVisibility(View.VISIBLE);
            resultView.findViewById(R.id.quiz_result_retry).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mOnAnswerListener != null) {
                        mOnAnswerListener.onRetry();
                    }
                }

            });
        }

        if (!showContinue) {
            resultView.findViewById(R.id.continue_button).setVisibility(View.GONE);
        } else {
            resultView.findViewById(R.id.continue_button).setVisibility(View.VISIBLE);
            resultView.findViewById(R.id.continue_button).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mOnAnswerListener != null) {
                        mOnAnswerListener.onContinue();
                    }
                }
            });
        }

        // One title animation instance is shared by the title, comment, retry and continue views,
        // so they appear together.
        if (animated) {
            Animation animIcon = AnimationUtils.loadAnimation(getContext(), R.anim.quiz_result_icon_appear);
            final Animation animText = AnimationUtils.loadAnimation(getContext(), R.anim.quiz_result_title_appear);

            resultView.findViewById(R.id.quiz_result_icon).startAnimation(animIcon);
            resultView.findViewById(R.id.quiz_result_title).startAnimation(animText);

            if (showComment) {
                resultView.findViewById(R.id.quiz_result_comment).startAnimation(animText);
            }

            if (showRetry) {
                resultView.findViewById(R.id.quiz_result_retry).startAnimation(animText);
            }

            // Continue is animated only for a correct answer, so the Continue shown after a wrong
            // answer in mode 0 or 3 appears without animation.
            if (correct) {
                resultView.findViewById(R.id.continue_button).startAnimation(animText);
            }
        }

        addView(resultView);
    }
    
    /**
     * The tile background is a transition drawable chosen by the answer's correctness, and
     * updateAnswerViews later runs it to reveal the right or wrong look. The title carries the
     * position tag used to wire the expand button. The view is inflated unattached, and the caller
     * adds it to its row.
     */
    private View createAnswerView(IQuiz.IAnswer answer, ViewGroup parent, int position) {
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View answerView = inflater.inflate(R.layout.quiz_answer, parent, false);

        View answerBackground = answerView.findViewById(R.id.quiz_answer_transition);

        if(answer.isCorrect()) {
            answerBackground.setBackground(getContext().getResources().getDrawable(R.drawable.quiz_answer_correct_background_transition));
        } else {
            answerBackground.setBackground(getContext().getResources().getDrawable(R.drawable.quiz_answer_incorrect_background_transition));
        }

        AdjustableFontSizeTextView summary = answerView.findViewById(R.id.quiz_answer_title);
                summary.setText(answer.getContent());
        summary.setOnTextAdjustedListener(mTextAdjustedListener);
        summary.setTag(R.id.quiz_answer_tag_position, position);
        
        return answerView;
    }

    private void setupAnswersViews(final IQuiz quiz) {
        Log.v(LOG_TAG, "setupAnswersViews() called");
        // Choice tiles are built only when no tile exists yet, so calling this again does not
        // duplicate them.
        if (quiz.isChoiceType()) {
            if (getAnswersViewCount() == 0) {
                LinearLayout rowLayout = null;

                // in case we have multiple columns
                LinearLayout columns = null;
                // The column count is an integer resource, so it can differ with the device
                // configuration. addAnswerView, getAnswerView and getAnswersViewCount all read it
                // again and must agree with this layout.
                int columnsCount = getResources().getInteger(R.integer.quiz_answers_columns);
                if (columnsCount > 1) {
                    columns = new LinearLayout(getContext());

                    columns.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
                    columns.setOrientation(HORIZONTAL);
                    addView(columns);

                    // create columns
                    for (int i = 0; i < columnsCount; i++) {
                        LinearLayout column = new LinearLayout(getContext());
                        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
                        column.setOrientation(VERTICAL);
                        column.setLayoutParams(columnParams);

                        // Each column gets the horizontal margin on one side only. With two
                        // columns, column 0 is padded on the left and column 1 on the right.
                        if (i % 2 != 0) {
                            column.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.quiz_answer_margin_horizontal), 0);
                        } else {
                            column.setPadding(getResources().getDimensionPixelSize(R.dimen.quiz_answer_margin_horizontal), 0, 0, 0);
                        }
                        columns.addView(column);
                    }
                } else {
                    // Sets the horizontal padding to the margin, so a rebuild after a retry or
                    // reset keeps the same width.
                    setPadding(
                            getResources().getDimensionPixelSize(R.dimen.quiz_answer_margin_horizontal),
                            getPaddingTop(),
                            getResources().getDimensionPixelSize(R.dimen.quiz_answer_margin_horizontal),
                            getPaddingBottom());
                }

                // Answer i starts appearing after base + factor × i milliseconds. For example,
                // with a base of 100 and a factor of 50, the third answer (i = 2) starts at 200
                // ms, so tiles appear one after another.
                int basicDelay = getResources().getInteger(R.integer.anim_quiz_answer_appear_base_delay);
                int appearDelay = getResources().getInteger(R.integer.anim_quiz_answer_appear_delay_factor);
                final int size = quiz.getAnswers().size();
                for (int i = 0; i < size; i++) {
                    Log.v(LOG_TAG, "setupAnswersViews() called - adding rows");

                    rowLayout = new LinearLayout(getContext());
                    // Height 0 with weight 1 makes the rows share the vertical space equally.
                    rowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

                    final IQuiz.IAnswer answer = quiz.getAnswers().get(i);
                    View answerView = createAnswerView(answer, rowLayout, i);
                    // The plain tag is the index read by the tap listener. The is-correct tag
                    // below is what updateAnswerViews uses to judge the tap.
                    answerView.setTag(i);
                    if (answer.isCorrect()) {
                        answerView.setTag(R.id.quiz_answer_tag_is_correct, true);
                    } else {
                        answerView.setTag(R.id.quiz_answer_tag_is_correct, false);
                    }
                    answerView.setOnClickListener(mAnswerCLickListener);

                    final LinearLayout theRowLayout=rowLayout;
                    rowLayout.addView(answerView);
                    Animation animAnswerAppear = AnimationUtils.loadAnimation(getContext(), R.anim.quiz_answer_appear);
                    int delayMillis = basicDelay + (appearDelay * i);
                    animAnswerAppear.setStartOffset(delayMillis);
                    animAnswerAppear.setAnimationListener(new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);

                            // Clearing the finished animation leaves the row in its normal drawn
                            // state.
                            theRowLayout.clearAnimation();
                        }
                    });

                    // In multi-column layouts the row goes into column i / 2. For example, with
                    // four answers, rows 0 and 1 fill the first column and rows 2 and 3 fill the
                    // second.
                    addAnswerView(rowLayout, i);

                    rowLayout.startAnimation(animAnswerAppear);
                }

                // fill the last row when the number of answers is odd
                int remainder = size % 2;
                // size % 2 is 1 for an odd count. For example, three answers add one spacer at
                // index 3, under answer 2 in the second column.
                for(int i=0;i<remainder;i++) {
                    addAnswerEmptyView(size+i);
                }
            }
        } else {
            // A non-choice quiz gets a single tile whose click asks the listener to show the
            // enter-answer dialog.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View enterAnswerView = inflater.inflate(R.layout.quiz_answer_enter, this, false);
            TextView enterText = enterAnswerView.findViewById(2131361907);
            enterText.setText(mOnAnswerListener.isCorrectAnswerAvailable() ? R.string.outdoor_quest_view_answer : R.string.outdoor_quest_answer);

            int basicDelay = getResources().getInteger(R.integer.anim_quiz_answer_appear_base_delay);
            final Animation animAnswerAppear = AnimationUtils.loadAnimation(getContext(), R.anim.quiz_answer_appear);
            animAnswerAppear.setStartOffset(basicDelay);
            animAnswerAppear.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    enterAnswerView.clearAnimation();
                }
            });
            addView(enterAnswerView);
            enterAnswerView.startAnimation(animAnswerAppear);

            enterAnswerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String hint = null;
                    // The hint is the content of the first stored answer, or null when the answers
                    // are null or empty.
                    IQuiz.IAnswer correctAnswer = mAnswers != null && mAnswers.size() > 0 ? mAnswers.get(0) : null;
                    if(correctAnswer != null) {
                        hint = correctAnswer.getContent();
                    }
                    mOnAnswerListener.onShowEnterDialog(hint);
                }
            });
        }
    }

    /**
     * With one column the row is appended to the widget itself. Otherwise it goes into column
     * index / 2 of the container, which must be child 0.
     */
    private void addAnswerView(View answerView, int index) {
        if(getResources().getInteger(R.integer.quiz_answers_columns) == 1) {
            addView(answerView);
        } else {
            ViewGroup answers = (ViewGroup) getChildAt(0);
            ViewGroup row = (ViewGroup) answers.getChildAt(index/2);
            row.addView(answerView);
        }
    }

    /**
     * Only multi-column layouts get a spacer. It has the same weight as a row, so a lone last tile
     * keeps the height of the others.
     */
    private void addAnswerEmptyView(int index) {
        if(getResources().getInteger(R.integer.quiz_answers_columns) > 1) {
            ViewGroup answers = (ViewGroup) getChildAt(0);
            ViewGroup row = (ViewGroup) answers.getChildAt(index/2);
            View v = new View(getContext());
            v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            row.addView(v);
        }
    }

    /**
     * Mirrors addAnswerView. For example, index 3 with two columns picks column 1, then row 3 − 2
     * = 1 in it, and returns that row's tile.
     */
    private View getAnswerView(int index) {
        if(getResources().getInteger(R.integer.quiz_answers_columns) == 1) {
            ViewGroup row = (ViewGroup) getChildAt(index);
            return row.getChildAt(0);
        } else {
            ViewGroup answers = (ViewGroup) getChildAt(0);
            ViewGroup row = (ViewGroup) answers.getChildAt(index / 2);
            int childIndex = index - ((index/2)*2);
            row = (ViewGroup) row.getChildAt(childIndex);
            return row.getChildAt(0);
        }
    }

    /**
     * In columns, only ViewGroup children count, so spacers are excluded, and a missing container
     * gives 0. With one column every direct child counts, which assumes only answer rows are
     * present.
     */
    private int getAnswersViewCount() {
        if(getResources().getInteger(R.integer.quiz_answers_columns) == 1) {
            return getChildCount();
        } else {
            ViewGroup answers = (ViewGroup) getChildAt(0);
            if(answers == null) {
                return 0;
            }
            int count = 0;
            for(int i=0;i<answers.getChildCount();i++) {
                ViewGroup row = (ViewGroup) answers.getChildAt(i);
                int cnt = row.getChildCount();
                for(int z=0;z<cnt;z++) {
                    if(row.getChildAt(z) instanceof ViewGroup) {
                        count++;
                    }
                }
            }
            return count;
        }
    }

    public void startInterceptTouchEvents() {

        mInterceptTouchEvents = true;
    }

    public void stopInterceptTouchEvents() {

        mInterceptTouchEvents = false;
    }

    /**
     * Returning true sends the whole gesture to this widget's own onTouchEvent instead of to the
     * answer tiles.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return mInterceptTouchEvents;
    }

    /**
     * Disables every answer view so repeat taps during the delay before results are ignored. The
     * animated flag: true runs timed background transitions,
     * false switches them instantly. The only caller passes true.
     */
    private void updateAnswerViews(int answerIndex, boolean animated){
        // userAnswer is the tapped tile's displayed title, and answerCorrect is that tile's
        // is-correct tag.
        String userAnswer = null;
        boolean answerCorrect = false;
        for (int i = 0; i < getAnswersViewCount(); i++) {

            final View answerView = getAnswerView(i);
            answerView.setEnabled(false);
            Boolean isCorrect = (Boolean) answerView.getTag(R.id.quiz_answer_tag_is_correct);
            if (answerIndex == i) {
                answerCorrect = isCorrect;
                TextView text = answerView.findViewById(R.id.quiz_answer_title);
                userAnswer = text.getText().toString();
                TransitionDrawable transition = (TransitionDrawable) answerView.findViewById(R.id.quiz_answer_transition).getBackground();
                // The value passed to startTransition is the transition duration, which is 0 when
                // not animated.
                int delay = animated ? getResources().getInteger(R.integer.anim_quiz_answer_background_transition_duration) : 0;
                transition.startTransition(delay);
            } else if (isCorrect && mMode==0) {
                TransitionDrawable transition = (TransitionDrawable) answerView.findViewById(R.id.quiz_answer_transition).getBackground();
                if(animated) {
                    final TransitionDrawable finalTransition = transition;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalTransition.startTransition(getResources().getInteger(R.integer.anim_quiz_answer_background_transition_duration));
                        }
                    }, getResources().getInteger(R.integer.anim_quiz_answer_correct_background_transition_delay));
                } else {
                    transition.startTransition(0);
                }

            }
        }


        // The listener hears the answer right away, before the results replace the tiles.
        if(mOnAnswerListener != null) {
            mOnAnswerListener.onAnswerListener(userAnswer, answerCorrect);
        }

        // The pause before the results depends on correctness, so the right and the wrong
        // transitions can be given different amounts of time.
        int delay;
        if(answerCorrect) {
            delay = getResources().getInteger(R.integer.anim_quiz_answer_correct_transition_to_result_delay);
        } else {
            delay = getResources().getInteger(R.integer.anim_quiz_answer_incorrect_transition_to_result_delay);
        }
        final boolean finalAnswerCorrect = answerCorrect;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // quiz can be null because SHOW_RESULTS never reads it. The state is still
                // SHOW_ANSWERS at this point, so the result animates.
                setState(State.SHOW_RESULTS, null, finalAnswerCorrect);
            }
        }, delay);
    }

    public void setOnExpandClickListener(OnExpandClickListener onExpandClickListener) {

        mOnExpandClickListener = onExpandClickListener;
    }

    public void setOnCommentClickListener(OnCommentClickListener onCommentClickListener) {

        mOnCommentClickListener = onCommentClickListener;
    }

    public void setOnAnswerListener(OnAnswerListener listener) {

        mOnAnswerListener = listener;
    }

    /**
     * The mode is read only when tiles are tapped or results are built, so changing it does not
     * rebuild views already shown.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Used after quiz is answered with enter field.
     * @param answer the entered answer
     */
    public void onAnswerEntered(String answer) {
        // An answer counts as correct if it equals any stored answer's content, ignoring case, so
        // "Paris" matches "paris". The state switches before the listener is told, which is the
        // opposite order from a tapped answer. If results are already shown, only the listener
        // fires.
        if(mAnswers != null) {
            boolean isCorrect = false;
            for(IQuiz.IAnswer answerModel : mAnswers) {
                if(answerModel.getContent().equalsIgnoreCase(answer)) {
                    isCorrect = true;
                    break;
                }
            }
            setState(State.SHOW_RESULTS, null, isCorrect);
            mOnAnswerListener.onAnswerListener(answer, isCorrect);
        }
    }

    /**
     * Called on every state change.
     *
     */
    public interface OnStateChangeListener {

        /**
         * Called after mState is updated, so getState() inside this callback already returns
         * newState.
         */
        public void onStateChanged(final State oldState, final State newState);
    }

}
