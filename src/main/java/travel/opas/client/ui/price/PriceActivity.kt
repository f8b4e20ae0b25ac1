/*
 * Hosts the price screen with one UI feature and one view model tag, "price_view_model". That tag
 * matches PriceListViewModel's own tag, and the factory and class are returned for any tag passed
 * in.
 */
package travel.opas.client.ui.price

import androidx.lifecycle.ViewModelProvider

import java.util.LinkedList

import org.tellevik.framework.data.ui.CanisterViewModel
import org.tellevik.framework.ui.feature.IUiFeature

import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivityKt

class PriceActivity : ABaseUiFeatureFragmentActivityKt() {

    override fun requestUiFeatures(listToFill: LinkedList<IUiFeature>) {
        listToFill.add(MainFeature())
    }

    override fun getViewModelTags(): Array<String> {
        return arrayOf("price_view_model")
    }

    override fun getViewModelFactory(tag: String): ViewModelProvider.Factory {
        return PriceListViewModelFactory()
    }

    override fun <T : CanisterViewModel> getViewModelClass(tag: String): Class<T> {
        // The tag is ignored and the cast is unchecked, so callers must ask for
        // PriceListViewModel.
        return PriceListViewModel::class.java as Class<T>
    }
}
