/*
 * Hosts a data canister whose pump loads a quiz object together with its stored results, and
 * writes or deletes those results in the background. getInstance packs the quiz object and
 * optional results URIs into the arguments. onAddCanister then builds the canister and pump,
 * restores pump state saved by onSaveInstanceState, applies the results filter and requests the
 * load. storeResult and clearResult queue tasks on one shared single-thread executor, so they run
 * in the order they were called.
 */
package travel.opas.client.ui.quiz;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.mtg.dataroot.AExtendedDataRootPumpGroup;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.mtg.object.MTGObjectExtendedPumpGroup;
import travel.opas.client.data.quiz.QuizResultDeleteAsyncTask;
import travel.opas.client.data.quiz.QuizResultStoreAsyncTask;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.util.Log;

public class QuizCanisterFragment extends CanisterFragment {

    // vars
    private static final String LOG_TAG = QuizCanisterFragment.class.getSimpleName();

    //
    // bundles
    //
    private static final String EXTRA_QUIZ_OBJECT = QuizCanisterFragment.class.getSimpleName() + "#EXTRA_QUIZ_OBJECT";
    /**
     * The three results URI keys are written only for non-empty strings, so a missing key is how
     * onAddCanister tells that no filter was given.
     */
    private static final String EXTRA_QUIZ_RESULTS_QUIZ_URI = QuizCanisterFragment.class.getSimpleName() + "#EXTRA_QUIZ_RESULTS_QUIZ_URI";
    private static final String EXTRA_QUIZ_RESULTS_CONTEXT_URI = QuizCanisterFragment.class.getSimpleName() + "#EXTRA_QUIZ_RESULTS_CONTEXT_URI";
    private static final String EXTRA_QUIZ_RESULTS_QUIZ_OBJECT_URI = QuizCanisterFragment.class.getSimpleName() + "#EXTRA_QUIZ_RESULTS_QUIZ_OBJECT_URI";
    private static final String EXTRA_RETRY = QuizCanisterFragment.class.getSimpleName() + "#EXTRA_RETRY";
    private static final String EXTRA_EXISTING_ANSWERS = QuizCanisterFragment.class.getSimpleName() + "#EXTRA_EXISTING_ANSWERS";

    //
    // bundle fields
    //
    private static final String BUNDLE_FIELD_PUMP = QuizActivity.class.getSimpleName() + "#BUNDLE_FIELD_PUMP";
    /**
     * The pump is rebuilt on every onAddCanister call, and its state carries over only through the
     * bundle stored under BUNDLE_FIELD_PUMP.
     */
    private MTGObjectExtendedPumpGroup mPump;


    //
    // members
    //
    private DataRootCanister mQuizCanister;
    /**
     * With a single thread, a delete queued after a store runs only once that store has finished,
     * so the two never overlap; each fragment instance has its own executor.
     */
    private ExecutorService mTasksExecutor = Executors.newSingleThreadExecutor();
    /**
     * Return a new instance of the quiz fragment which use the canister to keep and preserve question
     * and answers.
     *
     * */
    public static QuizCanisterFragment getInstance(IMTGObject quizObject,
                                                   @Nullable String quizResultsQuizUri,
                                                   @Nullable String quizResultsContextUri,
                                                   @Nullable String quizResultsQuizObjectUri){

        QuizCanisterFragment quizCanisterFragment = new QuizCanisterFragment ();

        // pass parameters further to the fragment
        Bundle qArgs = new Bundle ();
        // The quiz object is required: passing null throws UnsupportedOperationException before
        // any argument is stored.
        if(quizObject != null) qArgs.putParcelable (EXTRA_QUIZ_OBJECT, quizObject);
        else throw new UnsupportedOperationException ();

        // Empty strings are dropped just like null, so an empty quiz URI later reads back as null
        // and disables the results filter.
        if(quizResultsQuizUri != null && !quizResultsQuizUri.isEmpty ()) qArgs.putString (EXTRA_QUIZ_RESULTS_QUIZ_URI, quizResultsQuizUri);
        if(quizResultsContextUri != null && !quizResultsContextUri.isEmpty ()) qArgs.putString (EXTRA_QUIZ_RESULTS_CONTEXT_URI, quizResultsContextUri);
        if(quizResultsQuizObjectUri != null && !quizResultsQuizObjectUri.isEmpty ()) qArgs.putString (EXTRA_QUIZ_RESULTS_QUIZ_OBJECT_URI, quizResultsQuizObjectUri);

        quizCanisterFragment.setArguments (qArgs);

        return quizCanisterFragment;
    }



