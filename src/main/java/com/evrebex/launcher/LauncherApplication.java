package com.evrebex.launcher;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Holds the model and the icon cache for the life of the process.
 */
public class LauncherApplication extends Application {
	private LauncherModel mModel;
	private IconCache mIconCache;

	@Override
	public void onCreate() {
		super.onCreate();

		mIconCache = new IconCache(this);
		mModel = new LauncherModel(this, mIconCache);

		// Register intent receivers
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(mModel, filter);
	}

	/**
	 * Sets the launcher the model reports to; null detaches it.
	 */
	LauncherModel setLauncher(CVTLauncher launcher) {
		mModel.initialize(launcher);
		return mModel;
	}

	LauncherModel getModel() {
		return mModel;
	}

	IconCache getIconCache() {
		return mIconCache;
	}
}
