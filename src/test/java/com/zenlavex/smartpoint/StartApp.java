package com.zenlavex.smartpoint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as a phone would (README: mvn -B -q test -Dtest=StartApp). Not a test; its name
 * keeps a plain "mvn test" from running it. It starts the outlet stand-in on loopback with one outlet that the
 * app has stored (Home), launches LoadActivity from the launcher, lets the splash and the start-up sync run
 * into BaseActivity's tabs, prints the activity that shows with the texts of its visible views, and saves a
 * picture of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Home home = new Home().start();
		home.launch(ConnectivityManager.TYPE_WIFI);
		// The device tab is shown when it exists; otherwise the tab host is shown.
		Activity shown = home.device != null ? home.device : home.base;
		Phone.idle(2000);
		// Drains what the idle posted to the main looper, so the window is up to date before it is
		// printed and drawn.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Showing: " + (home.base == null ? "nothing" : home.base.getClass().getName()
				+ ", tab " + shown.getClass().getName()));
		View root = shown.getWindow().getDecorView();
		print(root, "  ");
		// createBitmap rejects a width or height of 0, which a window never laid out would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
		home.stop();
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
