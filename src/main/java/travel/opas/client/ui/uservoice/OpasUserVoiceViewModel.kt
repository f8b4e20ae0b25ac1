/*
 * Tracks the submission of a support ticket through UserVoiceHelper as a LiveData state. The state
 * moves from INIT to SENDING, and then either to SENT followed by DONE after a delay, or to ERROR.
 * createTicket sets SENDING and passes a callback to the helper. On success the callback schedules
 * DONE; on failure it compresses the log files off the main thread, publishes their Uri if there
 * is one, and then reports ERROR.
 */
package travel.opas.client.ui.uservoice

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.uservoice.uservoicesdk.model.Ticket
import com.uservoice.uservoicesdk.rest.Callback
import com.uservoice.uservoicesdk.rest.RestResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import travel.opas.client.uservoice.UserVoiceHelper

/**
 * Milliseconds between SENT and DONE, so the SENT state stays visible for two seconds.
 */
private const val SUBMIT_TIMEOUT = 2000L

class OpasUserVoiceViewModel : ViewModel(), CoroutineScope by MainScope() {

    enum class UiState { INIT, SENDING, SENT, DONE, ERROR }

    val handler = Handler()
    private val _uiState = MutableLiveData <UiState>().also {  it.value = UiState.INIT }
    private val _logUri = MutableLiveData <Uri>()

    val uiState: LiveData<UiState>
        get() = _uiState

    val logUri: LiveData<Uri>
        get() = _logUri

    fun createTicket(context: Context, message: String, email: String, name: String) {
        _uiState.postValue(UiState.SENDING)

        UserVoiceHelper.createTicket(message, email, name, TicketCallback(context))
    }

    private inner class TicketCallback(val context: Context) : Callback<Ticket>() {

        override fun onModel(ticket: Ticket?) {
            _uiState.postValue(UiState.SENT)

            handler.postDelayed({ _uiState.postValue(UiState.DONE) }, SUBMIT_TIMEOUT)
        }

        override fun onError(errors: RestResult?) {
            launch {
                // Compression runs on the IO dispatcher while the coroutine itself stays in the
                // main scope. The log Uri is posted before ERROR.
                val logUri = withContext(Dispatchers.IO) { context.compressLogFiles() }
                if (logUri != null)
                    _logUri.postValue(logUri)

                _uiState.postValue(UiState.ERROR)
            }
        }
    }
}
