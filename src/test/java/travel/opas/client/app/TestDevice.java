package travel.opas.client.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.robolectric.RuntimeEnvironment;

import travel.opas.client.account.TestAndroidKeyStore;

/**
 * What a device gives the installed app and Robolectric does not: the normal permissions of the manifest, granted at
 * install, and the "AndroidKeyStore". Call it before each test that starts the app's screens or services.
 */
public final class TestDevice {
    private TestDevice() {
    }

    public static void prepare() {
        TestAndroidKeyStore.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.VIBRATE,
                Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK,
                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_SYNC_SETTINGS,
                Manifest.permission.WRITE_SYNC_SETTINGS,
                "com.android.vending.BILLING");
        TestStore.install();
    }
}
