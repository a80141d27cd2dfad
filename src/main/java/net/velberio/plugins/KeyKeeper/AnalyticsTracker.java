/*
 * Forwards analytics events from native code to the Cordova plugin registered as
 * "UniversalAnalytics", calling its trackEvent action with a category, action, label and value.
 * GetInstance creates a single shared instance. TrackEventOnGoogleAnalytics runs each send on the
 * Cordova thread pool, fills missing fields with defaults and passes a SwallowingCallbackContext,
 * so the plugin's reply is only logged. The CATEGORY and ACTION holders supply the strings used by
 * the key provider's error reporting.
 */
package net.velberio.plugins.KeyKeeper;

import android.util.Log;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

class AnalyticsTracker {

  private static AnalyticsTracker _instance = null;
  private String TAG = "AnalyticsTracker";

  private CordovaPlugin _analyticsPluginInstance = null;
  private CordovaInterface cordova = null;
  private CordovaWebView webView = null;

  /**
   * Default values for analytics events
   */
  private static final String defaultCategory = CATEGORY.NATIVE;
  private static final String defaultAction = "";
  private static final String defaultLabel =  "";
  /**
   * Every event is sent with this constant value, since callers have no way to supply one.
   */
  private static final long defaultValue = 0;



  /**
   * This is an inner class rather than a static one so its log helpers can use the tracker's TAG.
   * Each overridden success and error overload only writes to logcat and does not call the base
   * implementation.
   */
  class SwallowingCallbackContext extends CallbackContext {

    SwallowingCallbackContext(String callbackId, CordovaWebView webView) {
      super(callbackId, webView);
    }

    @Override
    public void success() {
      LogSuccess("OK");
    }

    @Override
    public void success(JSONObject message) {
      LogSuccess(message.toString());
    }

    @Override
    public void success(JSONArray message) {
      LogSuccess(message.toString());
    }

    @Override
    public void success(String message) {
      LogSuccess(message);
    }

    @Override
    public void success(byte[] message) {
      LogSuccess(Arrays.toString(message));
    }

    @Override
    public void success(int message) {
      LogSuccess(String.valueOf(message));
    }

    @Override
    public void error(JSONObject message) {
      LogError(message.toString());
    }

    @Override
    public void error(String message) {
      LogError(message);
    }

    @Override
    public void error(int message) {
      LogError(String.valueOf(message));
    }

    private void LogSuccess(String info) {
      Log.i(TAG, "Analytics Event sent successfully: " + info);
    }

    private void LogError(String error) {
      Log.e(TAG, "Analytics Event was not sent: " + error);
    }
  }


  static class CATEGORY {
    static String NATIVE = "NATIVE";
    static String ERROR = "ERROR";
  }

  static class ACTION {
    static String KEYKEEPER_ACCOUNT_CREATE = "KEYKEEPER_ACCOUNT_CREATE";
    static String KEYKEEPER_ACCOUNT_CREATE_ERROR = "KEYKEEPER_ACCOUNT_CREATE_ERROR";

    static String KEYKEEPER_DATAKEY_READ_ERROR = "KEYKEEPER_DATAKEY_READ_ERROR";
    static String KEYKEEPER_DATAKEY_WRITE_ERROR = "KEYKEEPER_DATAKEY_WRITE_ERROR";
    static String KEYKEEPER_FINGERPRINT_READ_ERROR = "KEYKEEPER_FINGERPRINT_READ_ERROR";
    static String KEYKEEPER_FINGERPRINT_WRITE_ERROR = "KEYKEEPER_FINGERPRINT_WRITE_ERROR";
  }

  // Constructor
  private AnalyticsTracker(CordovaInterface cordova, CordovaWebView webView) throws InstantiationException {
    this.cordova = cordova;
    this.webView = webView;

    if (this.webView == null) {
      // Because this throw leaves _instance null, a later GetInstance call that passes a webview
      // can still succeed.
      throw new InstantiationException("DataProtectionKeyProvider needs a reference to the webview");
    }
  }

  /**
   * Only the first successful call uses its arguments; later calls return the same tracker
   * whatever cordova and webView they pass.
   */
  static AnalyticsTracker GetInstance(CordovaInterface cordova, CordovaWebView webView) throws InstantiationException {
    if (_instance == null) {
      _instance = new AnalyticsTracker(cordova, webView);
    }

    return _instance;
  }

  void TrackEventOnGoogleAnalytics(final String category, final String action, final String label) {

    // Sending happens off the caller's thread, so this method returns at once and no failure
    // reaches the caller.
    cordova.getThreadPool().execute(new Runnable() {
      public void run()
      {
        try {
          // Null, empty and the literal text "null" all count as missing: for example, a label of
          // "null" becomes defaultLabel.
          final String aCategory = isNullOrEmptyString(category) ? defaultCategory : category;
          final String aAction = isNullOrEmptyString(action) ? defaultAction : action;
          final String aLabel = isNullOrEmptyString(label) ? defaultLabel : label;
          final long aValue = defaultValue;

          // The plugin lookup is done once and its result is cached for later events.
          if (_analyticsPluginInstance == null) {
            _analyticsPluginInstance = webView.getPluginManager().getPlugin("UniversalAnalytics");
          }

          // The result is only logged, not passed back to the JS side
          SwallowingCallbackContext analyticsCallback = new SwallowingCallbackContext("callbackId", webView);

          JSONArray analyticsParams = new JSONArray();
          analyticsParams.put(aCategory);
          analyticsParams.put(aAction);
          analyticsParams.put(aLabel);
          analyticsParams.put(aValue);

          // If the lookup gave null, this call throws NullPointerException, which the catch below
          // only logs like any other exception.
          _analyticsPluginInstance.execute("trackEvent", analyticsParams, analyticsCallback);

        } catch (Exception e) {
          Log.e(TAG, "Exception in trackEventOnGoogleAnalytics(): " + e.getMessage());
        }
      }
    });
  }

  private boolean isNullOrEmptyString(String string) {
    return (string == null || string.isEmpty() || string.equals("null"));
  }

}
