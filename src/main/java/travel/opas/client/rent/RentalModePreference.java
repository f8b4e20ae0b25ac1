/*
 * Toggles rental mode behind a password check, then restarts the app so the new mode takes effect.
 * A verified password flips the stored flag, tells dependents the new state and relaunches the
 * main activity. A wrong password shows an error and keeps the dialog open.
 */
package travel.opas.client.rent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import travel.opas.client.R;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class RentalModePreference extends PasswordPreference {
	private final static String LOG_TAG = RentalModePreference.class.getSimpleName();

	private PreferencesHelper mPreferencesHelper;

	private RentalModePasswordManager mRentalModePasswordManager;

	public RentalModePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RentalModePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void init(Context context) {
		super.init(context);
		setDialogTitle(R.string.pref_confirm_password);

		mRentalModePasswordManager = new RentalModePasswordManager(context);
		mPreferencesHelper = PreferencesHelper.getInstance(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		CheckBox checkBox = (CheckBox)view.findViewById(android.R.id.checkbox);
		// The checkbox mirrors the flag kept by PreferencesHelper, not a value this preference
		// saves.
		checkBox.setChecked(mPreferencesHelper.isRentalModeEnabled());
	}

	@Override
	protected boolean onDialogEnterPassword(String password) {
		// The check passes any input when no password is stored, so the toggle then needs no real
		// password.
		if (mRentalModePasswordManager.verifyRentalModePassword(password)) {
			mPreferencesHelper.setRentalModeEnabled(!mPreferencesHelper.isRentalModeEnabled());
			// Passing the new state disables dependents while rental mode is on, which matches
			// shouldDisableDependents.
			notifyDependencyChange(mPreferencesHelper.isRentalModeEnabled());

			restartApplication();
			return true;
		} else {
			setErrorMessage(getContext().getString(R.string.pref_invalid_password_try_again));
			return false;
		}
	}

	@Override
	public boolean shouldDisableDependents() {
		return mPreferencesHelper.isRentalModeEnabled();
	}

	private void restartApplication() {
		Log.v(LOG_TAG, "restart application");

		Context context = getContext();
		Intent stationServiceIntent = new Intent(context, PlaybackService.class);
		// Stops the playback service before relaunching.
		context.stopService(stationServiceIntent);

		Intent restartActivityTask = makeRestartActivityTask(new ComponentName(context, MainActivity.class));
		context.startActivity(restartActivityTask);
	}
	
	private static Intent makeRestartActivityTask(ComponentName mainActivity) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(mainActivity);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// CLEAR_TASK works only together with NEW_TASK. Together they clear the current task's
		// activities and start MainActivity as its new root, and NEW_TASK also lets a non-activity
		// context start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}
}
