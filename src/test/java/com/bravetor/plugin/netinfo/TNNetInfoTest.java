/*
 * Drives TNNetInfo under Robolectric with shadowed TelephonyManager and ConnectivityManager
 * services and reads the JSON that getCellInfo returns. setUp finds the plugin's TNCellInfo thread
 * and waits for it to reach a timed wait, so a test's phone changes are read by later getCellInfo
 * calls instead of racing the thread's first pass. Each test changes phone state and then calls
 * getCellInfo. tearDown destroys the plugin so its thread ends.
 */
package com.bravetor.plugin.netinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TNNetInfoTest {
	private Activity activity;
	private ShadowTelephonyManager phone;
	private TNNetInfo plugin;
	/**
	 * The TNCellInfo thread of this test's plugin, found in setUp by scanning live threads.
	 */
	private Thread poller;

	@Before
	public void setUp() throws InterruptedException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		phone = shadowOf((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		// Operator 310260 comes back split as mMcc 310 and mMnc 260, as the first test checks.
		phone.setNetworkOperator("310260");
		phone.setDataState(TelephonyManager.DATA_CONNECTED);
		plugin = TNNetInfoExample.start(activity);
		// The newest TNCellInfo is this plugin's; its first pass ends before the state changes.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Thread ids grow with each new thread, so the highest id picks the newest TNCellInfo
			// even while threads from earlier tests are still alive.
			if (thread instanceof TNCellInfo && (poller == null || thread.getId() > poller.getId())) {
				poller = thread;
			}
		}
		// The poller is taken to be sleeping between passes once it is TIMED_WAITING; the loop
		// also ends if the thread dies.
		while (poller.isAlive() && poller.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
	}

	@After
	public void tearDown() {
		plugin.onDestroy();
	}

	private JSONObject cellInfo() throws JSONException {
		// The PluginResult message is the JSON object's text.
		return new JSONObject(TNNetInfoExample.exec(plugin, "getCellInfo", new JSONArray()).getMessage());
	}

	@Test
	public void getCellInfoReportsThePhonesState() throws JSONException {
		phone.setNetworkOperatorName("Net One");
		phone.setSimOperatorName("Sim One");
		phone.setSimCountryIso("us");
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.addLinkAddress(new LinkAddress("192.0.2.7/24"));
		link.addLinkAddress(new LinkAddress("2001:db8:1:2:3:4:5:7/64"));
		// Addresses go on the active network's link properties, and the result reports its IPv4
		// and IPv6 address from them.
		shadowOf(net).setLinkProperties(net.getActiveNetwork(), link);
		// A network that went away after being listed has no NetworkInfo.
		shadowOf(net).addNetwork(ShadowNetwork.newInstance(42), null);

		JSONObject info = cellInfo();
		assertEquals("YES", info.getString("cell_enabled"));
		assertEquals("Connected", info.getString("cell_connected"));
		assertEquals("UMTS", info.getString("cell_type"));
		assertEquals("192.0.2.7", info.getString("cell_ipaddress"));
		assertEquals("2001:db8:1:2:3:4:5:7", info.getString("cell_ipv6address"));
		assertEquals("Net One", info.getString("cell_operator_name"));
		assertEquals("Sim One", info.getString("cell_sim_operator_name"));
		assertEquals("us", info.getString("cell_country_code"));
		assertEquals("310", info.getString("mMcc"));
		assertEquals("260", info.getString("mMnc"));
	}

	@Test
	public void noOperatorNoDataAndUnknownActions() throws JSONException {
		phone.setNetworkOperator("");
		phone.setDataState(TelephonyManager.DATA_DISCONNECTED);
		JSONObject info = cellInfo();
		assertEquals("NO", info.getString("cell_enabled"));
		assertEquals("N/A", info.getString("mMcc"));
		assertEquals("N/A", info.getString("mMnc"));
		assertEquals("Disconnected", info.getString("cell_connected"));
		// An unknown action makes execute return false, so exec gives null.
		assertNull(TNNetInfoExample.exec(plugin, "getWifiInfo", new JSONArray()));
	}

	private String cellType(int networkType) throws JSONException {
		phone.setNetworkType(networkType);
		return cellInfo().getString("cell_type");
	}

	@Test
	public void cellTypeNamesEachKnownNetworkType() throws JSONException {
		assertEquals("LTE", cellType(TelephonyManager.NETWORK_TYPE_LTE));
		assertEquals("CDMA", cellType(TelephonyManager.NETWORK_TYPE_CDMA));
		assertEquals("GPRS", cellType(TelephonyManager.NETWORK_TYPE_GPRS));
		assertEquals("EVDO_0", cellType(TelephonyManager.NETWORK_TYPE_EVDO_0));
		assertEquals("EDGE", cellType(TelephonyManager.NETWORK_TYPE_EDGE));
		// HSPA has no name of its own in the result and falls through to UNKNOWN.
		assertEquals("UNKNOWN", cellType(TelephonyManager.NETWORK_TYPE_HSPA));
	}

	private String rsrp(int networkType, SignalStrength signal) throws JSONException {
		phone.setNetworkType(networkType);
		phone.setSignalStrength(signal);
		return cellInfo().getString("rsrp");
	}

	/** A signal with the given GSM rssi, CDMA at -90 dBm and LTE rsrp at -100 dBm. */
	private static SignalStrength signal(int gsmRssi) {
		return new SignalStrength(new CellSignalStrengthCdma(-90, -10, -95, -10, 5),
				new CellSignalStrengthGsm(gsmRssi, 0, 0), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(-70, -100, -10, 10, 1, 5, 0), new CellSignalStrengthNr());
	}

	@Test
	public void signalStrengthIsReportedInDbmPerNetworkType() throws JSONException {
		// Before any signal is set, the rsrp key is absent.
		assertFalse(cellInfo().has("rsrp"));
		// GSM reports the GSM rssi, CDMA the CDMA dBm and LTE the LTE rsrp.
		assertEquals("-83", rsrp(TelephonyManager.NETWORK_TYPE_GSM, signal(-83)));
		assertEquals("-90", rsrp(TelephonyManager.NETWORK_TYPE_CDMA, signal(-83)));
		assertEquals("-100", rsrp(TelephonyManager.NETWORK_TYPE_LTE, signal(-83)));
		// UMTS also reads the GSM rssi; changing it to -73 shows the value isn't left over from
		// the GSM case.
		assertEquals("-73", rsrp(TelephonyManager.NETWORK_TYPE_UMTS, signal(-73)));
	}

	/** Polls until the condition holds or a few poll intervals pass. */
	private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Checking once more after the deadline counts a condition that became true during the
		// last sleep.
		return condition.getAsBoolean();
	}

	@Test
	public void startedServiceRefreshesTheReturnedObjectInTheBackground() throws Exception {
		// Keeps the very JSONObject passed to success; later background passes are expected to
		// update this same object.
		JSONObject[] kept = new JSONObject[1];
		plugin.execute("getCellInfo", new JSONArray(), new CallbackContext("keep", null) {
			@Override
			public void success(JSONObject message) {
				kept[0] = message;
			}
		});
		TNNetInfoExample.exec(plugin, "startService", new JSONArray());
		// The service status arrives as the text "true" or "false".
		assertEquals("true", TNNetInfoExample.exec(plugin, "getServiceStatus", new JSONArray()).getMessage());
		phone.setNetworkOperatorName("Polled");
		// Gives the running service up to 5 s to copy new phone state into the kept object.
		assertTrue(within(5000, () -> "Polled".equals(kept[0].optString("cell_operator_name"))));
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertTrue(within(5000, () -> "LTE".equals(kept[0].optString("cell_type"))));

		TNNetInfoExample.exec(plugin, "stopService", new JSONArray());
		assertEquals("false", TNNetInfoExample.exec(plugin, "getServiceStatus", new JSONArray()).getMessage());
		phone.setNetworkOperatorName("Stopped");
		// No change within 4.5 s shows stopService halted the refresh; within returns false once
		// its deadline passes.
		assertFalse(within(4500, () -> "Stopped".equals(kept[0].optString("cell_operator_name"))));

		plugin.onDestroy();
		// onDestroy must end the poller; join waits up to 5 s, and tearDown calls onDestroy a
		// second time.
		poller.join(5000);
		assertFalse(poller.isAlive());
	}
}
