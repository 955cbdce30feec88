/*
 * Tests that categories, apps and widgets written to the launcher database come back after the
 * activity is destroyed and started again, and that the loader skips rows it cannot use. Helpers
 * write through LauncherModel (addAppCategory, addItemToDatabase, addWidgetToDatabase) or insert
 * raw Favorites rows. restart pauses, stops and destroys the controller before a fresh
 * Launch.start. Checks read LauncherModel.sAppCategories, the pages' item views and the number of
 * category rows.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The categories and the items stored under them, across restarts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class StoredPagesTest {
	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static SQLiteDatabase db() {
		// The writable database of the LauncherModel singleton for the application context, used
		// both to count rows and to insert raw ones.
		return LauncherModel.getInstance(context()).getWritableDatabase();
	}

	private static long categoryRows() {
		// Counts Favorites rows whose item type is the category type; after the restart it must
		// match the six categories loaded.
		return DatabaseUtils.queryNumEntries(db(), LauncherModel.Favorites.TABLE_NAME,
				LauncherModel.Favorites.ITEM_TYPE + "=?",
				new String[] { String.valueOf(ItemInfo.ITEM_TYPE_CATEGORY) });
	}

	private static ActivityController<CVTLauncher> restart(ActivityController<CVTLauncher> c) {
		// The old activity goes through pause, stop and destroy before a new one starts, so the
		// checks read what the new launcher loads.
		c.pause().stop().destroy();
		return Launch.start();
	}

	/**
	 * Stores a copy of an all-apps app on a screen, at a cell.
	 */
	private static void storeApp(ApplicationInfo app, int screen, int cellX, int cellY) {
		// Changes are made on a copy, so the all-apps item keeps its own screen and cell.
		ApplicationInfo copy = new ApplicationInfo(app);
		copy.screen = screen;
		copy.cellX = cellX;
		copy.cellY = cellY;
		LauncherModel.addItemToDatabase(context(), copy, false);
	}

	private static ItemInfo only(CVTLauncher launcher, int screen) {
		List<View> views = Menus.items(launcher, screen);
		// Fails unless the screen holds exactly one item.
		assertEquals(1, views.size());
		return (ItemInfo) views.get(0).getTag();
	}

	@Test
	public void storedAppsAndWidgetsComeBackOnTheirPagesAfterARestart() {
		ComponentName player = Launch.installApp("com.example.tv.player", "Player");
		ActivityController<CVTLauncher> controller = Launch.start();
		ApplicationInfo app = (ApplicationInfo) Menus.items(controller.get(),
				CellLayout.SCREEN_ALLAPPS).get(0).getTag();
		LauncherApplication launcherApp = (LauncherApplication) RuntimeEnvironment.getApplication();
		// Screen 16 falls among the first screens in a hash map's order.
		launcherApp.getModel().addAppCategory(context(), "Kids", R.drawable.new_category_1, 16,
				false);
		// One copy goes to (2, 1) on screen 1 and another to (0, 2) on Home.
		storeApp(app, 1, 2, 1);
		storeApp(app, CellLayout.SCREEN_HOME, 0, 2);
		// The widget has id 7 for its own view and 8 for the loop copy; the checks below show
		// which page gets which id.
		AppWidgetInfo widget = new AppWidgetInfo(7);
		widget.appWidgetIdForLoop = 8;
		widget.screen = 16;
		widget.cellX = 3;
		widget.cellY = 1;
		widget.spanX = 2;
		LauncherModel.addWidgetToDatabase(context(), widget, false);

		CVTLauncher launcher = restart(controller).get();
		// Five categories exist without the added one (see the loader test), so adding Kids makes
		// 6.
		assertEquals(6, LauncherModel.sAppCategories.size());
		assertEquals("Kids", LauncherModel.sAppCategories.get(16).title);
		ItemInfo media = only(launcher, 1);
		assertEquals(player, ((ApplicationInfo) media).componentName);
		assertEquals(2, media.cellX);
		assertEquals(1, media.cellY);
		ItemInfo home = only(launcher, CellLayout.SCREEN_HOME);
		assertEquals("Player", ((ApplicationInfo) home).title.toString());
		assertEquals(2, home.cellY);

		// The pages and the bar come in screen order, and the launcher opens on Home.
		Workspace workspace = (Workspace) launcher.findViewById(R.id.workspace);
		assertEquals(CellLayout.SCREEN_HOME, workspace.getCurrentScreen());
		// The Kids page sits at index 6 and its loop copy at index 0; both report screen 16.
		CellLayout kids = workspace.getPageAt(6);
		CellLayout kidsCopy = workspace.getPageAt(0);
		assertEquals(16, kids.getScreen());
		assertEquals(16, kidsCopy.getScreen());
		// Child 1 of each page is the widget view, and both views carry the same AppWidgetInfo as
		// their tag.
		View view = kids.getChildAt(1);
		View copyView = kidsCopy.getChildAt(1);
		AppWidgetInfo stored = (AppWidgetInfo) view.getTag();
		assertSame(stored, copyView.getTag());
		assertEquals(3, stored.cellX);
		assertEquals(1, stored.cellY);
		assertEquals(2, stored.spanX);
		// The copy at index 0 shows id 7 and the Kids page shows loop id 8.
		assertEquals(7, ((AppWidgetHostView) copyView).getAppWidgetId());
		assertEquals(8, ((AppWidgetHostView) view).getAppWidgetId());
		assertEquals(6, categoryRows());
	}

	private static void insertRow(int itemType, int screen, String intent) {
		// A raw row at cell (0, 0) with span 1x1, holding only the given type, screen and intent
		// string.
		ContentValues values = new ContentValues();
		values.put(LauncherModel.Favorites.ITEM_TYPE, itemType);
		values.put(LauncherModel.Favorites.SCREEN, screen);
		values.put(LauncherModel.Favorites.INTENT, intent);
		values.put(LauncherModel.Favorites.CELLX, 0);
		values.put(LauncherModel.Favorites.CELLY, 0);
		values.put(LauncherModel.Favorites.SPANX, 1);
		values.put(LauncherModel.Favorites.SPANY, 1);
		db().insert(LauncherModel.Favorites.TABLE_NAME, null, values);
	}

	@Test
	public void loaderSkipsRowsWithABadIntentOrAnotherType() {
		Launch.installApp("com.example.tv.player", "Player");
		ActivityController<CVTLauncher> controller = Launch.start();
		ApplicationInfo app = (ApplicationInfo) Menus.items(controller.get(),
				CellLayout.SCREEN_ALLAPPS).get(0).getTag();
		storeApp(app, 1, 4, 2);
		// The app's intent in the string form the database stores.
		String intent = app.intent.toUri(0);
		// An application row whose intent string cannot be used as stored.
		insertRow(ItemInfo.ITEM_TYPE_APPLICATION, 1, "#Intent;bogus;end");
		// A valid intent stored under the shortcut type.
		insertRow(ItemInfo.ITEM_TYPE_SHORTCUT, 1, intent);

		CVTLauncher launcher = restart(controller).get();
		// Only the item stored through addItemToDatabase, at cellX 4, comes back; both raw rows
		// are skipped.
		assertEquals(4, only(launcher, 1).cellX);
		assertEquals(1, LauncherModel.sAppCategories.get(1).itemList.size());
		// No category is added here, so the five default categories remain.
		assertEquals(5, LauncherModel.sAppCategories.size());
	}
}
