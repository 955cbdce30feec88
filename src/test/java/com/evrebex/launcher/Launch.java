package com.evrebex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Browser;
import android.view.MotionEvent;
import android.view.View;

import com.evrebex.launcher.stubs.BrowserBookmarksProvider;

import java.io.File;

import org.robolectric.shadows.ShadowInstrumentation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Starts the launcher the way the system does, with the browser's bookmarks stand-in in place,
 * and drives its frames.
 */
final class Launch {
	/**
	 * The box's USB and SD card roots, the same in every test (SystemStatus reads them once).
	 */
	static final File USB_ROOT = new File("target/device/usb").getAbsoluteFile();
	static final File SD_ROOT = new File("target/device/external_sd").getAbsoluteFile();

	/**
	 * The application the device was prepared for; each test has its own.
	 */
	private static Application sPreparedFor;

	/**
	 * What the device has before the launcher starts, once a test: the browser's bookmarks, no
	 * SD card, no USB stick.
	 */
	static void prepare() {
		if (sPreparedFor != RuntimeEnvironment.getApplication()) {
			sPreparedFor = RuntimeEnvironment.getApplication();
			Robolectric.buildContentProvider(BrowserBookmarksProvider.class).create("browser");
			ShadowSystemProperties.override("ro.cvte.root.usb", USB_ROOT.getPath());
			ShadowSystemProperties.override("ro.cvte.root.external_sd", SD_ROOT.getPath());
			USB_ROOT.mkdirs();
			for (File entry : USB_ROOT.listFiles()) {
				entry.delete();
			}
			// A device answers "unknown" for a path that is no volume; the shadow answers null.
			ShadowEnvironment.setExternalStorageState(SD_ROOT, Environment.MEDIA_UNKNOWN);
		}
	}

	static ActivityController<CVTLauncher> start() {
		prepare();
		// A TV box has a remote and no touch screen, so its windows are not in touch mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		ActivityController<CVTLauncher> controller = Robolectric.buildActivity(CVTLauncher.class);
		controller.setup();
		frames(controller.get(), 10);
		return controller;
	}

	/**
	 * Installs a launchable activity.
	 */
	static ComponentName installApp(String packageName, String label) {
		ComponentName cn = new ComponentName(packageName, packageName + ".Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ActivityInfo info = pm.addActivityIfNotPresent(cn);
		info.nonLocalizedLabel = label;
		info.applicationInfo.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, filter);
		return cn;
	}

	/**
	 * Adds a bookmark to the browser.
	 */
	static void addBookmark(String title, String url) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("bookmark", 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Browser.BOOKMARKS_URI, values);
	}

	/**
	 * A finger on the screen at (x, y) in window coordinates.
	 */
	static void touch(CVTLauncher launcher, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		launcher.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	/**
	 * Lets time pass frame by frame, drawing the window each time as the device would.
	 */
	static void frames(CVTLauncher launcher, int count) {
		View decor = launcher.getWindow().getDecorView();
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
					Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
					android.graphics.Bitmap.Config.ARGB_8888)));
		}
	}
}
