/*
 * Tests the device tab's switching, how outlet and server packets change what the app shows and
 * stores, the service's background threads, and the back-key exit. Most tests enter through
 * openDeviceTab, which launches the Home rule's app and keeps its BaseActivity and DeviceActivity.
 * Results are read from the drawable on ctrl_iv or on strip icons via Home.image, from the lamp's
 * relay and command counts, and from the stored status, where 1 follows on and 2 follows offline.
 * Threads are found by scanning every live thread or through Phone.heartbeats, and each wait is
 * bounded by a Phone.waitFor limit.
 */
package com.zenlavex.smartpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavex.smartpoint.activity.BaseActivity;
import com.zenlavex.smartpoint.activity.DeviceActivity;
import com.zenlavex.smartpoint.activity.LoadActivity;
import com.zenlavex.smartpoint.activity.MoreActivity;
import com.zenlavex.smartpoint.activity.RuleActivity;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import standin.OutletStandIn;

/** The device tab switching the outlet, what reaches the app in the background, and the exit. */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {
	@Rule
	public final Home home = new Home();
	private BaseActivity base;
	private DeviceActivity device;

	private void openDeviceTab() {
		home.launch();
		base = home.base;
		device = home.device;
	}

	/**
	 * Polls for up to 5 s until ctrl_iv shows the given drawable id.
	 */
	private boolean showsImage(int drawable) {
		return Phone.waitFor(() -> Home.image(device.findViewById(R.id.ctrl_iv)) == drawable, 5000);
	}

	@Test
	public void theBigButtonSwitchesTheOutletOn() {
		openDeviceTab();
		Home.touch(device.findViewById(R.id.ctrl_iv));
		assertTrue(showsImage(R.drawable.on));
		assertEquals(1, home.lamp.relay());
		assertEquals(1, Home.stored(Home.UID).getStatus());
	}

	@Test
	public void switchingAnOutletThatIsGoneFailsAfterTheReconnect() {
		openDeviceTab();
		home.lamp.setOnline(false);
		int queries = home.lamp.count("qg");
		Home.touch(device.findViewById(R.id.ctrl_iv));
		// With the lamp offline, the touch must end in ctrl_fail after at least one more qg, and
		// the relay stays at 0.
		assertTrue(Home.toasted(R.string.ctrl_fail, 15000));
		assertTrue(home.lamp.count("qg") > queries);
		assertEquals(0, home.lamp.relay());
	}

	@Test
	public void anOutletThatLogsInButNeverSwitchesFailsAfterOneReconnect() {
		openDeviceTab();
		home.lamp.ignore("dc");
		int logins = home.lamp.count("cl");
		Home.touch(device.findViewById(R.id.ctrl_iv));
		assertTrue(Home.toasted(R.string.ctrl_fail, 15000));
		// The ignored dc must end in ctrl_fail after exactly one more cl.
		assertEquals(logins + 1, home.lamp.count("cl"));
	}

	@Test
	public void anotherOutletReportedOfflineShowsOfflineInTheStrip() {
		OutletStandIn.Outlet fan = home.addFan(); // stored first: the lamp, second of two, is the current outlet
		openDeviceTab();
		// The strip's child at index 2 carries the tag Home.FAN + "|2". Its image must turn to
		// offline_blub_s after the sf.
		View icon = ((ViewGroup) device.findViewById(R.id.selectDevice_ll)).getChildAt(2);
		assertEquals(Home.FAN + "|2", icon.getTag());
		fan.setRelay(2); // an sf state of 2 shows as offline
		home.outlets.sendSf(Home.FAN);
		assertTrue(Phone.waitFor(() -> Home.image(icon) == R.drawable.offline_blub_s, 5000));
	}

	@Test
	public void theUpdateCheckThreadEndsWithTheDeviceTab() {
		openDeviceTab();
		// Live UpdateThreads are counted before a second device tab is built. Destroying that tab
		// must bring the count back within 3 s.
		int running = updateThreads();
		ActivityController<DeviceActivity> tab = Robolectric.buildActivity(DeviceActivity.class).setup();
		Phone.idle(500);
		tab.destroy();
		assertTrue(Phone.waitFor(() -> updateThreads() == running, 3000));
	}

	private static int updateThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts a thread only if it is a DeviceActivity.UpdateThread and is alive at the
			// moment of the scan.
			n += t instanceof DeviceActivity.UpdateThread && t.isAlive() ? 1 : 0;
		}
		return n;
	}

	@Test
	public void anOutletSwitchedByHandShowsOnTheDeviceTab() {
		openDeviceTab();
		home.lamp.setRelay(1);
		home.outlets.sendSf(Home.UID);
		assertTrue(showsImage(R.drawable.on));
		assertEquals(1, Home.stored(Home.UID).getStatus());
	}

	@Test
	public void theServerReportingTheOutletOfflineMarksIt() {
		openDeviceTab();
		home.outlets.sendDn(Home.UID, false);
		// A dn for the lamp with false shows the offline image and stores status 2.
		assertTrue(showsImage(R.drawable.offline));
		assertEquals(2, Home.stored(Home.UID).getStatus());
	}

	@Test
	public void aServerDnDuringTheSplashLeavesLaterPacketsComing() throws InterruptedException {
		Home.store(Home.UID, Home.LOCAL, Home.REMOTE);
		home.addFan();
		Phone.network(ConnectivityManager.TYPE_WIFI);
		Phone.skipGuide();
		Phone.startServices(Robolectric.buildActivity(LoadActivity.class).setup().get());
		Thread.sleep(300); // the service's receive threads start
		home.outlets.sendDn(Home.FAN, false);
		home.lamp.setRelay(1);
		home.outlets.sendSf(Home.UID);
		// the splash waits on the main looper, which stays still: only the receive threads run
		for (int i = 0; i < 100 && Home.stored(Home.UID).getStatus() != 1; i++) {
			// Polls at most 100 times at 30 ms, about 3 s, until the lamp's sf has been stored.
			Thread.sleep(30);
		}
		// The fan's dn, sent first, must be stored, and it must not stop the lamp's later sf from
		// being stored as well.
		assertEquals(2, Home.stored(Home.FAN).getStatus());
		assertEquals(1, Home.stored(Home.UID).getStatus());
	}

	@Test
	public void theHeartbeatReachesEachOutlet() {
		OutletStandIn.Outlet fan = home.addFan();
		openDeviceTab();
		// the heartbeat thread sleeps 30 s between rounds: wake it instead of waiting
		for (Thread t : Phone.heartbeats()) {
			t.interrupt();
		}
		// Both the lamp and the fan must get at least one hb.
		assertTrue(Phone.waitFor(() -> home.lamp.count("hb") >= 1 && fan.count("hb") >= 1, 5000));
	}

	@Test
	public void aSecondHeartbeatStartLeavesOneHeartbeatThread() {
		openDeviceTab();
		Thread first = Phone.heartbeats().get(0);
		// Afterwards exactly one heartbeat thread must run, and it must not be the first, so a
		// second start replaces the old thread rather than adding one.
		BroadcastUtil.sendBroadcast(Home.app(), 1, 256, Constant.mina_action); // as the login's end does
		Phone.idle(200);
		assertTrue(Phone.waitFor(() -> Phone.heartbeats().size() == 1 && !Phone.heartbeats().contains(first), 5000));
	}

	@Test
	public void theServiceEndingWhileTheHeartbeatSleepsEndsItQuietly() throws InterruptedException {
		openDeviceTab();
		Thread heartbeat = Phone.heartbeats().get(0);
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Collects anything the heartbeat thread throws after the service controller Phone keeps
		// under mina is destroyed and the field is cleared. join waits up to 3 s, and the list
		// must then be empty.
		heartbeat.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
		((ServiceController<?>) Phone.get(Phone.class, "mina")).destroy();
		Phone.set(Phone.class, "mina", null);
		heartbeat.interrupt(); // its 30 s sleep ends
		heartbeat.join(3000);
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void aNetworkChangeReconnectsTheOutlets() {
		openDeviceTab();
		int queries = home.lamp.count("qg");
		// the first connectivity broadcast after registering is taken as the sticky one and ignored
		Home.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The 2.5 s idle separates the ignored broadcast from the one that must bring a new qg and
		// a second cl.
		Phone.idle(2500);
		Home.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Phone.waitFor(() -> home.lamp.count("qg") > queries && home.lamp.count("cl") >= 2, 8000));
	}

	@Test
	public void theScreenTurningOnReconnectsTheOutlets() {
		openDeviceTab();
		Home.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(Phone.waitFor(() -> home.lamp.count("qg") >= 2 && home.lamp.count("cl") >= 2, 8000));
	}

	@Test
	public void offWifiAReconnectSendsALostLoginAgainToTheServer() {
		home.launch(ConnectivityManager.TYPE_MOBILE);
		home.lamp.answerNext("cl", -1, -1); // the login and its resend
		int logins = home.lamp.count("server:cl");
		Home.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Off Wi-Fi, the unanswered login and its resend must be followed by at least two more
		// server:cl, while the lamp's direct cl count stays 0.
		assertTrue(Phone.waitFor(() -> home.lamp.count("server:cl") >= logins + 2, 8000));
		assertEquals(0, home.lamp.count("cl"));
	}

	@Test
	public void backTwiceOnTheOtherTabsFinishesThem() {
		openDeviceTab();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		for (Activity tab : new Activity[] {Phone.start(RuleActivity.class), Phone.start(MoreActivity.class)}) {
			// The first back press on RuleActivity and MoreActivity is handled, and the second
			// must finish the tab.
			assertTrue(tab.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			tab.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertTrue(tab.getClass().getSimpleName(), tab.isFinishing());
		}
	}

	@Test
	public void backTwiceLogsOutAndStopsTheService() {
		openDeviceTab();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(device.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(Home.toasted(R.string.exitToast, 1000));
		// The first back press is handled and shows exitToast; the second is not handled by the
		// device tab.
		assertFalse(device.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// not handled by the tab, the key goes on to the tab host, which closes
		base.dispatchKeyEvent(back);
		base.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(base.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// This manager lets every permission through and turns System.exit into a
		// SecurityException carrying the status, so the exit from onDestroy is caught instead of
		// ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		String exit = null;
		try {
			// callActivityOnDestroy runs base's onDestroy, which must call System.exit(0). The
			// previous security manager is put back in finally.
			new Instrumentation().callActivityOnDestroy(base);
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals("System.exit(0)", exit);
		// Destroying base must also have stopped MinaService and sent exactly one lt to the lamp.
		assertEquals(MinaService.class.getName(), shadowOf(base).getNextStoppedService().getComponent().getClassName());
		assertTrue(Phone.waitFor(() -> home.lamp.count("lt") == 1, 3000));
	}
}
