/*
 * Holds one bound device as decoded from a response; every field is nullable and defaults to null,
 * so absent keys still decode.
 */
package travel.opas.client.api.response

import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import travel.opas.client.api.serializer.DateSerializer

/**
 * Keys active_device, this_device, registered_at and last_used_at map to camelCase properties,
 * with the two dates parsed by DateSerializer. The hashCode that equals compares is the data-class
 * one, built from all six constructor properties.
 */
@Serializable
data class BoundDevice (val id: Int? = null,
                        val name: String? = null,
                        @SerialName("active_device")
                        val activeDevice: Boolean? = null,
                        @SerialName("this_device")
                        val thisDevice: Boolean? = null,
                        @SerialName("registered_at")
                        @Serializable(with = DateSerializer::class)
                        val registeredAt: Date? = null,
                        @SerialName("last_used_at")
                        @Serializable(with = DateSerializer::class)
                        val lastUsedAt: Date? = null
) {
    // Two devices are considered equal when their hash codes match.
    override fun equals(other: Any?): Boolean = other is BoundDevice && other.hashCode() == hashCode()
}
