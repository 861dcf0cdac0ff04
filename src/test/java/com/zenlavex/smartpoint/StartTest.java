/*
 * Launches the app on Wi-Fi with the first-run guide skipped and no Home outlets set up. It checks
 * that BaseActivity opens with bottom_device as the current tab and BaseActivity.currentTag at 0.
 * tearDown shuts the phone down afterwards.
 */
package com.zenlavex.smartpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.ConnectivityManager;

import com.zenlavex.smartpoint.activity.BaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		Phone.shutdown();
	}

	@Test
	public void launchWithNoOutletEndsOnTheDeviceTab() {
		Phone.network(ConnectivityManager.TYPE_WIFI);
		Phone.skipGuide();
		BaseActivity base = Phone.launch();
		assertNotNull("LoadActivity never opened BaseActivity", base);
		assertEquals("bottom_device", base.getTabHost().getCurrentTabTag());
		assertEquals(0, BaseActivity.currentTag);
	}
}
