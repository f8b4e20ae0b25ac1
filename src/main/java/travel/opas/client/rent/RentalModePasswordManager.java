/*
 * Stores the rental mode password as a Base64 MD5 digest in private shared preferences, under
 * "password_hash". setRentalModePassword writes the digest, and verifyRentalModePassword hashes
 * the input the same way and compares the two. isRentalModePasswordSet checks only that the key
 * exists.
 */
package travel.opas.client.rent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import travel.opas.client.util.Log;

public class RentalModePasswordManager {
	private static final String LOG_TAG = RentalModePasswordManager.class.getSimpleName();
	
	private SharedPreferences mPreferences;
	
	public RentalModePasswordManager(Context context) {
		mPreferences = context.getSharedPreferences("rental_mode_prefs", Context.MODE_PRIVATE);
	}
	
	// return true if password set
	public boolean setRentalModePassword(String password) {
		if (TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("empty password");
		}
		
		// Uses the platform default charset, so set and verify must use the same charset for the
		// digests to match.
		byte[] data = password.getBytes();
		String digest = null;
		try {
			digest = getBase64Digest(data, "MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.w(LOG_TAG, "Unable to get digest", e);
		}
		
		if (TextUtils.isEmpty(digest)) {
			return false;
		}
		
		// commit writes synchronously and returns whether the write succeeded.
		return mPreferences.edit().putString("password_hash", digest).commit();
	}
	
	public boolean verifyRentalModePassword(String password) {
		String passwordHash = mPreferences.getString("password_hash", null);
		
		// No stored hash means no password has been set, so any input passes, even an empty one.
		if (passwordHash == null) {
			return true;
		} else if (TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordHash)) {
			return false;
		} else {
			byte[] data = password.getBytes();
			String digest = null;
			try {
				digest = getBase64Digest(data, "MD5");
			} catch (NoSuchAlgorithmException e) {
				Log.w(LOG_TAG, "Unable to get digest", e);
			}
			
			if (TextUtils.isEmpty(digest)) {
				return false;
			}
			
			return passwordHash.trim().equals(digest.trim());
		}
	}
	
	public boolean isRentalModePasswordSet() {
		return mPreferences.contains("password_hash");
	}
	
	/**
	 * Both update and digest(data) feed the bytes, so the hash covers the data twice in a row.
	 * Stored hashes were made the same way, so changing this would stop saved passwords from
	 * matching.
	 */
	private byte[] encodeData(byte[] data, String algo) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(algo);
		digest.update(data);
		return digest.digest(data);
	}
	
	private String getBase64Digest(byte[] data, String algo) throws NoSuchAlgorithmException {
		return Base64.encodeToString(encodeData(data, algo), Base64.NO_WRAP);
	}
}
