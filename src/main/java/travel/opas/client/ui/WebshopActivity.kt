/*
 * Shows the web shop offers from remote config in a vertical RecyclerView, under a toolbar whose
 * navigation button closes the activity.
 */
package travel.opas.client.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import travel.opas.client.R
import travel.opas.client.remoteconfig.IziTravelRemoteConfig
import travel.opas.client.ui.webshop.WebShopAdapter

class WebshopActivity : AppCompatActivity() {

    /**
     * Both views are resolved lazily on first access, so they must not be read before
     * setContentView in onCreate; the !! throws if the layout lacks the id.
     */
    private val toolbar : Toolbar by lazy { findViewById<Toolbar>(R.id.web_shop_toolbar)!! }
    private val offers : RecyclerView by lazy { findViewById<RecyclerView>(R.id.offers)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webshop)

        toolbar?.setNavigationOnClickListener { finish() }

        offers?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // An empty list is shown when the remote config value is missing or cannot be parsed.
        offers.adapter = WebShopAdapter(IziTravelRemoteConfig.webShop?.items ?: ArrayList())
    }
}
