/*
 * Contract for an activity that receives background task callbacks itself, as an
 * IBackgroundTaskListener, and relays them to other listeners. Hosts report their creation and
 * destruction to it.
 */
package travel.opas.client.ui.base.activity.background;

import travel.opas.client.ui.base.fragment.background.IBackgroundTaskHost;
import travel.opas.client.ui.base.fragment.background.IBackgroundTaskListener;

public interface IBackgroundTaskActivity
        extends IBackgroundTaskListener
{

    void notifyBackgroundTaskHostCreated(IBackgroundTaskHost host);

    void notifyBackgroundTaskHostDestroyed(IBackgroundTaskHost host);

    void registerBackgroundTaskListener(IBackgroundTaskListener listener);

    void unregisterBackgroundTaskListener(IBackgroundTaskListener listener);

}
