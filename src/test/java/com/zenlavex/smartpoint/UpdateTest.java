/*
 * Tests `AboutActivity`'s update check against an `UpdateServer` that serves a chosen version,
 * compared with the app's versionCode of 1. `checkUpdate` starts the server, points the
 * `smartpoint.update` property at its XML URL, sets the network type and taps the check button.
 * `until` then pumps the main looper while the check runs on its own thread. `tearDown` stops the
 * server, restores the property to its earlier value or clears it, and shuts the phone down.
 */
package com.zenlavex.smartpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.smartpoint.activity.AboutActivity;
import standin.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** About → check update against the update server stand-in (the manifest's versionCode is 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Read when the test object is built, before `checkUpdate` overwrites it, so `tearDown` can
	 * put back the outside value.
	 */
	private final String property = System.getProperty("smartpoint.update");
	private UpdateServer server;

	@After
	public void tearDown() {
		// Every test calls `checkUpdate`, which assigns `server`, so it is set by the time this
		// runs.
		server.stop();
		if (property == null) {
			System.clearProperty("smartpoint.update");
		} else {
			System.setProperty("smartpoint.update", property);
		}
		Phone.shutdown();
	}

	@Test
	public void newerVersionShowsTheUpdateAndUpdateNowDownloadsIt() throws Exception {
		// External storage must read as mounted for the download to have somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Version 2 is newer than the manifest's 1, so the update dialog must appear.
		AboutActivity about = checkUpdate(ConnectivityManager.TYPE_WIFI, 2);
		assertTrue("no update dialog", until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(about.getString(R.string.version_update), shadowOf(dialog).getTitle().toString());
		assertEquals(server.message, shadowOf(dialog).getMessage().toString());

		// The positive button starts the download.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NotificationManager nm = (NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE);
		String done = about.getString(R.string.wiwo_download_success);
		assertTrue("no download-success notification", until(() -> {
			// The download reports through notification id 0; its title must be the success text.
			Notification n = shadowOf(nm).getNotification(0);
			return n != null && done.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		}));
		// The written file must match the served apk byte for byte.
		File apk = new File(Environment.getExternalStorageDirectory(), "ViHome/download/smartpoint.apk");
		assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void sameVersionSaysNoUpdateIsNeededAndEndsTheCheck() throws Exception {
		// Served version 1 equals the app's own, so no dialog and only a toast.
		AboutActivity about = checkUpdate(ConnectivityManager.TYPE_WIFI, 1);
		String notNeeded = about.getString(R.string.notNeedUpdate);
		assertTrue("no notNeedUpdate toast", until(() -> notNeeded.equals(toast())));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The check's thread is found by its class-name suffix; it must be gone within the wait,
		// so the check does not linger.
		assertTrue("the check's thread still runs", until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("AboutActivity$UpdateThread"))));
	}

	@Test
	public void noNetworkSaysNotConnected() throws Exception {
		// -1 sets no network; the toast is checked at once, with no looper pumping.
		AboutActivity about = checkUpdate(-1, 2);
		assertEquals(about.getString(R.string.net_not_connect), toast());
	}

	private AboutActivity checkUpdate(int network, int servedVersion) throws Exception {
		server = new UpdateServer(0, servedVersion);
		// Set before the activity starts and the button is tapped, so the check fetches from this
		// server.
		System.setProperty("smartpoint.update", server.xmlUrl());
		Phone.network(network);
		AboutActivity about = Phone.start(AboutActivity.class);
		about.findViewById(R.id.checkUpdate_btn).performClick();
		return about;
	}

	/** ToastUtil shows its text in a TextView of its own. */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Null when no toast has been shown yet, which keeps `until` polling.
		return t == null ? null : ((TextView) t.getView()).getText().toString();
	}

	/**
	 * Runs the main looper without moving its clock (so AboutActivity's 10 s timeout cannot fire) until the
	 * condition holds or 10 s pass.
	 */
	private static boolean until(BooleanSupplier condition) throws InterruptedException {
		// At most 500 passes of 20 ms, about 10 s; `idle` runs posted work without moving the
		// looper's clock.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
