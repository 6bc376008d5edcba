/*
 * Finds devices that advertise SERVICE_TYPE over multicast DNS on the Wi-Fi network and passes
 * each one to the callback as JSON with its name, host and port. init must run before
 * startDiscovery. startDiscovery takes a multicast lock, clears the names already seen and binds
 * JmDNS to the Wi-Fi IP address. stopDiscovery releases that lock and closes that JmDNS instance,
 * so it needs a startDiscovery before it. Resolution events arrive on JmDNS threads, and locking
 * on the helper keeps them apart from start and stop.
 */
package com.valletor.tismartconfig.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.*;

import javax.jmdns.*;

import org.json.JSONException;
import org.json.JSONObject;

public class MDnsHelper implements ServiceListener {
	public static final String SERVICE_TYPE = "_device-info._udp.local.";

	private Context context;
	private MDnsCallbackInterface callback;
	private WifiManager.MulticastLock multicastLock;
	private JmDNS jmdns;
	/**
	 * Qualified names already handed to the callback. It is cleared on each startDiscovery, so a
	 * new discovery reports every device again.
	 */
	private final Set<String> resolved = new HashSet<>();

	public void init(Context context, MDnsCallbackInterface callback) {
		this.context = context;
		this.callback = callback;
	}

	public synchronized void startDiscovery() {
		WifiManager wifi = NetworkUtil.getWifiManager(context);
		multicastLock = wifi.createMulticastLock(SERVICE_TYPE);
		multicastLock.acquire();
		resolved.clear();
		try {
			// The Wi-Fi address int is turned into dotted form by NetworkUtil.toAddress, so JmDNS
			// works on the Wi-Fi interface.
			jmdns = JmDNS.create(InetAddress.getByName(NetworkUtil.toAddress(wifi.getConnectionInfo().getIpAddress())));
			jmdns.addServiceListener(SERVICE_TYPE, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void stopDiscovery() throws IOException {
		multicastLock.release();
		jmdns.removeServiceListener(SERVICE_TYPE, this);
		jmdns.close();
	}

	// JmDNS resolves each service that a listener is added for
	@Override
	public void serviceAdded(ServiceEvent event) {
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
	}

	// JmDNS may resolve a device again; only its first resolution is handed on
	@Override
	public synchronized void serviceResolved(ServiceEvent event) {
		ServiceInfo info = event.getInfo();
		if (!resolved.add(info.getQualifiedName())) {
			return;
		}
		try {
			callback.onDeviceResolved(new JSONObject().put("name", info.getName())
					.put("host", info.getHostAddresses()[0]).put("port", info.getPort()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
