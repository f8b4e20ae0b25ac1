/*
 * Clears the IPAddressMuseumNotified preference flag whenever the broadcast shows a different
 * Wi-Fi network than the one last recorded in this receiver instance.
 */
package travel.opas.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiConnectivityChangedReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = WifiConnectivityChangedReceiver.class.getSimpleName();

    /**
     * Last seen network ID. -1 is also what WifiInfo reports when not connected, so a first
     * broadcast carrying that ID changes nothing.
     */
    int networkId = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        
        WifiInfo info = null;
        // Any exception from the manager is logged and treated like having no connection info.
        try {
            info = manager.getConnectionInfo();
        } catch (Exception e) {
            Log.e(LOG_TAG,e);
        }
        
        // Missing info also resets the flag and stores -1.
        if(info == null || info.getNetworkId() != networkId){
            PreferencesHelper.getInstance(context).setIPAddressMuseumNotified(false);
            networkId = info != null ? info.getNetworkId() : -1;
            Log.d(LOG_TAG,"Resetting WiFi museum notification. " + networkId);
        }
        
        
    }

}
