/*
 * Shows a focusable icon with a label. It inflates its own layout into itself in the constructor,
 * so its child views exist as soon as it is built. The rest of the class stores values for
 * callers: an animation flag, from and to deltas, a duration and an intent.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BubbleTextView extends RelativeLayout{
	private ImageView mCellIconImageView;
	private TextView mCellNameTextView;
	private boolean mAnimation;
	private float mFromXDelta;
	private float mToXDelta;
	private float mFromYDelta;
	private float mToYDelta;
	/**
	 * Default duration is 300. Callers can change it through setDuration.
	 */
	private int mDuration = 300;
	private Intent mIntent;

	public BubbleTextView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
		                          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views directly under this
		// RelativeLayout.
		View view = inflater.inflate(R.layout.bubbletextview,this);

		mCellIconImageView = (ImageView) view.findViewById(R.id.cell_icon);
		mCellNameTextView = (TextView) view.findViewById(R.id.cell_name);
		setFocusable(true);
	}

	/**
	 * Sets the ImageView's background, while setImageBitmap sets its foreground image, so a
	 * resource and a bitmap can show at the same time.
	 */
	public void setImageViewResource (int resource) {
		mCellIconImageView.setBackgroundResource(resource);
	}

	public void setImageBitmap (Bitmap bmp) {
		mCellIconImageView.setImageBitmap(bmp);
	}

	public void setText (CharSequence text) {
		mCellNameTextView.setText(text);
	}

	public CharSequence getText() {
		return mCellNameTextView.getText();
	}

	public boolean isAnimation() {
		return mAnimation;
	}

	public void setAnimation(boolean mAnimation) {
		this.mAnimation = mAnimation;
	}

	public float getFromXDelta() {
		return mFromXDelta;
	}

	public void setFromXDelta(float mFromXDelta) {
		this.mFromXDelta = mFromXDelta;
	}

	public float getToXDelta() {
		return mToXDelta;
	}

	public void setToXDelta(float mToXDelta) {
		this.mToXDelta = mToXDelta;
	}

	public float getFromYDelta() {
		return mFromYDelta;
	}

	public void setFromYDelta(float mFromYDelta) {
		this.mFromYDelta = mFromYDelta;
	}

	public float getToYDelta() {
		return mToYDelta;
	}

	public void setToYDelta(float mToYDelta) {
		this.mToYDelta = mToYDelta;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int mDuration) {
		this.mDuration = mDuration;
	}

	/**
	 * Only stored here; this class never starts the intent itself.
	 */
	public void setIntent(Intent intent) {
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}

	public TextView getNameTextView() {
		return mCellNameTextView;
	}

	public ImageView getIconImageView() {
		return mCellIconImageView;
	}
}
