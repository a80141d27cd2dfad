/*
 * Stand-in for the app's analytics plugin, registered as "UniversalAnalytics" in config.xml. The
 * analytics service it reports to does not run here: it logs each event it gets and answers
 * success.
 */
package net.velberio.analytics;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class UniversalAnalytics extends CordovaPlugin {

	private static final String TAG = "UniversalAnalytics";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		Log.i(TAG, action + " " + args);
		callbackContext.success();
		return true;
	}
}
