package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

/** Dragging items by touch and by remote. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class DragTest {
	private CVTLauncher mLauncher;
	private Workspace mWorkspace;
	private AppCategoryBar mBar;

	@Before
	public void setUp() {
		Launch.prepare();
		Launch.installApp("com.example.tv.player", "Player");
		mLauncher = Launch.start().get();
		mWorkspace = (Workspace) mLauncher.findViewById(R.id.workspace);
		mBar = (AppCategoryBar) mLauncher.findViewById(R.id.categorybar);
	}

	private int[] centreOf(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	private View itemOn(int screen, String title) {
		CellLayout page = mWorkspace.getCellLayoutByScreen(screen, mWorkspace.getPageAt(0));
		for (int i = 1; i < page.getChildCount(); i++) {
			View v = page.getChildAt(i);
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
		Launch.frames(mLauncher, 12);
		assertTrue(mWorkspace.isDraging());
		assertEquals(View.VISIBLE, mLauncher.findViewById(R.id.delete_target).getVisibility());
		// The first move after the long press is taken from the item by the drag layer.
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, at[0] - 90, at[1]);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, at[0] - 100, at[1]);
		View dragView = layer.getChildAt(layer.getChildCount() - 1);
		assertTrue(dragView instanceof DragView);
		assertEquals(at[0] - 100, (int) dragView.getTranslationX() + dragView.getWidth() / 2);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, 10, at[1]);
		Launch.frames(mLauncher, 20);
		assertEquals(2, mWorkspace.getCurrentScreen());
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, 200, at[1]);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, 10, at[1]);
		Launch.frames(mLauncher, 20);
		assertEquals(1, mWorkspace.getCurrentScreen());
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
		mLauncher.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, repeat));
	}

	private void press(int keyCode) {
		key(keyCode, 0);
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Launch.frames(mLauncher, 10);
	}

	/** Holds OK long enough for a long press, then lets go. */
	private void holdOk() {
		for (int repeat = 0; repeat <= 5; repeat++) {
			key(KeyEvent.KEYCODE_DPAD_CENTER, repeat);
		}
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		Launch.frames(mLauncher, 10);
	}

	/** Adds a user category with the category menu's own calls, and shows it. */
	private int addCategory(String name) {
		int screen = mBar.addCategory(name, R.drawable.new_category_1);
		mWorkspace.addNewScreen(screen);
		Launch.frames(mLauncher, 10);
		return screen;
	}

	private View copyToScreen(int screen) {
		ApplicationInfo app = new ApplicationInfo((ApplicationInfo) itemOn(3, "Player").getTag());
		assertTrue(mWorkspace.addApplicationToNewScreen(screen, app));
		Launch.frames(mLauncher, 5);
		return itemOn(screen, "Player");
	}

	private void dragToDeleteTarget(View item) {
		int[] at = centreOf(item);
		Launch.touch(mLauncher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		Launch.frames(mLauncher, 12);
		int[] trash = centreOf(mLauncher.findViewById(R.id.delete_target));
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, trash[0], trash[1] + 120);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, trash[0], trash[1]);
		Launch.touch(mLauncher, MotionEvent.ACTION_UP, trash[0], trash[1]);
		Launch.frames(mLauncher, 20);
	}

	@Test
	public void droppingAnAllAppsAppOnTheDeleteTargetAsksToUninstallIt() {
		mBar.getChildAt(3).performClick();
		Launch.frames(mLauncher, 20);
		dragToDeleteTarget(itemOn(3, "Player"));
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
		dragToDeleteTarget(app);
		assertNull(itemOn(screen, "Player"));
		assertNotNull(itemOn(3, "Player"));
		assertEquals(View.GONE, mLauncher.findViewById(R.id.delete_target).getVisibility());
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(
				LauncherModel.getInstance(mLauncher).getReadableDatabase(), "favorites", "_id=?",
				new String[] { String.valueOf(id) }));
	}

	@Test
	public void aDropBesideTheDeleteTargetLandsOnThePage() {
		int screen = addCategory("Games");
		mWorkspace.snapToPage(screen);
		View app = copyToScreen(screen);
		Launch.frames(mLauncher, 20);
		int[] at = centreOf(app);
		Launch.touch(mLauncher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		Launch.frames(mLauncher, 12);
		View trash = mLauncher.findViewById(R.id.delete_target);
		int[] beside = centreOf(trash);
		beside[0] += trash.getWidth() / 2 + app.getWidth() / 2 + 10;
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, beside[0], beside[1] + 10);
		Launch.touch(mLauncher, MotionEvent.ACTION_MOVE, beside[0], beside[1]);
		Launch.touch(mLauncher, MotionEvent.ACTION_UP, beside[0], beside[1]);
		Launch.frames(mLauncher, 20);
		View moved = itemOn(screen, "Player");
		assertNotNull(moved);
		assertEquals(3, ((ItemInfo) moved.getTag()).cellX);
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
		assertNull(itemOn(first, "Player"));
		assertEquals(0, ((ItemInfo) moved.getTag()).cellX);
		assertEquals(1, ((ItemInfo) moved.getTag()).cellY);
		assertEquals(second, ((ItemInfo) moved.getTag()).screen);
	}

	@Test
	public void itemsGoBackWhereTheyMayNotLand() {
		// Home items are never picked up.
		View home = copyToScreen(2);
		Launch.frames(mLauncher, 20);
		int[] at = centreOf(home);
		Launch.touch(mLauncher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		Launch.frames(mLauncher, 12);
		assertFalse(mWorkspace.isDraging());
		Launch.touch(mLauncher, MotionEvent.ACTION_UP, at[0], at[1]);
		int screen = addCategory("Games");
		mWorkspace.snapToPage(screen);
		View app = copyToScreen(screen);
		ItemInfo info = (ItemInfo) app.getTag();
		// Dragged past the edge onto settings by remote, it goes back when put down.
		app.requestFocus();
		Launch.frames(mLauncher, 20);
		holdOk();
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		Launch.frames(mLauncher, 10);
		assertEquals(4, mWorkspace.getCurrentScreen());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(screen, info.screen);
		assertEquals(0, info.cellX);
		assertNotNull(itemOn(screen, "Player"));
		assertNull(itemOn(4, "Player"));
	}

	@Test
	public void aDropOnAFullPageGoesBack() {
		int full = addCategory("Games");
		int other = addCategory("Music");
		for (int i = 0; i < 18; i++) {
			copyToScreen(full);
		}
		mWorkspace.snapToPage(other);
		View app = copyToScreen(other);
		app.requestFocus();
		Launch.frames(mLauncher, 20);
		holdOk();
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		Launch.frames(mLauncher, 10);
		assertEquals(full, mWorkspace.getCurrentScreen());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(mLauncher.getString(R.string.out_of_space), ShadowToast.getTextOfLatestToast());
		assertEquals(other, ((ItemInfo) app.getTag()).screen);
		assertNotNull(itemOn(other, "Player"));
	}
}
