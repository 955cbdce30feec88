/*
 * Drives the item menus the way a remote user would, through the Launch and Menus helpers. Each
 * test installs one app, starts the launcher, shows a page by clicking its category in the bar,
 * focuses that page's first item, presses Menu and picks rows by position. Row 0 deletes and row 1
 * opens the category chooser. Results are checked on the page views, on stored database rows
 * through Menus.rows, on LauncherModel.sAppCategories and on the latest toast.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The all-apps menu and the menu of an app on another page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ItemMenusTest {
	/**
	 * Used both to install the app and to build the expected "package:" URI of the uninstall
	 * intent.
	 */
	private static final String PLAYER = "com.example.tv.player";

	/**
	 * Set only by start(). Each test calls start() itself because one test must write database
	 * rows before the launcher loads them.
	 */
	private CVTLauncher mLauncher;

	/**
	 * The app must be installed before Launch.start builds the activity, so that it is on the
	 * all-apps page from the first load.
	 */
	private void start() {
		Launch.installApp(PLAYER, "Player");
		mLauncher = Launch.start().get();
	}

	/**
	 * From all apps, adds a copy of the player to a category.
	 */
	private void addPlayerTo(int screen) {
		// Menus.itemMenu focuses item 0, so this copies whatever item comes first on all apps;
		// with one app installed, that is the player.
		Menus.showPage(mLauncher, CellLayout.SCREEN_ALLAPPS);
		Menus.toCategory(mLauncher, Menus.itemMenu(mLauncher), screen);
	}

	private void assertToast(int resId) {
		// ShadowToast keeps only the latest text, so an earlier toast cannot satisfy this check.
		assertEquals(mLauncher.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	private static void assertCell(View view, int cellX, int cellY) {
		// The cast holds for views from Menus.items, which keeps only children whose tag is an
		// ItemInfo.
		assertEquals(cellX, ((ItemInfo) view.getTag()).cellX);
		assertEquals(cellY, ((ItemInfo) view.getTag()).cellY);
	}

	@Test
	public void allAppsDeleteOpensTheUninstallScreenOfTheFocusedApp() {
		start();
		Menus.showPage(mLauncher, CellLayout.SCREEN_ALLAPPS);
		PopupWindow menu = Menus.itemMenu(mLauncher);
		assertEquals(mLauncher.getString(R.string.title_allapps_menu), Menus.title(menu));
		Menus.choose(mLauncher, menu, 0);
		Intent started = shadowOf(mLauncher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		// The scheme-prefixed package name is the form the uninstall intent carries.
		assertEquals(Uri.parse("package:" + PLAYER), started.getData());
		assertFalse(menu.isShowing());
	}

	@Test
	public void allAppsAddToCategoryPutsACopyOnItsFirstFreeCell() {
		start();
		addPlayerTo(1);
		assertToast(R.string.add_application_success);
		// A second add of the same app still succeeds: copies are not merged.
		addPlayerTo(1);
		List<View> media = Menus.items(mLauncher, 1);
		assertEquals(2, media.size());
		// The first copy fills (0, 0) and the second takes the next cell along the row, (1, 0).
		assertCell(media.get(0), 0, 0);
		assertCell(media.get(1), 1, 0);
		assertEquals("Player", ((BubbleTextView) media.get(1)).getText());
		assertEquals(2, Menus.rows(1));
		// All apps still holds its one item, so adding copies the item instead of moving it.
		assertEquals(1, Menus.items(mLauncher, CellLayout.SCREEN_ALLAPPS).size());
	}

	@Test
	public void appMenuDeleteTakesTheAppOffThePageAndOutOfTheDatabase() {
		start();
		addPlayerTo(1);
		Menus.showPage(mLauncher, 1);
		PopupWindow menu = Menus.itemMenu(mLauncher);
		assertEquals(mLauncher.getString(R.string.title_application_menu), Menus.title(menu));
		Menus.choose(mLauncher, menu, 0);
		assertTrue(Menus.items(mLauncher, 1).isEmpty());
		// Focus goes to the bar, so the shown page stays.
		Launch.frames(mLauncher, 20);
		assertEquals(1, Menus.workspace(mLauncher).getCurrentScreen());
		assertEquals(0, Menus.rows(1));
		// Both the stored rows and the in-memory category list must be empty.
		assertTrue(LauncherModel.sAppCategories.get(1).itemList.isEmpty());
	}

	@Test
	public void appMenuMoveTakesTheAppToTheChosenCategorysFirstFreeCell() {
		start();
		// Menus.addCategory returns the largest screen key in sAppCategories, which is the
		// category just added.
		int user = Menus.addCategory(mLauncher);
		addPlayerTo(1);
		Menus.showPage(mLauncher, 1);
		View app = Menus.items(mLauncher).get(0);
		Menus.toCategory(mLauncher, Menus.itemMenu(mLauncher), user);
		assertTrue(Menus.items(mLauncher, 1).isEmpty());
		assertCell(Menus.items(mLauncher, user).get(0), 0, 0);
		// The last category's page also shows, as a copy, before the first one.
		CellLayout copy = Menus.workspace(mLauncher).getPageAt(0);
		assertEquals(user, copy.getScreen());
		// Both pages show the same ItemInfo object, not equal copies of it.
		assertSame(app.getTag(), Menus.items(copy).get(0).getTag());
		assertEquals(0, Menus.rows(1));
		assertEquals(1, Menus.rows(user));
	}

	@Test
	public void aFullPageShowsOutOfSpaceAndChangesNothing() {
		ApplicationInfo app = new ApplicationInfo();
		app.intent = new Intent(Intent.ACTION_MAIN).setClassName(PLAYER, PLAYER + ".Main");
		app.title = "Player";
		// Fills 18 cells as 6 columns by 3 rows, for example i = 7 gives (1, 1) and i = 17 gives
		// (5, 2). The same ApplicationInfo is changed and written again each time.
		for (int i = 0; i < 18; i++) {
			app.screen = 1;
			app.cellX = i % 6;
			app.cellY = i / 6;
			LauncherModel.addItemToDatabase(RuntimeEnvironment.getApplication(), app, false);
		}
		start();
		int user = Menus.addCategory(mLauncher);
		addPlayerTo(1);
		assertToast(R.string.out_of_space);
		// The new category is empty, so this copy succeeds and gives the move back a source item.
		addPlayerTo(user);
		Menus.showPage(mLauncher, user);
		Menus.toCategory(mLauncher, Menus.itemMenu(mLauncher), 1);
		assertToast(R.string.out_of_space);
		// The failed move leaves both categories as they were, on screen and in the database.
		assertEquals(1, Menus.items(mLauncher, user).size());
		assertEquals(1, Menus.rows(user));
		assertEquals(18, Menus.items(mLauncher, 1).size());
		assertEquals(18, Menus.rows(1));
	}

	@Test
	public void theChoiceIsMediaAndUserCategoriesLessTheCurrentOne() {
		start();
		addPlayerTo(1);
		Menus.showPage(mLauncher, 1);
		PopupWindow menu = Menus.itemMenu(mLauncher);
		Menus.choose(mLauncher, menu, 1);
		// Only the current category could be offered, so nothing is left: a toast is shown in
		// place of the chooser, and the item menu closes.
		assertToast(R.string.no_screen_available);
		assertFalse(menu.isShowing());

		int user = Menus.addCategory(mLauncher);
		Menus.showPage(mLauncher, 1);
		Menus.choose(mLauncher, Menus.itemMenu(mLauncher), 1);
		assertEquals(Arrays.asList(user), Menus.offered(Menus.latest()));
		Menus.showPage(mLauncher, CellLayout.SCREEN_ALLAPPS);
		Menus.choose(mLauncher, Menus.itemMenu(mLauncher), 1);
		// From all apps no category is excluded, so the chooser offers both.
		assertEquals(Arrays.asList(1, user), Menus.offered(Menus.latest()));
	}

	@Test
	public void deleteWithNoAppFocusedKeepsTheMenu() {
		start();
		Menus.showPage(mLauncher, CellLayout.SCREEN_ALLAPPS);
		PopupWindow menu = Menus.itemMenu(mLauncher);
		// The app goes away while its menu is open.
		shadowOf(mLauncher.getPackageManager()).removeActivity(new ComponentName(PLAYER,
				PLAYER + ".Main"));
		mLauncher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.parse("package:" + PLAYER)));
		// Frames let the launcher handle the removal broadcast before the menu row is clicked.
		Launch.frames(mLauncher, 5);
		Menus.choose(mLauncher, menu, 0);
		assertNull(shadowOf(mLauncher).getNextStartedActivity());
		// With no app to delete, no activity is started and the menu stays open.
		assertTrue(menu.isShowing());
	}
}
