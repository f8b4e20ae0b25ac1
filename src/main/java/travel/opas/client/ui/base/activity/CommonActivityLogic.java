/*
 * Applies shared action-bar setup for an activity: onCreate turns on the up affordance and uses
 * the application's declared logo as the bar icon, but only when an action bar was supplied.
 * onDestroy drops every held reference, so the owner must not call onCreate after it.
 */
package travel.opas.client.ui.base.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The class create common logic and behavior of the activity
 * 
 */
@Deprecated
public class CommonActivityLogic {
    private AppCompatActivity mActivity;
	private ActionBar mActionBar;
	private SharedPreferences mPreferences;

	public CommonActivityLogic(AppCompatActivity activity, ActionBar actionBar) {
		mActivity = activity;
		mActionBar = actionBar;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
        if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			// The logo is 0 when the application declares none, and the icon is then left
			// unchanged.
			int logoId = mActivity.getApplicationInfo().logo;
			if (logoId > 0) {
				mActionBar.setIcon(logoId);
			}
		}
	}

	protected void onDestroy() {
		mActivity = null;
		mActionBar = null;
		mPreferences = null;
	}

    public void onConfigurationChanged(Configuration newConfig) {

	}
}
