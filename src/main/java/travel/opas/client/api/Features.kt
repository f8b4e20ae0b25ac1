/*
 * Describes feature flags decoded from JSON by kotlinx.serialization, mapping snake_case keys onto
 * properties.
 */
package travel.opas.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so missing keys decode without error.
 */
@Serializable
data class Features(
    @SerialName("ads_free")
    val adsFree: Boolean? = null,
    @SerialName("free_access_to_all_paid_content")
    val freeAccessToAllPaidContent: Boolean? = null,
    @SerialName("free_access_to_paid_content")
    val freeAccessToPaidContent: List<String>? = null,
)
