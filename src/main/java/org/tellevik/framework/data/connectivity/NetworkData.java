package org.tellevik.framework.data.connectivity;

import android.os.Bundle;

/**
 * The structure that contain the current network (on external grade) information.
 */
public class NetworkData {
    private static final String EXTRA_CONNECTED = "org.tellevik.framework.data.connectivity.NetworkData.EXTRA_CONNECTED";
    private static final String EXTRA_WIFI = "org.tellevik.framework.data.connectivity.NetworkData.EXTRA_WIFI";
    private static final String EXTRA_WIFI_NETWORK_ID = "org.tellevik.framework.data.connectivity.EXTRA_WIFI_NETWORK_ID";

    private boolean mIsConnected;

    private boolean mIsWiFi;
    /**
     * -1 stands for an unknown id or a connection that is not WiFi, as getWiFiNetworkId documents.
     */
    private int mWifiNetworkId = -1;

    /**
     * NetworkPump raises this just before notifying clients and clears it right after the
     * notification returns.
     */
    private boolean mNetworkChanged;

    /**
     * Construct the empty structure, for internal usage
     */
    NetworkData() {
        super();
    }

    /**
     * Construct the data from the bundle
     * For internal usage
     */
    public NetworkData(Bundle bundle) {
        // A missing connected or WiFi key reads as false; the network changed flag is not taken
        // from the bundle.
        super();

        setConnected(bundle.getBoolean(EXTRA_CONNECTED, false));
        setWiFi(bundle.getBoolean(EXTRA_WIFI, false));

        mWifiNetworkId = bundle.getInt(EXTRA_WIFI_NETWORK_ID);
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Setters are package-private, so state is changed from within this package, such as by
     * NetworkPump.
     */
    void setConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    /**
     * Return true if the connection is WiFi based
     */
    public boolean isWiFi() {
        return mIsWiFi;
    }

    void setWiFi(boolean isWiFi) {
        mIsWiFi = isWiFi;
    }

    /**
     * Return the WiFi network id, -1 is returned if the value is not available or the connection
     * is not WiFi based.
     */
    public int getWiFiNetworkId() {
        return mWifiNetworkId;
    }

    void setWiFiNetworkId(int wifiNetworkId) {
        mWifiNetworkId = wifiNetworkId;
    }

    /**
     * Set to true if the network identity has changed
     */
    void setNetworkChanged(boolean isNetworkChanged) {
        mNetworkChanged = isNetworkChanged;
    }
}
