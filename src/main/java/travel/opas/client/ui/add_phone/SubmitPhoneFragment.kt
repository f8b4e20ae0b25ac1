/*
 * Lets the user enter an SMS code for a phone number, verify it, then load the subscriptions for
 * that phone and record the features they grant. The phone number and an optional registration
 * response arrive as fragment arguments set by newInstance, and the response's codeSubmitTime
 * starts a once-per-second countdown under the code field. Pressing submit runs verifyPhone; a
 * successful response with a body stores the phone and the Authorization header in
 * ExternalServicesHelper, and loadActiveServices then reads them back to request subscriptions.
 * handleSubscriptionResponse writes the feature flags and asks the host activity, which must
 * implement PhoneRegistrationRouter, to navigate.
 */
package travel.opas.client.ui.add_phone

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import travel.opas.client.R
import travel.opas.client.api.RedeemApi
import travel.opas.client.api.response.PhoneRegistrationResponse
import travel.opas.client.api.response.PhoneVerificationResponse
import travel.opas.client.api.response.SubscriptionsResponse
import travel.opas.client.api.wrapper.CodeWrapper
import travel.opas.client.util.DeviceIdProvider
import travel.opas.client.util.ExternalServicesHelper

class SubmitPhoneFragment : BaseFragment(R.layout.fragment_submit_phone) {
    private var phoneNumber: String? = null

    /**
     * Lazy, so the context is read only on first use, after the fragment is attached; the helper
     * is fetched with the application context.
     */
    private val externalServicesHelper: ExternalServicesHelper by lazy { ExternalServicesHelper.getInstance(context!!.applicationContext)}

