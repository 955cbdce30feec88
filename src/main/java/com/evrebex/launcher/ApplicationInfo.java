/*
 * Holds a launchable activity's title, launch intent, component and icon, and writes the title and
 * the intent's URI into a database row after the position columns ItemInfo writes. An instance is
 * built from a ResolveInfo, with title and icon filled in through the icon cache, or copied from
 * another instance.
 */
package com.evrebex.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

/**
 * A launchable activity: shown in all apps and, as a copy, on other pages.
 */
class ApplicationInfo extends ItemInfo {
	CharSequence title;
	Intent intent;
	ComponentName componentName;
	Bitmap iconBitmap;

	ApplicationInfo() {
		itemType = ITEM_TYPE_APPLICATION;
	}

	ApplicationInfo(ResolveInfo info, IconCache iconCache) {
		this();
		componentName = new ComponentName(info.activityInfo.applicationInfo.packageName,
				info.activityInfo.name);
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(componentName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		iconCache.getTitleAndIcon(this, info);
	}

	ApplicationInfo(ApplicationInfo info) {
		super(info);
		title = info.title;
		// The intent is duplicated so that changing the copy's intent leaves the original's alone,
		// while the component and bitmap are shared.
		intent = new Intent(info.intent);
		componentName = info.componentName;
		iconBitmap = info.iconBitmap;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put(LauncherModel.Favorites.TITLE, title != null ? title.toString() : null);
		values.put(LauncherModel.Favorites.INTENT, intent != null ? intent.toUri(0) : null);
	}
}
