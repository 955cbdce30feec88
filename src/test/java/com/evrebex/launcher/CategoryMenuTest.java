/*
 * Drives the launcher's category menu in Robolectric and checks that the bar, the workspace pages,
 * LauncherModel.sAppCategories and the favorites table stay in agreement. The menu opens with the
 * Menu key or a long press on a bar item; row 0 of its list adds a category, row 1 deletes and row
 * 2 edits, each through a popup whose name field, icon list and buttons the helpers fill and
 * click. The bar's own add, edit and delete dialogs are driven the same way through confirmDialog.
 * Most tests end in assertInStep and a restart(), which shows that the change survives a new
 * activity. The four fields belong to the current activity, and start() sets them all again.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The category menu: adding, deleting and renaming categories, and the bar's own dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class CategoryMenuTest {
	/**
	 * Kept so that restart() can take this same activity down before a new one is started.
	 */
	private ActivityController<CVTLauncher> mController;
	private CVTLauncher mLauncher;
	private Workspace mWorkspace;
	private AppCategoryBar mBar;

	@Before
	public void setUp() {
		start();
	}

	/**
	 * Views are looked up on every start, because a restart builds a new activity with new views
	 * and the old references would point at destroyed ones.
	 */
	private void start() {
		mController = Launch.start();
		mLauncher = mController.get();
		mWorkspace = (Workspace) mLauncher.findViewById(R.id.workspace);
		mBar = (AppCategoryBar) mLauncher.findViewById(R.id.categorybar);
	}

	private void restart() {
		// The old activity is paused, stopped and destroyed first, so the checks after start() see
		// a new activity and not the old activity's views.
		mController.pause().stop().destroy();
		start();
	}

	/**
	 * Presses and releases the remote's Menu key with the bar focused.
	 */
	private void menuKey() {
		// Both the down and the up are sent; onlyAMenuReleaseAfterItsPressHereOpensTheMenu shows
		// that a release on its own opens nothing.
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Launch.frames(mLauncher, 2);
	}

	private PopupWindow popup() {
		// This is the latest popup the application has shown, or null when none has been shown
		// yet; the helpers assume it is the one just opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Clicks a row of the shown popup's list.
	 */
	private void pick(int row) {
		ListView list = (ListView) popup().getContentView().findViewById(R.id.content_listview);
		// The row number serves as both the position and the id, and getChildAt(row) only reaches
		// rows the list has laid out.
		list.performItemClick(list.getChildAt(row), row, row);
		Launch.frames(mLauncher, 2);
	}

	private void click(int id) {
		popup().getContentView().findViewById(id).performClick();
		// Twenty frames give a confirm or a cancel time to reach the bar and the workspace before
		// the test checks them.
		Launch.frames(mLauncher, 20);
	}

	private EditText nameField() {
		return (EditText) popup().getContentView().findViewById(R.id.name_edittext);
	}

	private AppCategoryInfo centre() {
		// The centred child may be either copy of a category, but both copies share one info, so
		// either gives the same result.
		return ((AppCategoryItem) mBar.getChildAt(mBar.getItemNearestToCenterOfScreen()))
				.getCategoryInfo();
	}

	/**
	 * Adds a category through the menu; icon is the row of the icon chosen.
	 */
	private void addCategory(String name, int icon) {
		// The order matters: the menu must be open before row 0 opens the add popup, and the name
		// and icon are set before confirming. As the tests show, icon row r gives new_category_(r
		// + 1), so row 2 gives new_category_3.
		menuKey();
		pick(0);
		nameField().setText(name);
		pick(icon);
		click(R.id.confirm_button);
	}

	/**
	 * Centres the category at bar index i.
	 */
	private void show(int i) {
		// For i below the number of categories this clicks the first copy, which centres that
		// category.
		mBar.getChildAt(i).performClick();
		Launch.frames(mLauncher, 20);
	}

	private AppCategoryInfo barInfo(int i) {
		return ((AppCategoryItem) mBar.getChildAt(i)).getCategoryInfo();
	}

	private String barText(int i) {
		return ((AppCategoryItem) mBar.getChildAt(i)).getTextView().getText().toString();
	}

	/**
	 * Counts the favorites rows whose screen column equals the given screen, passed as a string
	 * argument.
	 */
	private long storedRows(int screen) {
		return DatabaseUtils.queryNumEntries(LauncherModel.getInstance(mLauncher)
				.getReadableDatabase(), "favorites", "screen=?",
				new String[] { String.valueOf(screen) });
	}

	/**
	 * Bar child i and its copy i + n are one category, the pages follow the bar's order with a
	 * copy of the last before them and of the first after them, and both show one category.
	 */
	private void assertInStep(int... screens) {
		// For example, with screens 0 to 4, n = 5: the bar has 10 children and the workspace has 7
		// pages. Page 0 shows screen 4, pages 1 to 5 show screens 0 to 4, and page 6 shows screen
		// 0.
		int n = screens.length;
		assertEquals(2 * n, mBar.getChildCount());
		assertEquals(n + 2, mWorkspace.getChildCount());
		for (int i = 0; i < n; i++) {
			assertEquals(screens[i], barInfo(i).screen);
			// assertSame and not assertEquals: both copies must hold the very same info, so that
			// an edit made through one reaches the other.
			assertSame(barInfo(i), barInfo(i + n));
			assertEquals(barText(i), barText(i + n));
			assertEquals(screens[i], mWorkspace.getPageAt(i + 1).getScreen());
		}
		assertEquals(screens[n - 1], mWorkspace.getPageAt(0).getScreen());
		assertEquals(screens[0], mWorkspace.getPageAt(n + 1).getScreen());
		assertEquals(centre().screen, mWorkspace.getCurrentScreen());
	}

	@Test
	public void addPutsTheCategoryAtTheEndAndKeepsItAfterARestart() {
		menuKey();
		pick(0);
		// Icon row 0 starts checked, so a category added with no icon picked gets new_category_1.
		assertTrue(((RadioButton) ((ListView) popup().getContentView()
				.findViewById(R.id.content_listview)).getChildAt(0)
				.findViewById(R.id.image_radiobutton)).isChecked());
		// The spaces around the name are trimmed, as the "Games" check below shows.
		nameField().setText(" Games ");
		pick(2);
		click(R.id.confirm_button);

		assertFalse(popup().isShowing());
		// The five built-in categories are screens 0 to 4, and the new one takes screen 5 at the
		// end of the bar.
		assertInStep(0, 1, 2, 3, 4, 5);
		assertEquals("Games", barText(5));
		assertEquals(R.drawable.new_category_3, barInfo(5).iconId);
		// Page 6 is screen 5's own page, after the leading copy, and it holds one child.
		assertEquals(1, mWorkspace.getPageAt(6).getChildCount());
		// Adding does not move the view away from screen 2, the Home category.
		assertEquals(2, mWorkspace.getCurrentScreen());

		restart();
		assertInStep(0, 1, 2, 3, 4, 5);
		// Child 11 is the second copy of screen 5, so after the restart the pair still shows the
		// same name and icon.
		assertEquals("Games", barText(11));
		assertEquals(R.drawable.new_category_3, barInfo(11).iconId);
	}

	@Test
	public void deleteTakesTheCategoryItsPageAndItsItemsAway() {
		addCategory("Games", 0);
		ApplicationInfo app = new ApplicationInfo();
		app.screen = 5;
		LauncherModel.addItemToDatabase(mLauncher, app, false);
		show(5);

		menuKey();
		pick(1);
		click(R.id.cancel_button);
		assertInStep(0, 1, 2, 3, 4, 5);
		// Two rows are stored for screen 5 before the delete and none after it, so the delete
		// clears every favorites row on that screen and not only the app's.
		assertEquals(2, storedRows(5));

		menuKey();
		pick(1);
		click(R.id.confirm_button);
		assertEquals(mLauncher.getString(R.string.delete_success),
				ShadowToast.getTextOfLatestToast());
		assertInStep(0, 1, 2, 3, 4);
		assertEquals(0, storedRows(5));
		// The model's map of categories loses screen 5 as well.
		assertFalse(LauncherModel.sAppCategories.containsKey(5));
		restart();
		assertInStep(0, 1, 2, 3, 4);
	}

	@Test
	public void renameChangesBothCopiesAndTheStoredCategory() {
		addCategory("Games", 3);
		show(5);

		menuKey();
		pick(2);
		// The edit popup opens filled with the centred category's name, and its stored icon row is
		// checked.
		assertEquals("Games", nameField().getText().toString());
		assertTrue(((RadioButton) ((ListView) popup().getContentView()
				.findViewById(R.id.content_listview)).getChildAt(3)
				.findViewById(R.id.image_radiobutton)).isChecked());
		// Only the name changes: after the restart the icon is still new_category_4 and the name
		// is trimmed.
		nameField().setText("Films ");
		click(R.id.confirm_button);

		assertEquals("Films", barText(5));
		assertInStep(0, 1, 2, 3, 4, 5);
		restart();
		assertEquals("Films", barText(5));
		assertEquals(R.drawable.new_category_4, barInfo(5).iconId);
	}

	@Test
	public void aCopyOfACategoryShowsAndFilesAsItsSource() {
		addCategory("Games", 3);
		ApplicationInfo app = new ApplicationInfo();
		app.screen = 5;
		LauncherModel.addItemToDatabase(mLauncher, app, false);

		// A view built from the copy shows the same name, icon and items, including the app stored
		// on screen 5.
		AppCategoryInfo copy = new AppCategoryInfo(barInfo(5));
		AppCategoryItem view = AppCategoryItem.fromXml(R.layout.app_category_item, mLauncher);
		view.applyAppCategoryItem(copy);
		assertEquals("Games", view.getTextView().getText().toString());
		assertEquals(R.drawable.new_category_4, copy.iconId);
		assertEquals(barInfo(5).itemList, copy.itemList);
		assertTrue(copy.itemList.contains(app));
	}

	private void confirmDialog(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null name leaves the dialog's field alone, for dialogs such as delete that are only
		// confirmed.
		if (name != null) {
			((EditText) dialog.findViewById(R.id.category_name)).setText(name);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.frames(mLauncher, 20);
	}

	@Test
	public void theBarsDialogsEndWhereTheMenusEnd() {
		// The bar's add dialog picks no icon, so the category gets new_category_1, the same as the
		// menu's default row.
		mBar.createAddDialog();
		confirmDialog(" Games ");
		assertInStep(0, 1, 2, 3, 4, 5);
		assertEquals("Games", barText(5));
		assertEquals(R.drawable.new_category_1, barInfo(5).iconId);

		addCategory("Films", 4);
		show(6);
		mBar.createEditDialog();
		// The edit dialog changes only the name; the icon chosen with row 4 (new_category_5)
		// stays.
		confirmDialog(" Shows ");
		assertEquals("Shows", barText(6));
		assertEquals(R.drawable.new_category_5, barInfo(6).iconId);
		assertInStep(0, 1, 2, 3, 4, 5, 6);

		mBar.createDeleteDialog();
		// The delete dialog removes the centred category, screen 6, together with its stored rows.
		confirmDialog(null);
		assertInStep(0, 1, 2, 3, 4, 5);
		assertEquals(0, storedRows(6));
	}

	@Test
	public void onlyAMenuReleaseAfterItsPressHereOpensTheMenu() {
		// The press went to a popup that it closed; the release comes here.
		mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Launch.frames(mLauncher, 2);
		// Null: the lone release opened no popup at all.
		assertNull(popup());
		menuKey();
		assertTrue(popup().isShowing());
		// The title shows that this popup is the category menu.
		assertEquals(mLauncher.getString(R.string.title_category_menu), ((TextView) popup()
				.getContentView().findViewById(R.id.title_textview)).getText().toString());
	}

	@Test
	public void blankNamesGetTheDefaultName() {
		String defaultName = mLauncher.getString(R.string.default_name);
		// A name of spaces only becomes the default_name string, both on add and on rename, in the
		// bar and in the model.
		addCategory("   ", 0);
		assertEquals(defaultName, barText(5));

		addCategory("Films", 0);
		show(6);
		menuKey();
		pick(2);
		nameField().setText(" ");
		click(R.id.confirm_button);
		assertEquals(defaultName, barText(6));
		assertEquals(defaultName, LauncherModel.sAppCategories.get(6).title);
	}

	@Test
	public void builtInCategoriesAreRefused() {
		// Opened with a long press on the centred category, Home.
		mBar.getChildAt(mBar.getItemNearestToCenterOfScreen()).performLongClick();
		Launch.frames(mLauncher, 2);
		PopupWindow menu = popup();
		pick(1);
		// Deleting Home is refused with a toast, and the same menu stays open.
		assertEquals(mLauncher.getString(R.string.forbid_delete),
				ShadowToast.getTextOfLatestToast());
		assertSame(menu, popup());

		mBar.getChildAt(mBar.getItemNearestToCenterOfScreen()).performLongClick();
		Launch.frames(mLauncher, 2);
		pick(2);
		assertEquals(mLauncher.getString(R.string.forbid_edit),
				ShadowToast.getTextOfLatestToast());
		assertSame(menu, popup());

		// The bar's dialogs refuse too: delete shows forbid_delete, and edit leaves the name as
		// Home. The model still holds exactly the five built-in categories.
		mBar.createDeleteDialog();
		confirmDialog(null);
		assertEquals(mLauncher.getString(R.string.forbid_delete),
				ShadowToast.getTextOfLatestToast());
		mBar.createEditDialog();
		confirmDialog("Films");
		assertEquals("Home", barText(2));
		assertInStep(0, 1, 2, 3, 4);
		assertEquals(5, LauncherModel.sAppCategories.size());
	}

	@Test
	public void newCategoriesTakeTheNextScreenAndTheCopiesStayPaired() {
		// A and B take screens 5 and 6. After 5 is deleted, C takes 7 and not 5; after 7 is
		// deleted, D takes 7 again, one past the highest screen left.
		addCategory("A", 0);
		addCategory("B", 0);
		show(5);
		menuKey();
		pick(1);
		click(R.id.confirm_button);
		assertInStep(0, 1, 2, 3, 4, 6);
		assertEquals(6, centre().screen);

		addCategory("C", 0);
		assertInStep(0, 1, 2, 3, 4, 6, 7);
		assertNotNull(LauncherModel.sAppCategories.get(7));

		// The last category goes: the page before the first becomes a copy of the new last.
		show(6);
		menuKey();
		pick(1);
		click(R.id.confirm_button);
		assertInStep(0, 1, 2, 3, 4, 6);
		addCategory("D", 0);
		assertInStep(0, 1, 2, 3, 4, 6, 7);
	}

	@Test
	public void deletingTheLastCategoryLeavesTheWidgetsOfTheNewLastOnBothPages() {
		addCategory("Games", 0);
		AppWidgetInfo widget = new AppWidgetInfo(1);
		widget.appWidgetIdForLoop = 2;
		widget.screen = 5;
		LauncherModel.addWidgetToDatabase(mLauncher, widget, false);
		restart();
		addCategory("Films", 0);
		// Films, screen 6, is last; deleting it makes Games the last category, so page 0, the copy
		// before the first, must show the widget as page 6 does.
		show(6);
		menuKey();
		pick(1);
		click(R.id.confirm_button);

		assertInStep(0, 1, 2, 3, 4, 5);
		ItemInfo stored = LauncherModel.sAppCategories.get(5).itemList.get(0);
		assertNotNull(mWorkspace.getPageAt(6).getViewForInfo(stored));
		assertNotNull(mWorkspace.getPageAt(0).getViewForInfo(stored));
	}
}
