/*
 * Wraps a list data-root canister around one of two history pumps. The short constructor starts
 * with no saved state and uses HistoryPumpKt. The loader-based constructor restores the canister
 * from its saved bundle and uses HistoryPump with the given loader manager provider and loader id.
 * Both pumps get this class's LOG_TAG rather than the logTag argument.
 */
package travel.opas.client.data.history;

import android.os.Bundle;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.pump.ILoaderManagerProvider;

public class HistoryListCanister extends ListDataRootCanister {
    private static final String LOG_TAG = HistoryListCanister.class.getSimpleName();

    public HistoryListCanister(String canisterTag, String logTag) {
        super(canisterTag, logTag, null, -1);
        applyPump(new HistoryPumpKt(canisterTag,LOG_TAG));
    }

    /**
     * Loader-backed variant (HistoryPump) for a canister fragment, restored from its saved bundle.
     */
    public HistoryListCanister(String canisterTag, String logTag, ILoaderManagerProvider loaderManagerProvider,
                               int loaderId, Bundle savedInstanceState) {
        super(canisterTag, logTag, savedInstanceState, -1);
        applyPump(new HistoryPump(canisterTag, LOG_TAG, loaderManagerProvider, loaderId));
    }
}
