package travel.opas.client.api.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import travel.opas.client.api.PartnerSubscription

/**
 * One subscription of a phone number; [state] holds a [State] name.
 */
@Serializable
data class SubscriptionsResponse(
    val active: Boolean? = null,
    val state: String? = null,
    @SerialName("partner_subscription")
    val partnerSubscription: PartnerSubscription? = null,
) {
    enum class State {
        Subscribed,
        WasSubscribed,
        ChargeFailed,
        Stopped
    }
}
