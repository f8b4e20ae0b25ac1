/*
 * Shows a progress dialog that cannot be cancelled and mirrors the ticket state of the
 * activity-scoped OpasUserVoiceViewModel. onCreateDialog inflates the layout, keeps its three
 * views and observes uiState through a private lifecycle owner. The fragment's own lifecycle
 * callbacks forward their events to that owner. SENDING shows the progress bar and text, SENT
 * swaps them for the success view, and DONE or ERROR dismiss the dialog.
 */
package travel.opas.client.ui.uservoice

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import travel.opas.client.R

class SendingMessageDialogFragment : AppCompatDialogFragment() {

    init {
        isCancelable = false
    }

    private val dialogLifecycleOwner = DialogFragmentLifecycleOwner()
    /**
     * Scoped to the activity, so the dialog gets the same instance as every other caller in that
     * activity. It is null if the fragment has no activity when it is first read.
     */
    private val viewModel: OpasUserVoiceViewModel? by lazy { activity?.let { ViewModelProvider(it).get(OpasUserVoiceViewModel::class.java) } }

    private var progressBarView: View? = null
    private var progressTextView: View? = null
    private var successView: View? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context the dialog cannot be built, so the fragment throws instead of
        // returning a dialog.
        val dialog = context?.let { context ->
            AlertDialog.Builder(context)
                .setView(LayoutInflater.from(context).inflate(R.layout.dialog_sending_message, null).also {
                    progressBarView = it.findViewById(R.id.progress_bar)
                    progressTextView = it.findViewById(R.id.progress_text)
                    successView = it.findViewById(R.id.success_layout)
                }).create().apply {
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                }
        } ?: throw RuntimeException()

        // The owner has to leave INITIALIZED before observe is called. LiveData only delivers
        // values once onStart moves the owner to STARTED, so state changes reach the views only
        // while the dialog is visible.
        dialogLifecycleOwner.onViewCreated()
        // A new observer receives the current value, so a recreated dialog goes straight to the
        // SENDING or SENT layout.
        viewModel?.uiState?.observe(dialogLifecycleOwner) {
            when (it) {
                OpasUserVoiceViewModel.UiState.SENDING -> {
                    progressBarView?.visibility = VISIBLE
                    progressTextView?.visibility = VISIBLE
                    successView?.visibility = INVISIBLE
                }
                OpasUserVoiceViewModel.UiState.SENT -> {
                    progressBarView?.visibility = INVISIBLE
                    progressTextView?.visibility = INVISIBLE
                    successView?.visibility = VISIBLE
                }
                OpasUserVoiceViewModel.UiState.DONE -> {
                    dialog.dismiss()
                }
                OpasUserVoiceViewModel.UiState.ERROR -> {
                    dialog.dismiss()
                }
                else -> {}
            }
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        dialogLifecycleOwner.onStart()
    }

    override fun onResume() {
        super.onResume()

        dialogLifecycleOwner.onResume()
    }

    override fun onPause() {
        super.onPause()

        dialogLifecycleOwner.onPause()
    }

    override fun onStop() {
        super.onStop()

        dialogLifecycleOwner.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Moving the owner to DESTROYED removes the observer, so later state changes no longer
        // touch this dialog's views.
        dialogLifecycleOwner.onDestroyView()
    }

    // Lifecycle that follows the dialog's view, used to observe the view model from the dialog
    private class DialogFragmentLifecycleOwner : LifecycleOwner {
        /**
         * Each lifecycle event reaches the registry only through the forwarding methods below,
         * which the fragment calls from its matching callbacks.
         */
        private val registry = LifecycleRegistry(this)

        fun onViewCreated() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        }

        fun onDestroyView() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }

        fun onStart() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        fun onStop() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }

        fun onResume() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }

        fun onPause() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }

        /**
         * Returns the registry type itself, which still satisfies the Lifecycle return type of
         * LifecycleOwner.
         */
        override fun getLifecycle(): LifecycleRegistry {
            return registry
        }
    }
}
