/*
 * Tests `WifiActivity`'s setup over the outlet's hotspot. The phone reports being connected to the
 * default SSID, and the scan lists that network and a WPA2 network "Home". Picking "Home" with a
 * password makes the activity send AT commands over UDP to a `HotspotOutlet` at `HOST` and
 * `Constants.PORT`. The hotspot's callback records the SSID and key it was given and adds an
 * outlet with `UID` to `lan`. The first test then reaches that outlet with the app's own query-all
 * broadcast.
 */
package com.zenlavex.smartpoint.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavex.smartpoint.Phone;
import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.activity.SmartConfigNew;
import com.zenlavex.smartpoint.ap.net.RetryUdpBroadcast;
import com.zenlavex.smartpoint.ap.util.Constants;
import standin.HotspotOutlet;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.OutletStandIn;

/** The home network picked on the outlet's hotspot reaches the outlet, which then joins the LAN. */
@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
	private static final String HOST = System.getProperty("smartpoint.ap", "127.0.0.4");
	/**
	 * 24 hex digits, the 12 uid bytes that the discovery reply carries at offsets 7 to 18.
	 */
	private static final String UID = "ACCF239AB2F0202020202020";
	private final Context context = RuntimeEnvironment.getApplication();
	private final OutletStandIn lan = new OutletStandIn();
	/**
	 * One "ssid/key" entry each time the hotspot's callback runs.
	 */
	private final List<String> joined = new ArrayList<String>();
	private HotspotOutlet hotspot;

	@Before
	public void setUp() throws Exception {
		System.setProperty("smartpoint.ap", HOST);
		// The connection info and the scan are built from the same resource string, so the app
		// sees itself on the outlet's hotspot.
		Constants.DEFAULT_SSID = context.getString(R.string.default_ssid);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(Constants.DEFAULT_SSID);
		shadowOf(wifi).setConnectionInfo(info);
		// The open hotspot at -40 dBm and the WPA2 network "Home" at -60 dBm.
		shadowOf(wifi).setScanResults(Arrays.asList(network(Constants.DEFAULT_SSID, "[ESS]", -40),
				network("Home", "[WPA2-PSK-CCMP][ESS]", -60)));
		lan.start();
		// The callback adds the outlet to `lan` so it answers discovery, as a real outlet joining
		// the LAN would.
		hotspot = new HotspotOutlet(HOST, Constants.PORT, (ssid, key) -> {
			joined.add(ssid + "/" + key);
			lan.add(UID, "000102030405060708090A0B", "remote", "Hotspot outlet");
		});
	}

	@After
	public void tearDown() {
		hotspot.close();
		lan.stop();
	}

	@Test
	public void pickedNetworkReachesTheOutletWhichThenAnswersDiscovery() throws Exception {
		WifiActivity activity = open();
		// Connected to the default SSID, the activity must open showing the connected-to-AP text.
		assertEquals(context.getString(R.string.connected_ap), text(activity, R.id.textView1));
		pick(activity, "Home", "secret123");
		assertTrue("no reboot_2_sta", Phone.waitFor(() -> context.getString(R.string.reboot_2_sta)
				.equals(text(activity, R.id.textView1)), 20000));
		// Order matters: enter command mode, SSID, key with its auth type, station mode, then
		// reset.
		assertEquals(Arrays.asList("AT+CMD", "AT+SSID=Home", "AT+KEY=PSK,secret123", "AT+MODE=STA", "AT+RESET"),
				hotspot.received);
		assertEquals(Arrays.asList("Home/secret123"), joined);

		try (DatagramSocket socket = new DatagramSocket()) {
			// The app's own query-all command, sent to the address in `smartpoint.broadcast` on
			// the outlet port.
			byte[] qa = CmdUtil.getQueryAllOutletBrodcastCmd();
			socket.setSoTimeout(3000);
			socket.send(new DatagramPacket(qa, qa.length,
					InetAddress.getByName(System.getProperty("smartpoint.broadcast")), OutletStandIn.PORT));
			DatagramPacket reply = new DatagramPacket(new byte[512], 512);
			socket.receive(reply);
			// Bytes 4 and 5 carry the command name; bytes 7 to 18 carry the uid.
			assertEquals("qa", new String(reply.getData(), 4, 2, "US-ASCII"));
			assertEquals(UID, StringUtil.bytesToHexString(reply.getData(), 7, 12));
		}
	}

	@Test
	public void emptyPasswordShowsPwdNullAndSendsNothing() throws Exception {
		// An empty password must be refused with a toast.
		pick(open(), "Home", "");
		assertEquals(context.getString(R.string.pwd_null), ShadowToast.getTextOfLatestToast());
		// 500 ms gives any stray packet time to reach the hotspot before checking that none came.
		Thread.sleep(500);
		assertTrue(hotspot.received.isEmpty());
	}

	@Test
	public void retryBroadcastSendsEachCommandInTurnAndHandsOnTheAnswers() {
		List<String> answers = new ArrayList<String>();
		// Collects the text of every answer handed to `onReceived`.
		RetryUdpBroadcast retry = new RetryUdpBroadcast() {
			@Override
			public void onReceived(List<DatagramPacket> packets) {
				for (DatagramPacket p : packets) {
					answers.add(new String(p.getData(), 0, p.getLength()));
				}
			}
		};
		retry.send("AT+CMD");
		retry.send("AT+SSID=Home");
		// Idling the main looper lets the queued sends and their answers complete before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		// Both commands arrive in the order sent, and each gets one "OK".
		assertEquals(Arrays.asList("AT+CMD", "AT+SSID=Home"), hotspot.received);
		assertEquals(Arrays.asList("OK", "OK"), answers);
	}

	/** WifiActivity as SmartConfigNew's save button opens it. */
	private WifiActivity open() {
		// `save(null)` on a fully set-up `SmartConfigNew` starts `WifiActivity`, which
		// `Phone.startNext` then brings up.
		SmartConfigNew config = Robolectric.buildActivity(SmartConfigNew.class).setup().get();
		config.save(null);
		return (WifiActivity) Phone.startNext(config, WifiActivity.class);
	}

	/** Taps the network's row, types the password and confirms. */
	private static void pick(WifiActivity activity, String ssid, String password) {
		ListView list = (ListView) activity.findViewById(R.id.wifiless_lv);
		int row = 0;
		// Walks the scan rows until the SSID matches; the chosen row's view is then passed to the
		// click.
		while (!ssid.equals(((ScanResult) list.getItemAtPosition(row)).SSID)) {
			row++;
		}
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm button posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(WifiActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ScanResult network(String ssid, String capabilities, int level) {
		// Built directly, with only the SSID, capabilities and signal level the list needs.
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.capabilities = capabilities;
		r.level = level;
		return r;
	}
}
