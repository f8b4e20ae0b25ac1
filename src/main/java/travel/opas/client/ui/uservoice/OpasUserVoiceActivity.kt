/*
 * Collects a support message, an email address and a name, and lets the user send them only once
 * all three are filled and the address looks valid. Sending hands them to
 * OpasUserVoiceViewModel.createTicket. The activity then reacts to two LiveData streams from that
 * view model. uiState shows a progress dialog while sending and closes the screen when done.
 * logUri opens an email chooser with the log attached. One text watcher, shared by the three
 * inputs, keeps the send button's enabled state in step with their contents.
 */
package travel.opas.client.ui.uservoice

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import travel.opas.client.R

class OpasUserVoiceActivity : AppCompatActivity() {

    companion object {
        private const val DIALOG_FRAGMENT_TAG = "dialog_fragment_tag"
    }

    /**
     * Views are looked up lazily on first use, so none of these may be read before setContentView
     * in onCreate. Each is nullable, and every use goes through a safe call.
     */
    private val toolbar: Toolbar? by lazy { findViewById(R.id.toolbar) }
    private val messageInput: TextInputEditText? by lazy {
        findViewById(R.id.ticket_message_text_input)
    }
    private val emailInput: TextInputEditText? by lazy {
        findViewById(R.id.ticket_email_input)
    }

    private val nameInput: TextInputEditText? by lazy {
        findViewById(R.id.ticket_name_input)
    }

    private val sendButton: AppCompatTextView? by lazy {
        findViewById(R.id.send_ticket_button)
    }

    /**
     * Obtained from ViewModelProvider, so the same instance and its LiveData survive configuration
     * changes such as rotation.
     */
    private val viewModel: OpasUserVoiceViewModel by lazy {
        ViewModelProvider(this)[OpasUserVoiceViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_ticket)

        // Starts disabled; only UserVoiceTextWatcher turns it on, once the inputs pass its checks.
        sendButton?.isEnabled = false

        toolbar?.setNavigationOnClickListener { finish() }

        viewModel.uiState.observe(this) { state ->
            when (state) {
                OpasUserVoiceViewModel.UiState.SENDING -> {
                    // After recreation, LiveData redelivers SENDING and the fragment manager
                    // restores the old dialog, so this tag lookup keeps a second dialog from
                    // appearing.
                    if (supportFragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG) == null) {
                        SendingMessageDialogFragment().show(
                            supportFragmentManager,
                            DIALOG_FRAGMENT_TAG
                        )
                    }
                }
                OpasUserVoiceViewModel.UiState.DONE -> {
                    finish()
                }
                else -> {
                }
            }
        }

        viewModel.logUri.observe(this) { logUri ->
            val mailtoIntent =  Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
            }

            // Each app that handles mailto gets its own explicit ACTION_SEND intent, which limits
            // the choice to email apps while still carrying the log stream. If no such app exists,
            // nothing is started.
            packageManager.queryIntentActivities(mailtoIntent, 0).takeIf {
                it.isNotEmpty()
            }?.let { activities ->
                val intents = activities.map { info ->
                    Intent(Intent.ACTION_SEND).apply {
                        val message = messageInput?.text?.toString() ?: ""
                        // The subject is the first three space-separated words; for example, "
                        // Map does not load " gives "Map does not".
                        val shortMessage = message.trim().split(" ").take(3).joinToString(" ")

                        component = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
                        putExtra(Intent.EXTRA_STREAM, logUri)
                        putExtra(Intent.EXTRA_SUBJECT, shortMessage)
                        putExtra(Intent.EXTRA_TEXT, "$message\n-${nameInput?.text?.toString() ?: ""}")
                    }
                }

                // The list is non-empty here, so the cast holds. The first intent becomes the
                // chooser target and the rest become initial intents, so each email app is listed
                // once.
                startActivity(Intent.createChooser(intents.firstOrNull() as Intent, getString(R.string.uv_send_message)).also { wrapper ->
                    wrapper.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.takeLast(intents.size - 1).toTypedArray<Parcelable>())
                })
            }
        }

        UserVoiceTextWatcher().also { watcher ->
            messageInput?.addTextChangedListener(watcher)
            emailInput?.addTextChangedListener(watcher)
            nameInput?.addTextChangedListener(watcher)
        }

        sendButton?.setOnClickListener {
            // Empty fields become null and block the call. This checks only emptiness; the blank
            // and email-format checks live in the watcher.
            val message = messageInput?.text?.takeIf { it.isNotEmpty() }?.toString()
            val name = nameInput?.text?.takeIf { it.isNotEmpty() }?.toString()
            val email = emailInput?.text?.takeIf { it.isNotEmpty() }?.toString()

            if (message != null && name != null && email != null) {
                viewModel.createTicket(
                    applicationContext,
                    message,
                    email,
                    name
                )
            }
        }
    }

    private inner class UserVoiceTextWatcher : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(
            sequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {}

        /**
         * Runs for any of the three fields and rechecks all of them, so editing one field can
         * enable or disable the button depending on the others.
         */
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            val email = emailInput?.text?.toString()
            val message = messageInput?.text?.toString()
            val name = nameInput?.text?.toString()
            sendButton?.isEnabled = !email.isNullOrBlank() && !message.isNullOrBlank() &&
                    Patterns.EMAIL_ADDRESS.matcher(email).matches() && !name.isNullOrBlank()
        }
    }
}
