/*
 * Wraps a value with selection flags.
 */
package travel.opas.client.ui.add_phone

class SelectableItem<T> (val isSelected: Boolean, val isSelectable:Boolean, val data : T) {

    /**
     * Equal when the hashes match, and the hash mixes only `isSelected` and `data`, so items
     * differing only in `isSelectable` compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return  (other is SelectableItem<*> && other.hashCode() == this.hashCode())
    }

    override fun hashCode(): Int {
        var result = isSelected.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

}
