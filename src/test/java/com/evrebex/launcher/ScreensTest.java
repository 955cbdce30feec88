/*
 * Robolectric tests that start the launcher in a 1280x720 landscape television configuration and
 * check what the all-apps, settings and bookmarks pages show. They also check where each item sits
 * in the grid and which intent a click starts. Each test installs apps, writes bookmark rows or
 * overrides system properties before Launch.start, because the assertions read the pages right
 * after start. Later changes go through package broadcasts or new bookmarks, followed by a few
 * frames before the pages are read again. SearchTest also uses the static helpers names and
 * nextStarted.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Browser;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The all-apps, settings and bookmarks pages as the launcher fills and refills them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ScreensTest {
	/**
	 * Each test sets this from Launch.start; sendPackageBroadcast advances frames on it, so it
	 * must be set before that helper is called.
	 */
	private CVTLauncher mLauncher;

	@Before
	public void setUp() {
		// Runs before every test, ahead of any app install or launcher start in the test body.
		Launch.prepare();
	}

	/**
	 * The names shown on the all-apps or settings page.
	 */
	static List<String> names(CVTLauncher launcher, int screen) {
		// The list keeps the order Menus.items returns, which the tests compare against a fixed
		// order.
		List<String> names = new ArrayList<String>();
		for (View v : Menus.items(launcher, screen)) {
			// Each item view is cast to BubbleTextView, so this helper is used only for pages
			// built from such views and not for bookmark items.
			names.add(((BubbleTextView) v).getText().toString());
		}
		return names;
	}

	static Intent nextStarted() {
		// Takes the next intent recorded by the application's shadow and removes it from the
		// queue, so calls return started activities in order and null once none are left; tests
		// rely on that null to show nothing else was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void sendPackageBroadcast(String action, String packageName) {
		// The data is a "package:<name>" URI, the form the package broadcasts carry.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(action, Uri.parse("package:" + packageName)));
		// Two frames let the launcher handle the broadcast and rebind before the test reads the
		// pages.
		Launch.frames(mLauncher, 2);
	}

	@Test
	public void allAppsShowsLaunchableAppsRowByRowAndClickStartsThem() {
		// Seven apps fill one row of six cells and one cell of the next row.
		for (int i = 1; i <= 7; i++) {
			Launch.installApp("com.example.app" + i, "App " + i);
		}
		// Installed but not expected on the page: seven views are asserted, and filterApp returns
		// false for this package name.
		Launch.installApp("com.android.settings", "Settings");
		mLauncher = Launch.start().get();

		List<View> views = Menus.items(mLauncher, CellLayout.SCREEN_ALLAPPS);
		assertEquals(7, views.size());
		for (int i = 0; i < 7; i++) {
			BubbleTextView bubble = (BubbleTextView) views.get(i);
			ItemInfo info = (ItemInfo) bubble.getTag();
			assertEquals("App " + (i + 1), bubble.getText().toString());
			assertNotNull(((BitmapDrawable) bubble.getIconImageView().getDrawable()).getBitmap());
			// Cells follow install order six to a row, so the seventh app (i = 6) sits at cellX 6
			// % 6 = 0, cellY 6 / 6 = 1.
			assertEquals(i % 6, info.cellX);
			assertEquals(i / 6, info.cellY);
		}
		// Clicking the seventh bubble starts the Main activity of com.example.app7.
		views.get(6).performClick();
		assertEquals(new ComponentName("com.example.app7", "com.example.app7.Main"),
				nextStarted().getComponent());
	}

	@Test
	public void allAppsScrollsToAFocusedRowBelowThePage() {
		// Twenty apps; the last one (index 19) lands on row 19 / 6 = 3, which starts below the
		// visible page height.
		for (int i = 10; i < 30; i++) {
			Launch.installApp("com.example.app" + i, "App " + i);
		}
		mLauncher = Launch.start().get();
		((AppCategoryBar) mLauncher.findViewById(R.id.categorybar)).getChildAt(3).performClick();
		// Twenty frames pass after the category bar click before the views are measured.
		Launch.frames(mLauncher, 20);
		List<View> views = Menus.items(mLauncher, CellLayout.SCREEN_ALLAPPS);
		View last = views.get(19);
		CellLayout page = (CellLayout) last.getParent();
		assertEquals(3, ((ItemInfo) last.getTag()).cellY);
		assertTrue(last.getBottom() > page.getHeight());
		last.requestFocus();
		Launch.frames(mLauncher, 5);
		// Focusing the off-page item scrolls the page until that item's bottom, less scrollY, fits
		// within the page height.
		assertTrue(last.getBottom() - page.getScrollY() <= page.getHeight());
		views.get(0).requestFocus();
		Launch.frames(mLauncher, 5);
		// Focusing the first item scrolls back to the top.
		assertEquals(0, page.getScrollY());
	}

	@Test
	public void packageChangesRebindTheFullList() {
		ComponentName alpha = Launch.installApp("com.example.alpha", "Alpha");
		Launch.installApp("com.example.beta", "Beta");
		mLauncher = Launch.start().get();
		Workspace workspace = (Workspace) mLauncher.findViewById(R.id.workspace);
		ApplicationInfo app = (ApplicationInfo) Menus.items(mLauncher, CellLayout.SCREEN_ALLAPPS)
				.get(0).getTag();
		// A copy of the all-apps item is placed on screen 1, so the later removal must clear it
		// from there as well.
		assertTrue(workspace.addApplicationToNewScreen(1, new ApplicationInfo(app)));
		assertEquals(1, Menus.items(mLauncher, 1).size());

		Launch.installApp("com.example.gamma", "Gamma");
		sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.gamma");
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"),
				names(mLauncher, CellLayout.SCREEN_ALLAPPS));

		// Reinstalling the same package under a new label stands in for a changed app; after the
		// rebind the new label takes Beta's place.
		Launch.installApp("com.example.beta", "Bravo");
		sendPackageBroadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.beta");
		assertEquals(Arrays.asList("Alpha", "Bravo", "Gamma"),
				names(mLauncher, CellLayout.SCREEN_ALLAPPS));

		// The activity is removed from the package manager before the broadcast, so the relisting
		// no longer finds it.
		shadowOf(mLauncher.getPackageManager()).removeActivity(alpha);
		sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.alpha");
		assertEquals(Arrays.asList("Bravo", "Gamma"), names(mLauncher, CellLayout.SCREEN_ALLAPPS));
		// Removing the package also clears its copy from screen 1 and from category 1's stored
		// item list.
		assertEquals(0, Menus.items(mLauncher, 1).size());
		assertEquals(0, LauncherModel.sAppCategories.get(1).itemList.size());
	}

	@Test
	public void settingsComeInTheGuideOrderAndClickOpensThem() {
		mLauncher = Launch.start().get();
		// With no properties overridden, the first twelve entries come in this fixed order.
		assertEquals(Arrays.asList("Wi-Fi", "Apps", "Factory reset", "Storage",
				"Language & input", "System update", "Date & time", "About", "Sound",
				"Scheduled power on/off", "Mouse & trackpad", "Accounts & sync"),
				names(mLauncher, CellLayout.SCREEN_SETTINGS).subList(0, 12));
		List<View> views = Menus.items(mLauncher, CellLayout.SCREEN_SETTINGS);
		assertEquals(12, views.size());
		// The seventh entry (index 6) sits at (0, 1), so settings rows also hold six cells.
		assertEquals(0, ((ItemInfo) views.get(6).getTag()).cellX);
		assertEquals(1, ((ItemInfo) views.get(6).getTag()).cellY);
		views.get(0).performClick();
		// The first entry is Wi-Fi, and clicking it starts the Wi-Fi settings action.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void settingsGatesAddEthernetBluetoothAndDisplayAfterWifi() {
		// Each of the three properties set to "true" adds one entry, giving 12 + 3 = 15, placed
		// right after Wi-Fi.
		ShadowSystemProperties.override("hw.hasethernet", "true");
		ShadowSystemProperties.override("cvte.support.bluetooth", "true");
		ShadowSystemProperties.override("cvte.support.display.settings", "true");
		mLauncher = Launch.start().get();
		List<String> names = names(mLauncher, CellLayout.SCREEN_SETTINGS);
		assertEquals(15, names.size());
		assertEquals(Arrays.asList("Wi-Fi", "Ethernet", "Bluetooth", "Display", "Apps"),
				names.subList(0, 5));
		// Index 2 is Bluetooth in that order, so the click starts the Bluetooth settings action.
		Menus.items(mLauncher, CellLayout.SCREEN_SETTINGS).get(2).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted().getAction());
	}

	private static void addBookmarkRow(String title, String url, Bitmap icon, int bookmark) {
		// The row goes straight into the browser's bookmarks provider. A bookmark value of 1 makes
		// it a bookmark; 0 makes it a history entry, which bookmarksLeaveOutBrowserHistory expects
		// the launcher to skip.
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("bookmark", bookmark);
		// The favicon column is written only when an icon is given. The quality argument of 100
		// has no effect on PNG, which is lossless.
		if (icon != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 100, out);
			values.put("favicon", out.toByteArray());
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(Browser.BOOKMARKS_URI, values);
	}

	private static Bitmap icon(BookmarkItem item) {
		// Reads the bitmap behind the tile's image view; for a bookmark without a favicon the test
		// expects null here.
		return ((BitmapDrawable) ((ImageView) item.findViewById(R.id.ItemImage)).getDrawable())
				.getBitmap();
	}

	@Test
	public void bookmarksFollowTheAddressBarAndReloadWhenTheBrowserChanges() {
		// One bookmark carries a 16x16 favicon and is written directly; the other is added through
		// Launch.addBookmark with no icon.
		addBookmarkRow("Example", "http://www.example.com/",
				Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), 1);
		Launch.addBookmark("News", "http://news.example.org/");
		mLauncher = Launch.start().get();
		Workspace workspace = (Workspace) mLauncher.findViewById(R.id.workspace);
		// The page at workspace index 1 is the bookmarks page, and its child at index 1 is the
		// address bar.
		CellLayout page = workspace.getPageAt(1);
		assertEquals(CellLayout.SCREEN_BOOKMARKS, page.getScreen());
		assertTrue(page.getChildAt(1) instanceof WebsiteInputBar);

		List<View> views = Menus.items(mLauncher, CellLayout.SCREEN_BOOKMARKS);
		assertEquals(2, views.size());
		BookmarkItem example = (BookmarkItem) views.get(0);
		BookmarkItem news = (BookmarkItem) views.get(1);
		BookmarkInfo info = (BookmarkInfo) news.getTag();
		assertEquals("News", info.title);
		// Bookmark tiles span 2x2, so the second tile starts at column 2 on row 0.
		assertEquals(2, info.cellX);
		assertEquals(0, info.cellY);
		assertEquals(2, info.spanX);
		assertEquals(2, info.spanY);
		// Tiles are laid out below the address bar.
		assertTrue(example.getTop() > page.getChildAt(1).getBottom());
		assertNotNull(icon(example));
		assertNull(icon(news));
		// A bookmark with no favicon still gets a background on its image view.
		assertNotNull(news.findViewById(R.id.ItemImage).getBackground());

		news.performClick();
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://news.example.org/"), intent.getData());

		// A bookmark added after start appears, last, after two frames, without a restart.
		Launch.addBookmark("Weather", "http://weather.example.net/");
		Launch.frames(mLauncher, 2);
		views = Menus.items(mLauncher, CellLayout.SCREEN_BOOKMARKS);
		assertEquals(3, views.size());
		assertEquals("Weather", ((BookmarkInfo) views.get(2).getTag()).title);
	}

	@Test
	public void bookmarksLeaveOutBrowserHistory() {
		// History row (bookmark 0) with no icon; only the real bookmark should be listed.
		addBookmarkRow("Visited", "http://visited.example.com/", null, 0);
		Launch.addBookmark("Kept", "http://kept.example.com/");
		mLauncher = Launch.start().get();
		List<View> views = Menus.items(mLauncher, CellLayout.SCREEN_BOOKMARKS);
		assertEquals(1, views.size());
		assertEquals("Kept", ((BookmarkInfo) views.get(0).getTag()).title);
	}

	@Test
	public void filterAppDropsPrefixesAndExactNamesOnly() {
		// filterApp returns false for exact names on its list and for names starting with a listed
		// prefix, such as com.android.browser.beta. It returns true otherwise: the file manager
		// name only matches exactly, so the ".pro" name passes, and the match is case-sensitive,
		// so com.Android.settings passes.
		assertFalse(GeniusUtils.filterApp("com.android.settings"));
		assertFalse(GeniusUtils.filterApp("com.android.browser.beta"));
		assertFalse(GeniusUtils.filterApp("com.evrebex.launcher"));
		assertFalse(GeniusUtils.filterApp("org.openintents.filemanager"));
		assertTrue(GeniusUtils.filterApp("org.openintents.filemanager.pro"));
		assertTrue(GeniusUtils.filterApp("com.Android.settings"));
		assertTrue(GeniusUtils.filterApp("com.example.tv.player"));
	}
}
