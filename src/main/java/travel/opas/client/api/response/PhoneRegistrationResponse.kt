/*
 * Decodes a phone-registration reply from snake_case JSON keys and reads both timestamps through
 * DateSerializer; every field is nullable with a null default, so absent keys decode without
 * error.
 */
package travel.opas.client.api.response

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import travel.opas.client.api.serializer.DateSerializer

@Serializable
data class PhoneRegistrationResponse(
    val status: String? = null,
    @SerialName("verification_code_size")
    val verificationCodeSize: Int? = null,
    @Serializable(with = DateSerializer::class)
    @SerialName("verification_code_sent_at")
    val verificationCodeSentAt: Date? = null,
    @Serializable(with = DateSerializer::class)
    @SerialName("verification_code_expired_at")
    val verificationCodeExpiredAt: Date? = null,
    @SerialName("verification_attempts_left")
    val verificationAttemptsLeft: Int? = null,
    @SerialName("next_registration_delay_sec")
    val nextRegistrationDelaySec: Int? = null
):java.io.Serializable{
    /**
     * Seconds from sent to expiry, truncated. A null date counts as 0 ms, so sent at 1000 ms and
     * expired at 61000 ms give 60, while a null sentAt gives the expiry's full epoch seconds.
     */
    val codeSubmitTime: Long get() {
        return TimeUnit.MILLISECONDS.toSeconds((verificationCodeExpiredAt?.time?:0L)-(verificationCodeSentAt?.time?:0L))
    }
}
