/*
 * Starts SyncPurchaseService with an explicit sync intent that carries the optional language
 * array; any exception from building or starting the intent is swallowed, so callers get no
 * failure signal.
 */
@file:JvmName("SyncPurchaseServiceKt")

package travel.opas.client.purchase.sync

import android.content.Context
import android.content.Intent

fun sendSyncIntent(context: Context, languages: Array<String>?) {
    try {
        val intent = Intent("travel.opas.client.purchase.SYNC_SERVICE_ACTION_SYNC")
        intent.putExtra("travel.opas.client.purchase.SYNC_SERVICE_EXTRA_LANGUAGES", languages)
        intent.setClass(context, SyncPurchaseService::class.java)
        context.startService(intent)
    } catch (ignored: Exception) {
    }
}
