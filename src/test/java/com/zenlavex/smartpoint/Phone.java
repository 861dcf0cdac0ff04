package com.zenlavex.smartpoint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlavex.smartpoint.activity.BaseActivity;
import com.zenlavex.smartpoint.activity.DeviceActivity;
import com.zenlavex.smartpoint.activity.LoadActivity;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.db.DBHelper;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.ToastUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of a phone that Robolectric leaves out, for the start runner and the tests, and no more:
 * the network state, MinaService created when the app starts it (Robolectric only records startService),
 * the tab's activity started when BaseActivity shows its tabs (Robolectric cannot start a TabHost's intent
 * content on SDK 35), and the end of the process between tests (the app keeps its state in static fields).
 */
public final class Phone {
	private static ServiceController<MinaService> mina;

	private Phone() {
	}

	/** Sets the active network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is "none": checkNet then gives -1.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Starts the app as the launcher does and lets the splash and the login run (their handlers wait 1.5 s,
	 * the outlets answer in real time) until BaseActivity shows. Returns it, or null if the app did not get
	 * there (the guide shows on first run: see {@link #skipGuide()}).
	 */
	public static BaseActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LoadActivity.class);
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class, launcher).setup().get();
		// The splash asks for MinaService, which Robolectric only records.
		startServices(load);
		// Up to 40 steps of 100 ms, 4 s of app time, enough for both 1.5 s handlers and the
		// outlets' answers.
		for (int i = 0; i < 40; i++) {
			idle(100);
			Intent next = shadowOf(load).getNextStartedActivity();
			if (next != null) {
				return Robolectric.buildActivity(BaseActivity.class, next).setup().get();
			}
		}
		return null;
	}

	/** Marks the first-run guide as seen, as LoadActivity does when it shows it. */
	public static void skipGuide() {
		RuntimeEnvironment.getApplication().getSharedPreferences("wiwo", Context.MODE_PRIVATE).edit()
				.putBoolean("isShowGuide", false).commit();
	}

	/** Creates the services that an activity asked for, as Android would. */
	public static void startServices(Activity activity) {
		Intent service;
		while ((service = shadowOf(activity).getNextStartedService()) != null) {
			// One MinaService per "process", as on Android. Other services are taken off the queue
			// and ignored.
			if (MinaService.class.getName().equals(service.getComponent().getClassName()) && mina == null) {
				// Start flags 0, start id 1.
				mina = Robolectric.buildService(MinaService.class, service).create().startCommand(0, 1);
			}
		}
	}

	/** Starts a tab's activity (or any activity) as its host would. */
	public static <T extends Activity> T start(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	/** Starts the activity an activity asked for last, with its intent. */
	public static Activity startNext(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Advances the app's clock by ms in small steps, giving its network threads real time to answer. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			// The last step is cut short: 120 ms runs as 50, 50, 20.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
			// The real sleep gives the network threads time to answer. idle(100) sleeps 10 ms of
			// real time.
			sleep(5);
		}
	}

	/** Idles the main looper (clock advancing) until the condition holds or realMs pass; returns it. */
	public static boolean waitFor(BooleanSupplier condition, long realMs) {
		long end = System.currentTimeMillis() + realMs;
		while (!condition.getAsBoolean()) {
			// The deadline is real time, not the app's clock.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		}
		return true;
	}

	/**
	 * Ends the app's "process": ends MinaService's heartbeat threads as the app's exit does, stops the service,
	 * closes its socket and clears the state the app and its libraries keep in static fields.
	 */
	public static void shutdown() {
		// Set first, so heartbeat threads woken by interrupt find the exit flag and end.
		WifiOutletApplication.getInstance().setExitApp(true);
		for (Thread t : heartbeats()) {
			t.interrupt();
			try {
				// Waits up to 3 s for each thread.
				t.join(3000);
			} catch (InterruptedException e) {
				// Keeps the interrupt for the caller.
				Thread.currentThread().interrupt();
			}
		}
		if (mina != null) {
			try {
				// destroy throws if the app has already stopped the service.
				mina.destroy();
			} catch (RuntimeException e) {
				// already destroyed by the app
			}
			mina = null;
		}
		// The socket is a static field and outlives the service. It is closed and cleared so the
		// next test's service opens its own.
		DatagramSocket server = (DatagramSocket) get(MinaService.class, "server");
		if (server != null) {
			server.close();
		}
		set(MinaService.class, "server", null);
		set(WifiOutletApplication.class, "instance", null);
		set(ToastUtil.class, "toast", null);
		set(LocalBroadcastManager.class, "mInstance", null);
		set(MinaService.class, "isFirstReceive", true);
		// Static fields back to the values a new process starts with.
		MinaService.isNetChangeReconnect = false;
		MinaService.outletUidToIpMap.clear();
		BaseActivity.currentTag = 0;
		DeviceActivity.cUid = null;
		// The helper is a singleton; closed and cleared so the next test opens its own.
		DBHelper db = (DBHelper) get(DBHelper.class, "mInstance");
		if (db != null) {
			db.close();
			set(DBHelper.class, "mInstance", null);
		}
	}

	/** The running heartbeat threads of MinaService. */
	public static List<Thread> heartbeats() {
		List<Thread> list = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Found by class, and only threads still alive.
			if (t instanceof MinaService.HeartbeetThread && t.isAlive()) {
				list.add(t);
			}
		}
		return list;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Static fields only. A missing field throws IllegalStateException, so a renamed field fails
	 * the test.
	 */
	static Object get(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
