/*
 * Plays the Cordova host for TNNetInfo under Robolectric. start builds and initializes a plugin,
 * exec runs one action and captures what it sends through a CallbackContext subclass, and run
 * wires both to the action and args system properties. TNNetInfoTest and TNDNSJavaTest reuse start
 * and exec.
 */
package com.bravetor.plugin.netinfo;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: does the Cordova host's part, on Robolectric as the stand-in for the phone,
 * for one action: mvn -q test -Dtest=TNNetInfoExample -Daction=getCellInfo -Dargs='[]'
 */
@RunWith(RobolectricTestRunner.class)
public class TNNetInfoExample {
	/** Creates and initializes the plugin as Cordova's PluginManager does. */
	static TNNetInfo start(Activity activity) {
		TNNetInfo plugin = new TNNetInfo();
		// privateInitialize records the service name and Cordova interface and then calls
		// pluginInitialize, which starts the TNCellInfo thread; the web view and preferences are
		// null.
		plugin.privateInitialize("TNNetInfo", new CordovaInterfaceImpl(activity), null, null);
		return plugin;
	}

	/** Runs one action; the result it sends, or null when execute returns false. */
	static PluginResult exec(TNNetInfo plugin, String action, JSONArray args) throws JSONException {
		// A one-element array lets the anonymous callback store the result; it stays null if no
		// result is sent.
		PluginResult[] result = new PluginResult[1];
		CallbackContext callback = new CallbackContext(action, null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result[0] = pluginResult;
			}
		};
		// Only captures results sent before execute returns, so it suits actions that answer
		// synchronously, as every TNNetInfo action does.
		return plugin.execute(action, args, callback) ? result[0] : null;
	}

	@Test
	public void run() throws JSONException {
		TNNetInfo plugin = start(Robolectric.buildActivity(Activity.class).setup().get());
		PluginResult result = exec(plugin, System.getProperty("action", "getCellInfo"),
				new JSONArray(System.getProperty("args", "[]")));
		System.out.println(result == null ? "invalid action" : result.getMessage());
		// Ends the TNCellInfo thread that start began.
		plugin.onDestroy();
	}
}
