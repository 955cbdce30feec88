/*
 * Declares one callback that takes a grid, an item, a direction key and a dragging flag, and
 * returns a view.
 */
package com.evrebex.launcher;

import android.view.View;

public class LauncherListener {
	public interface OnOverScreenListener {
		public View onOverScreen(CellLayout cl, ItemInfo info, char keyDirecKey, boolean isDraging);

	}

}
