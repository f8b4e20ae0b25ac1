/*
 * Describes a partner decoded from JSON; private properties are still serialized, leaving only
 * logoUrl readable.
 */
package travel.opas.client.api

import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import travel.opas.client.api.serializer.DateSerializer

/**
 * modifiedAt needs DateSerializer because kotlinx.serialization has no built-in serializer for
 * java.util.Date.
 */
@Serializable
data class Partner(
    private val id: Int? = null,
    private val name: String? = null,
    @SerialName("logo_url")
    val logoUrl: String? = null,
    @SerialName("modified_at")
    @Serializable(DateSerializer::class)
    private val modifiedAt: Date? = null,
)
