/*
 * List canister built around a price list pump, handing the uuids to price straight on to that
 * pump.
 */
package travel.opas.client.data.price

import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister

public class PriceListCanister(tag: String, parentLogTag: String) :
    ListDataRootCanister(tag, parentLogTag, null, -1) {
    /**
     * Created and applied in init, so both setters can use it right after construction.
     */
    private val priceListPump: PriceListPump

    fun setSpecificUUID(uuid: String) {
        priceListPump.setSpecificUUID(uuid)
    }

    fun setSpecificUUIDs(uuids: List<String>) {
        priceListPump.setSpecificUUIDs(uuids)
    }

    init {
        priceListPump = PriceListPump(tag, parentLogTag)
        applyPump(priceListPump)
    }
}
