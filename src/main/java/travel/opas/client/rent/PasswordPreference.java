/*
 * Shows a password-entry dialog for a preference and leaves the choice of closing it to
 * subclasses. The constructors call init, which subclasses override to set up their own state.
 * showDialog then rewires both buttons, so the dialog closes only when onDialogEnterPassword or
 * onDialogCancel returns true. A subclass that returns false can use setErrorMessage to say why
 * the dialog stayed open.
 */
package travel.opas.client.rent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.DialogPreference;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class PasswordPreference extends DialogPreference {
	private final static String LOG_TAG = PasswordPreference.class.getSimpleName();

	private CheckBox mShowPasswordCheckBox;

	private EditText mPasswordEditText;

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// init runs inside this constructor, before any subclass constructor body. Subclass fields
		// set in init keep their values only because those fields have no initializers.
		init(context);
	}

	public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	protected void init(Context context) {
		setDialogLayoutResource(R.layout.dialog_password_preference);
		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);
	}
	
	/**
	 * Works only after onCreateDialogView has set mPasswordEditText.
	 */
	protected final void setErrorMessage(String msg) {
		mPasswordEditText.setError(msg);
	}
	
	@Override
	protected View onCreateDialogView() {
	    View view = super.onCreateDialogView();
	    // The dialog layout must contain views with these framework ids.
	    mShowPasswordCheckBox = (CheckBox)view.findViewById(android.R.id.checkbox);
	    mPasswordEditText = (EditText)view.findViewById(android.R.id.edit);
	    
	    mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked sets no transformation, so the text shows in clear; unchecked masks it
				// again.
				mPasswordEditText.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
			}
		});
	    
	    return view;
	}
	
	protected boolean onDialogCancel() {
		return true;
	}
	
	// return true if password set correctly
	protected boolean onDialogEnterPassword(String password) { return true;	}
	
	@Override
	protected void showDialog(Bundle state) {
	    super.showDialog(state);
	    
		// The buttons exist only once the dialog is shown, so this must follow super.showDialog.
		// Replacing their listeners removes AlertDialog's automatic dismiss.
		final AlertDialog dialog = (AlertDialog) getDialog(); 
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(LOG_TAG, "user entered password");
				
				String password = mPasswordEditText.getText().toString();
				
				if (onDialogEnterPassword(password)) {
					hideKeyboard(mPasswordEditText.getWindowToken());
					dialog.dismiss();
				}
			}
		});
		
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(LOG_TAG, "user cancelled password dialog");
				if (onDialogCancel()) {
					hideKeyboard(mPasswordEditText.getWindowToken());
					dialog.dismiss();
				}
			}
		});
		
		showKeyboard();
	} 

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void hideKeyboard(IBinder token) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(token, 0);
	}
}
