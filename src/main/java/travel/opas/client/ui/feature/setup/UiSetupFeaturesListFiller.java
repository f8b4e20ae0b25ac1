/*
 * Builds the standard setup sequence by appending five features, in a fixed order, to a list the
 * caller supplies: background initialization with a wait screen, the deprecated API check, the
 * Google services check, the Xposed check and remote config.
 */
package travel.opas.client.ui.feature.setup;

import java.util.List;

import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.ui.feature.setup.deprecated_api.UiFeatureDeprecatedApi;
import travel.opas.client.ui.feature.setup.google_services.UiFeatureCheckGoogleServices;

/**
 * Helper class that fills the list of setup features.
 *
 */

public class UiSetupFeaturesListFiller {

    public static void addStandardSetupFeatures(List<IUiFeature> uiFeatures) {
        addBackgroundInitialization(uiFeatures, true);
        addCheckDeprecatedApi(uiFeatures);
        addCheckGoogleServices(uiFeatures);
        addCheckXposedFramework(uiFeatures);
        addRemoteConfig(uiFeatures);
    }

    /**
     * Public so a caller can add only the background initialization and choose whether it shows a
     * wait screen. The other adders are private and are reached only through
     * addStandardSetupFeatures.
     */
    public static void addBackgroundInitialization(List<IUiFeature> uiFeatures, boolean showSplash) {
        uiFeatures.add(new UiFeatureSetupBackgroundInitialization(showSplash));
    }

    private static void addCheckDeprecatedApi(List<IUiFeature> uiFeatures) {
        uiFeatures.add(new UiFeatureDeprecatedApi());
    }

    private static void addCheckGoogleServices(List<IUiFeature> uiFeatures) {
        uiFeatures.add(new UiFeatureCheckGoogleServices());
    }

    private static void addCheckXposedFramework(List<IUiFeature> uiFeatures) {
        uiFeatures.add(new UIFeatureCheckXposedFramework());
    }

    private static void addRemoteConfig(List<IUiFeature> uiFeatures) {
        uiFeatures.add(new UIFeatureRemoteConfig());
    }



}
