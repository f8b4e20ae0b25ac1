/*
 * Lazily creates one history records manager per process from the application context. getInstance
 * is synchronized, so concurrent first calls share a single instance.
 */
package travel.opas.client.record;

import android.content.Context;

public class HistoryManager extends RecordsManager {

    private static HistoryManager sInstance;

    private HistoryManager(Context context) {
        super(context, RecordType.HISTORY);
    }

    public static synchronized HistoryManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HistoryManager(context.getApplicationContext());
        }

        return sInstance;
    }
}
