/*
 * Callbacks for the start, stop and result of a tagged background task, each carrying its bundle.
 */
package travel.opas.client.ui.base.fragment.background;

import android.os.Bundle;

public interface IBackgroundTaskListener {
    boolean onBackgroundTaskStarted(Integer taskTag, Bundle data);
    boolean onBackgroundTaskStopped(Integer taskTag, Bundle data);
    boolean onBackgroundTaskResult(Integer taskTag, Bundle data);
}
