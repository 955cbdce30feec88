package com.evrebex.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The picture of a dragged item that follows the finger on the drag layer. The registration
 * point is where the finger holds the picture.
 */
public class DragView extends View {
	private final Bitmap mBitmap;
	private final int mRegistrationX;
	private final int mRegistrationY;
	private final DragLayer mDragLayer;
	private Paint mPaint;

	public DragView(CVTLauncher launcher, Bitmap bitmap, int registrationX, int registrationY,
			int left, int top, int width, int height) {
		super(launcher);
		mDragLayer = launcher.getDragLayer();
		mBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
		mRegistrationX = registrationX;
		mRegistrationY = registrationY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
	}

	public void setPaint(Paint paint) {
		mPaint = paint;
		invalidate();
	}

	/**
	 * The picture is drawn whole where the finger holds it, so an offset changes nothing.
	 */
	public void setDragVisualizeOffset(Point p) {
	}

	/**
	 * The whole picture is dragged, so a region changes nothing.
	 */
	public void setDragRegion(Rect r) {
	}

	/**
	 * Adds the view to the drag layer with the finger at (touchX, touchY).
	 */
	public void show(int touchX, int touchY) {
		mDragLayer.addView(this, new FrameLayout.LayoutParams(mBitmap.getWidth(),
				mBitmap.getHeight()));
		move(touchX, touchY);
	}

	public void move(int touchX, int touchY) {
		setTranslationX(touchX - mRegistrationX);
		setTranslationY(touchY - mRegistrationY);
	}

	public void remove() {
		if (getParent() != null) {
			mDragLayer.removeView(this);
		}
	}
}
