/*
 * Stores the enterprise source location, username and password in Settings.System, and returns
 * either those values or defaults from string resources. A changed flag decides which set the
 * getters use: every public setter turns it on, and resetToDefault clears the values and turns it
 * off. Username and password pass through an Encrypter before storage and after reading. The
 * factory picks a DES-based encrypter, or a null one if the cipher cannot be built.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.download.NetworkLocation;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EnterpriseSourceLocationManager {

	private static final String SOURCE_LOCATION_KEY = "com.solrirel.etextbooks2.ed.source_location";
	private static final String SOURCE_LOCATION_CHANGED_KEY = "com.solrirel.etextbooks2.ed.source_location_changed";
	private static final String SOURCE_LOCATION_USERNAME_KEY = "com.solrirel.etextbooks2.ed.username";
	private static final String SOURCE_LOCATION_PASSWORD_KEY = "com.solrirel.etextbooks2.ed.password";

	private ContentResolver contentResolver;
	private Context context;
	private Encrypter encryptHelper;

	/**
	 * Private so that instances come only from createSourceLocationManager, which sets
	 * encryptHelper before any getter or setter can use it.
	 */
	private EnterpriseSourceLocationManager(Context context) {
		this.context = context;
		contentResolver = this.context.getContentResolver();
	}

	public String getDefaultSourceLocation() {
		return context.getString(R.string.ed_default_source_location);
	}

	public String getDefaultUsername() {
		return context.getString(R.string.ed_default_username);
	}

	public String getDefaultPassword() {
		return context.getString(R.string.ed_default_password);
	}

	/**
	 * Each part goes through its getter, so all three values come either from the stored set or
	 * from the defaults, depending on the changed flag.
	 */
	public NetworkLocation getNetworkLocation() {
		return new NetworkLocation(getSourceLocation(), getUsername(), getPassword());
	}

	public NetworkLocation getDefaultNetworkLocation() {
		return new NetworkLocation(getDefaultSourceLocation(), getDefaultUsername(), getDefaultPassword());
	}

	public void setSourceLocation(String sourceLocation) {
		setSourceLocationPrivate(sourceLocation);
		setLocationChanged(true);
	}

	private void setSourceLocationPrivate(String sourceLocation) {
		Settings.System.putString(contentResolver, SOURCE_LOCATION_KEY, sourceLocation);
	}

	public String getSourceLocation() {
		return isLocationDefault() ? getDefaultSourceLocation()
				: Settings.System.getString(contentResolver, SOURCE_LOCATION_KEY);
	}

	public void setUsername(String username) {
		setUsernamePrivate(username);
		setLocationChanged(true);
	}

	private void setUsernamePrivate(String username) {
		// Empty or null values are stored without encryption; getUsername turns an empty stored
		// value back into null.
		if (StringUtil.isNotEmpty(username)) {
			username = encryptHelper.encrypt(username);
		}
		Settings.System.putString(contentResolver, SOURCE_LOCATION_USERNAME_KEY, username);
	}

	public String getUsername() {
		String username;
		// Stored values are read only when the changed flag is on; otherwise the resource default
		// is returned even if a value is stored.
		if (!isLocationDefault()) {
			username = Settings.System.getString(contentResolver, SOURCE_LOCATION_USERNAME_KEY);
			if (StringUtil.isNotEmpty(username)) {
				username = encryptHelper.decrypt(username);
			}
			else {
				username = null;
			}
		}
		else {
			username = getDefaultUsername();
		}

		return username;
	}

	public void setPassword(String password) {
		setPasswordPrivate(password);
		setLocationChanged(true);
	}

	private void setPasswordPrivate(String password) {
		if (StringUtil.isNotEmpty(password)) {
			password = encryptHelper.encrypt(password);
		}
		Settings.System.putString(contentResolver, SOURCE_LOCATION_PASSWORD_KEY, password);
	}

	public String getPassword() {
		String password;
		if (!isLocationDefault()) {
			password = Settings.System.getString(contentResolver, SOURCE_LOCATION_PASSWORD_KEY);
			if (StringUtil.isNotEmpty(password)) {
				password = encryptHelper.decrypt(password);
			}
			else {
				password = null;
			}
		}
		else {
			password = getDefaultPassword();
		}

		return password;
	}

	private void setLocationChanged(boolean isChanged) {
		Settings.System.putString(contentResolver, SOURCE_LOCATION_CHANGED_KEY, Boolean.toString(isChanged));
	}

	public boolean isLocationDefault() {
		// Boolean.valueOf gives false for a missing or non-"true" value, so a flag that was never
		// written counts as default.
		return !Boolean.valueOf(Settings.System.getString(contentResolver, SOURCE_LOCATION_CHANGED_KEY));
	}

	public void resetToDefault() {
		// setSourceLocation also turns the changed flag on, so setLocationChanged(false) must
		// remain the last step for the reset to hold.
		setSourceLocation(null);
		setUsernamePrivate(null);
		setPasswordPrivate(null);
		setLocationChanged(false);
	}

	public static EnterpriseSourceLocationManager createSourceLocationManager(Context mContext) {
		EnterpriseSourceLocationManager manager = new EnterpriseSourceLocationManager(mContext);
		try {
			// Any exception while building the cipher, such as an unavailable algorithm or a
			// rejected key, falls back to NullEncrypter. Non-empty credentials are then stored and
			// read back as null.
			manager.encryptHelper = new RealEncrypter();
		} catch (Exception e) {
			e.printStackTrace();
			manager.encryptHelper = new NullEncrypter();
		}

		return manager;
	}

	private interface Encrypter {

		String encrypt(String password);

		String decrypt(String password);
	}

	private static class RealEncrypter implements Encrypter {

		private static final String ENCODING = "UTF-8";

		private String key = "DES_KEY_PLACEHOLDER";

		private SecretKey secret;
		/**
		 * One Cipher is re-initialised on every encrypt or decrypt call, so calls must not overlap
		 * across threads.
		 */
		private Cipher cipher;

		public RealEncrypter()
				throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, UnsupportedEncodingException {
			cipher = Cipher.getInstance("DES");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			// DESKeySpec uses the first eight bytes of the UTF-8 key and throws
			// InvalidKeyException if there are fewer.
			DESKeySpec keySpec = new DESKeySpec(key.getBytes(ENCODING));
			secret = keyFactory.generateSecret(keySpec);
		}

		@Override
		public String encrypt(String password) {
			String encryptedPassword;
			try {
				cipher.init(Cipher.ENCRYPT_MODE, secret);
				// Base64.DEFAULT output may contain line breaks; decrypt reads it back with the
				// same flag.
				encryptedPassword = Base64.encodeToString(cipher.doFinal(password.getBytes(ENCODING)), Base64.DEFAULT);
			} catch (Exception e) {
				// On failure the result is null, and the setter stores that null in place of the
				// credential.
				encryptedPassword = null;
				e.printStackTrace();
			}

			return encryptedPassword;
		}

		@Override
		public String decrypt(String password) {
			String decryptedPassword;
			try {
				cipher.init(Cipher.DECRYPT_MODE, secret);
				byte[] decodedPassword = Base64.decode(password, Base64.DEFAULT);
				decryptedPassword = new String(cipher.doFinal(decodedPassword), ENCODING);
			} catch (Exception e) {
				// A value that fails to decode or decrypt reaches the getter as null.
				decryptedPassword = null;
				e.printStackTrace();
			}

			return decryptedPassword;
		}
	}

	/**
	 * Used only when RealEncrypter cannot be created; both directions return null.
	 */
	private static class NullEncrypter implements Encrypter {

		@Override
		public String encrypt(String password) {
			return null;
		}

		@Override
		public String decrypt(String password) {
			return null;
		}
	}
}
