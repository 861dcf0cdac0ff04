/*
 * Opens each display-only page under Robolectric and checks what it shows. Pages under the More
 * tab are reached through open, which starts MoreActivity, clicks the page's button and takes the
 * activity that click launched. The first-run guide is driven from LoadActivity instead, with its
 * services started by hand. tearDown calls Phone.shutdown after every test.
 */
package com.zenlavex.smartpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavex.smartpoint.activity.AboutActivity;
import com.zenlavex.smartpoint.activity.BaseActivity;
import com.zenlavex.smartpoint.activity.FAQActivity;
import com.zenlavex.smartpoint.activity.LoadActivity;
import com.zenlavex.smartpoint.activity.MoreActivity;
import com.zenlavex.smartpoint.activity.TimeZoneActivity;
import com.zenlavex.smartpoint.activity.UserGuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** The screens that only show something: the More tab's pages and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@After
	public void tearDown() {
		Phone.shutdown();
	}

	/**
	 * Clicks one More-tab button and returns the activity it started. If Phone.startNext finds
	 * none, the test fails with the expected class's simple name, so callers never cast or search
	 * a null activity.
	 */
	private static Activity open(int button, Class<? extends Activity> expected) {
		MoreActivity more = Phone.start(MoreActivity.class);
		more.findViewById(button).performClick();
		Activity page = Phone.startNext(more, expected);
		assertNotNull(expected.getSimpleName() + " not started", page);
		return page;
	}

	@Test
	public void aboutShowsTheVersionName() {
		Activity about = open(R.id.about_btn, AboutActivity.class);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
	}

	@Test
	public void faqAndUserGuideLoadTheirPages() throws Exception {
		assertPage(open(R.id.faq_btn, FAQActivity.class), R.id.faq_wv, "faq.html");
		assertPage(open(R.id.userGuide_btn, UserGuideActivity.class), R.id.userGuide_wv, "guide.html");
	}

	/**
	 * The web view's last loaded URL must be the asset's file path under android_asset. The asset
	 * must also open, and its first byte must read above zero: an empty asset gives read() of -1
	 * and fails the check.
	 */
	private static void assertPage(Activity page, int webView, String asset) throws Exception {
		WebView wv = (WebView) page.findViewById(webView);
		assertEquals("file:///android_asset/" + asset, shadowOf(wv).getLastLoadedUrl());
		try (InputStream in = page.getAssets().open(asset)) {
			assertTrue(asset + " is empty", in.read() > 0);
		}
	}

	@Test
	public void timeZoneListShowsTheZones() {
		Activity zones = open(R.id.timeZone_btn, TimeZoneActivity.class);
		ListView list = (ListView) zones.findViewById(R.id.timezoneList_lv);
		// Only a floor of 21 rows is checked, not the exact contents of the list.
		assertTrue("no zones listed", list.getAdapter().getCount() > 20);
	}

	@Test
	public void firstRunGuidePagesToTryNowAndEntersTheTabs() {
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		Phone.startServices(load);
		ViewPager pager = (ViewPager) load.findViewById(R.id.guide_vp);
		// The guide must have exactly three pages. The pager is stepped to index 2, the last page,
		// and idled 500 ms before enter is clicked; the click must then start BaseActivity.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		Phone.idle(500);
		load.findViewById(R.id.enter_btn).performClick();
		assertNotNull("tryNow did not enter the tabs", Phone.startNext(load, BaseActivity.class));
	}
}
