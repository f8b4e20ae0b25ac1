/*
 * Stand-in for FadingActionBar (com.manuelpeinado:fadingactionbar, not served) with a Toolbar as the action
 * bar, as DrawerFadingActionbarConnector, MuseumFragment, PublisherProfileFragment and FollowUsFragment use it:
 * the toolbar's background fades with the content's scroll (see FadingActionBarHelperBase).
 */
package com.manuelpeinado.fadingactionbar;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class FadingToolbarHelper extends FadingActionBarHelperBase {

    private Toolbar mToolbar;

    public void initToolbar(Activity activity, Toolbar toolbar) {
        mToolbar = toolbar;
    }

    /**
     * Sets the toolbar background's alpha (0 to 255) directly, as when the drawer opens over the content.
     */
    public void setFakeActionBarBackgroundAlpha(int alpha) {
        setActionBarBackgroundAlpha(alpha);
    }

    @Override
    protected int getActionBarHeight() {
        return mToolbar != null ? mToolbar.getHeight() : 0;
    }
}
