/*
 * Stand-in for the SmartConfig library: it sends the settings to the gateway in UDP datagrams.
 */
package com.integrity_project.smartconfiglib;

import java.io.ByteArrayOutputStream;
import java.net.*;

/**
 * Packs the SSID, passphrase, device name and free data as length-prefixed fields, then resends
 * them in one UDP datagram to the gateway's port every 100 ms until stopped. The encryption key
 * and flags are ignored.
 */
public class SmartConfig {
	public static final int PORT = 5678;

	private final SmartConfigListener listener;
	private final InetAddress gateway;
	private final byte[] settings;
	private volatile boolean transmitting;
	private Thread sender;

	public SmartConfig(SmartConfigListener listener, byte[] freeData, String passphrase, byte[] encryptionKey,
			String gatewayIp, String ssid, byte flags, String deviceName) throws Exception {
		this.listener = listener;
		gateway = InetAddress.getByName(gatewayIp);
		if (gateway.isAnyLocalAddress()) {
			throw new SocketException("No gateway");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] field : new byte[][] { ssid.getBytes("UTF-8"), passphrase.getBytes("UTF-8"), deviceName.getBytes("UTF-8"), freeData }) {
			out.write(field.length);
			out.write(field);
		}
		settings = out.toByteArray();
	}

	public void transmitSettings() {
		transmitting = true;
		sender = new Thread() {
			public void run() {
				try (DatagramSocket socket = new DatagramSocket()) {
					while (transmitting) {
						socket.send(new DatagramPacket(settings, settings.length, gateway, PORT));
						Thread.sleep(100);
					}
				} catch (Exception e) {
					if (transmitting) {
						listener.onSmartConfigEvent(SmartConfigListener.SmtCfgEvent.SEND_FAILED, e);
					}
				}
			}
		};
		sender.start();
	}

	public void stopTransmitting() throws InterruptedException {
		transmitting = false;
		sender.interrupt();
		sender.join();
	}
}
