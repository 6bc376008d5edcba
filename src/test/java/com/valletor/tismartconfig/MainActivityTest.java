package com.valletor.tismartconfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;
import com.integrity_project.smartconfiglib.SmartConfig;
import com.valletor.tismartconfig.utils.MDnsHelper;
import java.net.*;
import java.time.Duration;
import java.util.*;
import javax.jmdns.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final Context app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private Button btn;
	private final DhcpInfo dhcp = new DhcpInfo();

	@Before
	public void setUp() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setInetAddress(loopback);
		dhcp.gateway = 0x0100007f;
		ShadowWifiManager wifi = shadowOf(app.getSystemService(WifiManager.class));
		wifi.setConnectionInfo(info);
		wifi.setDhcpInfo(dhcp);
		connect(ConnectivityManager.TYPE_WIFI);
		activity = Robolectric.setupActivity(MainActivity.class);
		btn = activity.findViewById(R.id.btn_start);
		shadowOf(activity).setCurrentFocus(view(R.id.et_password));
	}

	private void connect(int type) {
		shadowOf(app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()).setConnectionType(type);
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void opensWithItsViews() {
		assertNotNull(activity.findViewById(R.id.rl_main));
		assertEquals("Start", btn.getText().toString());
	}

	@Test
	public void connectivityChangeFillsTheWifiNameWithoutQuotes() {
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the queued broadcast on the main looper before the field is checked.
		shadowOf(getMainLooper()).idle();
		assertEquals("home", view(R.id.et_ssid).getText().toString());
	}

	@Test
	public void startNeedsWifiAndAnSsid() {
		// Without Wi-Fi the click asks for Wi-Fi. With Wi-Fi but an empty SSID field it asks for
		// an SSID. Either way the run does not start.
		connect(ConnectivityManager.TYPE_MOBILE);
		btn.performClick();
		assertEquals(activity.getString(R.string.please_connect_wifi), ShadowToast.getTextOfLatestToast());
		connect(ConnectivityManager.TYPE_WIFI);
		btn.performClick();
		assertEquals(activity.getString(R.string.input_ssid), ShadowToast.getTextOfLatestToast());
		assertEquals("Start", btn.getText().toString());
	}

	@Test
	public void tapOnTheBackgroundHidesTheKeyboard() {
		InputMethodManager imm = app.getSystemService(InputMethodManager.class);
		imm.showSoftInput(view(R.id.et_password), 0);
		activity.findViewById(R.id.rl_main).performClick();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void runSendsTheSettingsUntilCancelledOrTimedOut() throws Exception {
		view(R.id.et_ssid).setText("home");
		view(R.id.et_password).setText("secret");
		btn.performClick();
		assertEquals("Cancel", btn.getText().toString());
		// (?s) lets .* span the binary length bytes between the fields of the datagram.
		assertTrue(receive().matches("(?s).*home.*secret.*"));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second after the start the timer shows 39.
		assertEquals(activity.getString(R.string.text_count_down, 39), view(R.id.tv_timer).getText().toString());
		btn.performClick();
		assertEquals(activity.getString(R.string.canceling), btn.getText().toString());
		// The button stays disabled until cancelling finishes, so this polls. The null receive
		// then shows that sending stopped.
		waitForStart();
		assertNull(receive());
		btn.performClick();
		// Idling 40 seconds lets the countdown run out, which ends the run just as a cancel does.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
		waitForStart();
		dhcp.gateway = 0;
		btn.performClick();
		assertEquals("Start", btn.getText().toString());
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	private String receive() throws Exception {
		try (DatagramSocket device = new DatagramSocket(SmartConfig.PORT, loopback)) {
			// A one-second timeout returns null, meaning nothing was sent.
			device.setSoTimeout(1000);
			DatagramPacket packet = new DatagramPacket(new byte[256], 256);
			device.receive(packet);
			return new String(packet.getData(), 0, packet.getLength());
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	private void waitForStart() throws InterruptedException {
		assertFalse(btn.isEnabled());
		// Polls for up to 400 × 50 ms = 20 s, idling the looper each round so work posted to the
		// main thread runs.
		for (int i = 0; i < 400 && !btn.isEnabled(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals("Start", btn.getText().toString());
		assertTrue(btn.isEnabled());
	}

	@Test
	public void discoveryHandsOnEachDeviceOnceUntilStopped() throws Exception {
		// A Vector, because the callback runs on JmDNS threads.
		List<String> devices = new Vector<>();
		MDnsHelper helper = new MDnsHelper();
		helper.init(activity, device -> devices.add(device.toString()));
		JmDNS network = JmDNS.create(loopback);
		network.registerService(ServiceInfo.create(MDnsHelper.SERVICE_TYPE, "lamp", 4000, "on"));
		network.registerService(ServiceInfo.create(MDnsHelper.SERVICE_TYPE, "plug", 4001, "on"));
		helper.startDiscovery();
		// Waits up to 150 × 100 ms = 15 s for both devices. The extra second lets any repeated
		// resolution show up as a duplicate.
		for (int i = 0; i < 150 && devices.size() < 2; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		helper.stopDiscovery();
		// Registered after stopping, so "fan" must not be reported even after six seconds.
		network.registerService(ServiceInfo.create(MDnsHelper.SERVICE_TYPE, "fan", 4002, "on"));
		Thread.sleep(6000);
		network.close();
		// Sorted because the order of resolution across JmDNS threads varies.
		Collections.sort(devices);
		assertEquals("[{\"name\":\"lamp\",\"host\":\"127.0.0.1\",\"port\":4000}, "
				+ "{\"name\":\"plug\",\"host\":\"127.0.0.1\",\"port\":4001}]", devices.toString());
	}
}
