/*
 * Describes a browser bookmark with a title, URI and icon bitmap, and starts with a 2 by 2 span.
 */
package com.evrebex.launcher;

import android.graphics.Bitmap;

public class BookmarkInfo extends ItemInfo{
	String title;
	String uri;
	Bitmap iconBitmap;

	boolean isCreate;

	public BookmarkInfo() {
		this.spanX = 2;
		this.spanY = 2;
	}

	public void setIcon(Bitmap b) {
		iconBitmap = b;
	}

	public Bitmap getIcon(IconCache iconCache) {
		return iconBitmap;
	}
}
