package net.velberio.plugins;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the plugins as an app does: Cordova's CordovaActivity loads config.xml and its
 * PluginManager, and each service is reached through it.
 */
public class CordovaHost {

	public final CordovaActivity activity;
	public final CordovaWebView appView;

	public CordovaHost() {
		// setup() runs onCreate, where CordovaActivity loads config.xml and its PluginManager.
		activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
		// loadUrl calls init() when appView is still null, so appView exists only from here on.
		activity.loadUrl("file:///android_asset/www/index.html");
		// appView is protected, so it is read by reflection.
		appView = ReflectionHelpers.getField(activity, "appView");
	}

	/** Calls an action of a service and answers the first result it sends, waiting for it. */
	public PluginResult call(String service, String action, Object... args) throws Exception {
		Answer answer = new Answer(appView);
		appView.getPluginManager().getPlugin(service).execute(action, new JSONArray(args), answer);
		// A plugin may answer from another thread. No answer within 10 seconds fails the test.
		if (!answer.sent.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError(service + "." + action + " sent no result");
		}
		return answer.first;
	}

	/** The CallbackContext the host hands to a plugin, keeping the first result it is sent. */
	static class Answer extends CallbackContext {
		final CountDownLatch sent = new CountDownLatch(1);
		volatile PluginResult first;

		Answer(CordovaWebView webView) {
			super("Answer", webView);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			// Later results, such as kept-callback updates, never replace the first.
			synchronized (this) {
				if (first == null) {
					first = pluginResult;
				}
			}
			super.sendPluginResult(pluginResult);
			// first is set before the count drops, so call() sees it once await returns.
			sent.countDown();
		}
	}
}
