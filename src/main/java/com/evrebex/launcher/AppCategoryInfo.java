package com.evrebex.launcher;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Category entry. itemList holds the items filed under it.
 */
public class AppCategoryInfo extends ItemInfo{

	ArrayList<ItemInfo> itemList = new ArrayList<ItemInfo>();

	CharSequence title;
	Bitmap iconBitmap;

	Intent.ShortcutIconResource iconResource;

	String titleResource;
	String imageResource;

	String bitmapResource;
	int iconId;
	int categoryType;

	boolean customIcon;

	AppCategoryInfo() {
		itemType = ITEM_TYPE_CATEGORY;
	}

	public AppCategoryInfo( AppCategoryInfo appCategoryInfo ) {
		super(appCategoryInfo);
		// The source title must be non-null. The bitmap reference is shared with the source, not
		// duplicated; the copy files the same items in a list of its own.
		title = appCategoryInfo.title.toString();
		iconBitmap = appCategoryInfo.iconBitmap;
		itemList = new ArrayList<ItemInfo>(appCategoryInfo.itemList);
		titleResource = appCategoryInfo.titleResource;
		iconId = appCategoryInfo.iconId;
		categoryType = appCategoryInfo.categoryType;
	}

	public void setIcon(Bitmap b) {
		iconBitmap = b;
	}

	public Bitmap getIcon(IconCache iconCache) {
		return iconBitmap;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put(LauncherModel.Favorites.TITLE, title != null ? title.toString() : null);
		writeBitmap(values, iconBitmap);
	}

	public String toString() {
		return super.toString();
	}
}
