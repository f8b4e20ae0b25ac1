package travel.opas.client.api.response

import kotlinx.serialization.Serializable

/**
 * The answer to a verified code; the token itself comes in the Authorization header.
 */
@Serializable
data class PhoneVerificationResponse(
    val status: String? = null,
)
