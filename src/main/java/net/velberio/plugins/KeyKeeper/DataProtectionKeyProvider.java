/*
 * Reads and writes the data security key and its fingerprint through one lazily created
 * VelberioKeyStore. GetDataSecurityKey reads the key account and, when asked to, calls
 * GenerateNewDataSecurityKey, which saves a new key, then a new fingerprint, and reads the key
 * back. Each read or write failure is caught, logged and reported through AnalyticsTracker as an
 * ERROR event carrying the exception message. The caller then gets null or false instead of an
 * exception.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Process-wide singleton that stores a random data key and its fingerprint in VelberioKeyStore,
 * under two account names.
 */
class DataProtectionKeyProvider {

  private  static DataProtectionKeyProvider instance = null;
  private String TAG = "DataProtectKeyProvider";

  // Account names of the data security key and its fingerprint
  private String velberioDataSecurityKey = "plus_dpk";
  private String velberioDataSecurityKeyFingerprint = "plus_dpk_ts";

  private CordovaInterface cordova = null;
  private CordovaWebView webView = null;

  private VelberioKeyStore _ks = null;

  // Constructor
  private DataProtectionKeyProvider(CordovaInterface cordova, CordovaWebView webView) throws InstantiationException {
    this.cordova = cordova;
    this.webView = webView;

    if (this.webView == null) {
      throw new InstantiationException("DataProtectionKeyProvider needs a reference to the webview");
    }
  }

  /**
   * As with AnalyticsTracker, only the first successful call's cordova and webView are kept; a
   * null webView throws and leaves the instance unset.
   */
  static DataProtectionKeyProvider GetInstance(CordovaInterface cordova, CordovaWebView webView) throws InstantiationException {
    if (instance == null) {
      instance = new DataProtectionKeyProvider(cordova, webView);
    }

    return instance;
  }

  VelberioKeyStore GetOrInitKeyStore(Context context) {
    if (_ks == null) {
      // The key store is built once per provider, so the random UUID string passed here is
      // generated only on that first call, and this class does not keep it.
      String packageName = String.valueOf(context.getPackageName());
      String randomKey = GenerateNewRandomKey();
      _ks = new VelberioKeyStore(context, cordova, webView, packageName, randomKey);
    }

    return _ks;
  }

  String GenerateNewDataSecurityKey(Context context) {
    // The key is saved first, and the fingerprint only if that save succeeded (the &&
    // short-circuits). The fingerprint is a random UUID, an underscore and the current epoch
    // milliseconds. If the fingerprint save fails, the new key stays stored but null is returned.
    String newDataSecurityKey = null;

    // When a new DataSecurityKey will be generated, a new Fingerprint will follow
    Date now = new Date();

    // Save a random key and a timestamped random fingerprint
    if (SaveDataSecurityKey(context, GenerateNewRandomKey()) && SaveDataSecurityKeyFingerprint(context, GenerateNewRandomKey() + "_" + now.getTime())) {
      // Reading back with generateIfMissing set to false keeps an empty read from starting another
      // generation.
      newDataSecurityKey = GetDataSecurityKey(context, false);
    } else {
      Log.e(TAG, "Couldn't save new Data Security Key");
    }

    return newDataSecurityKey;
  }

  /**
   * Return data security key. If data not present and create parameter is true,
   * a new Data security key will be created
   *
   * @param context
   * @param generateIfMissing Specifies if we need to create a new key if missing, false otherwise
   * @return Data Security Key
   */
  String GetDataSecurityKey(Context context, boolean generateIfMissing) {
    String dataSecurityKey = null;

    try {
      dataSecurityKey = GetOrInitKeyStore(context).GetKeyFromAccount(velberioDataSecurityKey);
      // A null or empty stored key counts as missing; with generateIfMissing false, such a value
      // is returned unchanged.
      if ((dataSecurityKey == null || dataSecurityKey.isEmpty()) && generateIfMissing) {
        dataSecurityKey = GenerateNewDataSecurityKey(context);
      }
    } catch (Exception e) {
      String exceptionMessage = e.getMessage();
      Log.e(TAG, "Exception in GetDataSecurityKey(): " + exceptionMessage);
      TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_DATAKEY_READ_ERROR, exceptionMessage);
      // Any exception, whether from the read or from generation, ends as null after being logged
      // and tracked. The exception message, which may be null, becomes the event label, and the
      // tracker then swaps a null label for its default.
      dataSecurityKey = null;
    }

    return dataSecurityKey;
  }

  String GetDataSecurityKeyFingerprint(Context context) {
    String dataSecurityKeyFingerprint = null;

    try {
      dataSecurityKeyFingerprint = GetOrInitKeyStore(context).GetKeyFromAccount(velberioDataSecurityKeyFingerprint);

    } catch (Exception e) {
      String exceptionMessage = e.getMessage();
      Log.e(TAG, "Exception in GetDataSecurityKeyFingerprint(): " + exceptionMessage);
      TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_FINGERPRINT_READ_ERROR, exceptionMessage);
    }

    return dataSecurityKeyFingerprint;
  }

  private String GenerateNewRandomKey() {
    return UUID.randomUUID().toString();
  }

  private boolean SaveDataSecurityKey(Context context, String dataSecurityKey) {
    boolean result = false;
    try {
      result = SaveKey(context, velberioDataSecurityKey, dataSecurityKey);
    } catch (Exception e) {
      String exceptionMessage = e.getMessage();
      Log.e(TAG, "Exception in SaveKey(): " + exceptionMessage);
      TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_DATAKEY_WRITE_ERROR, exceptionMessage);
    }

    return result;
  }

  private boolean SaveDataSecurityKeyFingerprint(Context context, String fingerprint) {
    boolean result = false;
    try {
      result = SaveKey(context, velberioDataSecurityKeyFingerprint, fingerprint);
    } catch (Exception e) {
      String exceptionMessage = e.getMessage();
      Log.e(TAG, "Exception in SaveKey(): " + exceptionMessage);
      TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_FINGERPRINT_WRITE_ERROR, exceptionMessage);
    }

    return result;
  }

  private boolean SaveKey(Context context, String keyName, String key) {
    boolean isSaved = false;
    try {
      // Success only means the store call returned without throwing. A thrown exception is logged
      // and rethrown, so this method never returns false, and its callers turn the exception into
      // false.
      GetOrInitKeyStore(context).StoreKeyInOrCreateAccount(keyName, key);
      isSaved = true;
    } catch (Exception e) {
      Log.e(TAG, "Exception in SaveKey(): " + e.getMessage());
      throw e;
    }
    return isSaved;
  }

  private void TrackEventOnGoogleAnalytics(String category, String action, String label) {
    try {
      // A failure to get the tracker is only logged, so reporting an error does not break the key
      // operation that triggered it.
      AnalyticsTracker.GetInstance(cordova, webView).TrackEventOnGoogleAnalytics(category, action, label);
    } catch (Exception e) {
      Log.e(TAG, "Exception in trackEventOnGoogleAnalytics(): " + e.getMessage());
    }
  }

}
