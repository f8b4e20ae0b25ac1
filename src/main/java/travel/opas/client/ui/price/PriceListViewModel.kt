/*
 * A view model with the tag PriceActivity lists. It adds one price canister and requests its data
 * right away.
 */
package travel.opas.client.ui.price

import org.tellevik.core2.IDataRoot
import org.tellevik.framework.data.Canister
import org.tellevik.framework.data.mtg.`object`.ex.MTGObjectExError
import org.tellevik.framework.data.ui.CanisterViewModel

import travel.opas.client.data.price.PriceListCanister

class PriceListViewModel : CanisterViewModel("price_view_model") {
    override fun addCanisters() {
        super.addCanisters()

        val canister: Canister<IDataRoot, MTGObjectExError> = PriceListCanister("price_canister", "price_log_tag")
        addCanister(canister)
        // Requesting with null right after addCanister starts the price load as soon as the view
        // model builds its canisters.
        canister.request(null)
    }
}
