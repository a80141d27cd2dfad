/*
 * Checks the DeviceInformation plugin's answers for the device id, the NFC status and the NFC
 * settings screen, with a fresh CordovaHost for each test. Answers are read with getMessage, the
 * JSON form, so string answers carry their quotes and the boolean answer is the bare word true.
 */
package net.velberio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

	private CordovaHost host;

	@Before
	public void startHost() {
		host = new CordovaHost();
	}

	/**
	 * Asserts OK before returning, so each test only has to check the message.
	 */
	private String answer(String action) throws Exception {
		PluginResult result = host.call("DeviceInformation", action);
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		return result.getMessage();
	}

	@Test
	public void deviceIdIsTheSameSha1OnEachCall() throws Exception {
		String id = answer("deviceID");

		// Two calls give the same 40-digit hex value, so the id is derived the same way each time
		// rather than made anew per call.
		assertTrue(id, id.matches("\"[0-9a-f]{40}\""));
		assertEquals(id, answer("deviceID"));
	}

	@Test
	public void nfcStatusIsNotInstalledWithoutAnAdapter() throws Exception {
		// With no NFC hardware there is no default adapter, which the plugin reports as
		// NOT_INSTALLED.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		assertEquals("\"NOT_INSTALLED\"", answer("getNfcStatus"));
	}

	@Test
	public void nfcStatusFollowsWhetherTheAdapterIsEnabled() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// Both the shadow's hardware flag and the package manager feature are set, so
		// getDefaultAdapter answers an adapter whose enabled state the test can switch.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app));
		adapter.setEnabled(false);
		assertEquals("\"INACTIVE\"", answer("getNfcStatus"));
		adapter.setEnabled(true);
		assertEquals("\"ACTIVE\"", answer("getNfcStatus"));
	}

	@Test
	public void openWirelessSettingsStartsTheNfcSettings() throws Exception {
		assertEquals("true", answer("openWirelessSettings"));

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_NFC_SETTINGS, started.getAction());
		// The NFC settings screen must be started with FLAG_ACTIVITY_NEW_TASK set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
