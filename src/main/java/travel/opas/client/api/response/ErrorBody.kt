/*
 * Carries an error reply; code and message default to null when their JSON keys are absent.
 */
package travel.opas.client.api.response

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(
    val code: String? = null,
    val message: String? = null,
) {
    /**
     * The code field stays a String, so nothing here maps it to an entry; Code.valueOf throws
     * IllegalArgumentException on an unlisted name.
     */
    enum class Code{
        BadRequest,
        InvalidMSISDN,
        InvalidDeviceUUID,
        InvalidDeviceName,
        InvalidVersion,
        AuthError,
        ExpiredVerificationCode,
        NextRegistrationDelay,
        InvalidApplicationKey,
        ApplicationKeyBlocked,
        MsisdnBlocked,
        UnsupportedMSISDN,
        TooManyVerfications,
        DevicesLimitReached,
        AccessDenied,
        NotFound,
        BackendError,
        ServiceUnavailable
    }
}
