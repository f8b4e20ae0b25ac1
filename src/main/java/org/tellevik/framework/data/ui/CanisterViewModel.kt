/*
 * Wraps a `CanisterManager` whose lifetime is tied to this ViewModel, forwarding context and UI
 * start/stop calls to it. Subclasses register their canisters by overriding `addCanisters`, which
 * runs on the first `attachContext` only. Listener registration and loading checks look canisters
 * up by tag. Those helpers report an unknown tag by returning false instead of failing.
 */
package org.tellevik.framework.data.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import org.tellevik.framework.data.CanisterManager
import org.tellevik.framework.data.ICanister
import org.tellevik.framework.data.ICanisterListener

open class CanisterViewModel(tag: String) : ViewModel() {

    private val canisterManager = CanisterManager(tag)
    /**
     * Mirrors the UI state so that canisters added later can be brought up to date.
     */
    private var isStarted: Boolean = false
    /**
     * A one-shot flag: a ViewModel outlives context reattachments, so canisters must not be added
     * twice.
     */
    private var addCanister: Boolean = true

    fun attachContext(context: Context) {
        canisterManager.attachContext(context)
        if (addCanister) {
            addCanister = false
            addCanisters()
        }
    }

    fun onUIStart() {
        isStarted = true
        canisterManager.onUIStart()
    }

    fun onUIStop() {
        isStarted =  false
        canisterManager.onUIStop()
    }

    fun detachContext() {
        canisterManager.detachContext()
    }

    protected open fun addCanisters() {}

    fun addCanister(canister: ICanister) {
        canisterManager.addCanister(canister)
        // A canister added while the UI is already started gets `onUiStart` right away, matching
        // the canisters added earlier.
        if (isStarted) canister.onUiStart()
    }

    /**
     * Returns true if the listener was passed on to a canister with that tag, and false if no such
     * canister exists.
     */
    fun addCanisterListener(canisterTag: String, listener: ICanisterListener): Boolean =
        canisterManager.findCanister(canisterTag)?.let {
            addCanisterListener(it, listener)
            true
        } ?: false

    fun removeCanisterListener(canisterTag: String, listener: ICanisterListener): Boolean =
        canisterManager.findCanister(canisterTag)?.let {
            removeCanisterListener(it, listener)
            true
        } ?: false

    /**
     * An unknown tag counts as not loading.
     */
    fun isLoading(canisterTag: String) =
        (canisterManager.findCanister(canisterTag)?.isLoading ?: false)

    private fun addCanisterListener(canister: ICanister, listener: ICanisterListener) {
        canisterManager.addCanisterListener(canister, listener)
    }

    private fun removeCanisterListener(canister: ICanister, listener: ICanisterListener) {
        canisterManager.removeCanisterListener(canister, listener)
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing only detaches the context. It does not call `onUIStop` on the canisters.
        canisterManager.detachContext()
    }
}
