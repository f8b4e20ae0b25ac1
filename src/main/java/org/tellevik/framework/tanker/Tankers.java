/*
 * Process-wide singleton that starts the tanker chain and routes requests to it. init stores the
 * context, preferences, connectivity service and network-mode setting values. It then starts a
 * background thread that initializes the models and, if that succeeds, the chain, and opens a
 * ConditionVariable when finished. ensureInitialized blocks on that variable and returns the
 * resulting code. initiateRequest refuses to run unless the code marks success, and for an async
 * caller that gives no executor it passes the default executor to the chain. terminate waits for
 * initialization, shuts down the chain and clears fields so init can run again.
 */
package org.tellevik.framework.tanker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ConditionVariable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public enum Tankers {

    mInstance;

    private final static String LOG_TAG = Tankers.class.getSimpleName();

    private String mNetworkModeValueAll;
    private String mNetworkModeValueWiFi;
    private String mNetworkModeValueNoAccess;

    private Context mContext;
    private PreferencesHelper mPreferencesHelper;

    private ConnectivityManager mConnectManager;
    private ITanker mTankerChain;

    /**
     * Used only for async requests whose caller passes no executor.
     */
    private static Executor mDefaultExecutor = Executors.newFixedThreadPool(20);

    /**
     * Non-null from init until terminate; init uses it to ignore a repeated call.
     */
    private ConditionVariable mBlockVariable;
    // 0x1000001: tanker initialization failed, 0x1000000: tanker initialization succeeded
    private int mInitCode = 16777217;
    private Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            int modelsCode = Models.mInstance.ensureInitialized();
            // A non-zero models code is kept as the init result, and the chain is then not
            // initialized.
            if (modelsCode == 0) {
                modelsCode = 16777216;
                mTankerChain.init(mContext);
            }

            mInitCode = modelsCode;
            // Opened after mInitCode is written, so a caller released from block() reads the final
            // code.
            mBlockVariable.open();
        }
    };

    public void init(Context context, ITanker tankerChain) {
        if (mBlockVariable == null) {
            mTankerChain = tankerChain;
            mContext = context.getApplicationContext();

            mPreferencesHelper = PreferencesHelper.getInstance(context);
            mConnectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            context.getResources().getStringArray(R.array.authority_values);
            String[] networkModeValues = context.getResources().getStringArray(R.array.network_mode_values);

            // Indexes 0, 1 and 2 are taken as the all, Wi-Fi and no-access values that
            // isNetworkLoadingAllowed compares against.
            mNetworkModeValueAll = networkModeValues[0];
            mNetworkModeValueWiFi = networkModeValues[1];
            mNetworkModeValueNoAccess = networkModeValues[2];

            mBlockVariable = new ConditionVariable();
            new Thread(mInitRunnable).start();
        }
    }

    public void terminate() {
        if (mBlockVariable != null && mTankerChain != null) {
            ensureInitialized(mContext); // wait for initialization completion
            mTankerChain.terminate();

            // released references
            mContext = null;
            mPreferencesHelper = null;
            // Clearing the variable lets a later init start over; mInitCode keeps its last value.
            mBlockVariable = null;
        }
    }

    public int ensureInitialized(Context context) {

        if (mBlockVariable == null)
            throw new RuntimeException("The init() mathod shall be called before");

        mBlockVariable.block();

        return mInitCode;
    }

    private void ensureInitializedOrThrowException(String msg) {
        // Does not block, so a call made while the background init is still running fails as well.
        if (mInitCode != 16777216)
            throw new RuntimeException(msg + " failed since the tankers not initialized or initialization failed (code=" + Integer.toHexString(mInitCode) + ")");
    }

    public void initiateRequest(Request request, RequestCallback responseAction, boolean async, Executor executor) {
        initiateRequest(request, responseAction, async, executor, null, null);
    }

    public void initiateRequest(Request request, RequestCallback responseAction, boolean async, Executor executor, Bundle cacheParams, Object callerToken) {
        ensureInitializedOrThrowException("initiateRequest");

        Log.d("Tankers", "called initiateRequest for " + request.toString());
        // A synchronous request may leave the executor null.
        if (async && executor == null)
            executor = mDefaultExecutor;

        mTankerChain.execute(request, cacheParams, responseAction, async, executor, callerToken);
    }

    public boolean isNetworkLoadingAllowed() {
        // Needs init to have run and terminate not to have cleared the preferences helper, since
        // the fields read here are set only by init.
        String networkMode = mPreferencesHelper.getNetworkMode();
        if (mNetworkModeValueAll.equals(networkMode))
            return true;
        if (mNetworkModeValueWiFi.equals(networkMode))
            return isWiFiEnabled();
        if (mNetworkModeValueNoAccess.equals(networkMode))
            return false;

        Log.e(LOG_TAG, "unknown network mode setting value " + networkMode);
        // unknown setting value: loading is allowed
        return true;
    }

    private boolean isWiFiEnabled() {
        android.net.NetworkInfo wifi = mConnectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED;
    }
}
