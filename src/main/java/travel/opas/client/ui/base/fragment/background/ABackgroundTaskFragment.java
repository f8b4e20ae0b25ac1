/*
 * Runs numbered background tasks for the attached screen and forwards their lifecycle events
 * (started, stopped, result) to that screen, which must implement IBackgroundTaskListener. The
 * inner AsyncTask base class writes its tag into the fragment's mTaskTag in onPreExecute and
 * clears it in onPostExecute, so the fragment knows which task is in flight. Events raised while
 * the fragment is detached are queued and replayed in order on the next onAttach. The in-flight
 * tag is saved with the instance state, restored in onCreate and handed to processPendingTask in
 * onStart. The fragment also registers and unregisters itself with an IBackgroundTaskActivity
 * host, if there is one.
 */
package travel.opas.client.ui.base.fragment.background;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.ui.base.activity.background.IBackgroundTaskActivity;

public abstract class ABackgroundTaskFragment extends CanisterFragment implements IBackgroundTaskHost {

    private IBackgroundTaskListener mListener;
    /**
     * Holds notifications raised while no listener is attached; they are drained first-in
     * first-out on the next attach.
     */
    private Queue<Runnable> mAttachRunnableQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Tag of the task between onPreExecute and onPostExecute, null otherwise; this value is what
     * gets saved across recreation.
     */
    private Integer mTaskTag;
    /**
     * It is never reset here, so after a restore processPendingTask is called again on every
     * onStart.
     */
    private Integer mResumeTaskTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // The cast holds because onSaveInstanceState stores either an Integer or null under
            // this key.
            mResumeTaskTag = (Integer) savedInstanceState.getSerializable("extra_task_tag");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IBackgroundTaskActivity) {
            ((IBackgroundTaskActivity) context).notifyBackgroundTaskHostCreated(this);
        }
        // The cast is unconditional, so attaching to a context that does not implement
        // IBackgroundTaskListener throws ClassCastException.
        mListener = (IBackgroundTaskListener) context;

        // The queue is drained only after mListener is set, so each replayed runnable calls the
        // listener directly instead of queueing itself again.
        Runnable r;
        while((r = mAttachRunnableQueue.poll()) != null) {
            r.run();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mResumeTaskTag != null) {
            processPendingTask(mResumeTaskTag);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no task is running, and a restore then schedules nothing.
        outState.putSerializable("extra_task_tag", mTaskTag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentActivity activity = getActivity();
        if(activity instanceof IBackgroundTaskActivity) {
            ((IBackgroundTaskActivity)activity).notifyBackgroundTaskHostDestroyed(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, notifications are queued rather than sent to the departing context.
        mListener = null;
    }

    /**
     * Hook for subclasses to pick up a task that was running before recreation; the default does
     * nothing.
     */
    protected void processPendingTask(Integer taskTag) {}

    /**
     * This is an inner class, so each task holds its fragment and reports through that fragment's
     * listener or queue. When the task is cancelled, AsyncTask calls onCancelled instead of
     * onPostExecute, so only a result event with a "cancel" status is sent.
     */
    public abstract class ABackgroundAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        final Integer mTaskTag;
        protected final Context mContext;
        /**
         * Shared with the listener in every notification, so the task can pass data out through
         * it.
         */
        protected final android.os.Bundle mBundle;

        public ABackgroundAsyncTask(Context context, Integer taskTag, android.os.Bundle bundle) {
            super();
            mContext = context;
            mTaskTag = taskTag;
            mBundle = bundle;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Publishes this task's tag to the fragment so it is included in the saved state if
            // the fragment is recreated mid-run.
            ABackgroundTaskFragment.this.mTaskTag = mTaskTag;
            notifyBackgroundTaskStarted();
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            ABackgroundTaskFragment.this.mTaskTag = null;
            notifyBackgroundTaskStopped();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(mBundle != null) {
                // The cancel status is written before the result notification so the listener can
                // tell a cancellation from a normal result.
                mBundle.putString("extra_key_status", "cancel");
            }
            notifyBackgroundTaskResult();
        }

        void notifyBackgroundTaskStarted() {
            ABackgroundTaskFragment.this.notifyBackgroundTaskStarted(mTaskTag, mBundle);
        }

        void notifyBackgroundTaskStopped() {
            ABackgroundTaskFragment.this.notifyBackgroundTaskStopped(mTaskTag, mBundle);
        }

        protected void notifyBackgroundTaskResult() {
            ABackgroundTaskFragment.this.notifyBackgroundTaskResult(mTaskTag, mBundle);
        }
    }

    /**
     * If no listener is attached, this queues a runnable that calls this same method again, so the
     * listener is checked again at replay time.
     */
    private void notifyBackgroundTaskStarted(final Integer taskTag, final Bundle bundle) {
        if(mListener != null) {
            mListener.onBackgroundTaskStarted(taskTag, bundle);
        } else {
            mAttachRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyBackgroundTaskStarted(taskTag, bundle);
                }
            });
        }
    }

    private void notifyBackgroundTaskStopped(final Integer taskTag, final Bundle bundle) {
        if(mListener != null) {
            mListener.onBackgroundTaskStopped(taskTag, bundle);
        } else {
            mAttachRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyBackgroundTaskStopped(taskTag, bundle);
                }
            });
        }
    }

    private void notifyBackgroundTaskResult(final Integer taskTag, final Bundle bundle) {
        if(mListener != null) {
            mListener.onBackgroundTaskResult(taskTag, bundle);
        } else {
            mAttachRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    notifyBackgroundTaskResult(taskTag, bundle);
                }
            });
        }
    }

}
