package travel.opas.client.ui.price

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PriceListViewModelFactory : ViewModelProvider.Factory {

    /**
     * Builds the class the activity names for its tag (getViewModelClass) with its no-argument
     * constructor.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getDeclaredConstructor().newInstance()
}
