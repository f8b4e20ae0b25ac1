/*
 * Loads the history records as a data root through the history manager inside a coroutine pump,
 * and turns a null result into an error. While a context is attached, a listener registered with
 * the history manager calls request(null), so a change to the records starts a new load. The
 * listener is added after the superclass attach and removed before the superclass detach.
 */
package travel.opas.client.data.history

import android.content.Context
import android.os.Bundle

import org.tellevik.core2.IDataRoot
import org.tellevik.framework.data.mtg.`object`.ex.MTGObjectExError
import org.tellevik.framework.data.pump.ACoroutinePump
import org.tellevik.framework.model.Models
import org.tellevik.framework.task.AsyncResult

import travel.opas.client.record.HistoryManager
import travel.opas.client.record.RecordsManager

class HistoryPumpKt(canisterLogTag: String, parentLogTag: String) :
    ACoroutinePump<IDataRoot, IDataRoot, MTGObjectExError>(canisterLogTag, parentLogTag) {
    private val historyStatusChangeListener = HistoryStatusChangeListener()

    protected override suspend fun execute(bundle: Bundle?): IDataRoot {
        // Models are initialized before any record is read.
        Models.mInstance.ensureInitialized()
        return HistoryManager.getInstance(context).getAllRecords(context)
    }

    protected override fun extractError(root: IDataRoot?): MTGObjectExError? {
        // Only a null root counts as a failure; any returned root, even an empty one, yields no
        // error.
        if (root == null) {
            return MTGObjectExError(
                5,
                AsyncResult.Error(0.toShort(), "history error")
            )
        }

        return null
    }

    override fun attachContext(context: Context?) {
        super.attachContext(context)

        HistoryManager.getInstance(context).addRecordsContentChangeListener(historyStatusChangeListener)
    }

    override fun detachContext() {
        HistoryManager.getInstance(context).removeRecordsContentChangeListener(historyStatusChangeListener)

        super.detachContext()
    }

    /**
     * The loaded root is handed on unchanged and the bundle is ignored.
     */
    protected override fun extractData(root: IDataRoot?, bundle: Bundle?): IDataRoot? {
        return root
    }

    /**
     * Inner class, so it can call this pump's request.
     */
    private inner class HistoryStatusChangeListener : RecordsManager.RecordsChangeListener {
        override fun onMTGRecordsChanged() {
            request(null)
        }
    }
}
