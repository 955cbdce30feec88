/*
 * Root frame of the launcher window that routes both key and touch events to the drag controller
 * and supplies the geometry and animation helpers for the floating drag view. setup must run
 * before any event arrives, because every dispatch reads the controller. getLocationInDragLayer
 * maps any descendant into this layer's space, getViewRectRelativeToSelf builds a rectangle from
 * it, and animateView flies a DragView between two such rectangles.
 */
package com.evrebex.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * Root of the launcher's window. It hands touches to the drag controller while a drag runs and
 * holds the DragView that follows the finger.
 */
public class DragLayer extends FrameLayout {
	private DragController mDragController;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only the controller is stored; the launcher argument is not kept.
	 */
	public void setup(CVTLauncher launcher, DragController controller) {
		mDragController = controller;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The controller sees each key first, and only keys it leaves unhandled go through normal
		// view dispatch.
		return mDragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Interception is decided by the controller alone, so children receive touches only while
		// it returns false.
		return mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController.onTouchEvent(ev);
	}

	/**
	 * The top-left corner of a descendant in this layer's coordinates, scrolls and translations
	 * included.
	 */
	public void getLocationInDragLayer(View child, int[] loc) {
		float x = 0;
		float y = 0;
		View view = child;
		// Each step adds the view's offset within its parent, then subtracts that parent's scroll,
		// except for this layer's own scroll. Example: an item with top 300 inside a page scrolled
		// down by 120 ends at y 180 plus the page's own top.
		while (view != this && view != null) {
			x += view.getLeft() + view.getTranslationX();
			y += view.getTop() + view.getTranslationY();
			ViewParent parent = view.getParent();
			view = parent instanceof View ? (View) parent : null;
			if (view != null && view != this) {
				x -= view.getScrollX();
				y -= view.getScrollY();
			}
		}
		loc[0] = Math.round(x);
		loc[1] = Math.round(y);
	}

	public void getViewRectRelativeToSelf(View v, Rect r) {
		int[] loc = new int[2];
		getLocationInDragLayer(v, loc);
		r.set(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
	}

	/**
	 * Moves the drag view from one rectangle to another while it fades to finalAlpha and
	 * shrinks to finalScale, then removes it and runs onCompleteRunnable.
	 */
	public void animateView(final DragView view, final Rect from, final Rect to,
			final float finalAlpha, final float finalScale, int duration,
			final Interpolator motionInterpolator, final Interpolator alphaInterpolator,
			final Runnable onCompleteRunnable, boolean fadeOut) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				// t runs from 0 to 1; position and scale follow the motion curve while alpha
				// follows its own curve, so the fade can keep a different pace from the flight.
				float t = (Float) animation.getAnimatedValue();
				float motion = motionInterpolator.getInterpolation(t);
				float alpha = alphaInterpolator.getInterpolation(t);
				view.setTranslationX(from.left + (to.left - from.left) * motion);
				view.setTranslationY(from.top + (to.top - from.top) * motion);
				view.setScaleX(1 + (finalScale - 1) * motion);
				view.setScaleY(1 + (finalScale - 1) * motion);
				view.setAlpha(1 + (finalAlpha - 1) * alpha);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.remove();
				if (onCompleteRunnable != null) {
					onCompleteRunnable.run();
				}
			}
		});
		animator.start();
	}
}
