package com.evrebex.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Titles and icon bitmaps of activities, cached by component.
 */
public class IconCache {
	private static class CacheEntry {
		Bitmap icon;
		CharSequence title;
	}

	private final PackageManager mPackageManager;
	private final int mIconSize;
	private final HashMap<ComponentName, CacheEntry> mCache =
			new HashMap<ComponentName, CacheEntry>();

	public IconCache(LauncherApplication context) {
		mPackageManager = context.getPackageManager();
		mIconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
	}

	/**
	 * Fills in the title and icon of the info from the resolved activity.
	 */
	public void getTitleAndIcon(ApplicationInfo info, ResolveInfo ri) {
		CacheEntry entry = cacheLocked(info.componentName, ri);
		info.title = entry.title;
		info.iconBitmap = entry.icon;
	}

	/**
	 * The icon of the activity the intent resolves to, or null if none does.
	 */
	public Bitmap getIcon(Intent intent) {
		ResolveInfo ri = mPackageManager.resolveActivity(intent, 0);
		if (ri == null || ri.activityInfo == null) {
			return null;
		}
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		return cacheLocked(component, ri).icon;
	}

	public void remove(ComponentName componentName) {
		mCache.remove(componentName);
	}

	private CacheEntry cacheLocked(ComponentName componentName, ResolveInfo info) {
		CacheEntry entry = mCache.get(componentName);
		if (entry == null) {
			entry = new CacheEntry();
			mCache.put(componentName, entry);
			entry.title = info.loadLabel(mPackageManager);
			entry.icon = createIconBitmap(info.activityInfo.loadIcon(mPackageManager));
		}
		return entry;
	}

	/**
	 * Draws the icon into a square bitmap of the launcher icon size.
	 */
	private Bitmap createIconBitmap(Drawable icon) {
		final int size = mIconSize;
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		if (icon != null) {
			final Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, size, size);
			icon.draw(canvas);
			canvas.setBitmap(null);
		}
		return bitmap;
	}
}
