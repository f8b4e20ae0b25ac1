/*
 * Defines a dialog fragment telling the user a purchase is still being processed. It shows an info
 * icon, a please-wait title and a close button that dismisses it.
 */
package travel.opas.client.ui.purchase

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import travel.opas.client.R

class PurchaseIsBeingProcessDialog : AppCompatDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps do not close it; only the close button does.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws RuntimeException when the fragment has no attached activity.
        val builder = this.activity?.let {
            AlertDialog.Builder(it)
        } ?: throw RuntimeException()
        builder
            .setIcon(R.drawable.ic_dialog_info)
            .setMessage(R.string.purchase_is_being_processing_message)
            .setPositiveButton(R.string.close) { di, _ -> di.dismiss() }
        builder.setTitle(R.string.dialog_please_wait)
        return builder.create()
    }

}