    /**
     * A Handler built with no looper binds to the thread that constructs the fragment, so the
     * timer ticks run there until onDestroyView removes them.
     */
    private val codeEstimateHandler = Handler()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Sets phoneNumber, which the submit listener reads only when it is tapped, so it runs
        // after initViews without harm.
        handleArguments()
    }

    private fun handleArguments() {
        phoneNumber = arguments?.getString("phoneNumber")
        val requestCodeResponse =
            arguments?.getSerializable("phoneRegistrationResponse") as PhoneRegistrationResponse?
        if (requestCodeResponse != null && requestCodeResponse.codeSubmitTime > 0) {
            startCodeTimer(requestCodeResponse.codeSubmitTime.toInt())
        }
    }

    private fun initViews() {
        activity?.title = getString(R.string.sms_with_code_was_send)
        view!!.findViewById<View>(R.id.submitButton).setOnClickListener {
            val code = view!!.findViewById<EditText>(R.id.submitCodeEditText).text.toString()
            // With no number, a snackbar shows "phone is empty" and no request is sent.
            if (phoneNumber != null) verifyPhone(phoneNumber!!, code)
            else showError(Throwable("phone is empty"))
        }
    }

    private fun verifyPhone(phone: String, code: String) {
        val context = context
        if (context != null) {
            val deviceID = DeviceIdProvider.getDeviceId(context)
            // Tied to the view lifecycle, so leaving the screen cancels the request; the
            // CancellationException is rethrown so that cancelling is not shown as an error.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                try {
                    // The button stays disabled while the request is in flight and is re-enabled
                    // on both the success and the error path.
                    view!!.findViewById<View>(R.id.submitButton).isEnabled = false
                    showSubmitProgress(true)
                    val response = RedeemApi.getInstance(context.applicationContext).verifyAsync(
                        deviceID, phone,
                        CodeWrapper(code)
                    )
                    // An unsuccessful response or an empty body does nothing further here and
                    // gives no error message.
                    handleSubmitResponse(response, phone)
                    val content = view!!.findViewById<View>(R.id.content_frame)
                    hideKeyBoard(content)
                    showSubmitProgress(false)
                    view!!.findViewById<View>(R.id.submitButton).isEnabled = true
                } catch (ex: CancellationException) {
                    throw ex
                } catch (ex: Exception) {
                    val content = view!!.findViewById<View>(R.id.content_frame)
                    hideKeyBoard(content)
                    showSubmitProgress(false)
                    view!!.findViewById<View>(R.id.submitButton).isEnabled = true
                    showError(ex)
                }
            }
        }
    }

    private fun handleSubmitResponse(
        response: Response<PhoneVerificationResponse>,
        phone: String
    ) {
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                // The header may be absent, in which case storeVerifiedPhoneNumber saves an empty
                // token.
                storeVerifiedPhoneNumber(phone, response.headers()["Authorization"])
                loadActiveServices()
            }
        }
    }

    private fun loadActiveServices() {
        val context = context
        if (context != null) {
            viewLifecycleOwner.lifecycle.coroutineScope.launch {
                try {
                    // These are the values storeVerifiedPhoneNumber has just written.
                    val subscribePhone = externalServicesHelper.phoneNumber
                    val subscribeToken = externalServicesHelper.phoneToken
                    showProgress(true)
                    val deviceId = DeviceIdProvider.getDeviceId(context)
                    val response = RedeemApi.getInstance(context.applicationContext)
                        .getSubscriptionsAsync(deviceId, subscribePhone, subscribeToken)
                    handleSubscriptionResponse(response)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    showError(e)
                }
                // Runs after both success and ordinary errors, but not after cancellation, because
                // that exception is rethrown.
                showProgress(false)
            }
        }
    }

    private fun showProgress(show: Boolean) {
        val progressVisibility = if (show) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.submitProgress).visibility = progressVisibility
    }

    private fun handleSubscriptionResponse(response: Response<List<SubscriptionsResponse>>) {
        if (response.isSuccessful) {
            // Only items whose active is exactly true are kept. If the body is null, services is
            // null and every flag below falls back to false or an empty set.
            val services = response.body()?.filter { it.active == true }
            // True if any active subscription has adsFree. For example, one with adsFree true and
            // one with null features gives true.
            externalServicesHelper.adsFreeFeature = (services?.any {
                it.partnerSubscription?.features?.adsFree ?: false
            } ?: false)
            externalServicesHelper.totalFreeContentFeature = (services?.any {
                it.partnerSubscription?.features?.freeAccessToAllPaidContent  ?: false
            } ?: false)
            // The free tour IDs of all active subscriptions are merged, and duplicates collapse:
            // [a, b] and [b] give {a, b}.
            externalServicesHelper.freeTourIds = (services?.flatMap {
                it.partnerSubscription?.features?.freeAccessToPaidContent ?: emptyList()
            }?.toSet() ?: emptySet())
        }
        // Navigation happens even for an unsuccessful response, which leaves the stored flags
        // unchanged.
        showProgress(false)
        (activity as PhoneRegistrationRouter).clearBackStack()
        (activity as PhoneRegistrationRouter).openPhoneScreen()
    }

    private fun storeVerifiedPhoneNumber(phone: String, phoneToken: String?) {
        val externalServicesHelper = ExternalServicesHelper.getInstance(context!!.applicationContext)
        externalServicesHelper.phoneNumber = phone
        externalServicesHelper.phoneToken = phoneToken?:""
    }

    private fun hideKeyBoard(content: View) {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            content.windowToken,
            InputMethodManager.RESULT_UNCHANGED_SHOWN
        )
    }

    /**
     * Toggles the same submitProgress view as showProgress.
     */
    private fun showSubmitProgress(show: Boolean) {
        val progressVisibility = if (show) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.submitProgress).visibility = progressVisibility
    }

    private fun showError(e: Throwable) {
        e.printStackTrace()
        val content = view!!.findViewById<View>(R.id.content_frame)
        // A null exception message gives an empty snackbar.
        val message = Snackbar.make(content, e.message?:"", Snackbar.LENGTH_LONG)
        message.show()
    }

    // Counts down once per second, showing the remaining seconds as the code field's helper text.
    private fun startCodeTimer(seconds: Int) {

        // Each tick schedules the next one before updating the text. startCodeTimer(3) shows 2
        // after 1 s and 1 after 2 s, then clears the helper text after 3 s.
        codeEstimateHandler.postDelayed({
            val timeLeft = seconds - 1
            if (timeLeft > 0) {
                startCodeTimer(timeLeft)

                val text = view?.findViewById<TextInputLayout>(R.id.codeTextInput)
                text?.helperText = getString(R.string.n_sec_left, timeLeft)

            } else {
                val text = view?.findViewById<TextInputLayout>(R.id.codeTextInput)
                text?.helperText = ""
            }
        }, 1000)
    }

    override fun onDestroyView() {
        // A null token removes every pending callback, so the countdown stops with the view.
        codeEstimateHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    companion object {
        /**
         * The keys must match those read in handleArguments; a null registrationResponse means no
         * countdown is started.
         */
        fun newInstance(registrationResponse: PhoneRegistrationResponse?, phoneNumber: String): SubmitPhoneFragment {
            val fragment = SubmitPhoneFragment()
            val args = Bundle()
            args.putSerializable("phoneRegistrationResponse", registrationResponse)
            args.putString("phoneNumber", phoneNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
