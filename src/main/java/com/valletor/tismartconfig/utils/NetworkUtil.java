/*
 * Reads Wi-Fi state from Android system services: whether the active network is Wi-Fi, the SSID
 * without surrounding quotes, and the DHCP gateway as a dotted string. MDnsHelper reuses toAddress
 * and getWifiManager.
 */
package com.valletor.tismartconfig.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {
	public static final int WIFI = 1;

	public static int getConnectionStatus(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Gives 0 when there is no active network or it is not Wi-Fi.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : 0;
	}

	// Android puts quotes around a name that reads as UTF-8
	public static String getWifiName(Context context) {
		String ssid = getWifiManager(context).getConnectionInfo().getSSID();
		return ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
	}

	public static String getGateway(Context context) {
		return toAddress(getWifiManager(context).getDhcpInfo().gateway);
	}

	// Android keeps an IPv4 address in an int with its first byte lowest
	static String toAddress(int ip) {
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
	}

	static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
