/*
 * Drives the settings of one stored outlet against the lamp outlet that the Home rule serves, and
 * checks both what the outlet received and what the OutletDao database holds afterwards. Most
 * tests enter through openOutletSettings, which launches the app, opens the settings tab and taps
 * row 0 into ModifyDeviceActivity; changeRemotePassword and confirmHawaii build on the same
 * launch. Outcomes are read from toasts waited on with a time limit, from counts of the commands
 * the outlet got, and from Home.stored records. Failure cases are arranged before the action, by
 * telling the outlet to ignore a command or to answer it with a given code.
 */
package com.zenlavex.smartpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavex.smartpoint.activity.DeviceActivity;
import com.zenlavex.smartpoint.activity.ModifyDeviceActivity;
import com.zenlavex.smartpoint.activity.ModifyPasswordActivity;
import com.zenlavex.smartpoint.activity.SetActivity;
import com.zenlavex.smartpoint.activity.TimeZoneActivity;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.utils.DateUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import standin.OutletStandIn;

/** Settings of an outlet (name, icon, lock, remote password, delete), the time zone and the clock sync. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own Home; home.lamp is the
	 * outlet whose state and command counts the tests read.
	 */
	@Rule
	public final Home home = new Home();
	/**
	 * UID of a third outlet used only by the start-up clock test, which stores and adds it but
	 * must never write to it.
	 */
	private static final String CLOCK = "ACCF23777777202020202020";

	/** Settings tab, then the outlet's row. */
	private ModifyDeviceActivity openOutletSettings() {
		// home.launch has to run before SetActivity starts. Row 0 is then tapped with a null view
		// and id 0, and the cast holds because startNext is asked for ModifyDeviceActivity.
		home.launch();
		SetActivity set = Phone.start(SetActivity.class);
		ListView outlets = set.findViewById(R.id.outlets_lv);
		outlets.performItemClick(null, 0, 0);
		return (ModifyDeviceActivity) Phone.startNext(set, ModifyDeviceActivity.class);
	}

	/**
	 * Home.find takes only an id, so the caller needs no activity reference; it serves both the
	 * settings screen's fields and the password popup's fields.
	 */
	private static void type(int id, String text) {
		((EditText) Home.find(id)).setText(text);
	}

	@Test
	public void renameChangeIconAndLockWriteTheOutletRecord() {
		ModifyDeviceActivity modify = openOutletSettings();
		type(R.id.deviceName_et, "Desk");
		modify.findViewById(R.id.ib2).performClick(); // fan
		// Ticking the lock box asks for a confirmation, which lock_yes_btn answers before confirm
		// is pressed.
		modify.findViewById(R.id.lock_cb).performClick();
		Home.find(R.id.lock_yes_btn).performClick();
		modify.findViewById(R.id.confirm_btn).performClick();
		assertTrue(Home.toasted(R.string.modifyOutlet_success, 10000));
		assertEquals("Desk", home.lamp.name());
		assertEquals(1, home.lamp.iconType());
		assertEquals(0, home.lamp.lock());
		// The outlet reports the new values as iconType 1 and lock 0, and the stored record keeps
		// the same values as operateType and discoverMode.
		Outlet stored = Home.stored(Home.UID);
		assertEquals("Desk", stored.getName());
		assertEquals(1, stored.getOperateType());
		assertEquals(0, stored.getDiscoverMode());
	}

	@Test
	public void anEmptyNameIsRefusedAndNothingIsWritten() {
		ModifyDeviceActivity modify = openOutletSettings();
		type(R.id.deviceName_et, "");
		modify.findViewById(R.id.confirm_btn).performClick();
		assertTrue(Home.toasted(R.string.outletName_null, 10000));
		// The outlet got no tm at all, so the empty name is refused before anything is sent, and
		// the record keeps its old name Lamp.
		assertEquals(0, home.lamp.count("tm"));
		assertEquals("Lamp", Home.stored(Home.UID).getName());
	}

	@Test
	public void aReconnectThatRunsOutFailsOnce() {
		ModifyDeviceActivity modify = openOutletSettings();
		home.lamp.ignore("tm");
		type(R.id.deviceName_et, "Desk");
		modify.findViewById(R.id.confirm_btn).performClick();
		// The test waits until the edit has gone out before leaving Wi-Fi, so the step that fails
		// is the reconnect.
		assertTrue(Phone.waitFor(() -> home.lamp.count("tm") > 0, 5000));
		Phone.network(ConnectivityManager.TYPE_MOBILE); // the reconnect cannot run
		assertTrue(Home.toasted(R.string.failSet, 10000));
		// The toast count is taken after the first failSet. After 12 s of idle time it must be
		// unchanged, which shows that no second failure toast follows.
		int toasts = ShadowToast.shownToastCount();
		Phone.idle(12000);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void anOutletThatLogsInButNeverAnswersTheEditFailsAfterOneReconnect() {
		ModifyDeviceActivity modify = openOutletSettings();
		home.lamp.ignore("tm");
		// Logins are counted before the edit. The unanswered edit must then end in
		// modifyOutlet_fail after exactly one more cl.
		int logins = home.lamp.count("cl");
		type(R.id.deviceName_et, "Desk");
		modify.findViewById(R.id.confirm_btn).performClick();
		assertTrue(Home.toasted(R.string.modifyOutlet_fail, 15000));
		assertEquals(logins + 1, home.lamp.count("cl"));
	}

	@Test
	public void aTapAfterARefreshThatFindsNoOutletsStillOpensTheShownRow() {
		home.launch();
		SetActivity set = Phone.start(SetActivity.class);
		// The outlet is deleted from the database and an sf is sent for it, so the list refreshes
		// with no outlets while the old row is still shown. Tapping that row must still open
		// ModifyDeviceActivity.
		new OutletDao(Home.app()).delOutletByUid(Home.UID);
		home.outlets.sendSf(Home.UID);
		Phone.idle(2000);
		((ListView) set.findViewById(R.id.outlets_lv)).performItemClick(null, 0, 0);
		assertNotNull(Phone.startNext(set, ModifyDeviceActivity.class));
	}

	@Test
	public void thePasswordScreenClosesItsProgressPopupWhenTheWaitEnds() {
		home.launch();
		// The password screen is built directly, with the stored outlet passed as the outlet
		// extra.
		Intent intent = new Intent(Home.app(), ModifyPasswordActivity.class).putExtra("outlet", Home.stored(Home.UID));
		ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class, intent).setup().get();
		type(R.id.oldPassword_et, Home.REMOTE);
		type(R.id.firstInputPassword_et, "secret42");
		type(R.id.secondInputPassword_et, "secret42");
		screen.confirmModifyRemotePwd(null);
		// The latest popup on the application is the progress popup that confirmModifyRemotePwd
		// has just shown. After 3 s of idle time it must be dismissed.
		PopupWindow progress = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(progress.isShowing());
		Phone.idle(3000);
		assertFalse(progress.isShowing());
	}

	/**
	 * Opens the password popup from the outlet's settings and types the same new password into
	 * both fields, so only the old password can decide the result.
	 */
	private void changeRemotePassword(ModifyDeviceActivity modify, String old, String now) {
		modify.findViewById(R.id.modifyPassword_btn).performClick();
		type(R.id.oldPassword_et, old);
		type(R.id.firstInputPassword_et, now);
		type(R.id.secondInputPassword_et, now);
		Home.find(R.id.confirmModifyPwd_btn).performClick();
	}

	@Test
	public void changingTheRemotePasswordStoresTheNewOne() {
		changeRemotePassword(openOutletSettings(), Home.REMOTE, "secret42");
		assertTrue(Home.toasted(R.string.modifyRemotePwd_success, 5000));
		assertEquals("secret42", home.lamp.remotePassword());
		assertEquals("secret42", Home.stored(Home.UID).getRemotePassword());
	}

	@Test
	public void aWrongOldRemotePasswordIsReported() {
		// With an old password other than Home.REMOTE, both the outlet and the stored record must
		// still hold Home.REMOTE.
		changeRemotePassword(openOutletSettings(), "999999", "secret42");
		assertTrue(Home.toasted(R.string.oldPwdWrong, 5000));
		assertEquals(Home.REMOTE, home.lamp.remotePassword());
		assertEquals(Home.REMOTE, Home.stored(Home.UID).getRemotePassword());
	}

	@Test
	public void aDeletedOutletLeavesTheDatabaseAndTheDeviceTab() {
		ModifyDeviceActivity modify = openOutletSettings();
		modify.findViewById(R.id.delete_btn).performClick();
		Home.find(R.id.del_yes_btn).performClick();
		assertTrue(Home.toasted(R.string.deleteOutlet_success, 1000));
		assertNull(Home.stored(Home.UID));
		// A device tab started after the delete rebuilds its strip from the database, now without
		// the outlet.
		DeviceActivity device = Phone.start(DeviceActivity.class);
		// only the two blank icons at each end of the strip are left
		assertEquals(2, ((ViewGroup) device.findViewById(R.id.selectDevice_ll)).getChildCount());
	}

	@Test
	public void aNewTimeZoneIsWrittenToEachOutletWithItsClock() {
		home.launch();
		// The lamp's clock is put an hour off, so the one cs that follows has something to
		// correct. Afterwards its clock, less the phone time and the fixed offset, must fall
		// within 60 s.
		home.lamp.setClockOffset(-3600);
		TimeZoneActivity zones = Phone.start(TimeZoneActivity.class);
		((ListView) zones.findViewById(R.id.timezoneList_lv)).performItemClick(null, 1, 1); // Hawaii, UTC-10
		zones.findViewById(R.id.daylight_cb).performClick();
		zones.confirm(null);
		assertTrue(Home.toasted(R.string.timeZone_synchronization_completed, 10000));
		assertEquals(-10, home.lamp.timeZone());
		assertEquals(0, home.lamp.dst()); // daylight saving on, whole-hour zone
		assertEquals(1, home.lamp.count("cs"));
		assertTrue(Math.abs(home.lamp.clock() - System.currentTimeMillis() / 1000 - 2208988800L) < 60);
		assertEquals(-10, Home.stored(Home.UID).getTimeZone());
	}

	/** The time zone screen with Hawaii (UTC-10) picked and confirmed. */
	private static void confirmHawaii() {
		// Row 1 is clicked with id 1, and daylight_cb is left untouched.
		TimeZoneActivity zones = Phone.start(TimeZoneActivity.class);
		((ListView) zones.findViewById(R.id.timezoneList_lv)).performItemClick(null, 1, 1);
		zones.confirm(null);
	}

	@Test
	public void aTimeZoneWriteTheOutletFailsIsMadeAgainAndTheRunEnds() {
		home.launch();
		home.lamp.answerNext("tm", 252); // table write failed
		confirmHawaii();
		assertTrue(Home.toasted(R.string.timeZone_synchronization_completed, 10000));
		// There are two tm commands: the one answered 252 and a single repeat that succeeds. The
		// run still ends in the completion toast with zone -10 written.
		assertEquals(2, home.lamp.count("tm"));
		assertEquals(-10, home.lamp.timeZone());
	}

	@Test
	public void aPhoneOnUtcIsInZoneZero() {
		// DateUtil.getTimeZone reads the JVM default zone. The previous default is put back in
		// finally, so the tests that follow keep their own zone.
		TimeZone before = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals(0, DateUtil.getTimeZone());
		} finally {
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void theTimeZoneRunEndsWhenTheOutletLeavesTheWriteUnanswered() {
		home.launch();
		home.lamp.answerNext("tm", -1, -1); // the command and its resend
		confirmHawaii();
		assertTrue(Home.toasted(R.string.timeZone_synchronization_completed, 10000));
		// Both the write and its resend go unanswered, so after two tm no cs is sent and the run
		// still ends with the completion toast.
		assertEquals(2, home.lamp.count("tm"));
		assertEquals(0, home.lamp.count("cs"));
	}

	@Test
	public void theTimeZoneRunEndsWhenTheOutletLeavesTheClockSyncUnanswered() {
		home.launch();
		home.lamp.answerNext("cs", -1, -1);
		confirmHawaii();
		assertTrue(Home.toasted(R.string.timeZone_synchronization_completed, 10000));
		assertEquals(-10, home.lamp.timeZone());
		// The zone write succeeds, but the cs and its resend both go unanswered; exactly two cs go
		// out before the run ends.
		assertEquals(2, home.lamp.count("cs"));
	}

	@Test
	public void aLostClockSyncReplyIsMadeGoodByTheResendBeforeTheTimeout() {
		home.launch();
		home.lamp.answerNext("cs", -1);
		confirmHawaii();
		// The 1550 ms idle is counted only once the first cs has gone out. That places it after
		// the resend and before the timeout, and the toast then gets only 200 ms.
		assertTrue(Phone.waitFor(() -> home.lamp.count("cs") == 1, 5000));
		Phone.idle(1550); // the resend goes out at 1.5 s, the timeout comes at 2.5 s
		assertTrue(Home.toasted(R.string.timeZone_synchronization_completed, 200));
		assertEquals(2, home.lamp.count("cs"));
	}

	@Test
	public void theOutletsWhoseClockOrZoneIsOffAreOfferedAClockSyncAtStart() throws Exception {
		// zone is the lamp's own zone, read before launch. The fan is moved to zone + 3, and the
		// Clock outlet is left as it was added.
		int zone = home.lamp.timeZone();
		home.lamp.setClockOffset(-7200);
		OutletStandIn.Outlet fan = home.addFan();
		fan.setZone(zone + 3, 1); // daylight saving off
		Home.store(CLOCK, Home.LOCAL, Home.REMOTE);
		OutletStandIn.Outlet clock = home.outlets.add(CLOCK, Home.LOCAL, Home.REMOTE, "Clock");
		home.launch();
		assertTrue(Phone.waitFor(() -> Home.find(R.id.synClockYes_btn) != null, 5000));
		ListView rows = (ListView) Home.find(R.id.outlets_lv);
		// Only two rows are offered, which the loop below must find as Lamp and Fan; the Clock
		// outlet is not listed.
		assertEquals(2, rows.getCount());
		// Maps each row's outlet name to its timezone_tv text, which holds a clock time for the
		// Lamp and a GMT offset for the Fan.
		Map<String, String> differs = new HashMap<String, String>();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			differs.put(((TextView) row.findViewById(R.id.outletName_tv)).getText().toString(),
					((TextView) row.findViewById(R.id.timezone_tv)).getText().toString());
		}
		// The shown time is parsed in the phone's default zone and must be within 60 s of now less
		// the 7200 s offset.
		long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(differs.get("Lamp")).getTime() / 1000;
		assertTrue(Math.abs(shown - (System.currentTimeMillis() / 1000 - 7200)) < 60);
		// The sign is written out and the number taken as an absolute value: for example, zone 8
		// gives GMT+11 and zone -5 gives GMT-2.
		assertEquals("GMT" + (zone + 3 < 0 ? "-" : "+") + Math.abs(zone + 3), differs.get("Fan"));
		Home.find(R.id.synClockYes_btn).performClick();
		assertTrue(Home.toasted(R.string.clock_synchronization_success, 10000));
		assertEquals(zone, fan.timeZone());
		assertEquals(1, home.lamp.count("cs"));
		assertTrue(Math.abs(home.lamp.clock() - System.currentTimeMillis() / 1000 - 2208988800L) < 60);
		// The Clock outlet received neither a cs nor a tm.
		assertEquals(0, clock.count("cs") + clock.count("tm"));
	}
}
