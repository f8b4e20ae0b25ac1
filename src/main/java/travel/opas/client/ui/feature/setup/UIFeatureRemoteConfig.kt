/*
 * A startup UI feature that fetches and activates Firebase Remote Config, copies the web shop
 * version into preferences, and then reports success so startup can continue.
 */
package travel.opas.client.ui.feature.setup

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

import org.tellevik.framework.ui.feature.AUiFeature
import org.tellevik.framework.ui.feature.IUiFeature

import travel.opas.client.remoteconfig.IziTravelRemoteConfig
import travel.opas.client.util.PreferencesHelper

class UIFeatureRemoteConfig : AUiFeature(12) {

    override fun getUiMode(): IUiFeature.UI_MODE {
        return IUiFeature.UI_MODE.DEFAULT_WAIT
    }

    override fun onUiFeatureStart() {
        // A complete callback fires whether the fetch succeeds or not, so a failed fetch still
        // finishes this feature using whatever config values are already active.
        Firebase.remoteConfig.fetchAndActivate()
            .addOnCompleteListener {
                updateWebShopVersion()
                notifyOnSuccessComplete()
            }
            .addOnCanceledListener {
                updateWebShopVersion()
                notifyOnSuccessComplete()
            }
    }

    /**
     * Preferences are written only when a web shop entry with a non-null version exists; otherwise
     * the stored value stays.
     */
    private fun updateWebShopVersion() {
        IziTravelRemoteConfig.webShop?.version?.let { version ->
            PreferencesHelper.getInstance(context).webShopVersion = version
        }
    }
}
