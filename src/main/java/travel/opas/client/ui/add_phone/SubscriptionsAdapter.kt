/*
 * Feeds a RecyclerView with one row per subscription response. Each row view is inflated from the
 * item layout and handed to a holder along with the shared optional click listener, and the holder
 * binds the entry at its position.
 */
package travel.opas.client.ui.add_phone

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import travel.opas.client.R
import travel.opas.client.api.response.SubscriptionsResponse

class SubscriptionsAdapter(
		private var subscriptions: List<SubscriptionsResponse>,
		private val clickListener: SubscriptionViewHolder.ClickListener?
): RecyclerView.Adapter<SubscriptionViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subscription, parent, false)
		return SubscriptionViewHolder(view, clickListener)
	}

	override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
		holder.bind(subscriptions[position])
	}

	override fun getItemCount(): Int = subscriptions.size

	/**
	 * Replaces the list that the item count and binding read from. Nothing here tells the
	 * RecyclerView that the data changed.
	 */
	fun setSubscriptions(subscriptions: List<SubscriptionsResponse>) {
		this.subscriptions = subscriptions
	}

}
