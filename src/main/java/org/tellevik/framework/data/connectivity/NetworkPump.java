/*
 * Pushes connectivity state to its clients from in-process system broadcasts instead of on
 * request. attachContext registers a receiver for connectivity changes and reads the state once.
 * After that, each broadcast either reads the state again or, when it reports no connectivity,
 * forces a disconnected value. readStatusAndUpdate queries ConnectivityManager and WifiManager,
 * and updateValues compares the reading with mLastData and notifies only on the first reading or
 * when the connected or WiFi flag changes. detachContext unregisters the receiver, so attach and
 * detach must be paired, and mContext is only set between them.
 */
package org.tellevik.framework.data.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.tellevik.framework.data.pump.APump;

/**
 * The implementation of the pump which fetches the network state and receive networking changed
 * notifications. The pump runs in-process with the application.
 */
public class NetworkPump extends APump<NetworkData, Void> {
    private static final String LOG_TAG = "NetworkPump";

    private final String mLogTag;
    private BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isDestroyed = isDestroyed();

            if (!isDestroyed) {
                // A no-connectivity broadcast skips the system query. The disconnected value is
                // pushed only if the last pushed value was connected, so repeated broadcasts of
                // this kind send nothing.
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    readStatusAndUpdate();
                } else {
                    if (mLastData != null && mLastData.isConnected()) {
                        updateValues(false, false, -1);
                    }
                }
            } else {

                /** Skip broadcast for destroyed data pump */
                warningLog(LOG_TAG, "On new network state failed since the instance is destroyed");
            }
        }
    };
    private Context mContext;
    private NetworkData mLastData;

    public NetworkPump(String tag, String namespace) {
        super(tag, namespace);
        mLogTag = LOG_TAG + " [owner=" + namespace + ", canister tag=" + tag + "]";
    }

    @Override
    public void request(Bundle extra) {
        // Data comes only from broadcasts and from the read in attachContext, so explicit requests
        // and cancellation are not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelRequest() {
        throw new UnsupportedOperationException();
    }

    /**
     * Registers for networking notifications and sends the first portion of the data.
     */
    @Override
    public void attachContext(Context context) {
        ensureNotDestroyed("attachContext");
        mContext = context;

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mNetworkBroadcastReceiver, intentFilter);

        // Must come after mContext is assigned, because readStatusAndUpdate uses it to reach the
        // system services.
        readStatusAndUpdate();
    }

    /**
     * Remove the context and prevents next attempts to read network state.
     */
    @Override
    public void detachContext() {
        mContext.unregisterReceiver(mNetworkBroadcastReceiver);
        mContext = null;
    }

    private void readStatusAndUpdate() {
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connManager.getActiveNetworkInfo();

        // A network that is still connecting already counts as connected, and having no active
        // network means disconnected and not WiFi.
        boolean isConnected = info != null && info.isConnectedOrConnecting();

        boolean isWiFi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;

        int wifiId = -1;
        if (isWiFi) {
            WifiManager wifiManager = (WifiManager) mContext
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiId = wifiInfo != null ? wifiInfo.getNetworkId() : -1;
        }

        updateValues(isConnected, isWiFi, wifiId);
    }

    /**
     * Later readings that keep both the connected and WiFi flags, such as moving between two WiFi
     * networks, produce no notification. The network changed flag is true when the connection is
     * WiFi and its id differs from the last one, or when the WiFi flag flips. For example, going
     * from disconnected (id -1) to WiFi id 3 sets it true, while going from disconnected to mobile
     * leaves it false.
     */
    private void updateValues(boolean isConnected, boolean isWiFi, int networkId) {
        if (mLastData == null) {
            // Very first portion, the network changed flag follows the WiFi state
            mLastData = new NetworkData();
            mLastData.setConnected(isConnected);
            mLastData.setWiFi(isWiFi);
            mLastData.setWiFiNetworkId(networkId);
            mLastData.setNetworkChanged(isWiFi);

            notifyOnUpdate(mLastData, null);

            // Reset the flag once the clients were notified
            mLastData.setNetworkChanged(false);
        } else if (mLastData.isConnected() != isConnected || mLastData.isWiFi() != isWiFi) {
            NetworkData newData = new NetworkData();
            newData.setConnected(isConnected);

            if (isConnected) {
                newData.setNetworkChanged((isWiFi && networkId != mLastData.getWiFiNetworkId())
                        || isWiFi != mLastData.isWiFi());

                newData.setWiFi(isWiFi);
                if (isWiFi) {
                    newData.setWiFiNetworkId(networkId);
                }
            } else {

                // Doesn't apply
                newData.setWiFi(false);
                newData.setNetworkChanged(false);
                newData.setWiFiNetworkId(-1);
            }

            mLastData = newData;

            notifyOnUpdate(mLastData, null);

            // Reset the flag once the clients were notified
            mLastData.setNetworkChanged(false);
        }
    }
}
