/*
 * Serializable holder for one verification code, which may be null.
 */
package travel.opas.client.api.wrapper

import kotlinx.serialization.Serializable

@Serializable
data class CodeWrapper(val verification_code: String?)
