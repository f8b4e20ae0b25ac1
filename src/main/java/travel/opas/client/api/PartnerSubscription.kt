/*
 * Describes a partner subscription as a serializable record; every field is nullable and defaults
 * to null, so any key missing from the payload decodes to null.
 */
package travel.opas.client.api

import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import travel.opas.client.api.serializer.DateSerializer

/**
 * Snake_case keys subscription_url and modified_at map to camelCase properties; modifiedAt goes
 * through DateSerializer, while partner and features decode as nested objects.
 */
@Serializable
data class PartnerSubscription (val id: Int? = null,
                                val name: String? = null,
                                @SerialName("subscription_url")
                                val subscriptionUrl: String? = null,
                                @SerialName("modified_at")
                                @Serializable(with = DateSerializer::class)
                                val modifiedAt: Date? = null,
                                val partner: Partner? = null,
                                val features: Features? = null
)
