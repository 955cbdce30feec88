package com.evrebex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * What a user does with the remote around the item menus: shows a page, focuses an item, presses
 * Menu and picks a row.
 */
final class Menus {
	/**
	 * Centres the category of a screen in the bar, which brings its page into view.
	 */
	static void showPage(CVTLauncher launcher, int screen) {
		AppCategoryBar bar = (AppCategoryBar) launcher.findViewById(R.id.categorybar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (((AppCategoryItem) bar.getChildAt(i)).getCategoryInfo().screen == screen) {
				bar.getChildAt(i).performClick();
				break;
			}
		}
		Launch.frames(launcher, 20);
	}

	static Workspace workspace(CVTLauncher launcher) {
		return (Workspace) launcher.findViewById(R.id.workspace);
	}

	/**
	 * The item views of the shown page.
	 */
	static List<View> items(CVTLauncher launcher) {
		return items(workspace(launcher).getCurrentCellLayout());
	}

	/**
	 * The item views of a screen's page, its loop copy left out.
	 */
	static List<View> items(CVTLauncher launcher, int screen) {
		Workspace workspace = workspace(launcher);
		return items(workspace.getCellLayoutByScreen(screen, workspace.getPageAt(0)));
	}

	static List<View> items(CellLayout page) {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i).getTag() instanceof ItemInfo) {
				views.add(page.getChildAt(i));
			}
		}
		return views;
	}

	/**
	 * Focuses the first item of the shown page and presses Menu.
	 */
	static PopupWindow itemMenu(CVTLauncher launcher) {
		items(launcher).get(0).requestFocus();
		return menu(launcher);
	}

	static PopupWindow menu(CVTLauncher launcher) {
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Launch.frames(launcher, 5);
		return latest();
	}

	static PopupWindow latest() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static String title(PopupWindow popup) {
		return ((TextView) popup.getContentView().findViewById(R.id.title_textview)).getText()
				.toString();
	}

	static ListView list(PopupWindow popup) {
		return (ListView) popup.getContentView().findViewById(R.id.content_listview);
	}

	/**
	 * Picks a row of the popup.
	 */
	static void choose(CVTLauncher launcher, PopupWindow popup, int position) {
		list(popup).performItemClick(null, position, position);
		Launch.frames(launcher, 5);
	}

	/**
	 * The screens the choose-category menu offers.
	 */
	static List<Integer> offered(PopupWindow popup) {
		List<Integer> screens = new ArrayList<Integer>();
		for (int i = 0; i < list(popup).getAdapter().getCount(); i++) {
			screens.add((Integer) ((Map<?, ?>) list(popup).getAdapter().getItem(i)).get("screen"));
		}
		return screens;
	}

	/**
	 * Picks row 1 ("to another category") of an item menu, then the given category.
	 */
	static void toCategory(CVTLauncher launcher, PopupWindow itemMenu, int screen) {
		choose(launcher, itemMenu, 1);
		PopupWindow categories = latest();
		choose(launcher, categories, offered(categories).indexOf(screen));
	}

	/**
	 * Adds a category from the bar's menu with its default name; returns its screen.
	 */
	static int addCategory(CVTLauncher launcher) {
		launcher.findViewById(R.id.categorybar).requestFocus();
		choose(launcher, menu(launcher), 0);
		latest().getContentView().findViewById(R.id.confirm_button).performClick();
		Launch.frames(launcher, 20);
		int screen = 0;
		for (int s : LauncherModel.sAppCategories.keySet()) {
			screen = Math.max(screen, s);
		}
		return screen;
	}

	/**
	 * Rows stored for a screen, its category row left out.
	 */
	static long rows(int screen) {
		return DatabaseUtils.queryNumEntries(LauncherModel.getInstance(RuntimeEnvironment
				.getApplication()).getReadableDatabase(), "favorites", "screen=? AND itemType!=?",
				new String[] { "" + screen, "" + ItemInfo.ITEM_TYPE_CATEGORY });
	}
}
