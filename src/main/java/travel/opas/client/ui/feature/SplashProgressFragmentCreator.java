/*
 * Alternative progress creator that shows the splash screen instead: each call builds a new
 * SplashFragment under its own tag and asks for the action bar to be hidden.
 */
package travel.opas.client.ui.feature;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.ui.splash.SplashFragment;

public class SplashProgressFragmentCreator implements UiFeatureManager.UiFeatureManagerDefaultProgressFragmentCreator {
	@Override
	public Fragment createFragment() {
		return new SplashFragment();
	}

	@Override
	public String getFragmentTag() {
		return "splash_fragment";
	}

	@Override
	public boolean isActionBarDisplayed() {
		return false;
	}

}
