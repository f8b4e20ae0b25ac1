/*
 * Feeds a list of web-shop offers to a RecyclerView. Each row is inflated from one layout into an
 * OfferViewHolder. Binding passes that row's offer and whether it is the last one.
 */
package travel.opas.client.ui.webshop

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import travel.opas.client.R
import travel.opas.client.remoteconfig.WebShopOffer

class WebShopAdapter(
        private val offers: ArrayList<WebShopOffer>
) : RecyclerView.Adapter<OfferViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): OfferViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.list_item_webshop_item, parent, false)
        return OfferViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        // With 3 offers, only position 2 gets true, so only that row hides its divider.
        holder.onBind(offers[position], position == offers.size - 1)
    }

    override fun getItemCount(): Int {
        return offers.size
    }
}
