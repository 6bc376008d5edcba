/*
 * Sends the Wi-Fi name and password entered on screen through the SmartConfig library, then runs a
 * countdown and mDNS discovery on a background thread. The button's label holds the state: when it
 * reads the start text a tap begins configuration, and any other label cancels. The countdown ends
 * through onFinish, either when time runs out or from cancel(). onFinish calls stopConfig, which
 * stops transmission and discovery on a worker thread and then broadcasts CONFIG_STOPED. That
 * broadcast's receiver restores the button. A connectivity receiver refills the SSID field with
 * the current Wi-Fi name.
 */
package com.valletor.tismartconfig;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.integrity_project.smartconfiglib.SmartConfig;
import com.integrity_project.smartconfiglib.SmartConfigListener;
import com.valletor.tismartconfig.utils.MDnsCallbackInterface;
import com.valletor.tismartconfig.utils.MDnsHelper;
import com.valletor.tismartconfig.utils.NetworkUtil;
import com.valletor.tismartconfig.utils.SmartConfigConstants;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

	private EditText etSSID;
	private EditText etPassword;
	private TextView tvCountDown;
	private Button btn;

	byte[] freeData;
	SmartConfig smartConfig;
	SmartConfigListener smartConfigListener;
	MDnsHelper mDnsHelper;
	MDnsCallbackInterface mDnsCallback;
	private MyTimerCount mtc;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		etSSID = findViewById(R.id.et_ssid);
		etPassword = findViewById(R.id.et_password);
		
		tvCountDown = findViewById(R.id.tv_timer);
		
		btn = findViewById(R.id.btn_start);
		
		// MAIN_SCAN_TIME is 40000 ms, ticking every 1000 ms, so each attempt shows a 40-second
		// countdown; this one instance is restarted for every attempt.
		mtc = new MyTimerCount(SmartConfigConstants.MAIN_SCAN_TIME, 1000, tvCountDown, btn);
		
		// Fires on every connectivity change, so the SSID field follows the network the phone is
		// currently on.
		registerReceiver(networkChangeReceiver, new IntentFilter(SmartConfigConstants.NETWORK_CHANGE_BROADCAST_ACTION));
		
		// Re-enables the button once stopConfig's worker thread has finished; both receivers are
		// unregistered in onDestroy.
		registerReceiver(configStopedReceiver, new IntentFilter(SmartConfigConstants.CONFIG_STOPED));
		
		// The helper is set up once here; later attempts only call startDiscovery and
		// stopDiscovery on it.
		initMDns();
	}
	
	public void initMDns() {
		
		mDnsCallback = new MDnsCallbackInterface() {

			@Override
			public void onDeviceResolved(JSONObject deviceJSON) {
			}
		};
		mDnsHelper = new MDnsHelper();

		mDnsHelper.init(this, mDnsCallback);

	}

	/**
	 * Builds the library object from the trimmed fields, the gateway address, a one-byte free-data
	 * value of 3 and a null encryption key. If construction or transmitSettings throws, scanning
	 * is never started, the label returns to start and the exception text is shown.
	 */
	public void startSmartConfig()  {
		
		String passwordKey = etPassword.getText().toString().trim();
		String SSID = etSSID.getText().toString().trim();

		String gateway = NetworkUtil.getGateway(this);

		byte[] paddedEncryptionKey = null;

		freeData = new byte[1];
		freeData[0] = 3;
		smartConfig = null;
		smartConfigListener = new SmartConfigListener() {
			
			@Override
			public void onSmartConfigEvent(SmtCfgEvent event, Exception e) {
				
			}
		};
		
		
		
		try {
			smartConfig = new SmartConfig(smartConfigListener, freeData, passwordKey, paddedEncryptionKey, gateway,SSID,
					(byte) 0x00, "");
			smartConfig.transmitSettings();
			
			scanForDevices();
			

		} catch (Exception e) {
			e.printStackTrace();
			btn.setText(R.string.start);
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The countdown starts on the calling thread, while discovery runs on its own thread so the
	 * screen stays responsive.
	 */
	private void scanForDevices() {
		// Start the scan countdown
		mtc.start();
		// start looking for Mdns
		
		new Thread(){
			public void run() {
				
				mDnsHelper.startDiscovery();
			};
			
		}.start();
		
		
	}
	
	
	/**
	 * The button stays disabled with the canceling label until the CONFIG_STOPED broadcast
	 * arrives. If stopTransmitting throws, stopDiscovery in the same try block is skipped.
	 */
	private void stopConfig() {
		
		
		btn.setText(getString(R.string.canceling));
		btn.setEnabled(false);
		
		new Thread(){
			public void run() {
				
				try {
					
					smartConfig.stopTransmitting();
					
					
					mDnsHelper.stopDiscovery();
					
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent whether or not the stops succeeded, so the button is re-enabled in every
				// case.
				sendBroadcast(new Intent(SmartConfigConstants.CONFIG_STOPED));
			}
		}.start();
		
		
	}
	
	
	
	private void hideInput() {
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(networkChangeReceiver);
		unregisterReceiver(configStopedReceiver);
	}

	@Override
	public void onClick(View v) {
		
		// Taps on the background layout only dismiss the keyboard.
		if (v.getId()==R.id.rl_main) {
			hideInput();
			return;
		}
		
		if (NetworkUtil.getConnectionStatus(this) != NetworkUtil.WIFI) {
			Toast.makeText(this, R.string.please_connect_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		if (btn.getText().equals(getString(R.string.start))) {
			
			String ssid = etSSID.getText().toString();
			if (ssid.isEmpty()) {
				Toast.makeText(this, R.string.input_ssid, Toast.LENGTH_LONG).show();
				return;
			}
			
			hideInput();
			
			btn.setText(getString(R.string.cancel));
			startSmartConfig();
		}else {
			cancel();
		}
		
		
		
		
		
		
	}

	
	/**
	 * Calling onFinish directly after cancel sends a manual cancel down the same stop path as an
	 * expired countdown.
	 */
	private void cancel() {
		
		btn.setText(getString(R.string.start));
		
		mtc.cancel();
		mtc.onFinish();
	}
	
	private class MyTimerCount extends CountDownTimer {

		private TextView tv;
		private Button btn;

		public MyTimerCount(long millisInFuture, long countDownInterval, TextView tv, Button btn) {
			super(millisInFuture, countDownInterval);
			this.tv = tv;
			this.btn = btn;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 39500 ms left shows 39.
			int secs = (int) (millisUntilFinished / 1000);
			tv.setText(getString(R.string.text_count_down, secs));
		}

		@Override
		public void onFinish() {
			tv.setText("");
			btn.setText(R.string.start);
			stopConfig();
			
		}
	}
	
	
	BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			etSSID.setText(NetworkUtil.getWifiName(MainActivity.this));
		}
	};

	
	BroadcastReceiver configStopedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			btn.setText(R.string.start);
			btn.setEnabled(true);
		}
	};
	
	
}
