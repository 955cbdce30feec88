package com.evrebex.launcher;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Holds the model and the icon cache for the life of the process.
 */
public class LauncherApplication extends Application {
	private LauncherModel mModel;

	@Override
	public void onCreate() {
		super.onCreate();

		mModel = new LauncherModel(this, new IconCache(this));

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
}
