/*
 * Dialog preference that sets the rental mode password and keeps dependent preferences disabled
 * until a password is stored.
 */
package travel.opas.client.rent;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class RentalModePasswordPreference extends PasswordPreference {
	private final static String LOG_TAG = RentalModePasswordPreference.class.getSimpleName();
	
	private RentalModePasswordManager mRentalModePasswordManager;

	public RentalModePasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RentalModePasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void init(Context context) {
		super.init(context);
		
		setDialogTitle(R.string.pref_rental_mode_password_title);
		mRentalModePasswordManager = new RentalModePasswordManager(context);
	}
	
	@Override
	public boolean shouldDisableDependents() {
		// Dependents stay disabled while no hash is stored.
		return !mRentalModePasswordManager.isRentalModePasswordSet();
	}
	
	@Override
	protected boolean onDialogEnterPassword(String password) {
		// An empty entry shows an error and keeps the dialog open. Otherwise the dialog closes
		// even if saving failed, and dependents are enabled only when the save succeeded.
		if (TextUtils.isEmpty(password)) {
			setErrorMessage(getContext().getString(R.string.pref_empty_password));
			return false;
		} else {
			if (mRentalModePasswordManager.setRentalModePassword(password)) {
				notifyDependencyChange(false);
			} else {
				Log.e(LOG_TAG, "unable to set rental mode password");
			}
			return true;
		}
	}
}
