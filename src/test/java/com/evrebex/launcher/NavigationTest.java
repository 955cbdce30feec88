package com.evrebex.launcher;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The remote on the pages: focus moves, page edges, the bar, the address bar and the highlight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class NavigationTest {
	private CVTLauncher mLauncher;
	private Workspace mWorkspace;
	private AppCategoryBar mBar;

	@Before
	public void setUp() {
		Launch.prepare();
		Launch.installApp("com.example.tv.player", "Player");
		Launch.installApp("com.example.tv.games", "Games");
		Launch.addBookmark("Example", "http://www.example.com/");
		mLauncher = Remote.start();
		mWorkspace = (Workspace) mLauncher.findViewById(R.id.workspace);
		mBar = (AppCategoryBar) mLauncher.findViewById(R.id.categorybar);
	}

	private void press(int keyCode) {
		Remote.press(mLauncher, keyCode, 20);
	}

	private View focused() {
		return mLauncher.getWindow().getDecorView().findFocus();
	}

	/**
	 * Focus is on the item at the cell of the screen, on the real page that the workspace shows.
	 */
	private void assertFocus(int screen, int cellX, int cellY) {
		ItemInfo info = (ItemInfo) focused().getTag();
		assertEquals(screen + " " + cellX + "," + cellY, info.screen + " " + info.cellX + "," + info.cellY);
		assertEquals(mWorkspace.getCurrentPage(), mWorkspace.indexOfChild((View) focused().getParent()));
		assertTrue(mWorkspace.getCurrentPage() >= 1
				&& mWorkspace.getCurrentPage() <= mWorkspace.getChildCount() - 2);
		AppCategoryItem centre = (AppCategoryItem) mBar.getChildAt(mBar.getItemNearestToCenterOfScreen());
		assertEquals(screen, centre.getCategoryInfo().screen);
	}

	private View highlight(int page) {
		return mWorkspace.getPageAt(page).getCellFocusedImageView();
	}

	@Test
	public void remoteMovesFocusOverThePagesAndTheBarAndClicks() {
		// From the bar on all apps, up enters the page shown, not the settings page beside it.
		press(KEYCODE_DPAD_RIGHT);
		press(KEYCODE_DPAD_UP);
		assertFocus(3, 1, 0);
		press(KEYCODE_DPAD_LEFT);
		assertFocus(3, 0, 0);
		press(KEYCODE_DPAD_CENTER);
		Intent started = shadowOf(mLauncher).getNextStartedActivity();
		assertEquals("com.example.tv.games", started.getComponent().getPackageName());
		// Right past the page's edge: the settings page, the bar following.
		press(KEYCODE_DPAD_RIGHT);
		press(KEYCODE_DPAD_RIGHT);
		assertFocus(4, 0, 0);
		press(KEYCODE_DPAD_DOWN);
		assertFocus(4, 0, 1);
		press(KEYCODE_DPAD_DOWN);
		assertTrue(mBar.isFocused());
		assertEquals(View.INVISIBLE, highlight(5).getVisibility());
		assertEquals(View.INVISIBLE, highlight(0).getVisibility());
		press(KEYCODE_DPAD_UP);
		assertEquals(4, ((ItemInfo) focused().getTag()).screen);
	}

	@Test
	public void highlightGlidesToTheFocusedItemAndHidesForTheBar() {
		press(KEYCODE_DPAD_RIGHT);
		press(KEYCODE_DPAD_UP);
		View item = focused();
		assertEquals(View.VISIBLE, highlight(4).getVisibility());
		assertEquals(item.getLeft(), highlight(4).getX(), 0.5f);
		// Frames come on time, so that the glide can be seen half way.
		ShadowChoreographer.setPaused(true);
		Remote.press(mLauncher, KEYCODE_DPAD_LEFT, 4);
		float x = highlight(4).getX();
		assertTrue(x > focused().getLeft() && x < item.getLeft());
		Launch.frames(mLauncher, 10);
		assertEquals(focused().getLeft(), highlight(4).getX(), 0.5f);
		press(KEYCODE_DPAD_DOWN);
		for (int i = 0; i < mWorkspace.getChildCount(); i++) {
			assertEquals(View.INVISIBLE, highlight(i).getVisibility());
		}
		// Back from the bar, the highlight jumps to the item instead of gliding from its last spot.
		Remote.press(mLauncher, KEYCODE_DPAD_UP, 1);
		assertSame(item, focused());
		assertEquals(item.getLeft(), highlight(4).getX(), 0.5f);
	}

	@Test
	public void nearestItemInEachDirection() {
		String[] names = { "A22", "B20", "C11", "D31", "E02", "F32" };
		View[] views = new View[names.length];
		for (int i = 0; i < names.length; i++) {
			ApplicationInfo info = new ApplicationInfo();
			info.title = names[i];
			info.screen = 2;
			info.cellX = names[i].charAt(1) - '0';
			info.cellY = names[i].charAt(2) - '0';
			mWorkspace.addItemViews(info);
			views[i] = mWorkspace.getPageAt(3).getViewForInfo(info);
		}
		Launch.frames(mLauncher, 2);
		// The nearest row wins, then the nearest column, the left one on a tie.
		assertEquals("C11", nearest(views[0], 'u'));
		assertEquals("F32", nearest(views[3], 'd'));
		// Sideways an item in the same row wins over a nearer one in another row.
		assertEquals("D31", nearest(views[2], 'r'));
		assertEquals("E02", nearest(views[0], 'l'));
		assertEquals("C11", nearest(views[1], 'd'));
		assertEquals(null, nearest(views[1], 'u'));
		assertEquals(null, nearest(views[5], 'r'));
		assertEquals(null, nearest(views[4], 'l'));
	}

	private static String nearest(View v, char direction) {
		View found = new IconKeyEventListener((ItemInfo) v.getTag()).findNearestIcon(v, direction);
		return found == null ? null : ((ApplicationInfo) found.getTag()).title.toString();
	}

	@Test
	public void pageEdgesAddressBarAndEmptyPages() {
		press(KEYCODE_DPAD_LEFT);
		press(KEYCODE_DPAD_LEFT);
		press(KEYCODE_DPAD_UP);
		assertFocus(0, 0, 0);
		// Up from the top of the bookmarks page: the address bar.
		press(KEYCODE_DPAD_UP);
		assertTrue(mWorkspace.getCurrentCellLayout().getInputBar().hasFocus());
		// Left from the address bar round the loop: the last page, whose real page takes focus.
		press(KEYCODE_DPAD_LEFT);
		assertFocus(4, 5, 0);
		press(KEYCODE_DPAD_DOWN);
		// Right from the last page round the loop: the first page.
		press(KEYCODE_DPAD_RIGHT);
		assertFocus(0, 0, 0);
		// Left from the first page round the loop: the last page.
		press(KEYCODE_DPAD_LEFT);
		assertFocus(4, 5, 1);
		press(KEYCODE_DPAD_UP);
		assertFocus(4, 5, 0);
		// Up from the top of another page: focus stays.
		press(KEYCODE_DPAD_UP);
		assertFocus(4, 5, 0);
		for (int i = 0; i < 7; i++) {
			press(KEYCODE_DPAD_LEFT);
		}
		assertFocus(3, 0, 0);
		// An empty neighbour: the workspace moves on and the bar takes focus.
		press(KEYCODE_DPAD_LEFT);
		assertTrue(mLauncher.findViewById(R.id.categorybar).isFocused());
		assertEquals(2, mWorkspace.getCurrentScreen());
	}
}
