/*
 * Tests `RuleActivity`'s timing tab and countdown list against the lamp, sometimes with a fan.
 * Each test sets up the outlet's state, acts through the views, waits on a toast or a polling
 * check, and then compares the outlet's timings, "tm" count, countdown command and relay with what
 * `TimingDao` and `CountdownDao` stored. The helpers open the tab after a launch, fill the time
 * wheels and week list, and find list rows by timing number or uid. The countdown list reserves
 * position 0, so its helpers start at 1.
 */
package com.zenlavex.smartpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavex.smartpoint.activity.RuleActivity;
import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.core.CountdownAction;
import com.zenlavex.smartpoint.dao.CountdownDao;
import com.zenlavex.smartpoint.dao.TimingDao;
import com.zenlavex.smartpoint.view.wheelview.WheelView;
import com.zenlavex.smartpoint.view.xlistview.XListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.OutletStandIn;

/** The timing tab: timings added, edited and deleted on the outlet, and its countdowns. */
@RunWith(RobolectricTestRunner.class)
public class TimingTest {
	@Rule
	public final Home home = new Home();
	/**
	 * Set by `openTimingTab`, which must run before any helper that looks up views on it.
	 */
	private RuleActivity rule;

	/**
	 * The launch comes first so the outlets are synced and stored before the tab reads them.
	 */
	private void openTimingTab() {
		home.launch();
		rule = Phone.start(RuleActivity.class);
	}

	/**
	 * `single_ll` brings up the wheels; the wheel index is the value, so item 7 on `hour_wv` means
	 * 07.
	 */
	private void setTime(int hour, int minute) {
		rule.findViewById(R.id.single_ll).performClick();
		((WheelView) rule.findViewById(R.id.hour_wv)).setCurrentItem(hour);
		((WheelView) rule.findViewById(R.id.min_wv)).setCurrentItem(minute);
	}

	/** New timing at 07:45 switching the lamp on, on the week list's rows (1 Sunday, 2 Monday, ...). */
	private void addTiming(int... weekRows) {
		// Each row clicked adds its day. For example `addTiming(2, 1)` (Monday, Sunday) gives week
		// byte 0xC1, as the first test checks.
		rule.findViewById(R.id.addTiming_btn).performClick();
		setTime(7, 45);
		rule.findViewById(R.id.week_ll).performClick();
		ListView weeks = rule.findViewById(R.id.weeks_lv);
		for (int row : weekRows) {
			// Position and id are both the row; no view is passed.
			weeks.performItemClick(null, row, row);
		}
		rule.findViewById(R.id.selectDevice_ll).performClick();
		ListView devices = rule.findViewById(R.id.devices_lv);
		// The lamp is row 0 of the device list, and its on check box gives the timing value 1
		// (switch on).
		devices.getAdapter().getView(0, null, devices).findViewById(R.id.on_cb).performClick();
		rule.findViewById(R.id.saveTimming_btn).performClick();
	}

	/** Opens the stored timing of that index from the list. */
	private void openTiming(int index) {
		// Matches on the timing number rather than the list position; an absent number fails the
		// test at once.
		ListView list = rule.findViewById(R.id.timing_lv);
		for (int row = 0; row < list.getCount(); row++) {
			if (((Timing) list.getItemAtPosition(row)).getTimmingNo() == index) {
				list.performItemClick(null, row, row);
				return;
			}
		}
		throw new AssertionError("no timing " + index + " in the list");
	}

	private static List<Timing> stored() {
		return new TimingDao(Home.app()).queryAllTimmingByUid(Home.UID);
	}

	@Test
	public void addingATimingWritesItToTheOutlet() {
		openTimingTab();
		addTiming(2, 1);
		assertTrue(Home.toasted(R.string.addTimingSuccess, 5000));
		// {value, year, month, day, hour, minute, second, week}: on, 07:45, Monday and Sunday, repeated
		int[] t = home.lamp.timings().get(1);
		assertEquals(1, t[0]);
		// Indices 4, 5 and 7 are hour, minute and week in the layout above.
		assertArrayEquals(new int[] {7, 45, 0xC1}, new int[] {t[4], t[5], t[7]});
		Timing s = stored().get(0);
		assertArrayEquals(new int[] {1, 7, 45, 0xC1}, new int[] {s.getTimmingNo(), s.getHour(), s.getMinute(), s.getWeek()});
	}

