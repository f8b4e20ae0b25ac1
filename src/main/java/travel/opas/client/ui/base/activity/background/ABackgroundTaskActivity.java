/*
 * Keeps a reference to one background task host and a set of listeners, and relays each task event
 * to every listener. A host announces itself through notifyBackgroundTaskHostCreated and
 * notifyBackgroundTaskHostDestroyed. executeBackgroundTask forwards work to the current host and
 * passes this activity as the callback target. The host's started, stopped and result callbacks
 * therefore return here and are relayed to every registered listener. A task request made while no
 * host is set is dropped without notice.
 */
package travel.opas.client.ui.base.activity.background;

import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArraySet;

import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.base.fragment.background.IBackgroundTaskHost;
import travel.opas.client.ui.base.fragment.background.IBackgroundTaskListener;

public abstract class ABackgroundTaskActivity
        extends ABaseUiFeatureFragmentActivity
        implements IBackgroundTaskActivity
{

    private IBackgroundTaskHost mBackgroundTaskHost;
    /**
     * A CopyOnWriteArraySet iterates over a snapshot, so listeners can register or unregister
     * while an event is being dispatched. Registering the same listener twice stores it once.
     */
    private CopyOnWriteArraySet<IBackgroundTaskListener> mBackgroundTaskListeners = new CopyOnWriteArraySet<>();

    @Override
    public void notifyBackgroundTaskHostCreated(IBackgroundTaskHost host)
    {
        mBackgroundTaskHost = host;
    }

    @Override
    public void notifyBackgroundTaskHostDestroyed(IBackgroundTaskHost host)
    {
        // The host is cleared whichever host instance is passed in.
        mBackgroundTaskHost = null;
    }

    @Override
    public void registerBackgroundTaskListener(IBackgroundTaskListener listener)
    {
        mBackgroundTaskListeners.add(listener);
    }

    @Override
    public void unregisterBackgroundTaskListener(IBackgroundTaskListener listener)
    {
        mBackgroundTaskListeners.remove(listener);
    }

    @Override
    public boolean onBackgroundTaskStarted(Integer taskId, Bundle data)
    {
        // Every listener is called, even after one reports the event as handled. The result is
        // true if any listener returned true; for example, returns of false, true and false give
        // true.
        boolean resultHandled = false;

        for (IBackgroundTaskListener backgroundTaskListener : mBackgroundTaskListeners)
        {
            boolean handled = backgroundTaskListener.onBackgroundTaskStarted(taskId, data);
            if (!resultHandled)
            {
                resultHandled = handled;
            }
        }

        return resultHandled;
    }

    @Override
    public boolean onBackgroundTaskStopped(Integer taskId, Bundle data)
    {
        boolean resultHandled = false;

        for (IBackgroundTaskListener backgroundTaskListener : mBackgroundTaskListeners)
        {
            boolean handled = backgroundTaskListener.onBackgroundTaskStopped(taskId, data);
            if (!resultHandled)
            {
                resultHandled = handled;
            }
        }

        return resultHandled;
    }

    @Override
    public boolean onBackgroundTaskResult(Integer taskId, Bundle result)
    {
        boolean resultHandled = false;

        for (IBackgroundTaskListener backgroundTaskListener : mBackgroundTaskListeners)
        {
            boolean handled = backgroundTaskListener.onBackgroundTaskResult(taskId, result);
            if (!resultHandled)
            {
                resultHandled = handled;
            }
        }

        return resultHandled;
    }

    protected void executeBackgroundTask(Integer taskId, Bundle extra)
    {
        // The host is copied into a local so that the null check and the call use the same
        // reference.
        IBackgroundTaskHost host = mBackgroundTaskHost;
        if (host != null)
        {
            host.execute(this, taskId, extra);
        }
    }

}