    @Override
    protected void onAddCanister(final Bundle savedInstanceState) {
        super.onAddCanister(savedInstanceState);

        // construct the tag
        String tag = "quiz_canister_tag";
        // The same tag is passed to the pump builder below, which links the pump to this canister.
        mQuizCanister = new DataRootCanister(tag, LOG_TAG, null);

        // construct and store the pump
        Bundle pumpBundle = savedInstanceState != null ? savedInstanceState.getBundle (BUNDLE_FIELD_PUMP) : null;
        // On first creation pumpBundle is null, so the pump starts empty; after a restore it
        // resumes from the saved state.
        mPump = new MTGObjectExtendedPumpGroup.Builder()
                .withCanisterTag(tag)
                .withParentTag(LOG_TAG)
                .withQuizResults()
                .withBundle(pumpBundle)
                .build();

        mPump.setMtgObjectIncludePaths (MTGObjectExtendedPumpGroup.INCLUDE_PATHS_QUIZ);

        // apply pump to the canister
        mQuizCanister.applyPump(mPump);

        // add the canister
        addCanister(mQuizCanister);

        // load the quiz object if so
        Bundle args = getArguments ();
        if(args != null) {

            // set filter for the quiz results
            String qResultsQuizUri = args.getString(EXTRA_QUIZ_RESULTS_QUIZ_URI);
            String qResultsContextUri = args.getString(EXTRA_QUIZ_RESULTS_CONTEXT_URI);
            String qResultsQuizObjectUri = args.getString(EXTRA_QUIZ_RESULTS_QUIZ_OBJECT_URI);
            // The filter is set only when the quiz URI is present, while the object and context
            // URIs may still be null; note the call takes them as quiz, object, context, which
            // differs from the getInstance parameter order.
            if(qResultsQuizUri != null) mPump.setQuizResultsFilter(qResultsQuizUri, qResultsQuizObjectUri,qResultsContextUri);

            // load mtg object with the stored results
            IMTGObject quizObject = (IMTGObject) args.getParcelable(EXTRA_QUIZ_OBJECT);

            if(quizObject != null) {

                // The preloaded object is wrapped twice: first into a loaders bundle, then into
                // the request bundle under the object canister key that the pump reads.
                Bundle pumpReqData = new Bundle();
                Bundle loadersBundle = new Bundle();
                MTGObjectExtendedPumpGroup.addPreloadedMTGObjectToLoaderBundle(loadersBundle, quizObject);
                AExtendedDataRootPumpGroup.addMtgObjectCanisterBundle(pumpReqData, loadersBundle);

                // This starts the load, so listeners on the canister receive the quiz object
                // combined with the results that match the filter.
                mPump.request(pumpReqData);
            }

        }
    }

    /**
     * The pump state is saved under the same key that onAddCanister reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // store quizPump
        if(mPump != null) outState.putBundle(BUNDLE_FIELD_PUMP, mPump.toBundle());
    }

    public void storeResult (String quizUri, String objectUri, String objectTitle, String objectImageUri,String answer, String contextUri, String contextTitle, String contextImageUri, int contextChildrenCount) {
        FragmentActivity activity = getActivity();
        // The task needs the activity as its context; when the fragment is detached the result is
        // only logged and not stored.
        if (activity != null) {
            new QuizResultStoreAsyncTask(activity, quizUri, objectUri, objectTitle, objectImageUri, answer, contextUri, contextTitle, contextImageUri, contextChildrenCount).executeOnExecutor(mTasksExecutor);
        }else {
            Log.e(LOG_TAG, "Cannot start the background store task since there is no an activity attached");
        }
    }

    public void clearResult (String quizUri, String contextUri) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Results are deleted for the single quiz URI, wrapped in an array, within the given
            // context; because it shares the executor, the delete runs after any store queued
            // before it.
            new QuizResultDeleteAsyncTask(activity, new String[]{quizUri},contextUri).executeOnExecutor(mTasksExecutor);
        } else {
            Log.e(LOG_TAG, "Cannot start the background store task since there is no an activity attached");
        }
    }
}
