/*
 * Tests how the app finds outlets and reads their tables. Each test works through the `home` rule,
 * which holds an outlet called the lamp (uid `Home.UID`) and can add a fan. The start-up and
 * search tests launch the app, then compare the commands the lamp counted (such as the "cl" LAN
 * login) with what the DAOs hold afterwards. The other tests call a DAO or
 * `ReadTableManage.checkLosePackets` directly and check the shared database or the UDP packet that
 * goes out.
 */
package com.zenlavex.smartpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenlavex.smartpoint.activity.DeviceActivity;
import com.zenlavex.smartpoint.activity.SmartConfigNew;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.core.ReadTableManage;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.dao.OutletVersionDao;
import com.zenlavex.smartpoint.dao.TimingDao;
import com.zenlavex.smartpoint.db.DBHelper;
import com.zenlavex.smartpoint.mina.MinaService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The app finding the outlets and reading their tables: start-up sync, search, and through the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * A new `Home` for each test; the tests use it to launch the app, add or break outlets and
	 * read back what each outlet received.
	 */
	@Rule
	public final Home home = new Home();

	@Test
	public void startUpSyncReadsTheStoredOutletsTables() {
		// Timing 1 (08:30, week byte 0xC1) is placed on the lamp before launch, so only the
		// start-up table read can bring it into `TimingDao`.
		home.lamp.addTiming(1, 1, 2015, 3, 7, 8, 30, 0xC1);
		home.launch();
		assertNotNull(home.base);
		assertEquals(1, home.lamp.count("cl"));
		assertEquals("Lamp", Home.stored(Home.UID).getName());
		List<Timing> timings = new TimingDao(Home.app()).queryAllTimmingByUid(Home.UID);
		assertEquals(1, timings.size());
		assertEquals(8, timings.get(0).getHour());
		assertEquals(0xC1, timings.get(0).getWeek());
	}

	@Test
	public void startUpSyncGoesOnToTheNextOutletWhenOnesTablesTimeOut() {
		// `loseTables` leaves the fan's table reads unanswered, so a stored lamp proves the sync
		// moved past that timeout.
		home.addFan().loseTables(); // the fan is stored first and read first
		home.launch();
		assertEquals(1, home.lamp.count("cl"));
		assertEquals("Lamp", Home.stored(Home.UID).getName());
	}

	@Test
	public void searchGoesOnToTheNextOutletWhenOnesTablesTimeOut() {
		home.lamp.loseTables(); // of the two found, the search reads the lamp first
		home.outlets.add(Home.FAN, Home.LOCAL, Home.REMOTE, "Fan");
		searchFromAnEmptyApp();
		// The 20000 ms wait leaves room for the lamp's table read to time out before the fan is
		// read and stored.
		assertTrue(Home.toasted(R.string.find_success, 20000));
		assertEquals("Fan", Home.stored(Home.FAN).getName());
	}

	@Test
	public void searchFindsAndStoresANewOutletWithItsClock() {
		// The lamp's clock is offset by -7200 s, so a stored time within 60 s of `clock()` shows
		// the time came from the outlet, not the phone.
		home.lamp.setClockOffset(-7200);
		SmartConfigNew config = searchFromAnEmptyApp();
		assertTrue(Home.toasted(R.string.find_success, 20000));
		assertEquals("Lamp", Home.stored(Home.UID).getName());
		assertTrue(Math.abs(Home.stored(Home.UID).getTime() - home.lamp.clock()) < 60);
	}

	@Test
	public void searchWithNoOutletAnsweringOffersToTryAgain() {
		// With the lamp offline nothing answers the search, so the fail toast, the try-again label
		// and the visible button must appear, and no outlet row is written.
		home.lamp.setOnline(false);
		searchFromAnEmptyApp();
		assertTrue(Home.toasted(R.string.queryAllOutlet_fail, 20000));
		assertEquals(Home.app().getString(R.string.findAgain), ((TextView) Home.find(R.id.aboutFind)).getText().toString());
		assertEquals(View.VISIBLE, Home.find(R.id.del_yes_btn).getVisibility());
		assertNull(Home.stored(Home.UID));
	}

	@Test
	public void offWifiTheAppLogsInAndSwitchesThroughTheServer() {
		// On a mobile network the app must log in through the server ("server:cl") and never with
		// a direct "cl".
		home.launch(ConnectivityManager.TYPE_MOBILE);
		assertEquals(1, home.lamp.count("server:cl"));
		assertEquals(0, home.lamp.count("cl"));
		assertEquals("Lamp", Home.stored(Home.UID).getName());
		DeviceActivity device = home.device;
		// Tapping the switch icon must send one "dc" through the server, set the lamp's relay to 1
		// and turn the icon on within 8 s.
		Home.touch(device.findViewById(R.id.ctrl_iv));
		assertTrue(Phone.waitFor(() -> Home.image(device.findViewById(R.id.ctrl_iv)) == R.drawable.on, 8000));
		assertEquals(1, home.lamp.count("server:dc"));
		assertEquals(1, home.lamp.relay());
	}

	@Test
	public void aTableVersionUpdateChangesThatTableOnly() {
		Home.store(Home.UID, Home.LOCAL, Home.REMOTE);
		OutletVersionDao versions = new OutletVersionDao(Home.app());
		// Only table 3 of the lamp goes to version 7; table 2 keeping 0 shows the update is keyed
		// by both uid and table number.
		versions.updOutletVersion(Home.UID, 3, 7);
		assertEquals(7, versions.queryOutletVerionByUidAndTableNo(Home.UID, 3).getTableVersion());
		assertEquals(0, versions.queryOutletVerionByUidAndTableNo(Home.UID, 2).getTableVersion());
	}

	@Test
	public void aNewOutletFromDiscoveryLeavesTheSharedDatabaseOpen() {
		// The database is fetched before the DAO call so the check is on the very instance the DAO
		// shares.
		SQLiteDatabase db = DBHelper.getInstance(Home.app()).getWritableDatabase();
		new OutletDao(Home.app()).updOutlet(Home.FAN, Home.LOCAL, "SOC005", 0, 1, "127.0.0.1", 10000);
		assertTrue(db.isOpen());
	}

	@Test
	public void aBatchWithAnOutletWithoutAddressLeavesNoTransactionOpen() {
		// An outlet with only a uid set; `insSockets` must still end its transaction on such a
		// row.
		Outlet noAddress = new Outlet();
		noAddress.setUid(Home.FAN);
		new OutletDao(Home.app()).insSockets(Arrays.asList(noAddress));
		assertFalse(DBHelper.getInstance(Home.app()).getWritableDatabase().inTransaction());
	}

	/** The loss check of a table read whose tail has not come asks the outlet again for the table's version. */
	@Test
	public void theLossCheckAsksForTheTablesVersion() throws Exception {
		home.launch();
		// Table number to a map whose key 0 holds the table's version and whose other keys are the
		// packet numbers already received.
		HashMap<Integer, HashMap<Integer, Integer>> tables = new HashMap<Integer, HashMap<Integer, Integer>>();
		tables.put(3, new HashMap<Integer, Integer>());
		tables.get(3).put(0, 4); // version 4
		tables.get(3).put(1, 1); // packet 1 came, no tail yet
		try (DatagramSocket outlet = new DatagramSocket(null)) {
			// Reuse is set before `bind` so the socket can take `MinaService.udpPort` even if it
			// is already bound.
			outlet.setReuseAddress(true);
			outlet.bind(new InetSocketAddress("127.0.0.9", MinaService.udpPort));
			// A 3 s timeout makes `receive` fail the test instead of hanging if no request comes.
			outlet.setSoTimeout(3000);
			MinaService.outletUidToIpMap.put(Home.UID, "127.0.0.9");
			ReadTableManage.checkLosePackets(tables, null, new Handler(Looper.getMainLooper()), Home.UID);
			DatagramPacket rt = new DatagramPacket(new byte[64], 64);
			outlet.receive(rt);
			assertEquals(4, rt.getData()[24]); // packet 2 of table 3, version 4
		}
	}

	/**
	 * No `home.launch()` first, so the search starts with nothing stored: Wi-Fi, guide skipped,
	 * app launched, then the find button on `SmartConfigNew`.
	 */
	private SmartConfigNew searchFromAnEmptyApp() {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		Phone.skipGuide();
		Phone.launch();
		SmartConfigNew config = Phone.start(SmartConfigNew.class);
		config.findViewById(R.id.find_btn).performClick();
		return config;
	}
}
