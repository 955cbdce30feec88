/*
 * Tests dragging launcher items with touch events and with remote keys. setUp installs a Player
 * app that then appears on screen 3. The tests copy it onto new user categories, drag it across
 * pages, onto the delete target, or onto places where it may not land. A long press is either a
 * touch held for 12 frames or holdOk's repeated OK key downs, and the drag view is read as the
 * last child of the DragLayer. The checks cover the drag state, the delete target's visibility,
 * cell positions, screens and the favorites table.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * Dragging items by touch and by remote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class DragTest {
	private CVTLauncher mLauncher;
	private Workspace mWorkspace;
	private AppCategoryBar mBar;

	@Before
	public void setUp() {
		// The app is installed before the launcher starts, so the tests find Player on screen 3
		// straight away.
		Launch.prepare();
		Launch.installApp("com.example.tv.player", "Player");
		mLauncher = Launch.start().get();
		mWorkspace = (Workspace) mLauncher.findViewById(R.id.workspace);
		mBar = (AppCategoryBar) mLauncher.findViewById(R.id.categorybar);
	}

	private int[] centreOf(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		// Window coordinates of the centre: a view at (100, 40) that is 120 by 80 gives (160, 80).
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	private View itemOn(int screen, String title) {
		// The first BubbleTextView whose text equals the title is returned, or null if there is
		// none; items of other kinds are skipped.
		for (View v : Menus.items(mLauncher, screen)) {
			if (v instanceof BubbleTextView && title.equals(((BubbleTextView) v).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void touchDragCopiesAnAppToMediaOverTheEdge() {
		mBar.getChildAt(3).performClick();
		Launch.frames(mLauncher, 20);
		View app = itemOn(3, "Player");
		DragLayer layer = mLauncher.getDragLayer();
		int[] at = centreOf(app);
		Launch.touch(mLauncher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		// Twelve frames hold the finger down long enough for a long press, which starts the drag
		// and shows the delete target.
		Launch.frames(mLauncher, 12);
		assertTrue(mWorkspace.isDraging());
		assertEquals(View.VISIBLE, mLauncher.findViewById(R.id.delete_target).getVisibility());
		// The first move after the long press is taken from the item by the drag layer.
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, at[0] - 90, at[1]);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, at[0] - 100, at[1]);
		View dragView = layer.getChildAt(layer.getChildCount() - 1);
		assertTrue(dragView instanceof DragView);
		// The drag view's centre follows the finger: translationX plus half its width equals the
		// latest x, at[0] - 100.
		assertEquals(at[0] - 100, (int) dragView.getTranslationX() + dragView.getWidth() / 2);
		// Held at the left edge, x = 10, the workspace turns one page, from 3 to 2; moving away to
		// 200 and back turns it once more, to 1.
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, 10, at[1]);
		Launch.frames(mLauncher, 20);
		assertEquals(2, mWorkspace.getCurrentScreen());
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, 200, at[1]);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, 10, at[1]);
		Launch.frames(mLauncher, 20);
		assertEquals(1, mWorkspace.getCurrentScreen());
		// Dropped in the middle of screen 1's page, the app is copied there: the original stays on
		// screen 3, and the copy gets a stored id and cell (2, 0).
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, 640, 200);
		Launch.touch(mLauncher, MotionEvent.ACTION_UP, 640, 200);
		Launch.frames(mLauncher, 20);
		assertEquals(1, mWorkspace.getCurrentScreen());
		AppCategoryItem centre = (AppCategoryItem) mBar.getChildAt(mBar.getItemNearestToCenterOfScreen());
		assertEquals(1, centre.getCategoryInfo().screen);
		assertNull(dragView.getParent());
		View copy = itemOn(1, "Player");
		assertNotNull(copy);
		assertNotNull(itemOn(3, "Player"));
		assertEquals(View.GONE, mLauncher.findViewById(R.id.delete_target).getVisibility());
		ItemInfo info = (ItemInfo) copy.getTag();
		assertTrue(info.id != ItemInfo.NO_ID);
		assertEquals(2, info.cellX);
		assertEquals(0, info.cellY);
	}

	private void key(int keyCode, int repeat) {
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are both now; the repeat count tells a fresh press (0)
		// from a held key.
		mLauncher.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, repeat));
	}

	private void press(int keyCode) {
		key(keyCode, 0);
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Launch.frames(mLauncher, 10);
	}

	/**
	 * Holds OK long enough for a long press, then lets go.
	 */
	private void holdOk() {
		for (int repeat = 0; repeat <= 5; repeat++) {
			// Six downs with repeat counts 0 to 5 are what a held key sends, which is enough for a
			// long press.
			key(KeyEvent.KEYCODE_DPAD_CENTER, repeat);
		}
		// The release comes a frame later, to whatever view then has focus.
		Launch.frames(mLauncher, 1);
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		Launch.frames(mLauncher, 10);
	}

	/**
	 * Adds a user category with the category menu's own calls, and shows it.
	 */
	private int addCategory(String name) {
		// Both calls are needed for the bar and the workspace to match: the bar picks the new
		// screen, and the workspace adds a page for it.
		int screen = mBar.addCategory(name, R.drawable.new_category_1);
		mWorkspace.addNewScreen(screen);
		Launch.frames(mLauncher, 10);
		return screen;
	}

	private View copyToScreen(int screen) {
		// Copies Player's info from screen 3, so the original stays; the placement must succeed
		// for the test to go on.
		ApplicationInfo app = new ApplicationInfo((ApplicationInfo) itemOn(3, "Player").getTag());
		assertTrue(mWorkspace.addApplicationToNewScreen(screen, app));
		Launch.frames(mLauncher, 5);
		return itemOn(screen, "Player");
	}

	/**
	 * Drags an item onto the delete target and lets go; returns the picture that was dragged,
	 * two frames after the drop.
	 */
	private View dropOnDeleteTarget(View item) {
		int[] at = centreOf(item);
		Launch.touch(mLauncher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		Launch.frames(mLauncher, 12);
		DragLayer layer = mLauncher.getDragLayer();
		// Once the drag has started, the drag view is the layer's last child.
		View dragView = layer.getChildAt(layer.getChildCount() - 1);
		int[] trash = centreOf(mLauncher.findViewById(R.id.delete_target));
		// A first move just below the trash, then one onto it, since the first move after the long
		// press is taken by the drag layer.
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, trash[0], trash[1] + 120);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, trash[0], trash[1]);
		Launch.touch(mLauncher, MotionEvent.ACTION_UP, trash[0], trash[1]);
		Launch.frames(mLauncher, 2);
		return dragView;
	}

	@Test
	public void droppingAnAllAppsAppOnTheDeleteTargetAsksToUninstallIt() {
		mBar.getChildAt(3).performClick();
		Launch.frames(mLauncher, 20);
		dropOnDeleteTarget(itemOn(3, "Player"));
		Launch.frames(mLauncher, 20);
		// An all-apps app dropped on the trash asks for an uninstall through an ACTION_DELETE
		// intent with a package URI, and the item itself stays.
		Intent intent = shadowOf(mLauncher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.example.tv.player", intent.getData().toString());
		assertNotNull(itemOn(3, "Player"));
	}

	@Test
	public void droppingOnTheDeleteTargetRemovesTheShortcut() {
		int screen = addCategory("Games");
		mWorkspace.snapToPage(screen);
		View app = copyToScreen(screen);
		long id = ((ItemInfo) app.getTag()).id;
		Launch.frames(mLauncher, 20);
		// Frames come on time, so that the shrink can be seen half way.
		ShadowChoreographer.setPaused(true);
		View dragView = dropOnDeleteTarget(app);
		// The picture shrinks into the trash on the drag layer, the item hidden meanwhile.
		assertSame(mLauncher.getDragLayer(), dragView.getParent());
		assertTrue(dragView.getScaleX() < 1);
		// The item stays invisible until the shrink has ended.
		assertEquals(View.INVISIBLE, app.getVisibility());
		Launch.frames(mLauncher, 20);
		assertNull(dragView.getParent());
		assertNull(itemOn(screen, "Player"));
		assertNotNull(itemOn(3, "Player"));
		assertEquals(View.GONE, mLauncher.findViewById(R.id.delete_target).getVisibility());
		// The item's favorites row is gone as well.
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(
				LauncherModel.getInstance(mLauncher).getReadableDatabase(), "favorites", "_id=?",
				new String[] { String.valueOf(id) }));
	}

	@Test
	public void aSettingsEntryDroppedOnTheDeleteTargetGoesBackToItsCell() {
		mBar.getChildAt(4).performClick();
		Launch.frames(mLauncher, 20);
		// Bar child 4 shows the settings screen; its first entry, dropped on the trash, comes back
		// as the same view and is visible again.
		View entry = Menus.items(mLauncher, CellLayout.SCREEN_SETTINGS).get(0);
		dropOnDeleteTarget(entry);
		Launch.frames(mLauncher, 20);
		assertSame(entry, Menus.items(mLauncher, CellLayout.SCREEN_SETTINGS).get(0));
		assertEquals(View.VISIBLE, entry.getVisibility());
	}

	/**
	 * Copies the app onto a new page, shows it and holds a finger on it until the drag starts;
	 * returns the item.
	 */
	private View pickUpOnANewPage() {
		int screen = addCategory("Games");
		mWorkspace.snapToPage(screen);
		View app = copyToScreen(screen);
		Launch.frames(mLauncher, 20);
		int[] at = centreOf(app);
		Launch.touch(mLauncher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		Launch.frames(mLauncher, 12);
		return app;
	}

	@Test
	public void aTouchDragThatTheSystemCancelsPutsTheItemBackAndHidesTheDeleteTarget() {
		View app = pickUpOnANewPage();
		int[] at = centreOf(app);
		// After a real move the drag is live and the trash is shown; the system's ACTION_CANCEL
		// must undo both and make the item visible again.
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, at[0] + 40, at[1] + 40);
		assertEquals(View.VISIBLE, mLauncher.findViewById(R.id.delete_target).getVisibility());
		Launch.touch(mLauncher, MotionEvent.ACTION_CANCEL, at[0] + 40, at[1] + 40);
		Launch.frames(mLauncher, 20);
		assertFalse(mWorkspace.isDraging());
		assertEquals(View.VISIBLE, app.getVisibility());
		assertEquals(View.GONE, mLauncher.findViewById(R.id.delete_target).getVisibility());
	}

	@Test
	public void aDropOnTheMiddleOfTheTopRowLandsThereAndNotInTheTrash() {
		int[] at = centreOf(pickUpOnANewPage());
		// Three cells to the right: a cell and a gap are 180 px.
		int x = at[0] + 3 * 180;
		// As in the trash drop, one move comes first, here 10 px below the target point.
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, x, at[1] + 10);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, x, at[1]);
		Launch.touch(mLauncher, MotionEvent.ACTION_UP, x, at[1]);
		Launch.frames(mLauncher, 20);
		View moved = itemOn(mWorkspace.getCurrentScreen(), "Player");
		assertNotNull(moved);
		// Starting in cell (0, 0), three cells to the right gives cellX 3 on the top row.
		assertEquals(3, ((ItemInfo) moved.getTag()).cellX);
		assertEquals(0, ((ItemInfo) moved.getTag()).cellY);
	}

	@Test
	public void okStartsAnAllAppsAppAfterItsPickUpIsPutDown() {
		mBar.getChildAt(3).performClick();
		Launch.frames(mLauncher, 20);
		View app = itemOn(3, "Player");
		// Focus is put on the app first, because holdOk's release goes to whichever view has
		// focus.
		app.requestFocus();
		Launch.frames(mLauncher, 5);
		holdOk();
		assertTrue(mWorkspace.isDraging());
		// Put down on all apps, the copy is refused.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(mWorkspace.isDraging());
		app.requestFocus();
		// Once nothing is being dragged, a plain OK press starts the app's activity.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		Intent started = shadowOf(mLauncher).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("com.example.tv.player", started.getComponent().getPackageName());
	}

	@Test
	public void remoteDragMovesCellByCellAndOntoTheNextPage() {
		int first = addCategory("Games");
		int second = addCategory("Music");
		mWorkspace.snapToPage(first);
		View app = copyToScreen(first);
		app.requestFocus();
		Launch.frames(mLauncher, 20);
		holdOk();
		assertTrue(mWorkspace.isDraging());
		// From (0, 0), Down and then Right give (1, 1); five more Rights go past the page's right
		// edge onto Music's page, where the item lands at (0, 1).
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		ItemInfo info = (ItemInfo) app.getTag();
		assertEquals(1, info.cellX);
		assertEquals(1, info.cellY);
		for (int i = 0; i < 5; i++) {
			press(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		Launch.frames(mLauncher, 10);
		assertEquals(second, mWorkspace.getCurrentScreen());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(mWorkspace.isDraging());
		View moved = itemOn(second, "Player");
		assertNotNull(moved);
		// The item has moved, not been copied: Games no longer shows it, and its info's screen is
		// now Music's.
		assertNull(itemOn(first, "Player"));
		assertEquals(0, ((ItemInfo) moved.getTag()).cellX);
		assertEquals(1, ((ItemInfo) moved.getTag()).cellY);
		assertEquals(second, ((ItemInfo) moved.getTag()).screen);
	}

	@Test
	public void itemsGoBackWhereTheyMayNotLand() {
		// Home items are never picked up.
		ApplicationInfo onHome = new ApplicationInfo(
				(ApplicationInfo) itemOn(3, "Player").getTag());
		onHome.screen = CellLayout.SCREEN_HOME;
		onHome.cellX = 0;
		onHome.cellY = 0;
		mWorkspace.addItemViews(onHome);
		Launch.frames(mLauncher, 20);
		// Home is screen 2, so the copy added there is found on that screen.
		View home = itemOn(2, "Player");
		int[] at = centreOf(home);
		Launch.touch(mLauncher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		Launch.frames(mLauncher, 12);
		// Holding a touch on a Home item for the long-press time starts no drag.
		assertFalse(mWorkspace.isDraging());
		Launch.touch(mLauncher, MotionEvent.ACTION_UP, at[0], at[1]);
		// A bookmark dragged by remote left past the first page comes round the loop onto the
		// real settings page, and goes back when put down there.
		Launch.addBookmark("Example", "http://www.example.com/");
		Launch.frames(mLauncher, 2);
		View bookmark = Menus.items(mLauncher, CellLayout.SCREEN_BOOKMARKS).get(0);
		ItemInfo info = (ItemInfo) bookmark.getTag();
		bookmark.requestFocus();
		Launch.frames(mLauncher, 20);
		holdOk();
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		Launch.frames(mLauncher, 10);
		// Left from the first page reaches the last real page, just before the trailing copy,
		// which is the settings screen.
		assertEquals(mWorkspace.getChildCount() - 2, mWorkspace.getCurrentPage());
		assertEquals(CellLayout.SCREEN_SETTINGS, mWorkspace.getCurrentScreen());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Put down on settings, the bookmark goes back: the same info is on the bookmarks screen
		// at cellX 0, and settings still has its 12 entries.
		assertEquals(CellLayout.SCREEN_BOOKMARKS, info.screen);
		assertEquals(0, info.cellX);
		assertSame(info, Menus.items(mLauncher, CellLayout.SCREEN_BOOKMARKS).get(0).getTag());
		assertEquals(12, Menus.items(mLauncher, CellLayout.SCREEN_SETTINGS).size());
	}

	@Test
	public void aDropOnAFullPageGoesBack() {
		int full = addCategory("Games");
		int other = addCategory("Music");
		// Eighteen copies leave no room on Games' page for the dropped item, as the out_of_space
		// toast below shows.
		for (int i = 0; i < 18; i++) {
			copyToScreen(full);
		}
		mWorkspace.snapToPage(other);
		View app = copyToScreen(other);
		app.requestFocus();
		Launch.frames(mLauncher, 20);
		holdOk();
		// Left from Music reaches Games, the page just before it.
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		Launch.frames(mLauncher, 10);
		assertEquals(full, mWorkspace.getCurrentScreen());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(mLauncher.getString(R.string.out_of_space), ShadowToast.getTextOfLatestToast());
		// A refused drop leaves the item on its own screen and its view in place.
		assertEquals(other, ((ItemInfo) app.getTag()).screen);
		assertNotNull(itemOn(other, "Player"));
	}
}
