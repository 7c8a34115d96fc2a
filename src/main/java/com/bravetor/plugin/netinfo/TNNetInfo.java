/*
 * Routes Cordova action names to one TNCellInfo thread, created and started when the plugin
 * initializes, and to the static TNDNSJava.lookup. onDestroy tells that thread to exit, so actions
 * run between pluginInitialize and onDestroy.
 */
package com.bravetor.plugin.netinfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The class that a Cordova app calls as "TNNetInfo". Each action is named after the TNCellInfo or
 * TNDNSJava method it calls; an unknown action returns false.
 */
public class TNNetInfo extends CordovaPlugin {
	/**
	 * Shared by every cell action of this plugin instance and set only in pluginInitialize.
	 */
	private TNCellInfo cellInfo;

	@Override
	protected void pluginInitialize() {
		cellInfo = new TNCellInfo(cordova);
		cellInfo.start();
	}

	@Override
	public void onDestroy() {
		cellInfo.exitThread();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("getCellInfo")) {
			callbackContext.success(cellInfo.getCellInfo());
		} else if (action.equals("startService")) {
			cellInfo.startService();
			callbackContext.success();
		} else if (action.equals("stopService")) {
			cellInfo.stopService();
			callbackContext.success();
		} else if (action.equals("getServiceStatus")) {
			// Sent as a PluginResult carrying the value rather than through success; the tests
			// read its message as "true" or "false".
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, cellInfo.getServiceStatus()));
		} else if (action.equals("lookup")) {
			// args: [name, dnsjava Type number]
			callbackContext.success(TNDNSJava.lookup(args.getString(0), args.getInt(1)));
		} else {
			// Returning false tells Cordova the action is unknown, and no result is sent.
			return false;
		}
		return true;
	}
}
