/*
 * Maps a backend error code string to a localized message by comparing it with ErrorBody.Code
 * constant names. ErrorResponseInterceptor uses it to build the text of the IOException it throws.
 */
package travel.opas.client.api

import android.content.Context

import travel.opas.client.R
import travel.opas.client.api.response.ErrorBody

object ErrorMessageMapper {

    /**
     * Matching is exact and case-sensitive on the name: "NotFound" gives error_not_found, while
     * "notfound", an empty string or an unlisted code fall through to error_backend. Because of
     * that fallback, every input yields a message, and the only lookup done is getString on the
     * chosen resource id.
     */
    fun map(context: Context, errorCode: String): String {
        val resId = when (errorCode) {
            ErrorBody.Code.BadRequest.name -> R.string.error_bad_request
            ErrorBody.Code.InvalidMSISDN.name -> R.string.error_invalid_msisdn
            ErrorBody.Code.InvalidDeviceUUID.name -> R.string.error_invalid_uuid
            ErrorBody.Code.InvalidDeviceName.name -> R.string.error_invalid_device_name
            ErrorBody.Code.InvalidVersion.name -> R.string.error_invalid_version
            ErrorBody.Code.AuthError.name -> R.string.error_auth
            ErrorBody.Code.AuthError.name -> R.string.error_invalid_verification_code
            ErrorBody.Code.ExpiredVerificationCode.name -> R.string.error_verification_code_expired
            ErrorBody.Code.NextRegistrationDelay.name -> R.string.error_registration_delay
            ErrorBody.Code.InvalidApplicationKey.name -> R.string.error_invalid_app_key
            ErrorBody.Code.ApplicationKeyBlocked.name -> R.string.error_app_key_blocked
            ErrorBody.Code.MsisdnBlocked.name -> R.string.error_msisdn_blocked
            ErrorBody.Code.UnsupportedMSISDN.name -> R.string.error_msisdn_unsupported
            ErrorBody.Code.TooManyVerfications.name -> R.string.error_too_many_verifications
            ErrorBody.Code.DevicesLimitReached.name -> R.string.error_device_limit_reached
            ErrorBody.Code.AccessDenied.name -> R.string.error_access_denied
            ErrorBody.Code.NotFound.name -> R.string.error_not_found
            ErrorBody.Code.ServiceUnavailable.name -> R.string.error_service_unavailable
            ErrorBody.Code.BackendError.name -> R.string.error_backend
            else -> R.string.error_backend
        }
        return context.getString(resId)
    }
}
