/*
 * Lets the user enter a phone number and register it for this device. Typing enables the submit
 * button, and a click launches a coroutine on the view's lifecycle. That coroutine shows progress
 * and sends the device id and the "+"-prefixed number through RedeemApi. On a successful response
 * with a body, it asks the hosting activity, if it is a PhoneRegistrationRouter, to open the next
 * screen. Failures other than cancellation appear in a Snackbar, and the keyboard, progress and
 * button are reset afterwards.
 */
package travel.opas.client.ui.add_phone

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.coroutineScope

import com.google.android.material.snackbar.Snackbar

import android.widget.EditText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Response

import travel.opas.client.R
import travel.opas.client.api.RedeemApi
import travel.opas.client.api.response.PhoneRegistrationResponse
import travel.opas.client.util.DeviceIdProvider

/**
 * Each of these looks the view up again on every access through requireView, so they work only
 * while the fragment has a view.
 */
private val AddPhoneFragment.submitButton: View get() = requireView().findViewById(R.id.submitButton)
private val AddPhoneFragment.mobilePhoneEditText: EditText get() = requireView().findViewById(R.id.mobilePhoneEditText)
private val AddPhoneFragment.submitProgress: View get() = requireView().findViewById(R.id.submitProgress)
private val AddPhoneFragment.content_frame: View get() = requireView().findViewById(R.id.content_frame)

class AddPhoneFragment : BaseFragment(R.layout.fragment_add_phone) {
    private val phoneChangeListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Any edit re-enables submit; submitPhone disables it while a request is running.
            submitButton.isEnabled = true
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

    }

    companion object {
        fun newInstance(): AddPhoneFragment {
            return AddPhoneFragment()
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {
        activity?.setTitle(R.string.add_phone)

        mobilePhoneEditText.addTextChangedListener(phoneChangeListener)

        submitButton.setOnClickListener {
            // Tied to the view's lifecycle, so the request is cancelled when the view is
            // destroyed.
            viewLifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.Main) {
                // The field holds the digits without the plus sign, so "15551234567" is sent as
                // "+15551234567".
                val phone = "+${mobilePhoneEditText.text}"
                submitPhone(phone)
            }
        }
    }

    private suspend fun submitPhone(phone: String) {
        try {
            val context = context
            // With no attached context the request is skipped, but the reset steps after the try
            // block still run.
            if (context != null) {
                showSubmitProgress(true)
                submitButton.isEnabled = false

                val deviceId = DeviceIdProvider.getDeviceId(context)

                val api = RedeemApi.getInstance(context.applicationContext)

                val response = api.registerAsync(deviceId, phone)
                handleRegistrationResponse(response, phone)
            }
        } catch (ex: CancellationException) {
            // Rethrown so cancellation ends the coroutine here instead of reaching the reset
            // steps, which call requireView on a view that is being destroyed.
            throw ex
        } catch (ex: Exception) {
            showError(ex)
        }
        hideKeyBoard(content_frame)
        showSubmitProgress(false)
        submitButton.isEnabled = true
    }

    private fun handleRegistrationResponse(response: Response<PhoneRegistrationResponse>, phone: String) {
        // An unsuccessful status or an empty body returns silently, and the caller then re-enables
        // the button for another try.
        if (!response.isSuccessful) return
        val response = response.body() ?: return
        openSubmitPhoneScreen(response, phone)
    }

    private fun openSubmitPhoneScreen(response: PhoneRegistrationResponse, phone: String) {
        // Navigation is left to the host activity; a host that is not this router does nothing
        // with the result.
        if (activity is PhoneRegistrationRouter) {
            (activity as PhoneRegistrationRouter).openSubmitScreen(response, phone)
        }
    }

    private fun hideKeyBoard(view: View) {
        val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showSubmitProgress(show: Boolean) {
        submitProgress.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showError(ex: Throwable) {
        ex.printStackTrace()
        // A null message leaves the Snackbar text empty.
        Snackbar.make(content_frame, ex.message ?: "", Snackbar.LENGTH_LONG).show()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
