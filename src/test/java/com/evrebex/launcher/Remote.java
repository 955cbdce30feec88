package com.evrebex.launcher;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewRootImpl;

import org.robolectric.android.controller.ActivityController;

/**
 * The remote: key presses reach the launcher's window the way the device delivers them, so keys
 * that no view takes move focus as the system does.
 */
final class Remote {
	/**
	 * Starts the launcher with its window focused, as HOME is when it is on the screen.
	 */
	static CVTLauncher start() {
		ActivityController<CVTLauncher> controller = Launch.start();
		controller.windowFocusChanged(true);
		return controller.get();
	}

	/**
	 * Presses and releases a key, then lets the given number of frames pass.
	 */
	static void press(CVTLauncher launcher, int keyCode, int frames) {
		ViewRootImpl root = launcher.getWindow().getDecorView().getViewRootImpl();
		long now = SystemClock.uptimeMillis();
		root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
		Launch.frames(launcher, frames);
	}
}
