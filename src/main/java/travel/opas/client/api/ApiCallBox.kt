/*
 * Fetches this device's subscriptions on the main dispatcher and turns the result into the feature
 * values kept by the shared ExternalServicesHelper. refreshExternalServices collects the device id
 * and the stored phone number and token, calls RedeemApi and passes the Response to
 * handleResponse. A successful body sets the two flags and the free tour ids. An error whose code
 * is AuthError or InvalidMSISDN clears the stored data and, when context is non-null, shows a
 * dialog whose positive button opens SettingsActivity. applicationContext serves the helper, the
 * device id and the API, while context is used only for the dialog.
 */
package travel.opas.client.api

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import retrofit2.Response

import travel.opas.client.R
import travel.opas.client.api.response.ErrorBody
import travel.opas.client.api.response.SubscriptionsResponse
import travel.opas.client.ui.SettingsActivity
import travel.opas.client.util.DeviceIdProvider
import travel.opas.client.util.ExternalServicesHelper

/**
 * Refreshes the external services subscriptions of the current device and stores the granted features in
 * [ExternalServicesHelper]. When the backend rejects the stored user data, the data is invalidated and, if a
 * [context] was passed, an alert leading to the settings screen is shown.
 */
class ApiCallBox(
    private val applicationContext: Context,
    private val context: Context?
) {

    /**
     * Fetched on first access from applicationContext, so building an ApiCallBox does not touch
     * the helper.
     */
    val helper: ExternalServicesHelper by lazy {
        ExternalServicesHelper.getInstance(applicationContext)
    }

    fun refreshExternalServices(scope: CoroutineScope) {
        scope.launch(context = Dispatchers.Main) {
            val deviceId = DeviceIdProvider.getDeviceId(applicationContext)
            // If any of the three values is empty or blank, nothing is sent and the helper keeps
            // its current values.
            if (deviceId.isEmpty() || helper.phoneNumber.isBlank() || helper.phoneToken.isBlank()) {
                // Do not make call to API because missing full set of data.
                return@launch
            }

            // Any exception from the call or from handleResponse, such as a failed parse of the
            // error body, is only printed, and the helper is left as it was.
            try {
                val response = RedeemApi.getInstance(applicationContext).getSubscriptionsAsync(
                    deviceId = deviceId,
                    msisdn = helper.phoneNumber,
                    authToken = helper.phoneToken
                )
                handleResponse(response)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun handleResponse(response: Response<List<SubscriptionsResponse>>) {
        if (response.isSuccessful) {
            // A null active counts as inactive. A null body makes this null, so both flags become
            // false and freeTourIds becomes empty.
            val activeSubscriptions = response.body()?.filter { it.active == true }

            // One matching active subscription is enough: with two active ones where only one has
            // adsFree true, the flag is true.
            helper.adsFreeFeature =
                activeSubscriptions?.any { it.partnerSubscription?.features?.adsFree == true } == true
            helper.totalFreeContentFeature =
                activeSubscriptions?.any { it.partnerSubscription?.features?.freeAccessToAllPaidContent == true } == true

            // Merges the tour ids of all active subscriptions, and toSet removes duplicates: lists
            // [1, 2] and [2, 3] give {1, 2, 3}.
            helper.freeTourIds = activeSubscriptions
                ?.flatMap { activeSubscription ->
                    activeSubscription.partnerSubscription?.features?.freeAccessToPaidContent
                        ?: emptyList()
                }
                ?.toSet() ?: setOf()

        } else {
            // A missing error body becomes an empty string before parsing.
            val errorBody = response.errorBody()?.string() ?: ""
            val parsedError = Json.decodeFromString<ErrorBody>(errorBody)
            // The code must exactly match an enum constant name. Any other code leaves the stored
            // data and the UI untouched.
            val stopAccess = listOf(
                ErrorBody.Code.AuthError.name,
                ErrorBody.Code.InvalidMSISDN.name
            ).contains(parsedError.code)
            if (stopAccess) {
                // No more invalid user’s data available for external services in the app.
                helper.invalidateData()
                context?.let { showAlert(it) }
            }
        }
    }

    private fun showAlert(context: Context) {
        AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_dialog_alert)
            .setTitle(R.string.alert)
            .setMessage(R.string.external_services_access_stopped_description)
            .setPositiveButton(R.string.submit) { dialog: DialogInterface, _ ->
                openSettingsScreen(context)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _ ->
                dialog.dismiss()
            }
            .show()
    }


    private fun openSettingsScreen(context: Context) {
        context.startActivity(SettingsActivity.getIntent(context))
    }

}
