/*
 * Tests adding, deleting and moving widgets through the launcher's menus. Host replaces the system
 * widget host so that ids start at 101 in each test and released ids are recorded in order.
 * openAddWidget chooses index 3 of the category menu and returns the picker started for result.
 * pick plays the picker binding the id and returning it, then the configure screen when the
 * provider has one; addWidget combines these for a screen. Each widget has a second id and view
 * for the loop copy of the last category's page at page index 0, and the tests check both are
 * placed, moved and released together.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowToast;

/**
 * Widgets added from the category menu, and the widget menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = WidgetsTest.Host.class)
public class WidgetsTest {
	/**
	 * The system's widget host: hands out new ids and remembers the ones released.
	 */
	@Implements(AppWidgetHost.class)
	public static class Host extends ShadowAppWidgetHost {
		/**
		 * Static, so setUp resets it to 100 and the first allocation in each test returns 101.
		 */
		static int sNextId;
		/**
		 * Released ids in the order deleteAppWidgetId was called; setUp clears it because static
		 * state outlives a test.
		 */
		static final List<Integer> sDeleted = new ArrayList<Integer>();

		@Implementation
		protected int allocateAppWidgetId() {
			// Pre-increment: each call returns a new id one above the last.
			return ++sNextId;
		}

		@Implementation
		protected void deleteAppWidgetId(int appWidgetId) {
			sDeleted.add(appWidgetId);
		}
	}

	private ActivityController<CVTLauncher> mController;
	private CVTLauncher mLauncher;

	@Before
	public void setUp() {
		Host.sNextId = 100;
		Host.sDeleted.clear();
		mController = Launch.start();
		mLauncher = mController.get();
	}

	private AppWidgetProviderInfo provider(String packageName, boolean configure, int minWidth,
			int minHeight) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(packageName, packageName + ".Widget");
		// The configure component is set only when asked for, and pick checks for it.
		if (configure) {
			info.configure = new ComponentName(packageName, packageName + ".Configure");
		}
		info.minWidth = minWidth;
		info.minHeight = minHeight;
		// Registers the provider as installed with the shadow widget manager.
		shadowOf(AppWidgetManager.getInstance(mLauncher)).addInstalledProvider(info);
		return info;
	}

	/**
	 * Add widget from the category menu of the shown page; returns the picker's start.
	 */
	private Intent openAddWidget() {
		// Focusing the category bar first makes the menu opened the category menu.
		mLauncher.findViewById(R.id.categorybar).requestFocus();
		Menus.choose(mLauncher, Menus.menu(mLauncher), 3);
		ShadowActivity.IntentForResult started = shadowOf(mLauncher)
				.getNextStartedActivityForResult();
		// Null when nothing was started for result, as happens on pages that refuse widgets.
		return started != null ? started.intent : null;
	}

	/**
	 * The user picks the widget (the picker binds it), then confirms its configure screen.
	 */
	private void pick(Intent picker, AppWidgetProviderInfo info) {
		// The id the launcher allocated and put in the picker intent; -1 if it is missing.
		int id = picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// The widget is bound before the result comes back, as the real picker does.
		shadowOf(AppWidgetManager.getInstance(mLauncher)).bindAppWidgetId(id, info.provider);
		Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		shadowOf(mLauncher).receiveResult(picker, Activity.RESULT_OK, result);
		// Only providers with a configure component get a second activity, which must be that
		// component; it is answered with the same result intent.
		if (info.configure != null) {
			Intent configure = shadowOf(mLauncher).getNextStartedActivityForResult().intent;
			assertEquals(info.configure, configure.getComponent());
			shadowOf(mLauncher).receiveResult(configure, Activity.RESULT_OK, result);
		}
		Launch.frames(mLauncher, 5);
	}

	/**
	 * Adds a widget to a screen's page; returns the first item there.
	 */
	private AppWidgetInfo addWidget(int screen, AppWidgetProviderInfo provider) {
		Menus.showPage(mLauncher, screen);
		pick(openAddWidget(), provider);
		return (AppWidgetInfo) Menus.items(mLauncher, screen).get(0).getTag();
	}

	private AppWidgetInfo addClock(int screen) {
		// A 300x100 clock without a configure screen; at this size it takes a 2x1 span.
		return addWidget(screen, provider("com.example.clock", false, 300, 100));
	}

	/**
	 * The view on the loop copy of the last category's page.
	 */
	private View onCopy() {
		// Reads the first item on the page at workspace index 0, the loop copy.
		return Menus.items(Menus.workspace(mLauncher).getPageAt(0)).get(0);
	}

	private void assertToast(int resId) {
		assertEquals(mLauncher.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	private static int id(View hostView) {
		return ((AppWidgetHostView) hostView).getAppWidgetId();
	}

	@Test
	public void addWidgetPlacesItWithItsLoopCopyAndKeepsItAfterARestart() {
		int user = Menus.addCategory(mLauncher);
		Menus.showPage(mLauncher, user);
		Intent picker = openAddWidget();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.getAction());
		pick(picker, provider("com.example.clock", true, 300, 100));

		View widget = Menus.items(mLauncher, user).get(0);
		AppWidgetInfo info = (AppWidgetInfo) widget.getTag();
		// 300x100 gives a 2x1 span, placed at the first cell (0, 0).
		assertEquals(Arrays.asList(0, 0, 2, 1),
				Arrays.asList(info.cellX, info.cellY, info.spanX, info.spanY));
		// The widget's own id is allocated first (101), then its loop id (102).
		assertEquals(101, info.appWidgetId);
		assertEquals(102, info.appWidgetIdForLoop);
		// The copy before the first page comes first, with the widget's own id.
		assertEquals(102, id(widget));
		assertEquals(101, id(onCopy()));
		assertEquals(1, Menus.rows(user));

		// After a full teardown and fresh start, both views come back with the same ids.
		mController.pause().stop().destroy();
		mLauncher = Launch.start().get();
		assertEquals(102, id(Menus.items(mLauncher, user).get(0)));
		assertEquals(101, id(onCopy()));
	}

	@Test
	public void widgetMenuDeleteRemovesBothViewsTheRowAndBothIds() {
		int user = Menus.addCategory(mLauncher);
		AppWidgetInfo info = addClock(user);
		Menus.showPage(mLauncher, user);
		// Index 0 of the widget menu removes both views and the stored row, and releases the own
		// id and then the loop id.
		Menus.choose(mLauncher, Menus.itemMenu(mLauncher), 0);
		assertTrue(Menus.items(mLauncher, user).isEmpty());
		assertTrue(Menus.items(Menus.workspace(mLauncher).getPageAt(0)).isEmpty());
		assertEquals(0, Menus.rows(user));
		assertEquals(Arrays.asList(info.appWidgetId, info.appWidgetIdForLoop), Host.sDeleted);
	}

	@Test
	public void droppingAWidgetOnTheDeleteTargetRemovesBothViewsTheRowAndBothIds()
			throws InterruptedException {
		int user = Menus.addCategory(mLauncher);
		AppWidgetInfo info = addClock(user);
		Menus.showPage(mLauncher, user);
		Launch.frames(mLauncher, 20);
		int[] at = new int[2];
		Menus.items(mLauncher, user).get(0).getLocationInWindow(at);
		// Touch down 10 px inside the widget's top-left corner, then 12 frames pass before the
		// first move.
		Launch.touch(mLauncher, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
		Launch.frames(mLauncher, 12);
		View trash = mLauncher.findViewById(R.id.delete_target);
		int[] to = new int[2];
		trash.getLocationInWindow(to);
		// The drag first moves to 150 px below the trash's top, then onto its centre, where the
		// finger lifts.
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, to[0], to[1] + 150);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, to[0] + trash.getWidth() / 2, to[1] + trash.getHeight() / 2);
		Launch.touch(mLauncher, MotionEvent.ACTION_UP, to[0] + trash.getWidth() / 2, to[1] + trash.getHeight() / 2);
		Launch.frames(mLauncher, 20);
		assertTrue(Menus.items(mLauncher, user).isEmpty());
		assertTrue(Menus.items(Menus.workspace(mLauncher).getPageAt(0)).isEmpty());
		assertEquals(0, Menus.rows(user));
		// The ids are released on a thread of their own.
		for (int i = 0; i < 50 && Host.sDeleted.size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList(info.appWidgetId, info.appWidgetIdForLoop), Host.sDeleted);
	}

	@Test
	public void widgetMenuMoveTakesBothViewsAndTheRow() {
		int user = Menus.addCategory(mLauncher);
		// The clock starts on screen 1 and is moved to the new category.
		AppWidgetInfo info = addClock(1);
		Menus.showPage(mLauncher, 1);
		Menus.toCategory(mLauncher, Menus.itemMenu(mLauncher), user);
		assertTrue(Menus.items(mLauncher, 1).isEmpty());
		// After the move, the widget's own view is on the loop copy and its loop view is on the
		// new category's page.
		assertSame(info.hostView, onCopy());
		assertSame(info.hostViewForLoop, Menus.items(mLauncher, user).get(0));
		assertEquals(0, Menus.rows(1));
		assertEquals(1, Menus.rows(user));
	}

	@Test
	public void fixedPagesRefuseWidgets() {
		// Each of these screens refuses: no picker starts and the forbit_add_widget toast shows.
		for (int screen : new int[] { 0, 2, 3, 4 }) {
			Menus.showPage(mLauncher, screen);
			assertNull(openAddWidget());
			assertToast(R.string.forbit_add_widget);
		}
	}

	@Test
	public void theWeatherWidgetIsRefused() {
		Menus.showPage(mLauncher, 1);
		// A provider from this package is refused with the already_exist toast, and nothing is
		// placed or stored.
		pick(openAddWidget(), provider("com.evrebex.cvtyahooweather", false, 300, 100));
		assertToast(R.string.already_exist);
		assertTrue(Menus.items(mLauncher, 1).isEmpty());
		assertEquals(0, Menus.rows(1));
	}

	@Test
	public void aFullPageTakesNoWidgetAndReleasesItsId() {
		// 1000x400 gives a 6x3 span, which takes the whole page and uses ids 101 and 102.
		AppWidgetInfo photos = addWidget(1, provider("com.example.photos", false, 1000, 400));
		assertEquals(Arrays.asList(6, 3), Arrays.asList(photos.spanX, photos.spanY));
		addClock(1);
		assertToast(R.string.out_of_space);
		// The clock's picker took id 103; when the page has no room, only that id is released and
		// no row is added.
		assertEquals(Arrays.asList(103), Host.sDeleted);
		assertEquals(1, Menus.rows(1));
	}
}