	@Test
	public void savingATimingWithNoWeekdayIsRefused() {
		openTimingTab();
		// No week rows clicked, so the save must be refused before any "tm" reaches the lamp.
		addTiming();
		assertTrue(Home.toasted(R.string.selectWeekNull_error, 1000));
		assertEquals(0, home.lamp.count("tm"));
	}

	@Test
	public void editingATimingChangesItOnTheOutlet() {
		home.lamp.addTiming(1, 1, 2015, 3, 7, 8, 30, 0xC1);
		openTimingTab();
		openTiming(1);
		assertEquals(View.GONE, rule.findViewById(R.id.timing_tip).getVisibility()); // a SOC005 outlet
		setTime(9, 30);
		rule.findViewById(R.id.saveTimming_btn).performClick();
		assertTrue(Home.toasted(R.string.modifyTimingSuccess, 5000));
		assertEquals(9, home.lamp.timings().get(1)[4]);
		// Still one stored timing: the edit replaced timing 1 instead of adding a second.
		assertEquals(1, stored().size());
		assertEquals(9, stored().get(0).getHour());
	}

	@Test
	public void deletingATimingRemovesItFromTheOutlet() {
		home.lamp.addTiming(1, 1, 2015, 3, 7, 8, 30, 0xC1);
		openTimingTab();
		openTiming(1);
		rule.findViewById(R.id.delTimming_btn).performClick();
		assertTrue(Home.toasted(R.string.deleteTimingSuccess, 5000));
		assertTrue(home.lamp.timings().isEmpty());
		assertTrue(stored().isEmpty());
	}

	private XListView openCountdownList() {
		openTimingTab();
		rule.findViewById(R.id.countdown_rb).performClick();
		// The wait ensures the list has been filled before it is returned.
		assertTrue(Home.toasted(R.string.refreshFinish, 5000)); // every outlet answered the query
		return rule.findViewById(R.id.countdown_lv);
	}

	/**
	 * Polls position 1, the first data row, for up to 5 s.
	 */
	private static boolean shows(XListView list, int command) {
		return Phone.waitFor(() -> ((Countdown) list.getItemAtPosition(1)).getCommand() == command, 5000);
	}

	@Test
	public void theCountdownListShowsTheRunningCountdownAndRefreshesOnPull() {
		// Arguments are uid, command (1 = on) and seconds left (600).
		home.outlets.setCountdown(Home.UID, 1, 600);
		XListView list = openCountdownList();
		assertTrue(shows(list, 1));
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(((TextView) row.findViewById(R.id.time_tv)).getText().length() > 0);
		// The lamp's countdown is changed to command 0 behind the app's back; only a refresh can
		// show it.
		home.outlets.setCountdown(Home.UID, 0, 300);
		long t = SystemClock.uptimeMillis();
		// A down-move-up drag of 590 px within 200 ms pulls the list down to make it query the
		// outlets again.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 600, 0));
		assertTrue(shows(list, 0));
	}

	/** The countdown command the list shows for the outlet, or -1 if it has no row. */
	private static int commandOf(XListView list, String uid) {
		// The null check lets a caller pass a lookup that finds no list yet; that counts as no row
		// and gives -1.
		for (int row = 1; list != null && row < list.getCount(); row++) {
			Countdown c = (Countdown) list.getItemAtPosition(row);
			if (c.getUid().equals(uid)) {
				return c.getCommand();
			}
		}
		return -1;
	}

