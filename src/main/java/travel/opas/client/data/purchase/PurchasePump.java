/*
 * Loads purchase data in the background through PurchaseManager, either every purchase or one
 * chosen by uuid. While a context is attached, a local broadcast receiver listens for purchase
 * sync completion, sync errors and completed purchases, and each such broadcast triggers a fresh
 * load. A null result is reported as an error, and a non-null one is passed through unchanged as
 * the pump's data.
 */
package travel.opas.client.data.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.coroutines.Continuation;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.task.AsyncResult;

import travel.opas.client.purchase.PurchaseManager;
import travel.opas.client.util.Log;

public class PurchasePump extends ACoroutinePump<IDataRoot, IDataRoot, MTGObjectExError> {
//region Fields
    private static final String LOG_TAG = PurchasePump.class.getSimpleName();


    /**
     * Null means load all purchases; set before the first load to restrict it to one purchase.
     */
    private String mSpecificUuid;

    private PurchaseBroadcastReceiver mPurchaseBroadcastRecevier;
//endregion

//region Initial Pump
    public PurchasePump(String name, String logTag) {
        super(name, logTag);
    }

    public void setSpecificUuid(String specificUuid) {
        mSpecificUuid = specificUuid;
    }

    @Override
    protected MTGObjectExError extractError(final IDataRoot data) {
        if (data != null) {
            return null;
        } else {
            final AsyncResult.Error error = new AsyncResult.Error((short) 0, "purchase error");
            return new MTGObjectExError(1, error);
        }
    }
//endregion

//region Data Extracting
    @Override
    protected IDataRoot extractData(IDataRoot root, Bundle oldState) {
        return root;
    }

    /**
     * Runs the load synchronously and returns the root directly; the model registry is initialised
     * first because PurchaseManager reads from it.
     */
    @Override protected Object execute(Bundle extra, Continuation<? super IDataRoot> continuation) {
        Log.d(LOG_TAG, "Call background loading mSpecificUuid=%s", mSpecificUuid);
        Models.mInstance.ensureInitialized();
        IDataRoot ret = null;
        if (mSpecificUuid == null) {
            ret = PurchaseManager.getInstance().getAllPurchases(getContext());
        } else {
            ret = PurchaseManager.getInstance().getPurchase(getContext(), mSpecificUuid);
        }
        Log.d(LOG_TAG, "Call background loading mSpecificUuid=%s completed", mSpecificUuid);
        return ret;
    }
//endregion

//region Context lifecycle
    @Override
    public void attachContext(Context context) {
        // The parent attaches first so getContext returns the new context when the receiver is
        // registered.
        super.attachContext(context);
        registerPurchasesReceiver();
    }

    @Override
    public void detachContext() {
        // The receiver is unregistered before the parent detaches, while getContext still returns
        // the context it was registered with.
        unregisterPurchasesReceiver();
        super.detachContext();
    }
//endregion

//region Purchase notification receiver
    private void registerPurchasesReceiver() {
        debugLog(LOG_TAG, "Register purchases observer");
        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            IntentFilter intentFlt = new IntentFilter();
            intentFlt.addAction("travel.opas.client.purchase.SYNC_SERVICE_ACTION_SYNC_COMPLETE");
            intentFlt.addAction("travel.opas.client.purchase.SYNC_SERVICE_ACTION_ERROR");
            intentFlt.addAction("travel.opas.client.purchase.ACTION_PURCHASE_COMPLETED");
            mPurchaseBroadcastRecevier = new PurchaseBroadcastReceiver();
            manager.registerReceiver(mPurchaseBroadcastRecevier, intentFlt);
        }
    }

    private void unregisterPurchasesReceiver() {
        debugLog(LOG_TAG, "Unregister purchases observer");
        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mPurchaseBroadcastRecevier);
        }
        // Cleared so the next attach creates and registers a fresh receiver.
        mPurchaseBroadcastRecevier = null;
    }
//endregion

//region Inner classes
    private class PurchaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Purchase intent is recevied, intent=" + intent);
            // Any of the three filtered actions starts a new load with no extra arguments,
            // refreshing the purchase list.
            request(null);
        }
    }
//endregion
}
