/*
 * Fills one list row with a subscription record: a status label mapped from its state string, the
 * partner logo loaded through Glide, and the subscription name. A click passes the holder itself
 * to ClickListener, which can read the bound record back through getSubscriptionsResponse.
 */
package travel.opas.client.ui.add_phone

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import travel.opas.client.R
import travel.opas.client.api.response.SubscriptionsResponse

class SubscriptionViewHolder constructor(
    private val view: View,
    private val clickListener: ClickListener?
) : RecyclerView.ViewHolder(view) {
    private var serviceItem: SubscriptionsResponse? = null

    fun bind(serviceItem: SubscriptionsResponse) {
        this.serviceItem = serviceItem
        // The listener is set again on each bind; if clickListener is null, clicks do nothing.
        view.setOnClickListener { clickListener?.onSubscriptionViewHolderClick(this) }

        // The state string must match an enum constant's name exactly; any other value, including
        // null, shows the unknown label.
        val labelString = when (serviceItem.state) {
            SubscriptionsResponse.State.Subscribed.name -> R.string.active
            SubscriptionsResponse.State.WasSubscribed.name -> R.string.not_active
            SubscriptionsResponse.State.ChargeFailed.name -> R.string.not_paid
            SubscriptionsResponse.State.Stopped.name -> R.string.stopped
            else -> {
                R.string.unknown
            }
        }
        view.findViewById<TextView>(R.id.activeLabelTextView).text = view.context.getString(labelString)
        Glide.with(view)
            .load(serviceItem.partnerSubscription?.partner?.logoUrl)
            .into(view.findViewById<ImageView>(R.id.partnerLogoImageView));
        // A missing subscription or name leaves the text empty.
        view.findViewById<TextView>(R.id.subscriptionTextView).text = serviceItem.partnerSubscription?.name ?: ""
    }

    interface ClickListener {
        fun onSubscriptionViewHolderClick(itemHolder: SubscriptionViewHolder)
    }

    /**
     * Returns null until bind has been called.
     */
    fun getSubscriptionsResponse() : SubscriptionsResponse? = serviceItem

}
