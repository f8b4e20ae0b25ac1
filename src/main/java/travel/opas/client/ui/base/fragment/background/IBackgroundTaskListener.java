package travel.opas.client.ui.base.fragment.background;

import android.os.Bundle;

/**
 * ABackgroundTaskFragment casts its attaching context to this type and sends task events to it.
 */
public interface IBackgroundTaskListener {
    boolean onBackgroundTaskStarted(Integer resultTag, Bundle data);
    boolean onBackgroundTaskStopped(Integer resultTag, Bundle data);
    boolean onBackgroundTaskResult(Integer resultTag, Bundle data);
}
