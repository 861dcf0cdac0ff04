/*
 * Tests the setup of a new outlet through SmartConfigNew and SmartConfigActivityDemo. setUp starts
 * a Home with its lamp offline and builds an UnconfiguredOutlet from the smartpoint.broadcast
 * system property and MAC. When that outlet is handed Wi-Fi settings, its callback records the
 * password in joined and adds Heater under UID to the home's outlets, where the app's search can
 * find it. Each test sets the phone's network first. tearDown closes the unconfigured outlet
 * before stopping the home.
 */
package com.zenlavex.smartpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlavex.smartpoint.activity.SmartConfigActivityDemo;
import com.zenlavex.smartpoint.activity.SmartConfigNew;
import standin.UnconfiguredOutlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Setting up a new outlet: the smart-config library stand-ins hand the Wi-Fi settings to an outlet waiting to
 * be set up, which then joins the home network of the outlet stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
	private static final String MAC = "ACCF23000002";
	private static final String UID = MAC + "202020202020";
	/**
	 * Holds the passwords the heater was handed, one entry per call of its callback.
	 */
	private final List<String> joined = new ArrayList<String>();
	private Home home;
	private UnconfiguredOutlet heater;

	@Before
	public void setUp() throws Exception {
		home = new Home().start();
		home.lamp.setOnline(false);
		heater = new UnconfiguredOutlet(System.getProperty("smartpoint.broadcast"), MAC, (ssid, pwd) -> {
			joined.add(pwd);
			home.outlets.add(UID, Home.LOCAL, Home.REMOTE, "Heater");
		});
	}

	@After
	public void tearDown() throws Exception {
		heater.close();
		home.stop();
	}

	@Test
	public void startSetsUpTheNewOutletAndTheSearchStoresIt() {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		Phone.skipGuide();
		Phone.launch();
		SmartConfigNew config = Phone.start(SmartConfigNew.class);
		((EditText) config.findViewById(R.id.pwd)).setText("secret123");
		config.findViewById(R.id.startConfig_btn).performClick();
		String success = config.getString(R.string.connect_success);
		// Success means the popup's aboutConfig_tv reads connect_success. The null check covers
		// the time before the popup exists.
		assertTrue("popup never showed success", Phone.waitFor(() -> Home.find(R.id.aboutConfig_tv) != null
				&& success.equals(((TextView) Home.find(R.id.aboutConfig_tv)).getText().toString()), 10000));
		assertTrue(Home.toasted(R.string.find_success, 20000));
		// joined holds exactly one entry, the typed password, so the settings reached the heater
		// once.
		assertEquals("[secret123]", joined.toString());
		assertEquals("Heater", Home.stored(UID).getName());
	}

	@Test
	public void cancelAfterTheSetUpStopsTheSearch() throws Exception {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		Phone.skipGuide();
		Phone.launch();
		SmartConfigNew config = Phone.start(SmartConfigNew.class);
		config.findViewById(R.id.startConfig_btn).performClick();
		String success = config.getString(R.string.connect_success);
		assertTrue(Phone.waitFor(() -> Home.find(R.id.aboutConfig_tv) != null
				&& success.equals(((TextView) Home.find(R.id.aboutConfig_tv)).getText().toString()), 10000));
		// One second after success the popup is closed. No find_success within 5 s and no stored
		// Heater show that the search stopped.
		Thread.sleep(1000);
		config.closePopup(null);
		assertFalse("search ran on after cancel", Home.toasted(R.string.find_success, 5000));
		assertNull(Home.stored(UID));
	}

	@Test
	public void leavingTheScreenDuringSetUpClosesThePopup() {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		ActivityController<SmartConfigNew> screen = Robolectric.buildActivity(SmartConfigNew.class).setup();
		screen.get().findViewById(R.id.startConfig_btn).performClick();
		assertNotNull(Home.find(R.id.persent_tv));
		// The screen is paused, stopped and destroyed while persent_tv is shown. After 3 s of idle
		// time that view must be gone.
		screen.pause().stop().destroy();
		Phone.idle(3000);
		assertNull(Home.find(R.id.persent_tv));
	}

	@Test
	public void offWifiTheStartButtonShowsNotWifiAndSendsNothing() {
		Phone.network(ConnectivityManager.TYPE_MOBILE);
		SmartConfigNew config = Phone.start(SmartConfigNew.class);
		config.findViewById(R.id.startConfig_btn).performClick();
		// Besides the not_wifi toast, joined must still be empty after another second, so no
		// settings were handed over.
		assertTrue(Home.toasted(R.string.not_wifi, 1000));
		Phone.idle(1000);
		assertTrue("settings sent off Wi-Fi", joined.isEmpty());
	}

	@Test
	public void demoPressEndsInTheSuccessToastWithTheMac() {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		SmartConfigActivityDemo demo = Phone.start(SmartConfigActivityDemo.class);
		demo.findViewById(R.id.connect).performClick();
		// The expected toast is connect_success, a space, then the heater's MAC.
		String success = demo.getString(R.string.connect_success) + " " + MAC;
		assertTrue("no success toast", Phone.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
