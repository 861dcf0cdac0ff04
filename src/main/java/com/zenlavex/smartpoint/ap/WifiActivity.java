package com.zenlavex.smartpoint.ap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.ap.model.ATCommandListener;
import com.zenlavex.smartpoint.ap.model.NetworkProtocol;
import com.zenlavex.smartpoint.ap.net.UdpBroadcast;
import com.zenlavex.smartpoint.ap.util.Constants;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Setup through the outlet's own hotspot (Constants.DEFAULT_SSID), which the user has joined the phone to: the
 * screen tells whether the phone is on it, lists the Wi-Fi networks in range, takes the home network picked and
 * its password, and hands them to the outlet, which restarts into that network, where the search finds it.
 * <p>
 * The outlet takes these AT commands (this app's own), each one UDP datagram (UdpBroadcast) that it answers with
 * "OK", or "ERROR" when it refuses; a step unanswered or refused ends the setup with a message:
 * <pre>
 * AT+CMD                    enter command mode
 * AT+SSID=&lt;ssid&gt;           the network to join (the rest of the text)
 * AT+KEY=&lt;security&gt;,&lt;key&gt;  its security (NONE, WEP, PSK, EAP) and key (the rest of the text)
 * AT+MODE=STA               join that network as a station from the next start
 * AT+RESET                  restart
 * </pre>
 */
public class WifiActivity extends Activity implements ATCommandListener, AdapterView.OnItemClickListener {
	private static final String OK = "OK";
	private static final String[] SECURITY = {"NONE", "WEP", "PSK", "EAP"};
	/**
	 * calculateSignalLevel is asked for OPEN.length levels, so LOCKED and R.array.wifi_signal need
	 * at least as many entries.
	 */
	private static final int[] OPEN = {R.drawable.ic_wifi_signal_1, R.drawable.ic_wifi_signal_2,
			R.drawable.ic_wifi_signal_3, R.drawable.ic_wifi_signal_4};
	private static final int[] LOCKED = {R.drawable.ic_wifi_lock_signal_1, R.drawable.ic_wifi_lock_signal_2,
			R.drawable.ic_wifi_lock_signal_3, R.drawable.ic_wifi_lock_signal_4};
	private WifiManager wifi;
	private TextView status_tv;
	/**
	 * The adapter's backing list. refresh changes it in place and then calls notifyDataSetChanged.
	 */
	private final List<ScanResult> results = new ArrayList<ScanResult>();
	private ArrayAdapter<ScanResult> adapter;
	/** Set while the outlet is being set up and after, so no second setup starts. */
	private boolean busy;

	/**
	 * Registered in onResume and unregistered in onPause, so it refreshes only while the screen is
	 * in front.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ap);
		wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		status_tv = (TextView) findViewById(R.id.textView1);
		adapter = new ArrayAdapter<ScanResult>(this, R.layout.wireless_list_item, results) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.wireless_list_item, parent, false);
				}
				bind(view, getItem(position));
				return view;
			}
		};
		ListView wifiless_lv = (ListView) findViewById(R.id.wifiless_lv);
		wifiless_lv.setAdapter(adapter);
		wifiless_lv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(receiver, filter);
		// Fresh results come later by broadcast. The refresh right after shows the ones already
		// cached.
		wifi.startScan();
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/** Tells whether the phone is on the outlet's hotspot; lists the networks in range, one row a name, strongest first. */
	private void refresh() {
		// During and after a setup, the status line keeps R.string.reset_wait.
		if (!busy) {
			status_tv.setText(onHotspot() ? R.string.connected_ap : R.string.ap_not_find);
		}
		results.clear();
		List<ScanResult> scan = wifi.getScanResults();
		for (ScanResult r : scan == null ? Collections.<ScanResult>emptyList() : scan) {
			int i = indexOf(r.SSID);
			// Empty names are skipped. Of several networks with one name, only the strongest is
			// kept.
			if (r.SSID == null || r.SSID.length() == 0 || i >= 0 && results.get(i).level >= r.level) {
				continue;
			}
			if (i >= 0) {
				results.remove(i);
			}
			results.add(r);
		}
		// level is in dBm and higher is stronger, so b - a sorts strongest first, e.g. -40 before
		// -70.
		Collections.sort(results, (a, b) -> b.level - a.level);
		adapter.notifyDataSetChanged();
	}

	private int indexOf(String ssid) {
		for (int i = 0; i < results.size(); i++) {
			// refresh never adds a null SSID, so equals is never called on null.
			if (results.get(i).SSID.equals(ssid)) {
				return i;
			}
		}
		return -1;
	}

	/** The SSID the phone is on, without the quotes WifiInfo adds, or null. */
	private String currentSsid() {
		WifiInfo info = wifi.getConnectionInfo();
		return info == null || info.getSSID() == null ? null : info.getSSID().replace("\"", "");
	}

	private boolean onHotspot() {
		// Until DEFAULT_SSID is set, the phone never counts as on the hotspot.
		return Constants.DEFAULT_SSID != null && Constants.DEFAULT_SSID.equals(currentSsid());
	}

	/** 0 open, 1 WEP, 2 WPA/WPA2 PSK, 3 802.1x EAP: the index into SECURITY and R.array.wifi_security. */
	private static int security(ScanResult r) {
		String caps = r.capabilities == null ? "" : r.capabilities;
		// The checks run in this order, so capabilities naming both PSK and EAP give 2; e.g.
		// "[WPA2-PSK-CCMP][ESS]" gives 2.
		return caps.contains("WEP") ? 1 : caps.contains("PSK") ? 2 : caps.contains("EAP") ? 3 : 0;
	}

	/** A row: the name, the connection state (the connected one) or the signal, the security, the signal icon. */
	private void bind(View view, ScanResult r) {
		int security = security(r);
		// Gives 0 to 3, the index into OPEN, LOCKED and R.array.wifi_signal.
		int level = WifiManager.calculateSignalLevel(r.level, OPEN.length);
		String state = null;
		// Only the row of the network the phone is on shows its state. When Summary.get gives
		// null, the signal text is shown instead.
		if (r.SSID.equals(currentSsid())) {
			state = Summary.get(this, WifiInfo.getDetailedStateOf(wifi.getConnectionInfo().getSupplicantState()));
		}
		if (state == null) {
			state = getResources().getStringArray(R.array.wifi_signal)[level];
		}
		((TextView) view.findViewById(R.id.textView1)).setText(r.SSID);
		((TextView) view.findViewById(R.id.textView2)).setText(security == 0 ? state : getString(
				R.string.wifi_secured_with_status, state, getResources().getStringArray(R.array.wifi_security)[security]));
		((ImageView) view.findViewById(R.id.imageView1)).setImageResource((security == 0 ? OPEN : LOCKED)[level]);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ScanResult r = results.get(position);
		// A tap during or after a setup does nothing.
		if (busy) {
			return;
		}
		if (!onHotspot()) {
			toast(R.string.ap_not_find);
			return;
		}
		// The outlet's own hotspot cannot be the network it is sent to join.
		if (r.SSID.equals(Constants.DEFAULT_SSID)) {
			toast(R.string.pls_choose_ap);
			return;
		}
		final View form = getLayoutInflater().inflate(R.layout.scan_result_password, null);
		new AlertDialog.Builder(this).setTitle(r.SSID).setView(form)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText password = (EditText) form.findViewById(R.id.editText1);
						// The security comes from the scan result; the user never picks it.
						confirm(r.SSID, security(r), password.getText().toString());
					}
				}).show();
	}

	/** Checks the password (none needed for an open network) and sets up the outlet on a thread of its own. */
	private void confirm(final String ssid, final int security, final String key) {
		if (security != 0 && key.length() == 0) {
			toast(R.string.pwd_null);
			return;
		}
		// a WEP key is 5 or 13 characters, or 10 or 26 hex digits
		int n = key.length();
		// && binds tighter than ||, so the hex check applies only to lengths 10 and 26.
		if (security == 1 && !(n == 5 || n == 13 || (n == 10 || n == 26) && key.matches("[0-9A-Fa-f]+"))) {
			toast(R.string.wep_password_invalid);
			return;
		}
		// Set on the UI thread before the thread starts, so a second tap is ignored. Only fail
		// clears it.
		busy = true;
		status_tv.setText(R.string.reset_wait);
		// ask blocks for up to UdpBroadcast.TIMEOUT a step, so the exchange runs off the UI
		// thread.
		new Thread("WifiActivity") {
			@Override
			public void run() {
				setUp(ssid, security, key);
			}
		}.start();
	}

	/** The AT command exchange (see the class comment); each step waits for the outlet's answer. */
	private void setUp(String ssid, int security, String key) {
		String reply = ask("AT+CMD");
		onEnterCMDMode(OK.equals(reply));
		// Without command mode, none of the later commands is sent.
		if (!OK.equals(reply)) {
			return;
		}
		// The order is SSID, KEY, then MODE, e.g. "AT+KEY=WEP,12345". The first answer other than
		// OK stops here, and onResponse has already shown why.
		for (String command : new String[] {"AT+SSID=" + ssid, "AT+KEY=" + SECURITY[security] + "," + key, "AT+MODE=STA"}) {
			reply = ask(command);
			onResponse(reply);
			if (!OK.equals(reply)) {
				return;
			}
		}
		// No answer to AT+RESET counts as a timeout; any answer goes to onReset.
		reply = ask("AT+RESET");
		if (reply == null) {
			onResponse(null);
		} else {
			onReset(OK.equals(reply));
		}
	}

	/** Sends one command and waits for the answer: its text, or null when none came in UdpBroadcast.TIMEOUT. */
	private String ask(String command) {
		// A one-element array lets the callback on the UdpBroadcast thread hand back the reply.
		// countDown before await makes that write visible here.
		final String[] reply = new String[1];
		final CountDownLatch answered = new CountDownLatch(1);
		new UdpBroadcast() {
			@Override
			public void onReceived(List<DatagramPacket> datagramPackets) {
				// An empty list, from a timeout or a send error, leaves the reply null.
				if (!datagramPackets.isEmpty()) {
					DatagramPacket p = datagramPackets.get(0);
					// trim drops spaces and line ends, so "OK\r\n" equals OK.
					reply[0] = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8).trim();
				}
				answered.countDown();
			}
		}.send(command);
		try {
			// UdpBroadcast calls onReceived after a reply, a timeout or an IOException alike, and
			// that ends this wait.
			answered.await();
		} catch (InterruptedException e) {
			// An interrupt counts as no answer.
			return null;
		}
		return reply[0];
	}

	@Override
	public void onEnterCMDMode(boolean isSuccess) {
		// These callbacks run on the setup thread; fail moves the work to the UI thread.
		if (!isSuccess) {
			fail(R.string.enter_cmd_mode_failed);
		}
	}

	@Override
	public void onResponse(String data) {
		if (data == null) {
			fail(R.string.response_time_out);
		} else if (!OK.equals(data)) {
			fail(R.string.response_failed);
		}
	}

	@Override
	public void onReset(final boolean isSuccess) {
		// On success the screen changes to R.layout.reboot2sta, and busy stays set.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSuccess) {
					setContentView(R.layout.reboot2sta);
				} else {
					fail(R.string.response_failed);
				}
			}
		});
	}

	/** Not steps of this setup. */
	@Override
	public void onResponseOfSendFile(String data) {
	}

	@Override
	public void onSendFile(boolean isSuccess) {
	}

	@Override
	public void onExitCMDMode(boolean isSuccess, NetworkProtocol networkProtocol) {
	}

	@Override
	public void onReload(boolean isSuccess) {
	}

	/** Ends a failed setup: shows why and lets the user pick again. */
	private void fail(final int message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// busy is read and set only on the UI thread.
				busy = false;
				refresh();
				toast(message);
			}
		});
	}

	private void toast(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
