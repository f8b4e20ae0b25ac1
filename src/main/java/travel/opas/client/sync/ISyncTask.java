package travel.opas.client.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;

/**
 * Lifecycle as driven by ClientSyncService: init, then performSync on the sync thread, then
 * destroy, which always runs. cancel may arrive from another thread during performSync. isSyncable
 * can be called on an instance that was never init'ed.
 */
public interface ISyncTask {
    String getTag();
    void init(Context context, Handler handler);                  // initializing the task
    boolean isSyncable(Context context, Account account);         // determines if the task requires syncing
    void performSync(Context context, Account account,
                     Bundle extras, String authority,
                     ContentProviderClient provider,
                     SyncResult syncResult);                      // performs the syncing
    void cancel();                                                 // cancels all the operations performed on all threads
    void destroy();                                               // release resources
}
