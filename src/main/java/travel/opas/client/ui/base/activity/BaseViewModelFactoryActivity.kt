/*
 * Base activity that drives every CanisterViewModel named by getViewModelTags through the
 * lifecycle. Context is attached on create, onUIStart and onUIStop follow start and stop, and
 * context is detached on destroy only when the activity is not finishing. Each model is fetched by
 * tag with the subclass's class and factory for that tag. Repeated lookups therefore return the
 * same instance from the activity's ViewModel store.
 */
package travel.opas.client.ui.base.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import org.tellevik.framework.data.ui.CanisterViewModel

abstract class BaseViewModelFactoryActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		forEachViewModel { it.attachContext(this) }
	}

	override fun onStart() {
		super.onStart()
		forEachViewModel { it.onUIStart() }
	}

	override fun onStop() {
		super.onStop()
		forEachViewModel { it.onUIStop() }
	}

	override fun onDestroy() {
		if (!isFinishing) forEachViewModel { it.detachContext() }
		super.onDestroy()
	}

	protected fun <VIEW_MODEL : CanisterViewModel> getViewModel(key: String): VIEW_MODEL {
		val modelClass = getViewModelClass<VIEW_MODEL>(key)
		return ViewModelProviders.of(this, getViewModelFactory(key)).get(key, modelClass)
	}

	abstract fun getViewModelTags(): Array<String>

	abstract fun <VIEW_MODEL : CanisterViewModel> getViewModelClass(key: String): Class<VIEW_MODEL>
	abstract fun getViewModelFactory(key: String): ViewModelProvider.Factory

	private fun forEachViewModel(function: (CanisterViewModel) -> Unit) {
		getViewModelTags()
				.map { getViewModel<CanisterViewModel>(it) }
				.forEach(function::invoke)
	}
}
