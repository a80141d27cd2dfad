package net.velberio.plugins.DeviceInformation;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cordova entry point exposing the actions deviceID, getNfcStatus and openWirelessSettings.
 */
public class DeviceInformation extends CordovaPlugin {
	/**
	 * Common tag used for logging statements.
	 */
	public static final String TAG = "DeviceInformation";

	public static final int READ_PHONE_SEC = 1231240;

	private CallbackContext mCallbackContext;

	/**
	 * Instance of <code>Context</code>.
	 */
	private Context mContext;

	private DeviceIdProvider deviceIdProvider;

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param ci  <code>CordovaInterface</code>, generally the main interface in Cordova.
	 * @param w   <code>CordovaWebView</code>, managing the WebView that hosts this plugin.
	 */
	@Override
	public void initialize(CordovaInterface ci, CordovaWebView w) {
		super.initialize(ci, w);
		// Keeps the application context rather than the activity, so the reference does not hold
		// the activity alive.
		this.mContext = ci.getActivity().getApplicationContext();
	}

	/**
	 * Dispatches the plugin actions.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
	{

		boolean updated = false;
		String nfcStatusEnum;
		this.mCallbackContext = callbackContext;
		Context ctx = this.cordova.getActivity().getApplicationContext();
		NFCDetector nfcDetector = new NFCDetector(ctx);

		// Actions are matched case-insensitively; an unknown action returns false, which Cordova
		// reports to the caller as an invalid action.
		if (action.equalsIgnoreCase("deviceID")) {

			getInstanceId();
			updated = true;

		} else if (action.equalsIgnoreCase("getNfcStatus")) {

			nfcStatusEnum = nfcDetector.getNfcStatus().name();
			Log.i(TAG, "NFC = " + nfcStatusEnum);
			this.mCallbackContext.success(nfcStatusEnum);
			updated = true;

		} else if(action.equalsIgnoreCase("openWirelessSettings")) {
			// Below KitKat no settings screen is opened, yet the caller still receives OK.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
				// NEW_TASK is required because the activity is started from the application
				// context, which is not an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
			PluginResult pr = new PluginResult(PluginResult.Status.OK,  true);
			callbackContext.sendPluginResult(pr);
			updated = true;
		}

		return updated;
	}


	/**
	 * Every outcome completes the callback exactly once, with success or with one of two error
	 * messages.
	 */
	private void getInstanceId()
	{
		String hashedDeviceID;

		try {

			hashedDeviceID = DeviceIdProvider.getHashedInstanceID();
			// Send the hashed instance ID
			this.mCallbackContext.success(hashedDeviceID);

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {

			this.mCallbackContext.error("Cannot create SHA1 hash of UUID");

		} catch (Exception e) {

			this.mCallbackContext.error("Generic error while trying to read InstanceID");
		}
	}

}
