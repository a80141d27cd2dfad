/*
 * Builds pseudo-unique identifiers and returns them as SHA-1 hex strings through AeSimpleSHA1. One
 * path turns the Firebase instance ID into a UUID. Another path, used only on API 28 and below,
 * combines ANDROID_ID with the telephony device ID and also stores the unhashed UUID in private
 * shared preferences. getHashedDeviceIDFromPreferences later reads that stored value back, so it
 * returns a hash only after getHashedDeviceID has run on such a device. Hashing failures are
 * logged and rethrown to the caller.
 */
package net.velberio.plugins.DeviceInformation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceIdProvider
{
	private static final String TAG = "DeviceIdProvider";
	private static final String SHARED_PREFERENCE_NAME = "net.velberio.plugins.DeviceInformation";
	private static final String SHARED_PREFERENCE_DEVICE_ID_KEY = SHARED_PREFERENCE_NAME + ".DeviceID";

	/**
	 * apply() writes to disk asynchronously and reports no failure.
	 */
	private static void saveDeviceIdInPreferences(Context ctx, String deviceId) {
		SharedPreferences storage = ctx.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		storage.edit().putString(SHARED_PREFERENCE_DEVICE_ID_KEY, deviceId).apply();

	}

	private static String getDeviceIdFromPreferences(Context ctx) {
		SharedPreferences storage = ctx.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String deviceId = null;
		// Returns null when the key was never written; the default value is not reached because
		// contains was checked first.
		if (storage.contains(SHARED_PREFERENCE_DEVICE_ID_KEY)) {
			deviceId = storage.getString(SHARED_PREFERENCE_DEVICE_ID_KEY, "");
		}

		return deviceId;
	}

	private static String getInstanceId() {
		String id = FirebaseInstanceId.getInstance().getId();
		// Both UUID halves come from the same int hash: for a hash of 5 the high bits are 5 and
		// the low bits are 5 << 32, giving 00000000-0000-0005-0000-000500000000.
		UUID uuid = new UUID(id.hashCode(), ((long)id.hashCode() << 32));
		return uuid.toString();
	}

	/**
	 * Return pseudo unique ID
	 *
	 * @param ctx <code>Context</code>.
	 *
	 * @return ID.
	 */
	private static String getDeviceID(Context ctx)
	{

		// Only on Android 9 (API 28) and below
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
			try {
				// Concatenating with "" turns a null result into the text "null", so hashCode
				// below cannot fail on null.
				String androidId = "" + android.provider.Settings.Secure.getString(
						ctx.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

				// Requires READ_PHONE_STATE permission
				String deviceId = "" + ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

				// combine the two
				UUID uuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32));

				// kept for the recovery after an update to Android 10 or above
				saveDeviceIdInPreferences(ctx, uuid.toString());
				return uuid.toString();
			} catch (SecurityException e) {

				Log.e(TAG, "Need READ_PHONE_STATE permission to get deviceId: " + e.getMessage());
				// The SecurityException is rethrown after logging; getHashedDeviceID does not
				// catch it, so it reaches that method's caller.
				throw (e);
			}
		}

		// no device ID on newer Android versions
		return "";
	}

	/**
	 * Return sha1 hashed pseudo unique ID
	 *
	 * @return ID.
	 */
	public static String getHashedInstanceID()
		throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		try {
			return AeSimpleSHA1.SHA1(DeviceIdProvider.getInstanceId());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
			throw (e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
			throw (e);
		}
	}

	/**
	 * Return sha1 hashed pseudo unique ID
	 *
	 * @param ctx <code>Context</code>.
	 *
	 * @return ID.
	 */
	public static String getHashedDeviceID(Context ctx)
		throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		try {
			// On API 29 and above getDeviceID returns an empty string, and that string is what
			// gets hashed.
			return AeSimpleSHA1.SHA1(DeviceIdProvider.getDeviceID(ctx));
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
			throw (e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
			throw (e);
		}
	}

	/**
	 * Return sha1 hashed pseudo unique ID
	 *
	 * @param ctx <code>Context</code>.
	 *
	 * @return ID.
	 */
	public static String getHashedDeviceIDFromPreferences(Context ctx)
		throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		try {
			String deviceId = getDeviceIdFromPreferences(ctx);
			// Both null and empty values give null instead of a hash, so callers can tell a
			// missing stored ID from a real one.
			if (deviceId != null && !deviceId.isEmpty()) {
				return AeSimpleSHA1.SHA1(deviceId);
			}
			else {
				return null;
			}

		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
			throw (e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
			throw (e);
		}
	}

}
