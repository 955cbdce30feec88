/*
 * Shows one bookmark tile. fromXml inflates griditem_browser, and onFinishInflate finds the image
 * and text views. applyBookmarkItem then copies a BookmarkInfo's title, bitmap and URI into the
 * tile, tags the view with the info and enables a cache layer.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BookmarkItem extends RelativeLayout {
	private static final boolean DBG = false;
	private static final String TAG = "BookmarkItem";
	private LauncherApplication mLauncher;
	private TextView mTitleTextView;
	private ImageView mIconImageView;
	private String mUri;

	public BookmarkItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLauncher = (LauncherApplication)context.getApplicationContext();
		setFocusable(true);
	}


	public BookmarkItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BookmarkItem(Context context) {
		this(context, null);
	}

	protected void onFinishInflate() {
		mIconImageView = (ImageView)findViewById(R.id.ItemImage);
		mTitleTextView = (TextView)findViewById(R.id.ItemText);

	}

	void applyBookmarkItem(BookmarkInfo bookmarkInfo) {
		// A null info leaves the tile as it was.
		if(bookmarkInfo != null) {
			setTag(bookmarkInfo);
			String title = bookmarkInfo.title;
			Bitmap bitmap = bookmarkInfo.iconBitmap;
			mUri = bookmarkInfo.uri;

			mTitleTextView.setText(title);
			mIconImageView.setImageBitmap(bitmap);
			enableAndBuildCacheLayer();
			invalidate();
		}
	}

	/**
	 * Uses a hardware layer when accelerated. Otherwise it uses a software layer plus the drawing
	 * cache.
	 */
	void enableAndBuildCacheLayer() {
		if (isHardwareAccelerated()) {
			setLayerType(LAYER_TYPE_HARDWARE, null);
		} else {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
			setDrawingCacheEnabled(true);
		}
	}

	/**
	 * Turns off the layer in both cases, and the drawing cache only where enableAndBuildCacheLayer
	 * turned it on.
	 */
	void disableAndDestroyCacheLayer() {
		if (isHardwareAccelerated()) {
			setLayerType(LAYER_TYPE_NONE, null);
		} else {
			setLayerType(LAYER_TYPE_NONE, null);
			setDrawingCacheEnabled(false);
		}
	}

	static BookmarkItem fromXml(Context context) {
		return (BookmarkItem) LayoutInflater.from(context).inflate(
				R.layout.griditem_browser, null);
	}
}