	/** Taps the outlet's row of the countdown list; its countdown view opens and shows what the outlet reports. */
	private void openCountdown(XListView list, String uid) {
		for (int row = 1; row < list.getCount(); row++) {
			if (((Countdown) list.getItemAtPosition(row)).getUid().equals(uid)) {
				list.performItemClick(null, row, row);
				TextView shown = rule.findViewById(R.id.cd_tv);
				// The countdown view counts as open only once `cd_tv` shows text, within 3 s.
				assertTrue(Phone.waitFor(() -> shown.getText().length() > 0, 3000));
				return;
			}
		}
		throw new AssertionError("no countdown row for " + uid);
	}

	@Test
	public void aCountdownSetFromTheListSwitchesTheOutletWhenItEnds() {
		OutletStandIn.Outlet fan = home.addFan(); // listed first; the device tab's current outlet is the lamp
		XListView list = openCountdownList();
		openCountdown(list, Home.FAN);
		((WheelView) rule.findViewById(R.id.second_wv)).setCurrentItem(5); // long enough to be seen running
		rule.findViewById(R.id.selectCountdownAction_cb).performClick(); // switch on
		rule.findViewById(R.id.saveCountdown_btn).performClick();
		assertTrue(Phone.waitFor(() -> fan.countdownCommand() == 1, 3000));
		// back on the list, which queries the outlets again
		assertTrue(Phone.waitFor(() -> commandOf(rule.findViewById(R.id.countdown_lv), Home.FAN) == 1, 3000));
		assertEquals(1, new CountdownDao(Home.app()).queryCountdownByUid(Home.FAN).getCommand());
		// Up to 10 s for the countdown to end and the fan's relay to turn on.
		assertTrue(Phone.waitFor(() -> fan.relay() == 1, 10000));
		// The lamp keeps 255, the command a cancel leaves, and relay 0: the countdown went to the
		// fan only.
		assertEquals(255, home.lamp.countdownCommand());
		assertEquals(0, home.lamp.relay());
	}

	@Test
	public void aRunningCountdownIsCancelledFromTheList() {
		OutletStandIn.Outlet fan = home.addFan(); // listed first; the device tab's current outlet is the lamp
		home.outlets.setCountdown(Home.FAN, 1, 600);
		home.outlets.setCountdown(Home.UID, 1, 600);
		XListView list = openCountdownList();
		assertTrue(Phone.waitFor(() -> commandOf(list, Home.FAN) == 1, 5000));
		openCountdown(list, Home.FAN);
		rule.findViewById(R.id.cancleCountdown_btn).performClick();
		assertTrue(Phone.waitFor(() -> fan.countdownCommand() == 255, 3000));
		assertTrue(Phone.waitFor(() -> commandOf(rule.findViewById(R.id.countdown_lv), Home.FAN) == 255, 3000));
		// Cancelling the fan's countdown leaves the lamp's running one (command 1) alone.
		assertEquals(1, home.lamp.countdownCommand());
	}

	/** A countdown kept in the outlet table is cancelled by a table change; the outlet's row stores what it wrote. */
	@Test
	public void cancellingACountdownKeptInTheOutletTableStoresTheClearedRow() {
		// Countdown type 1 keeps the countdown in the outlet table, so the cancel below has to go
		// through a table change.
		home.lamp.setCountdownType(1);
		home.outlets.setCountdown(Home.UID, 1, 600);
		home.launch();
		Countdown running = new CountdownDao(Home.app()).queryCountdownByUid(Home.UID);
		running.setCommand(1);
		running.setSecond(600);
		// The last two arguments ask for a cancel.
		new CountdownAction(Home.app()).start(running, "countdown-test", 2, 1); // cancel
		assertTrue(Phone.waitFor(() -> home.lamp.count("cd") > 0, 8000)); // the table change came first
		Outlet stored = Home.stored(Home.UID);
		// After the cancel the stored outlet has type 0, command -1 and 0 seconds.
		assertArrayEquals(new int[] {0, -1, 0}, new int[] {stored.getCountdownType(), stored.getCommand(), stored.getSecond()});
		assertEquals(255, home.lamp.countdownCommand());
	}
}
