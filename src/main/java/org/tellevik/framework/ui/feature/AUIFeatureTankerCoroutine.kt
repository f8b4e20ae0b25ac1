/*
 * Builds the coroutine feature's execute() on the Tanker request system. It takes the request from
 * getRequest, sends it through the shared Tankers instance with a callback that stores the
 * response, and returns whatever the callback has captured.
 */
package org.tellevik.framework.ui.feature

import org.tellevik.framework.tanker.Request
import org.tellevik.framework.tanker.RequestCallback
import org.tellevik.framework.tanker.Response
import org.tellevik.framework.tanker.Tankers

public abstract class AUIFeatureTankerCoroutine(logTag: String, menuId: Int, useHome: Boolean) : AUIFeatureCoroutine<Response>(menuId, useHome){

    override fun execute(): Response? {
        val callback = Callback()
        val request = getRequest()
        if (!request.isCanceled() ) {
            val tanker = Tankers.mInstance
            tanker.ensureInitialized(context)
            tanker.initiateRequest(request, callback, false, null)
        }
        // The result is null when the request was already canceled or the callback has not fired
        // by this point, and a null result means onCoroutineComplete is skipped.
        return callback.mResponse
    }

    protected abstract fun getRequest(): Request


    private class Callback : RequestCallback(){
        var mResponse: Response? = null
            private set

        override fun onRequestComplete(response: Response) {
            mResponse = response
        }

    }

}
