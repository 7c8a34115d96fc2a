/*
 * Gathers mobile-network details into one JSONObject of strings: registration state, data
 * connection state, radio type, non-Wi-Fi IPv4 and IPv6 addresses, network and SIM operator names,
 * SIM country, MCC/MNC and the latest signal strength. The constructor registers an inner
 * PhoneStateListener whose callback caches the strength, and do_getCellInfo reads that cache
 * instead of querying. As a Thread, run samples once on its first pass, then every two seconds
 * while startService has set the flag. exitThread ends both loops and unregisters the listener.
 * getCellInfo samples on the caller's thread, so the polling thread and callers write into the
 * same JSONObject.
 */
package com.bravetor.plugin.netinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.abox42.ng.idev0052.R;

import java.net.InetAddress;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class TNCellInfo extends Thread {
	private static final String LOG_TAG = "TNCellInfo";
	
	private ConnectivityManager connectivity_manager;
	private TelephonyManager telephony_manager;
	/**
	 * Registered in the constructor; holds the last strength string, which getStrength reads.
	 */
	private SignalStrengthTv2next signal_obj;
	
	private Context context;
	
	/**
	 * Reused across refreshes: each put replaces the earlier value for its key, and getCellInfo
	 * hands out this same instance.
	 */
	private JSONObject CellInfo;
	/**
	 * Makes run take one sample right away, even before startService is called.
	 */
	private boolean firstTimeRunning = true;
	private boolean threadRunning = true;
	private boolean serviceRunning = false;
	
	@Override
	public void run() {
		setName("thread_for_get_cell_info(tv2next)");
		// The outer loop idles in 2 s steps while the service is off, and the inner loop samples
		// every 2 s while it is on. An InterruptedException is caught and the loop carries on, so
		// only threadRunning going false ends the thread.
		while (threadRunning) {
			try {
				if (firstTimeRunning) {
					firstTimeRunning = false;
					do_getCellInfo();
				} else {
					while(serviceRunning) {
						do_getCellInfo();
						Thread.sleep(2000);
					}
				}
				Thread.sleep(2000);
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both flags are checked only between sleeps, so run can still finish its current sleep and
	 * sample first. After LISTEN_NONE no more callbacks arrive, and the cached strength keeps its
	 * last value.
	 */
	public void exitThread() {
		threadRunning = false;
		serviceRunning = false;
		telephony_manager.listen(signal_obj, PhoneStateListener.LISTEN_NONE);
	}
	
	/**
	 * Only sets the flag; run notices it on its next outer pass, within about 2 s.
	 */
	public void startService() {
		if (!serviceRunning) {
			serviceRunning = true;
		}
	}
	
	public void stopService() {
		serviceRunning = false;
	}
	
	public boolean getServiceStatus() {
		return this.serviceRunning;
	}
	
	/**
	 * Registers for signal-strength callbacks at once, so strength values can arrive before the
	 * thread starts. Until the first callback, the cached strength is null.
	 */
	TNCellInfo(CordovaInterface cordova) {
		connectivity_manager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		telephony_manager = (TelephonyManager) cordova.getActivity().getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		context = cordova.getContext();
		
		signal_obj = new SignalStrengthTv2next(cordova);
		telephony_manager.listen(signal_obj, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
 
		CellInfo = new JSONObject();
	}
	
	/**
	 * All values are gathered before any put. Android's JSONObject.put removes the key when the
	 * value is null, so "rsrp" is absent until the first signal callback.
	 */
	private void do_getCellInfo() {
		try {
			String enabled = getMobileEnable();
			String connect = getCellConnected();
			String type = getCellType();
			String ip = getIpAddress();
			String ipv6 = getIpv6Address();
			String operator_name = getOperatorName();
			String sim_operator_name = getSimOperatorName();
			String code = getCountryCode();
			String rsrp = getStrength();
			String mcc = getMCC();
			String mnc = getMNC();
			
			LOG.d(LOG_TAG, "thread getCelldata ------"
					+ " enabled: " + enabled
					+ " connect: " + connect
					+ " type: " + type
					+ " ip: " + ip
					+ " ipv6: " + ipv6
					+ " operator_name: " + operator_name
					+ " sim_operator_name: " + sim_operator_name
					+ " code: " + code
					+ " rsrp: " + rsrp
					+ " mcc: " + mcc
					+ " mnc: " + mnc
					);

			CellInfo.put("cell_enabled", enabled);
			CellInfo.put("cell_connected", connect);
			CellInfo.put("cell_type", type);
			CellInfo.put("cell_ipaddress", ip);
			CellInfo.put("cell_ipv6address", ipv6);
			CellInfo.put("cell_operator_name", operator_name);
			CellInfo.put("cell_sim_operator_name", sim_operator_name);
			CellInfo.put("cell_country_code", code);
			CellInfo.put("rsrp", rsrp);
			CellInfo.put("mMcc", mcc);
			CellInfo.put("mMnc", mnc);

		} catch (JSONException e) { 
			e.printStackTrace();
		}
	}
	/**
	 * Samples synchronously and returns the shared object, not a copy; later polls by the thread
	 * change what the caller holds.
	 */
	public JSONObject getCellInfo() {

		do_getCellInfo();
		return CellInfo;
	}
	
	private class SignalStrengthTv2next  extends PhoneStateListener {
		private TelephonyManager tm;
		String strengthData;
		private SignalStrengthTv2next(CordovaInterface cordova) {
			tm = (TelephonyManager) cordova.getActivity().getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // For LTE the value is the RSRP of the signal's LTE part from API 29 on; before that it is
            // the tenth space-separated token of SignalStrength.toString(). With no LTE part, or
            // fewer than ten tokens, nothing is stored.
            if(tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            	// Each LTE entry overwrites the previous one, so the last entry in the list is the
            	// one kept.
            	for (CellSignalStrengthLte lte : signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class)) {
            		setStrengthData(Integer.toString(lte.getRsrp()));
            	}
            } else if(tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
            	String [] parts = signalStrength.toString().split(" ");

            	if(parts.length > 9) {
            		setStrengthData(parts[9]);
            	}
            } else if(tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
            	// getCdmaDbm is already in dBm and is stored unchanged.
            	int dbm = signalStrength.getCdmaDbm();
            	setStrengthData( Integer.toString( dbm) );
            } else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_GSM) { 
            	int asu = signalStrength.getGsmSignalStrength(); 
            	// Converts GSM ASU to dBm as 2*ASU - 113; for example, ASU 20 gives 40 - 113 =
            	// -73.
            	setStrengthData( Integer.toString( (2* asu) - 113 ) ); 
            } else { 
	           		// Radio types other than LTE, CDMA and GSM also use the GSM ASU formula.
	           		int asu = signalStrength.getGsmSignalStrength();
	           		int dbm = asu * 2 - 113;
	           		setStrengthData( Integer.toString(dbm) );
            } 
        }
        private void setStrengthData(String strengthData) {
        	this.strengthData = strengthData;
        }
        public String getStrengthData() {
        	return this.strengthData;
        }
    }

	/**
	 * "YES" when the network operator string is non-empty. "NO" when it is empty or there is no
	 * telephony manager.
	 */
	private String getMobileEnable() {
		String enabled = "NO";
		if (telephony_manager != null) {
			String networkOperator = telephony_manager.getNetworkOperator();
			if (networkOperator.isEmpty()) {
				enabled = "NO";
			} else {
				enabled = "YES";
			}
		}
		return enabled;
	}

	/**
	 * Labels come from the app's string resources; the literal "Disconnect" is returned only
	 * without a telephony manager.
	 */
	private String getCellConnected() {
		String connect = "Disconnect";
		if (telephony_manager != null) {
			if( telephony_manager.getDataState() == TelephonyManager.DATA_CONNECTED ) {
				connect = context.getResources().getString( R.string.common_connected );
			} else {
				connect = context.getResources().getString( R.string.common_disconnected );
			}
		}
		return connect;
	}
	
	/**
	 * Only six radio types are named; any other type, such as HSPA, gives "UNKNOWN".
	 */
	private String getCellType() {
		String type = "N/A";
		if (telephony_manager != null) {
			int net_type = telephony_manager.getNetworkType();
			if (net_type == TelephonyManager.NETWORK_TYPE_LTE) {
				type = 	"LTE";
			} else if (net_type == TelephonyManager.NETWORK_TYPE_CDMA) {
				type = 	"CDMA";
			} else if (net_type == TelephonyManager.NETWORK_TYPE_EDGE) {
				type = 	"EDGE";
			} else if (net_type == TelephonyManager.NETWORK_TYPE_UMTS) {
				type =  "UMTS";
			} else if (net_type == TelephonyManager.NETWORK_TYPE_GPRS) {
				type =  "GPRS";
			} else if (net_type == TelephonyManager.NETWORK_TYPE_EVDO_0) {
				type =  "EVDO_0";
			} else {
				type = 	"UNKNOWN";
			}
		}
		return type;
	}

	/**
	 * On API 23+ returns the active Network's toString; below that, or without a connectivity
	 * manager, returns "N/A".
	 */
	private String getActiveNetworkInfo() {
		String info = "N/A";
		if (connectivity_manager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network network = connectivity_manager.getActiveNetwork();
				info =  network.toString();
				Log.d(LOG_TAG, "getNetworkInfo:" + info);
			}
		}
		return info;
	}
	private String getMobileNetworkInfo() {
		String info = "N/A";
		if (connectivity_manager != null) {
				NetworkInfo netinfo = connectivity_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				info =  netinfo.toString();
				Log.d(LOG_TAG, "getMobileNetworkInfo:" + info);
		}
		return info;
	}
	
	private String getIpAddress() {
		String ip = "N/A";
		if (connectivity_manager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NetworkInfo temp;
				/*
				 * for support different api version 
				 */
				Network[] networks = connectivity_manager.getAllNetworks();
				for (int i = 0; i < networks.length;i++) {
					temp = connectivity_manager.getNetworkInfo(networks[i]);
					if (temp == null) {
						continue;
					}
					if (temp.getState() == NetworkInfo.State.CONNECTED && temp.getType() != ConnectivityManager.TYPE_WIFI) {
						LinkProperties link_proper = connectivity_manager.getLinkProperties(networks[i]);
						if ( link_proper != null && link_proper.getLinkAddresses() != null) {
							for( LinkAddress item : link_proper.getLinkAddresses()) {
								if(item.toString().contains(".")) {
									ip = item.getAddress().getHostAddress();
									break;
								}
							}
						}
					} 
				}
			}
			
		}
		return ip;
	}
	
	/**
	 * Takes the first address whose text contains "::" or "/64"; for example, "2001:db8::5/64"
	 * gives "2001:db8::5". Unlike the IPv4 scan, the first qualifying network wins.
	 */
	private String getIpv6Address() {
		String ipv6 = "N/A";
		if (connectivity_manager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NetworkInfo temp;
				/*
				 * for support different api version 
				 */
				Network[] networks = connectivity_manager.getAllNetworks();
				for (int i = 0; i < networks.length;i++) {
					temp = connectivity_manager.getNetworkInfo(networks[i]);
					
					if (temp == null) {
						continue;
					}
					if (temp.getState() == NetworkInfo.State.CONNECTED && temp.getType() != ConnectivityManager.TYPE_WIFI) {
						LinkProperties link_proper = connectivity_manager.getLinkProperties(networks[i]);
						if ( link_proper != null && link_proper.getLinkAddresses() != null) {
							for( LinkAddress item : link_proper.getLinkAddresses()) {
								InetAddress inetAddress = item.getAddress();
								if (item.toString().contains("::") || item.toString().contains("/64") ) {
									ipv6 = inetAddress.getHostAddress();
									break;
								}
							}
							// Stops the network scan once an address has been found.
							if(!ipv6.contains("N/A")) {
								break;
							}
						}
					} 
				}
			}
		}
		return ipv6;
	}

	private String getOperatorName() {
		String name = "N/A";
		if (telephony_manager != null) {
			name = telephony_manager.getNetworkOperatorName();
		}
		return name;
	}
	private String getSimOperatorName() {
		String name = "N/A";
		if (telephony_manager != null) {
			name = telephony_manager.getSimOperatorName();
		}
		return name;
	}
	private String getCountryCode() {
		String code = "N/A";
		if (telephony_manager != null) {
			code = telephony_manager.getSimCountryIso();
		}
		return code;
	}

	/**
	 * Reads the listener's cached value without querying, so it returns whatever the last callback
	 * stored, null before the first one.
	 */
	private String getStrength() {
		String data = "N/A";
		if (signal_obj != null) {
			data = signal_obj.getStrengthData();
		}
		return data;
	}
	/**
	 * The network operator string is MCC followed by MNC; "310260" gives MCC "310". Strings
	 * shorter than 3 characters give "N/A".
	 */
	private String getMCC() {
		String mcc = "N/A";
		if (telephony_manager != null) {
			try {
				String networkOperator = telephony_manager.getNetworkOperator();
				if(networkOperator.length() >= 3) {
					mcc = networkOperator.substring(0,3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mcc;
	}
	/**
	 * The MNC is everything after the third character; "310260" gives "260", and a string of
	 * exactly 3 characters gives "N/A".
	 */
	private String getMNC() {
		String mnc = "N/A";
		if (telephony_manager != null) {
			try {
				String networkOperator = telephony_manager.getNetworkOperator();
				if(networkOperator.length() > 3) {
					mnc = networkOperator.substring(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mnc;
	}
}
