/*
 * The price screen fragment; it keeps ProgressFragment's behaviour unchanged.
 */
package travel.opas.client.ui.price

import travel.opas.client.ui.base.fragment.ProgressFragment

class PriceFragment : ProgressFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
