/*
 * Starts the launcher as the system would, then checks its first screen and that the category bar
 * and the workspace pages stay in step. Inputs are bar clicks, arrow clicks, D-pad keys, Home and
 * Back. After each input, the tests run frames until scrolling settles, then compare the
 * workspace's current screen with the category centred in the bar.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The launcher as the system starts it, and the bar and the pages moving together.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LaunchTest {
	private CVTLauncher mLauncher;
	private Workspace mWorkspace;
	private AppCategoryBar mBar;

	@Before
	public void setUp() {
		mLauncher = Launch.start().get();
		mWorkspace = (Workspace) mLauncher.findViewById(R.id.workspace);
		mBar = (AppCategoryBar) mLauncher.findViewById(R.id.categorybar);
	}

	private int barCentreScreen() {
		// The category nearest the bar's centre is taken to be the selected one.
		AppCategoryItem item = (AppCategoryItem) mBar.getChildAt(mBar.getItemNearestToCenterOfScreen());
		return item.getCategoryInfo().screen;
	}

	private void assertShown(int screen) {
		// Twenty frames of 50 ms each give scroll animations time to finish before the checks.
		Launch.frames(mLauncher, 20);
		assertEquals(screen, mWorkspace.getCurrentScreen());
		assertEquals(screen, barCentreScreen());
		// The scroll must be a whole multiple of getPreScroll() / 3; with 300 that is 0, 100, 200
		// and so on.
		assertEquals(0, mWorkspace.getScrollX() % (mWorkspace.getPreScroll() / 3));
		// At rest the workspace shows a real page, never a loop copy.
		assertTrue(mWorkspace.getCurrentPage() >= 1
				&& mWorkspace.getCurrentPage() <= mWorkspace.getChildCount() - 2);
	}

	private void key(int keyCode) {
		// Both down and up are sent, as a real key press would be.
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Launch.frames(mLauncher, 20);
	}

	@Test
	public void startsOnTheHomePageWithTheBarFocused() {
		View statusBar = mLauncher.findViewById(R.id.statusbar);
		assertEquals(View.VISIBLE, statusBar.getVisibility());
		TextView clock = (TextView) mLauncher.findViewById(R.id.digital_clock);
		assertTrue(clock.getText().length() > 0);
		// Ten bar items for five categories, and seven workspace children: five pages plus a loop
		// copy at each end, which is why assertShown allows only children 1 to count - 2.
		assertEquals(10, mBar.getChildCount());
		assertEquals(5, LauncherModel.sAppCategories.size());
		assertEquals(7, mWorkspace.getChildCount());
		assertNotNull(mLauncher.findViewById(R.id.left_arrow));
		assertNotNull(mLauncher.findViewById(R.id.right_arrow));
		assertEquals(View.GONE, mLauncher.findViewById(R.id.delete_target).getVisibility());
		assertTrue(mBar.isFocused());
		assertShown(2);
	}

	@Test
	public void theBarLaysOutItsItemsWithinItselfWhereverItSits() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mBar.getLayoutParams();
		lp.topMargin = 20;
		mBar.setLayoutParams(lp);
		Launch.frames(mLauncher, 2);
		// The bar moves down by its new margin of 20.
		assertEquals(20, mBar.getTop());
		// The child's top equals the bar's padding, so children are placed relative to the bar,
		// not to its parent.
		assertEquals(mBar.getPaddingTop(), mBar.getChildAt(0).getTop());
	}

	@Test
	public void barAndPagesMoveTogetherAndLoop() {
		mBar.getChildAt(1).performClick();
		assertShown(1);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertShown(2);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertShown(4);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// Right from screen 4 wraps to screen 0, and left from 0 wraps back to 4.
		assertShown(0);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertShown(4);
		mLauncher.findViewById(R.id.right_arrow).performClick();
		assertShown(0);
		mLauncher.findViewById(R.id.left_arrow).performClick();
		mLauncher.findViewById(R.id.left_arrow).performClick();
		// From 0, two left arrows go 0 → 4 → 3.
		assertShown(3);
		mBar.getChildAt(9).performClick();
		// Bar item 9 selects screen 4, as item 1 selected screen 1.
		assertShown(4);
	}

	@Test
	public void homeKeyBringsBackHomeAndBackNeverCloses() {
		mLauncher.findViewById(R.id.right_arrow).performClick();
		// Two right arrows from home screen 2 reach screen 4.
		mLauncher.findViewById(R.id.right_arrow).performClick();
		assertShown(4);
		// Focus is put on page 4 so that Home must also take it off that page.
		Menus.items(mLauncher).get(0).requestFocus();
		key(KeyEvent.KEYCODE_HOME);
		assertShown(2);
		// No focus stays on the page left behind.
		assertTrue(mBar.isFocused());
		key(KeyEvent.KEYCODE_BACK);
		// Back is consumed: the home activity keeps running.
		assertFalse(mLauncher.isFinishing());
	}
}
