/*
 * Contract for a component that starts a tagged background task from a context and a bundle.
 */
package travel.opas.client.ui.base.fragment.background;

import android.content.Context;
import android.os.Bundle;

public interface IBackgroundTaskHost {
    boolean execute(Context context, Integer tag, Bundle bundle);
}
