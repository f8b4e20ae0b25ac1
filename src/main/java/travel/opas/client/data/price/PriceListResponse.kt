/*
 * Pairs an optional data root with an optional error, both null by default.
 */
package travel.opas.client.data.price

import org.tellevik.core2.IDataRoot
import org.tellevik.framework.data.mtg.`object`.ex.MTGObjectExError

data class PriceListResponse(val data: IDataRoot? = null, val error: MTGObjectExError? = null)
