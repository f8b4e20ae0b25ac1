/*
 * A view model that registers a single history list canister and starts its request as soon as it
 * is added.
 */
package travel.opas.client.ui.history

import org.tellevik.core2.IDataRoot
import org.tellevik.framework.data.Canister
import org.tellevik.framework.data.mtg.`object`.ex.MTGObjectExError
import org.tellevik.framework.data.ui.CanisterViewModel

import travel.opas.client.data.history.HistoryListCanister

class HistoryListViewModel : CanisterViewModel("history_list_view_model_tag") {
    override fun addCanisters() {
        super.addCanisters()
        val canister: Canister<IDataRoot, MTGObjectExError> =
            HistoryListCanister("history_list_canister_tag", "HistoryListViewModel")
        addCanister(canister)
        // The request is made with null, right after registration, so loading begins when the
        // canisters are added.
        canister.request(null)
    }

    companion object
}
