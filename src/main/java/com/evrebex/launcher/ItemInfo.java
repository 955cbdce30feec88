package com.evrebex.launcher;

import android.content.ContentValues;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * One item of the launcher: where it sits (screen, cell, span) and how it is stored.
 */
class ItemInfo {
	static final int NO_ID = -1;

	static final int ITEM_TYPE_APPLICATION = 0;
	static final int ITEM_TYPE_SHORTCUT = 1;
	static final int ITEM_TYPE_CATEGORY = 3;
	static final int ITEM_TYPE_APPWIDGET = 4;

	/**
	 * Database row id, NO_ID until stored.
	 */
	long id = NO_ID;
	int itemType;
	long container = NO_ID;
	/**
	 * The category (screen number) the item is filed under.
	 */
	int screen = -1;
	int cellX = -1;
	int cellY = -1;
	int spanX = 1;
	int spanY = 1;

	ItemInfo() {
	}

	ItemInfo(ItemInfo info) {
		id = info.id;
		itemType = info.itemType;
		container = info.container;
		screen = info.screen;
		cellX = info.cellX;
		cellY = info.cellY;
		spanX = info.spanX;
		spanY = info.spanY;
	}

	void onAddToDatabase(ContentValues values) {
		values.put(LauncherModel.Favorites.ITEM_TYPE, itemType);
		values.put(LauncherModel.Favorites.CONTAINER, container);
		values.put(LauncherModel.Favorites.SCREEN, screen);
		values.put(LauncherModel.Favorites.CELLX, cellX);
		values.put(LauncherModel.Favorites.CELLY, cellY);
		values.put(LauncherModel.Favorites.SPANX, spanX);
		values.put(LauncherModel.Favorites.SPANY, spanY);
	}

	static void writeBitmap(ContentValues values, Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			values.put(LauncherModel.Favorites.ICON, out.toByteArray());
		}
	}
}
