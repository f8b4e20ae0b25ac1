package travel.opas.client.ui.base.drawer;

import android.os.Bundle;

import com.manuelpeinado.fadingactionbar.FadingToolbarHelper;

import travel.opas.client.ui.main.IMainActivity;

/**
 * {@linkplain IMainActivity} listener for fading action bar
 *
 */
public class DrawerFadingActionbarConnector implements IMainActivity.OnMenuDrawerStateChangeListener {
	private static final String EXTRA_DRAWER_OPEN = "travel.opas.client.ui.base.drawer.DrawerFadingActionbarConnector.EXTRA_DRAWER_OPEN";
	private boolean mOpen;

	/**
	 * Fading action bar helper {@link FadingToolbarHelper}
	 */
	private final FadingToolbarHelper mFadingHelper;

	/**
	 * Construct the connector from bundle and FadingToolbarHelper.
	 * 
	 * @param fadingHelper
	 *            fading action bar helper {@link FadingToolbarHelper}
	 * @param bundle
	 *            bundle to restore drawer state
	 */
	public DrawerFadingActionbarConnector(final FadingToolbarHelper fadingHelper, final Bundle bundle) {
		this.mFadingHelper = fadingHelper;
		// With a null bundle, mOpen stays false and the helper keeps its current alpha.
		if (bundle != null) {
			mOpen = bundle.getBoolean(EXTRA_DRAWER_OPEN, false);
			if (mOpen) {
				// A drawer restored as open needs a fully opaque fake action bar: 255 is the top
				// of the 0–255 alpha range.
				mFadingHelper.setFakeActionBarBackgroundAlpha(255);
				onMenuDrawerOpen();
			} else {
				onMenuDrawerClose();
			}
		}
	}

	@Override
	public void onMenuDrawerOpen() {
		mOpen = true;

	}

	@Override
	public void onMenuDrawerClose() {
		mOpen = false;
	}

	/**
	 * Save the state to bundle.
	 * 
	 * @param bundle
	 */
	public void toBundle(final Bundle bundle) {
		// The constructor reads this same key back, so a bundle saved here restores the open or
		// closed state.
		bundle.putBoolean(EXTRA_DRAWER_OPEN, mOpen);
	}
}
