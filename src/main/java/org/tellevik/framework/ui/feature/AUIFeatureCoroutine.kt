/*
 * Runs one background load per feature. onUiFeatureStart launches a coroutine on the delegated
 * main scope, runs execute() on the IO dispatcher, and then hands a non-null result to
 * onCoroutineComplete back on the main thread. A loading-complete flag is written into the
 * saved-state bundle and read back in onUiFeatureCreate. onUiFeatureDestroy cancels the whole
 * scope, while cancelJob stops only the current load.
 */
package org.tellevik.framework.ui.feature

import android.os.Bundle
import androidx.annotation.CallSuper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public abstract class AUIFeatureCoroutine<T>(menuId: Int, useHome: Boolean) :
    AUiFeature(menuId, useHome),
    CoroutineScope by MainScope() {

    private var job: Job? = null
    private var loadingComplete: Boolean = false


    @CallSuper
    override fun onUiFeatureCreate(uiFeatureManager: UiFeatureManager, savedInstanceState: Bundle?) {
        super.onUiFeatureCreate(uiFeatureManager, savedInstanceState)
        loadingComplete =
            savedInstanceState?.getBoolean(EXTRA_LOADING_COMPLETE, false) ?: false
    }

    override fun onUiFeatureStart() {
        // A start while a load is running does nothing. Because job is reset when the load ends, a
        // later start loads again even when loadingComplete is already true.
        if (job == null)
            job = launch {
                val result = withContext(Dispatchers.IO) {
                    execute()
                }
                // A null result skips the callback but still marks loading as complete.
                result?.let { onCoroutineComplete(it) }
                loadingComplete = true
                job = null
            }
    }


    @CallSuper
    override fun onUiFeatureDestroy() {
        super.onUiFeatureDestroy()
        cancel()
    }

    @CallSuper
    override fun onUiFeatureSaveInstanceState(outState: Bundle) {
        super.onUiFeatureSaveInstanceState(outState)
        outState.putBoolean(EXTRA_LOADING_COMPLETE, loadingComplete)
    }

    public abstract fun execute(): T?

    /**
     * This callback would be performed on main thread
     * @param requestResult result
     */
    public abstract fun onCoroutineComplete(requestResult: T)

    protected fun isLoadingComplete(): Boolean{
        return loadingComplete
    }

    public fun cancelJob(){
        // A cancelled load never reaches the lines after withContext, so loadingComplete keeps its
        // previous value.
        job?.cancel()
        job = null
    }

    companion object {
        private const val EXTRA_LOADING_COMPLETE = "org.tellevik.framework.ui.feature.EXTRA_LOADING_COMPLETE"
    }
}
