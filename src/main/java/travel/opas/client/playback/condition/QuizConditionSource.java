/*
 * Checks quiz answers against conditions built from an IQuiz. A condition attaches to this source
 * when it gets its first listener. While the source is enabled and holds at least one attached
 * condition, a local broadcast receiver listens for inserted quiz results and passes each result
 * to every attached condition. raiseCondition passes an answer to the conditions directly,
 * whatever the enabled state. Each condition compares the answer with the quiz's correct answers.
 */
package travel.opas.client.playback.condition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.tellevik.core2.v1_2.IQuiz;

import travel.opas.client.model.quizresults.download.ModelQuizResultsDownloadProvider;
import travel.opas.client.util.Log;

public class QuizConditionSource implements IConditionSource {

    private final static String LOG_TAG = QuizConditionSource.class.getSimpleName();

    public class QuizCompleteCondition extends ACondition {

        /**
         * Filled once in the constructor with the content of every answer marked correct.
         */
        private final List<String> mCorrectAnswers = new LinkedList<String>();
        private final String mUri;
        /**
         * Chooses the outcome that activates the condition: true means a correct answer, false
         * means a wrong one.
         */
        private final boolean mCorrect;

        public QuizCompleteCondition(IQuiz quiz, String uri, boolean correct) {
            super();
            mUri = uri;
            mCorrect = correct;
            for (IQuiz.IAnswer quizAnswer : quiz.getAnswers()) {
                if (quizAnswer.isCorrect()) {
                    mCorrectAnswers.add(quizAnswer.getContent());
                }
            }
        }

        @Override
        protected void onAttach() {
            attachCondition(this);
        }

        @Override
        protected void onDetach() {
            detachCondition(this);
        }

        protected void detect(String quizUri, String quizAnswer) {
            // The uri and the answers are compared ignoring case. Example: with correct answers
            // ["Oslo"], the answer "oslo" and mCorrect false, isCorrect is true and combined is
            // false, so the condition turns inactive; a later wrong answer turns it active.
            if (mUri.equalsIgnoreCase(quizUri) && (quizAnswer != null)) {
                boolean isCorrect = false;
                for (String correctAnswer : mCorrectAnswers) {
                    if (correctAnswer.equalsIgnoreCase(quizAnswer)) {
                        isCorrect = true;
                        break;
                    }
                }
                boolean combined;
                if (mCorrect) {
                    combined = isCorrect;
                } else {
                    combined = !isCorrect;
                }
                // This is not a single-shot condition, so the result stays set until a contrary
                // answer, reset, or removal of the last listener.
                updateStatus(combined);
            }
        }
    }

    private final Context mContext;
    private boolean mIsEnabled;
    private CopyOnWriteArraySet<QuizCompleteCondition> mConditions = new CopyOnWriteArraySet<QuizConditionSource.QuizCompleteCondition>();

    public QuizConditionSource(Context context) {
        this.mContext = context;
    }

    @Override
    public void enable() {
        Log.d(LOG_TAG, "Enable");
        if (!mIsEnabled) {
            // With no conditions attached, registration is left to attachCondition, which
            // registers when the first one arrives while the source is enabled.
            if (!mConditions.isEmpty()) {
                registerObserver();
            }
            mIsEnabled = true;
        } else {
            Log.d(LOG_TAG, "already enabled");
        }
    }

    @Override
    public void disable() {
        Log.d(LOG_TAG, "Disable");
        if (mIsEnabled) {
            // Called even when no condition is attached, in which case the receiver was never
            // registered by enable.
            unregisterObserver();
            mIsEnabled = false;
        } else {
            Log.d(LOG_TAG, "already disabled");
        }
    }

    public void raiseCondition(String uri, String answer) {
        // A null uri or answer is logged and dropped, so detect never receives a null uri from
        // here.
        if ((uri != null) && (answer != null)) {
            for (QuizCompleteCondition condition : mConditions) {
                condition.detect(uri, answer);
            }
        } else {
            Log.e(LOG_TAG, "Quiz answer cannot be checked, uri=%s, answer=%s", uri, answer);
        }
    }

    private void attachCondition(QuizCompleteCondition condition) {
        Log.d(LOG_TAG, "Attach condition " + condition.toString());
        mConditions.add(condition);
        // Together with enable, this keeps the receiver registered whenever the source is enabled
        // and not empty.
        if (mIsEnabled && (mConditions.size() == 1)) {
            registerObserver();
        }
    }

    private void detachCondition(QuizCompleteCondition condition) {
        Log.d(LOG_TAG, "Detach condition " + condition.toString());
        boolean removed = mConditions.remove(condition);
        if (mIsEnabled && removed && (mConditions.isEmpty())) {
            unregisterObserver();
        }
    }

    private void registerObserver() {
        Log.d(LOG_TAG, "Register the observer");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(onQuizResultsChanged, new IntentFilter(ModelQuizResultsDownloadProvider.ACTION_QUIZ_INSERTED));
    }

    private void unregisterObserver() {
        Log.d(LOG_TAG, "Unregister the observer");
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(onQuizResultsChanged);
    }

    /**
     * Always builds a new condition; none is looked up or reused.
     */
    public QuizCompleteCondition getCondition(IQuiz quiz, String uri, boolean correct) {
        return new QuizCompleteCondition(quiz, uri, correct);
    }

    /**
     * Broadcast Receiver for inserted quiz results
     */
    private final BroadcastReceiver onQuizResultsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras come back as null, and the null check below logs them and drops them.
            final String quizUri = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_URI);
            final String quizAnswer = intent.getStringExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_ANSWER);
            Log.d(LOG_TAG, "Got quiz results changed notification, uri=%s, answer=%s", quizUri, quizAnswer);
            // Broadcasts that arrive while the source is disabled are ignored.
            if (mIsEnabled) {
                if ((quizUri != null) && (quizAnswer != null)) {
                    for (QuizCompleteCondition condition : mConditions) {
                        condition.detect(quizUri, quizAnswer);
                    }
                } else {
                    Log.e(LOG_TAG, "Quiz answer cannot be checked, uri=%s, answer=%s", quizUri, quizAnswer);
                }
            }
        }
    };
}
