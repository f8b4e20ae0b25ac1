/*
 * Supplies the one price fragment for the price screen, under a fixed fragment tag.
 */
package travel.opas.client.ui.price

import androidx.fragment.app.Fragment

import org.tellevik.framework.ui.feature.AUiFeatureOneFragment

internal class MainFeature : AUiFeatureOneFragment(13, false) {

    override fun getFragmentTag(): String {
        return "price_fragment_tag"
    }

    override fun createFragment(): Fragment {
        return PriceFragment()
    }

}
