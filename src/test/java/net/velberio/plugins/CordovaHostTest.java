/*
 * Checks that one CordovaHost, loading its plugins from config.xml, reaches AppLauncher,
 * DeviceInformation and KeyKeeper, and that each answers OK. The answers are printed. The device
 * id must then be 40 lowercase hex digits, and the hash of "abc" must equal a fixed digest.
 */
package net.velberio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaHostTest {

	@Test
	public void hostLoadsEachPluginFromConfigXmlAndEachAnswers() throws Exception {
		// One host serves all three calls through the same plugin manager.
		CordovaHost host = new CordovaHost();

		PluginResult launcher = host.call("AppLauncher", "getQueryStringLaunchingParamsFromUrlSchema");
		PluginResult device = host.call("DeviceInformation", "deviceID");
		PluginResult keeper = host.call("KeyKeeper", "hash", "abc");
		System.out.println("AppLauncher getQueryStringLaunchingParamsFromUrlSchema -> " + launcher.getMessage());
		System.out.println("DeviceInformation deviceID -> " + device.getMessage());
		System.out.println("KeyKeeper hash abc -> " + keeper.getMessage());

		assertEquals(PluginResult.Status.OK.ordinal(), launcher.getStatus());
		assertEquals(PluginResult.Status.OK.ordinal(), device.getStatus());
		// getStrMessage gives the id without quotes; getMessage, printed above, answers it as a
		// JSON string.
		assertTrue(device.getStrMessage().matches("[0-9a-f]{40}"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", keeper.getStrMessage());
	}
}
