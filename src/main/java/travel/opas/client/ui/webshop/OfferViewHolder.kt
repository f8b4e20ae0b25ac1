/*
 * Shows one web-shop offer as a list row. The holder looks up its views once. Each onBind then
 * fills the title and description, loads the icon with Glide, and hides the divider on the last
 * row. It also sets the buy button to open the offer link and log a statistic event.
 */
package travel.opas.client.ui.webshop

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import travel.opas.client.R
import travel.opas.client.remoteconfig.WebShopOffer
import travel.opas.client.statistic.StatisticHelper

class OfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val iconView: AppCompatImageView = view.findViewById<AppCompatImageView>(R.id.icon)!!
    private val titleView: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.title)!!
    private val descriptionView: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.description)!!
    private val purchaseButton: View = view.findViewById<View>(R.id.webshop_buy)!!
    private val divider: View = view.findViewById<View>(R.id.divider)!!

    fun onBind(offer: WebShopOffer, isLastItem: Boolean) {

        titleView.text = offer.title
        descriptionView.text = offer.description
        // The listener is set again on every bind, so a recycled holder opens the link of the
        // offer it shows now.
        purchaseButton.setOnClickListener {
            val context = itemView.context
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                // NEW_TASK lets startActivity work even when itemView.context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                data = Uri.parse(offer.link)
            }
            context.startActivity(intent)
            // The event is logged after startActivity, so if startActivity throws, no event is
            // recorded.
            StatisticHelper.onWebshopOffer(itemView.context, offer.label)
        }

        Glide.with(itemView).load(offer.icon).into(iconView)

        divider.visibility = if (isLastItem) View.INVISIBLE else View.VISIBLE

    }
}
