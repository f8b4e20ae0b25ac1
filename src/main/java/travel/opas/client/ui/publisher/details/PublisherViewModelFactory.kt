/*
 * Builds a PublisherViewModel from the UUID, language and preferred languages for any requested
 * class. The unchecked cast holds only when modelClass is PublisherViewModel.
 */
package travel.opas.client.ui.publisher.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PublisherViewModelFactory(
    private val uuid: String,
    private val language: String?,
    private val prefLanguage: Array<String>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PublisherViewModel(uuid, language, prefLanguage) as T
}
