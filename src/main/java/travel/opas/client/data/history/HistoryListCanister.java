package travel.opas.client.data.history;

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;

public class HistoryListCanister extends ListDataRootCanister {
    private static final String LOG_TAG = HistoryListCanister.class.getSimpleName();

    public HistoryListCanister(String canisterTag, String logTag) {
        super(canisterTag, logTag, null, -1);
        // The pump logs under this class's tag, not the logTag argument.
        applyPump(new HistoryPumpKt(canisterTag,LOG_TAG));
    }
}
