package com.zenlavex.smartpoint.view.wheelview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenlavex.smartpoint.Phone;
import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.activity.RuleActivity;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.dao.OutletDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OutletStandIn;

/** A user sets a timing's time by dragging the wheels of the timing editor. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
	/** Upper-case hex, as the app writes the uids that outlets report. */
	private static final String UID = "ACCF23A1B2C3202020202020";
	private static final String PASSWORD = "313233343536202020202020";
	private final OutletStandIn outlets = new OutletStandIn();

	@After
	public void tearDown() {
		Phone.shutdown();
		outlets.stop();
	}

	@Test
	public void draggingTheHourWheelSetsTheHourThatSaveSends() throws Exception {
		OutletStandIn.Outlet outlet = outlets.add(UID, PASSWORD, "remote", "Lamp");
		outlets.start();
		Phone.network(ConnectivityManager.TYPE_WIFI);
		Phone.skipGuide();
		// the phone knows the outlet from an earlier search
		Outlet known = new Outlet();
		known.setUid(UID);
		known.setName("Lamp");
		known.setModel("SOC005");
		known.setLocalPassword(PASSWORD);
		known.setRemotePassword("remote");
		known.setUdpIp(System.getProperty("smartpoint.broadcast", "127.0.0.2"));
		new OutletDao(RuntimeEnvironment.getApplication()).insOutlet(known);
		assertNotNull(Phone.launch());
		RuleActivity rule = Phone.start(RuleActivity.class);
		rule.findViewById(R.id.addTiming_btn).performClick();
		rule.findViewById(R.id.week_ll).performClick();
		ListView weeks = (ListView) rule.findViewById(R.id.weeks_lv);
		// Runs pending main-looper work so the list has laid out its rows before getChildAt(0)
		// reads one.
		shadowOf(Looper.getMainLooper()).idle();
		weeks.performItemClick(weeks.getChildAt(0), 0, 0); // single shot
		rule.findViewById(R.id.selectDevice_ll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup row = (ViewGroup) ((ListView) rule.findViewById(R.id.devices_lv)).getChildAt(0);
		row.findViewById(R.id.on_cb).performClick();
		rule.findViewById(R.id.single_ll).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		WheelView hour = (WheelView) rule.findViewById(R.id.hour_wv);
		int before = hour.getCurrentItem();
		// the finger moves up by a little over two rows: the two next hours pass the middle row
		float rowHeight = hour.getHeight() / 3f;
		assertTrue(rowHeight > 0);
		drag(hour, hour.getHeight() / 2f, -2.2f * rowHeight);
		// Wraps past midnight, so 23 becomes 1.
		int after = (before + 2) % 24;
		assertEquals(after, hour.getCurrentItem());

		rule.findViewById(R.id.saveTimming_btn).performClick();
		assertTrue("no timing reached the outlet", Phone.waitFor(() -> !outlet.timings().isEmpty(), 5000));
		// Element 4 of a timings() entry is the hour.
		assertEquals(after, outlet.timings().values().iterator().next()[4]);
	}

	/** A slow drag (no fling): down, one move by dy a second later, up a second after that. */
	private static void drag(WheelView wheel, float y, float dy) {
		long t = SystemClock.uptimeMillis();
		// Events sit 1000 ms apart, which keeps the speed low enough that lifting the finger
		// starts no fling.
		MotionEvent[] events = {MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0),
				MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, y + dy, 0),
				MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, y + dy, 0)};
		for (MotionEvent e : events) {
			wheel.dispatchTouchEvent(e);
			e.recycle();
		}
		// Lets the wheel's posted scrolling finish before the caller reads the current item.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
