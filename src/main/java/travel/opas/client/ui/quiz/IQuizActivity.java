package travel.opas.client.ui.quiz;

import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.framework.data.ICanisterListener;

/**
 * The contract for activities which host the quiz fragments and give them access to the quiz
 * object, its canister and the stored results.
 * */
public interface IQuizActivity {
    /**
     * Return the instance to an interactive quiz object
     * */
    IQuiz getQuiz();

    /**
     * Adds listener for a quiz data canister
     * */
    void addQuizCanisterListener(ICanisterListener listener);

    /**
     * Removes listener for a quiz canister
     * */
    void removeQuizCanisterListener(ICanisterListener listener);

    /**
     * Stores results of the quiz
     * */
    void storeResult(String answerUri);

    /**
     * Removes the stored quiz results
     * */
    void clearResult();

    /**
     * Return total attempts
     * */
    int getTotalAttempts();
}
