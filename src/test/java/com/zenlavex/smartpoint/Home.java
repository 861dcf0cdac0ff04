package com.zenlavex.smartpoint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.smartpoint.activity.BaseActivity;
import com.zenlavex.smartpoint.activity.DeviceActivity;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.dao.CountdownDao;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.dao.OutletVersionDao;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import standin.OutletStandIn;

/**
 * The home network of the tests (a JUnit rule, or started and stopped by hand): the outlet stand-in on loopback with one outlet ("Lamp"), which the app
 * has stored from an earlier search, and the phone on its Wi-Fi.
 */
final class Home extends ExternalResource {
	/**
	 * The lamp's uid and passwords, as launch stores them; the fan shares the passwords.
	 */
	static final String UID = "ACCF23123456202020202020";
	static final String LOCAL = "563412231CFA202020202020";
	static final String REMOTE = "888888";
	static final String FAN = "ACCF23654321202020202020";

	final OutletStandIn outlets = new OutletStandIn();
	final OutletStandIn.Outlet lamp = outlets.add(UID, LOCAL, REMOTE, "Lamp");
	BaseActivity base;
	DeviceActivity device;

	/** A second outlet on the network, stored in the app too. */
	OutletStandIn.Outlet addFan() {
		store(FAN, LOCAL, REMOTE);
		return outlets.add(FAN, LOCAL, REMOTE, "Fan");
	}

	Home start() throws IOException {
		outlets.start();
		return this;
	}

	@Override
	protected void before() throws IOException {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	void stop() {
		Phone.shutdown();
		outlets.stop();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static Outlet stored(String uid) {
		return new OutletDao(app()).queryOutletByUid(uid);
	}

	/** Stores an outlet as a search leaves it in the database: its row, its table versions and a countdown. */
	static void store(String uid, String localPassword, String remotePassword) {
		Outlet o = new Outlet();
		o.setUid(uid);
		o.setLocalPassword(localPassword);
		o.setRemotePassword(remotePassword);
		o.setName("");
		o.setModel("SOC005");
		o.setUdpIp("");
		new OutletDao(app()).insOutlet(o);
		new OutletVersionDao(app()).insOutletVersions(uid);
		Countdown c = new Countdown();
		c.setUid(uid);
		c.setCommand(255);
		new CountdownDao(app()).insCountdown(c);
	}

	/**
	 * Starts the app with the lamp stored, on the given network, and shows the device tab that BaseActivity shows
	 * first. Loopback is a quick network: the start-up sync has ended when the tab comes up.
	 */
	void launch(int network) {
		// Stored before start-up, so the app finds the lamp in its database.
		store(UID, LOCAL, REMOTE);
		// Set before launch, so start-up sees this network.
		Phone.network(network);
		// Without it the guide shows and launch returns null.
		Phone.skipGuide();
		base = Phone.launch();
		// Waits up to 15 s of real time for the start-up sync.
		Phone.waitFor(() -> !WifiOutletApplication.getInstance().isLoading(), 15000);
		// Robolectric cannot start a TabHost's content, so the tab's activity is started here.
		device = Phone.start(DeviceActivity.class);
	}

	void launch() {
		launch(ConnectivityManager.TYPE_WIFI);
	}

	/** Waits (advancing the app's clock) until the app's last toast, a view of its own, shows this text. */
	static boolean toasted(int resId, long realMs) {
		String text = app().getString(resId);
		return Phone.waitFor(() -> {
			Toast t = ShadowToast.getLatestToast();
			// The app's toasts carry their own TextView as the view; the cast depends on it.
			return t != null && text.equals(((TextView) t.getView()).getText().toString());
		}, realMs);
	}

	/** A view in any window the app shows, its activities' and its popups', the newest window first. */
	static View find(int id) {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		// The list holds the newest window last, so going backwards finds a popup's view before
		// the activity's beneath it.
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** A finger pressing and lifting on the view. */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// At (1, 1) in the view's own coordinates, so inside it; lifted 50 ms later, a tap and not
		// a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The drawable resource an image view shows. */
	static int image(View v) {
		// Only a drawable created from a resource reports an id.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}
}
