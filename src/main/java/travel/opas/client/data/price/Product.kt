package travel.opas.client.data.price

/**
 * Record - productId storage.
 */
internal data class Product(val uuid: String, val productId: String)
