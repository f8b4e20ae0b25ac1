/*
 * Builds two data canisters for one publisher, picked by its UUID and the preferred language list:
 * one loads the publisher object itself and one loads its children as a paged list. In
 * addCanisters each canister gets its own pump, which is set with the same mask, publisher flag,
 * UUID and languages. Each canister is then registered with the base view model, and both are
 * asked for data. Every IPager method forwards to the children canister, so paging only works
 * after addCanisters has assigned it.
 */
package travel.opas.client.ui.publisher.details

import org.tellevik.core2.IDataRoot
import org.tellevik.framework.data.Canister
import org.tellevik.framework.data.IPager
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister
import org.tellevik.framework.data.mtg.`object`.ex.MTGObjectExError
import org.tellevik.framework.data.ui.CanisterViewModel
import travel.opas.client.data.mtg.`object`.MTGObjectChildrenExtendedPumpGroup
import travel.opas.client.data.mtg.`object`.MTGObjectTankerPump

/**
 * The view model name given to CanisterViewModel is a fixed string, so every instance of this
 * class uses the same name.
 */
class PublisherViewModel(
    private val publisherUUID: String,
    private val publisherLanguage: String?,
    private val prefLanguage: Array<String>
) : CanisterViewModel("publisher_view_model"), IPager {

    companion object {
        private val LOG_TAG =
            PublisherViewModel::class.java.simpleName
    }

    // Children canister that we have paging for
    private lateinit var childrenCanister: ListDataRootCanister

    /**
     * Calls super first, then adds the object canister before the children canister, and requests
     * both only after both are registered. childrenCanister is lateinit and is assigned only here,
     * so an IPager call made before this runs throws UninitializedPropertyAccessException.
     */
    override fun addCanisters() {
        super.addCanisters()
        // MTGObject canister
        val tag = LOG_TAG
        // The class-name tag and this canister tag string are passed again to the pump below.
        val mtgObjectCanister: Canister<IDataRoot, MTGObjectExError> = DataRootCanister("CANISTER_TAG_MTG_OBJECT", tag, null)

        val mtgObjectTankerPump = MTGObjectTankerPump("CANISTER_TAG_MTG_OBJECT", tag, null)
        mtgObjectTankerPump.setTankerDomainsMask(1)
        mtgObjectTankerPump.setPublisher(true)
        mtgObjectTankerPump.setUuid(publisherUUID)
        mtgObjectTankerPump.setLanguages(prefLanguage)

        // The pump is applied before the canister is added or requested, so the canister has its
        // source set when data is first asked for.
        mtgObjectCanister.applyPump(mtgObjectTankerPump)
        addCanister(mtgObjectCanister)

        // Children canister (this will have paging)
        childrenCanister = ListDataRootCanister("CANISTER_TAG_MTG_OBJECT_CHILDREN", tag, null, -1)

        val childMTGObjecPump = MTGObjectChildrenExtendedPumpGroup(
            "CANISTER_TAG_MTG_OBJECT_CHILDREN",
            tag,
            true,
            true,
            false,
            false,
            false,
            true,
            null
        )
        // This pump repeats the mask, publisher flag, UUID and languages of the object pump, so
        // both canisters point at the same publisher. It also adds a type of 0.
        childMTGObjecPump.setTankerDomainsMask(1)
        childMTGObjecPump.setPublisher(true)
        childMTGObjecPump.setType(0)
        childMTGObjecPump.setUuid(publisherUUID)
        childMTGObjecPump.setLanguages(prefLanguage)

        childrenCanister.applyPump(childMTGObjecPump)
        addCanister(childrenCanister)

        // Request data
        mtgObjectCanister.request(null)
        // Both requests pass null and run during setup, so loading starts here rather than on the
        // first paging call.
        childrenCanister.request(null)
    }

    // IPager
    override fun setPageMode(mode: Int) {
        // Only the children canister is paged; the object canister never sees the mode.
        childrenCanister.pageMode = mode
    }

    override fun getPageMode(): Int = childrenCanister.pageMode

    override fun getFirstPageOffset(): Int = childrenCanister.firstPageOffset

    override fun hasPreviousPage() = childrenCanister.hasPreviousPage()

    override fun requestPreviousPage() {
        childrenCanister.requestPreviousPage()
    }

    override fun hasNextPage() = childrenCanister.hasNextPage()

    override fun requestNextPage() {
        childrenCanister.requestNextPage()
    }

    override fun resetPaging() {
        childrenCanister.resetPaging()
    }
}
