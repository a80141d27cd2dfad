/*
 * Exercises the KeyKeeper plugin through a CordovaHost. It covers encoding and decoding under the
 * data key, the errors of malformed decode calls, the recovery of data enciphered in the device-id
 * mode, the key store of setKey and getKey, and the analytics event sent when the account store is
 * created. Keys live as user data of an AccountManager account whose type is the app's appschema
 * string resource, which accountData reads back. Two static singletons are cleared before each
 * host is built, so no test sees an earlier test's host.
 */
package net.velberio.plugins.KeyKeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plugins.CordovaHost;
import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class KeyKeeperTest {

	/**
	 * getStatus answers the ordinal of the Status, so the expected statuses are kept as ints.
	 */
	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();

	private CordovaHost host;
	private Application app;

	@Before
	public void startHost() {
		// the key provider and the tracker keep the first host they saw: each test has its own
		ReflectionHelpers.setStaticField(DataProtectionKeyProvider.class, "instance", null);
		ReflectionHelpers.setStaticField(AnalyticsTracker.class, "_instance", null);
		host = new CordovaHost();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The service is always KeyKeeper; the arguments follow the action as entries of the JSON
	 * array.
	 */
	private PluginResult call(String action, Object... args) throws Exception {
		return host.call("KeyKeeper", action, args);
	}

	/**
	 * Encodes under "datakey", asserts OK and parses the answer, a JSON object holding data, hash
	 * and fingerprint.
	 */
	private JSONObject encode(String text) throws Exception {
		PluginResult result = call("encode", "datakey", text);
		assertEquals(OK, result.getStatus());
		return new JSONObject(result.getMessage());
	}

	private static void assertAnswer(int status, String message, PluginResult result) {
		assertEquals(status, result.getStatus());
		assertEquals(message, result.getStrMessage());
	}

	/**
	 * A failed decode answers a JSON object whose "code" names the failure.
	 */
	private static String errorCode(PluginResult result) throws Exception {
		assertEquals(ERROR, result.getStatus());
		return new JSONObject(result.getMessage()).getString("code");
	}

	/**
	 * Takes the first account of the type named by the appschema resource; it throws an index
	 * error if no call in the test has created the account yet.
	 */
	private String accountData(String label) {
		AccountManager accounts = AccountManager.get(app);
		Account account = accounts.getAccountsByType(app.getString(app.getResources().getIdentifier("appschema", "string", app.getPackageName())))[0];
		return accounts.getUserData(account, label);
	}

	@Test
	public void encodeKeepsANewDataKeyAndAnswersDataHashAndFingerprint() throws Exception {
		JSONObject encoded = encode("ticket 42");

		assertTrue(encoded.getString("data").length() > 0);
		assertTrue(encoded.getString("hash").length() > 0);
		// The fingerprint sent back is the account's plus_dpk_ts value, and plus_dpk holds the
		// kept key.
		assertEquals(accountData("plus_dpk_ts"), encoded.getString("fingerprint"));
		assertTrue(accountData("plus_dpk").length() > 0);
	}

	@Test
	public void decodeAnswersTheEncodedText() throws Exception {
		JSONObject encoded = encode("ticket 42");

		// decode takes data, hash and the fingerprint from encode; with all three the original
		// text comes back as a plain string.
		PluginResult result = call("decode", "datakey", encoded.get("data"), encoded.get("hash"), encoded.get("fingerprint"));

		assertAnswer(OK, "ticket 42", result);
	}

	@Test
	public void decodeRefusesWrongCalls() throws Exception {
		JSONObject encoded = encode("ticket 42");
		Object data = encoded.get("data");
		Object hash = encoded.get("hash");

		// The real data and hash with a foreign fingerprint are refused before any deciphering.
		assertEquals("FingerprintMismatch", errorCode(call("decode", "datakey", data, hash, "another fingerprint")));
		// 10 bytes fill no AES block, so not even the recovery procedure deciphers them
		String other = "b3RoZXIgZGF0YQ==";
		// With the real hash but different data, the hash no longer matches.
		assertEquals("HashMismatch", errorCode(call("decode", "datakey", other, hash, "")));
		// Using the undecipherable text as the hash too gives InvalidHash, a separate code from a
		// mismatch.
		assertEquals("InvalidHash", errorCode(call("decode", "datakey", other, other, "")));
		// With four arguments and no fingerprint, the call itself is refused.
		assertEquals("InvalidDecodeCall", errorCode(call("decode", "datakey", data, hash)));
		// Empty data decodes to empty text with OK, even with a hash from other data.
		assertAnswer(OK, "", call("decode", "datakey", "", hash, ""));
	}

	/** Enciphers as the old mode did, under the data key and the hashed device id. */
	private static String encipher(String key, String text) throws Exception {
		// SHA-1 gives 20 bytes, and the first 16 form an AES-128 key. The cipher named only "AES"
		// uses the provider's default mode and padding, and DEFAULT Base64 output wraps its lines.
		byte[] key128 = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key128, "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
	}

	@Test
	public void decodeRecoversDataOfTheDeviceIdModeBeforeAndAfterAndroid10() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// The permission and a fixed device id give the device-id mode the input it reads.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		try {
			// SDK_INT is a static final field, changed here by reflection so that the plugin runs
			// as on Android 9.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
			// Calling buildKey on the plugin's encProvider with the mode's class name yields the
			// key that mode derives, so the test enciphers exactly as that mode did.
			Object provider = ReflectionHelpers.getField(host.appView.getPluginManager().getPlugin("KeyKeeper"), "encProvider");
			String oldKey = ReflectionHelpers.callInstanceMethod(provider, "buildKey",
					ClassParameter.from(String.class, "net.velberio.plugins.KeyKeeper.ModeFromDeviceId"));
			String data = encipher(oldKey, "old ticket");
			// The hash is the SHA-1 of the enciphered data, itself enciphered under the same key.
			String hash = encipher(oldKey, AeSimpleSHA1.SHA1(data));

			// An empty fingerprint on data not made by encode sends decode into recovery. Success
			// answers a JSON object holding a code and the data, not plain text.
			JSONObject onAndroid9 = new JSONObject(call("decode", "datakey", data, hash, "").getMessage());
			assertEquals("DataRetrievedWithRecoveryProcedure", onAndroid9.getString("code"));
			assertEquals("old ticket", onAndroid9.getString("data"));

			// With SDK_INT reporting Android 10, the same data must still be recovered.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
			JSONObject onAndroid10 = new JSONObject(call("decode", "datakey", data, hash, "").getMessage());
			assertEquals("DataRetrievedWithRecoveryProcedure", onAndroid10.getString("code"));
			assertEquals("old ticket", onAndroid10.getString("data"));
		} finally {
			// SDK_INT is restored in finally, so later tests see the real level even when an
			// assertion fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void setKeyThenGetKeyAnswersTheValue() throws Exception {
		// setKey answers DONE, and getKey gives the stored value back.
		assertAnswer(OK, "DONE", call("setKey", "migration", "v2"));
		assertAnswer(OK, "v2", call("getKey", "migration"));

		// Lowercase action names are accepted too.
		assertAnswer(OK, "DONE", call("setkey", "Migration", "v3"));
		assertAnswer(OK, "v3", call("getkey", "Migration"));
	}

	@Test
	public void getKeyOfCrcKeyAnswersTheStandInsEmptyKey() throws Exception {
		// getKey of crckey answers OK with an empty string as the key.
		assertAnswer(OK, "", call("getKey", "crckey"));
	}

	@Test
	public void wrongKeyCallsAnswerError() throws Exception {
		// No value was set for migration in this test, so getKey fails.
		assertEquals(ERROR, call("getKey", "migration").getStatus());
		// The data key can be neither read nor set, crckey cannot be set, hash refuses an empty
		// first argument, and rotate of datakey answers "empty return".
		assertAnswer(ERROR, "Data Security Key cannot be read", call("getKey", "datakey"));
		assertAnswer(ERROR, "datakey key cannot be set", call("setKey", "datakey", "v"));
		assertAnswer(ERROR, "crckey key cannot be set", call("setKey", "crckey", "v"));
		assertAnswer(ERROR, "KeyKeeper always requires at least 1st argument", call("hash", ""));
		assertAnswer(ERROR, "empty return", call("rotate", "datakey"));
	}

	@Test
	public void creatingTheAccountStoreIsSentToAnalytics() throws Exception {
		call("setKey", "migration", "v2");

		// The UniversalAnalytics plugin logs each event as its action and JSON arguments; the
		// tracker then logs its own success line.
		String event = "trackEvent [\"NATIVE\",\"KEYKEEPER_ACCOUNT_CREATE\",\"\",0]";
		// The event may be logged after setKey has answered, so the loop polls the logs every 20
		// ms and fails after 10 seconds.
		long until = System.currentTimeMillis() + 10000;
		while (!(logged("UniversalAnalytics", event) && logged("AnalyticsTracker", "Analytics Event sent successfully: OK"))) {
			assertTrue("analytics event not sent", System.currentTimeMillis() < until);
			Thread.sleep(20);
		}
	}

	private static boolean logged(String tag, String message) {
		// A log message must equal the expected text exactly; a message that only contains it does
		// not count.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
	}
}
