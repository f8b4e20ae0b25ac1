/*
 * Base activity that optionally locks orientation to portrait, applies the shared action-bar setup
 * of CommonActivityLogic, and reports activity stops to StatisticHelper.
 */
package travel.opas.client.ui.base.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;

public abstract class BaseActivity extends AppCompatActivity {

	private CommonActivityLogic logic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A resource flag, so the lock can differ per device configuration.
		boolean portraitOnly = getResources().getBoolean(
				R.bool.portrait_orientation_only);
		if (portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		logic = new CommonActivityLogic(this, getSupportActionBar());
		logic.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		StatisticHelper.onActivityStop(this, isFinishing());
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		logic.onDestroy();
		logic = null;
	}

	@Override
	public void setTitleColor(int color) {
		// getIdentifier returns 0 when the platform has no such id, and findViewById may return
		// null, so in either case nothing is recolored.
		int textViewId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		if (textViewId > 0) {
			TextView textView = (TextView) getWindow().findViewById(textViewId);
			if (textView != null) {
				textView.setTextColor(color);
			}
		}
	}
}
