/*
 * Builds a list canister of quiz results backed by a QuizResultsPump whose state, including its
 * filter, is saved inside the canister's own Bundle and restored from it on construction.
 */
package travel.opas.client.data.quiz;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;

public class QuizResultsListCanister extends ListDataRootCanister {
//region Fields
    private static final String LOG_TAG = QuizResultsListCanister.class.getSimpleName();


    /**
     * Key of the nested Bundle that holds the pump's saved state.
     */
    private final static String EXTRA_PUMP = QuizResultsListCanister.class.getName() + ".EXTRA_PUMP";

    private QuizResultsPump mPump;
//endregion

//region Initial canister
    public QuizResultsListCanister(final String name, final String logTag, Bundle extra) {
        super(name, logTag, extra, -1);

        // When the extra Bundle holds saved pump state under EXTRA_PUMP, the new pump is restored
        // from it; otherwise it gets null and starts fresh.
        mPump = new QuizResultsPump(name, LOG_TAG, true, extra != null ? extra.getBundle(EXTRA_PUMP) : null);

        applyPump(mPump);
    }
//endregion

//region Overriding methods
    @Override
    public Bundle toBundle() {
        Bundle result = super.toBundle();
        // Nesting the pump state here lets the constructor above rebuild the pump from the same
        // Bundle.
        result.putBundle(EXTRA_PUMP, mPump.toBundle());
        return result;
    }

    /**
     * Passes the three URIs straight to the pump, which applies the filter.
     */
    public void setFilter(final String quizUri, final String objectUri, final String contextUri) {
        mPump.setFilter(quizUri, objectUri, contextUri);
    }
//endregion
}
