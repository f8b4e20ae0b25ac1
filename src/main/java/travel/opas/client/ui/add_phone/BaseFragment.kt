/*
 * Common Fragment parent that passes its layout id to the Fragment constructor for inflation.
 */
package travel.opas.client.ui.add_phone

import androidx.fragment.app.Fragment

abstract class BaseFragment(contentLayoutId: Int) : Fragment(contentLayoutId) {
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
