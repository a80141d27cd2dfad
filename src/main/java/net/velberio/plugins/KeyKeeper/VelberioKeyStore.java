/*
 * Keeps string values as user data on one AccountManager account, named after the packageName
 * argument and typed by the "appschema" string resource. Writes go through GetOrCreateAccount,
 * which looks the account up and registers it with the given password on first use. Reads only
 * look the account up and return null if the account or the label is absent. Account creation also
 * reports an analytics event, or an error event with the exception message.
 */
package net.velberio.plugins.KeyKeeper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

// handles AccountManager explicit accounts for keykeeper
// every account has a username and a set of userData
class VelberioKeyStore {
	private static String TAG = "VelberioKeyStore";
	
	private AccountManager _am;
	private String _accountName;
	private String _accountType;
	private String _accountPassword;
	private CordovaInterface cordova;
	private CordovaWebView webView;
	
	VelberioKeyStore(Context context, CordovaInterface cordova, CordovaWebView webView, String packageName, String pw) {
		this.cordova = cordova;
		this.webView = webView;
		
		_accountName = packageName;
		_accountPassword = pw;
		
		_am = AccountManager.get(context);

		String pn = context.getPackageName();
		Resources rs = context.getResources();
		// getIdentifier returns 0 when "appschema" is not defined, and getString then throws
		// Resources.NotFoundException, so the constructor fails.
		_accountType = rs.getString(rs.getIdentifier("appschema", "string", pn));
	}

	void StoreKeyInOrCreateAccount(String label, String text) {
		Account account = GetOrCreateAccount();
		_am.setUserData(account, label, text);
	}

	String GetKeyFromAccount(String label) {
		Account account = GetAccount();
		String result = null;
		if (account != null)
			result = _am.getUserData(account, label);

		return result;
	}

	/**
	 * Scans every account of _accountType and matches on the exact name. The first match wins.
	 */
	private Account GetAccount() {
		// restituisce l'account con nome _accountName e tipo _accountType
		Account[] accounts = _am.getAccountsByType(_accountType);
		for (Account account : accounts) {
			if (_accountName.equals(account.name)) {
				return account;
			}
		}
		return null;
	}

	private Account CreateNewAccount() {
		Account result = null;
		try {
			Account accountToRegister = new Account(_accountName, _accountType);
			// addAccountExplicitly returns false when the account cannot be added, for example if
			// it already exists. result then stays null.
			if (_am.addAccountExplicitly(accountToRegister, _accountPassword, null)) {
				result = accountToRegister;
			}
			TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.NATIVE, AnalyticsTracker.ACTION.KEYKEEPER_ACCOUNT_CREATE, "");
		}
		catch (Exception e) {
			String message = e.getMessage();
			Log.e(TAG, "Exception in CreateNewAccount(): " + message);
			TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_ACCOUNT_CREATE_ERROR, message);
			result = null;
		}
		return result;
	}

	private Account GetOrCreateAccount() {
		Account account = GetAccount();
		if (account == null) {
			account = CreateNewAccount();
		}

		return account;

	}

	/**
	 * Tracking failures are only logged, so analytics can never make account creation fail.
	 */
	private void TrackEventOnGoogleAnalytics(String category, String action, String text) {

		try {
			AnalyticsTracker.GetInstance(this.cordova, this.webView).TrackEventOnGoogleAnalytics(category, action, text);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception in trackEventOnGoogleAnalytics(): " + e.getMessage());
		}
	}
}
