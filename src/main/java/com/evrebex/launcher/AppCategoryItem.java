/*
 * Shows one category tile by binding an AppCategoryInfo's title and icon into child views, then
 * turning on a cache layer. fromXml inflates the tile, and onFinishInflate must have found the
 * views before applyAppCategoryItem uses them. Type 0 categories look up their title from a
 * resource name; other types use their stored title. In both branches the icon is drawn as a
 * fixed-size, disabled background.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppCategoryItem extends LinearLayout{
	private static final boolean DBG = false;
	private static final String TAG="AppCategoryItem";
	private Context mContext;
	private TextView mTitleTextView;
	private ImageView mIconImageView;
	private AppCategoryInfo mCategoryInfo;
	boolean mAnimating = false;

	/**
	 * Holds the translation, scale, overlay alpha and drawable for drawing one preview item.
	 */
	class PreviewItemDrawingParams {
		PreviewItemDrawingParams( float transX, float transY, float scale,
								  int overlayAlpha ) {
			this.transX = transX;
			this.transY = transY;
			this.scale = scale;
			this.overlayAlpha = overlayAlpha;
		}
		float transX;
		float transY;
		float scale;
		int overlayAlpha;
		Drawable drawable;
	}

	public AppCategoryItem(Context context, AttributeSet attrs,
	                       int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public AppCategoryItem( Context context ) {
		this(context, null);
	}

	public AppCategoryItem( Context context, AttributeSet attrs ) {
		this(context, attrs, 0);
	}

	protected void onFinishInflate() {
		mIconImageView = (ImageView)findViewById(R.id.app_category_imageview);
		mTitleTextView = (TextView)findViewById(R.id.app_category_textview);
	}


	/**
	 * A null info leaves the tile unchanged. Otherwise the info becomes the view's tag.
	 */
	void applyAppCategoryItem( AppCategoryInfo appCategoryInfo ) {
		if (appCategoryInfo != null) {
			setTag(appCategoryInfo);

			Resources res = mContext.getResources();
			String title = null;
			// Type 0: built-in category whose title comes from a resource name
			if (appCategoryInfo.categoryType == 0) {
				// With type and package passed as null, titleResource has to carry them itself, as
				// in package:type/entry. An unknown name yields 0, and getString then throws.
				int titleId = res.getIdentifier(appCategoryInfo.titleResource, null,
						null);
				title = res.getString(titleId);
				Drawable drawable = res.getDrawable(appCategoryInfo.iconId);
				mIconImageView.setBackgroundDrawable(drawable);
				LinearLayout.LayoutParams layoutParams =
						(LinearLayout.LayoutParams)mIconImageView.getLayoutParams();
				layoutParams.width = res.getDimensionPixelSize(R.dimen.category_item_width);
				layoutParams.height = res.getDimensionPixelSize(R.dimen.category_item_height);
				mIconImageView.setLayoutParams(layoutParams);
				mIconImageView.setEnabled(false);
				mTitleTextView.setText(title);
			} else {
				// A non-type-0 category with no title is shown as "new".
				String text = "new";
				if( appCategoryInfo.title != null )
					text = appCategoryInfo.title.toString();
				mTitleTextView.setText(text);
				Drawable drawable = res.getDrawable(appCategoryInfo.iconId);
				mIconImageView.setBackgroundDrawable(drawable);
				LinearLayout.LayoutParams layoutParams =
						(LinearLayout.LayoutParams)mIconImageView.getLayoutParams();
				layoutParams.width = res.getDimensionPixelSize(R.dimen.category_item_width);
				layoutParams.height = res.getDimensionPixelSize(R.dimen.category_item_height);
				mIconImageView.setLayoutParams(layoutParams);
				mIconImageView.setEnabled(false);
			}
			// Applied after binding so the cached layer captures the new title and icon.
			enableAndBuildCacheLayer();
			invalidate();
		}
	}

	/**
	 * Uses a hardware layer when the view is accelerated. Otherwise it uses a software layer and
	 * also turns on the drawing cache.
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
	 * Both branches drop the layer, and only the software branch also turns the drawing cache off,
	 * mirroring enableAndBuildCacheLayer.
	 */
	void disableAndDestroyCacheLayer() {
		if (isHardwareAccelerated()) {
			setLayerType(LAYER_TYPE_NONE, null);
		} else {
			setLayerType(LAYER_TYPE_NONE, null);
			setDrawingCacheEnabled(false);
		}
	}

	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	static AppCategoryItem fromXml(int resId, Context context) {
		return (AppCategoryItem) LayoutInflater.from(context).inflate(resId, null);
	}

	/**
	 * Kept apart from the tag that applyAppCategoryItem sets; changing it only triggers a redraw.
	 */
	public void setCategoryInfo( AppCategoryInfo categoryInfo ) {
		mCategoryInfo = categoryInfo;
		invalidate();
	}

	public AppCategoryInfo getCategoryInfo() {
		return mCategoryInfo;
	}

	public ImageView getImage() {
		return mIconImageView;
	}

	public TextView getTextView() {
		return mTitleTextView;
	}
}
