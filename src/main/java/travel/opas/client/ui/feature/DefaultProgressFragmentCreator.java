/*
 * Supplies the ordinary progress screen to the UI feature manager: each call builds a new
 * ProgressFragment, identified by a fixed tag, and asks for the action bar to stay visible.
 */
package travel.opas.client.ui.feature;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.ui.base.fragment.ProgressFragment;

public class DefaultProgressFragmentCreator implements UiFeatureManager.UiFeatureManagerDefaultProgressFragmentCreator {

    @Override
    public String getFragmentTag() {
        return "travel.opas.client.ui.feature.ProgressFragment";
    }

    @Override
    public Fragment createFragment() {
        return new ProgressFragment();
    }

    @Override
    public boolean isActionBarDisplayed() {
        return true;
    }
}
