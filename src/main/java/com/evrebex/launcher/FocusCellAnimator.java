/*
 * Animates one view from one rectangle to another. setParameters stores the start position, the
 * offset to the target, and the start and target sizes. startAnimation then runs a scale animator
 * and a translate animator together for 400 ms. Both animators sweep the same coefficient range
 * given to the constructor, and on each frame they turn the coefficient into a scale and a
 * position from the stored fields, so those fields can change between runs without rebuilding the
 * animators.
 */
package com.evrebex.launcher;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.view.View;

public class FocusCellAnimator {

	private AnimatorSet mAnimatorSet;
	private ValueAnimator mScaleAnimator;
	private ValueAnimator mTranslateAnimator;
	private View mAnimatorView;

	private float mFromX;
	private float mFromY;
	private float mDeltaX;
	private float mDeltaY;
	private float mFromWidth;
	private float mFromHeight;
	private float mToWidth;
	private float mToHeight;

	public FocusCellAnimator(View animatorView, float scaleFrom, float scaleTo) {
		mAnimatorView = animatorView;
		mAnimatorSet = new AnimatorSet();
		mScaleAnimator = ValueAnimator.ofFloat(scaleFrom, scaleTo);
		// The translate animator is built on the scale range too, so the position moves by the
		// same coefficient as the scale; with a range of 0 to 1 the view ends exactly at toX, toY.
		mTranslateAnimator = ValueAnimator.ofFloat(scaleFrom, scaleTo);
	}

	public void setParameters(float fromX, float fromY, float toX, float toY, float fromWidth, float fromHeight, float toWidth, float toHeight) {
		mFromX = fromX;
		mFromY = fromY;
		// Only the offset is kept, and each frame computes fromX + deltaX * c; for fromX 100, toX
		// 300 and c 0.5 the view sits at 200.
		mDeltaX = toX - fromX;
		mDeltaY = toY - fromY;
		mFromWidth = fromWidth;
		mFromHeight = fromHeight;
		mToWidth = toWidth;
		mToHeight = toHeight;
	}

	/**
	 * The listeners of an earlier call are replaced. They read the fields on each frame, so
	 * setParameters must run before this.
	 */
	public void startAnimation() {
		mScaleAnimator.removeAllUpdateListeners();
		mTranslateAnimator.removeAllUpdateListeners();
		mScaleAnimator.addUpdateListener(new AnimatorUpdateListener() {

			public void onAnimationUpdate(ValueAnimator animation) {
				float scaleAnimatorCoe = (Float) animation.getAnimatedValue();
				// The scale is the target-to-start size ratio times the coefficient, so a
				// 100-pixel start width and a 120-pixel target at coefficient 1 give scaleX 1.2.
				mAnimatorView.setScaleX((mToWidth / mFromWidth) * scaleAnimatorCoe);
				mAnimatorView.setScaleY((mToHeight / mFromHeight) * scaleAnimatorCoe);
				mAnimatorView.invalidate();
			}
		});
		mScaleAnimator.setDuration(400);

		mTranslateAnimator.addUpdateListener(new AnimatorUpdateListener() {

			public void onAnimationUpdate(ValueAnimator animation) {
				float transAnimatorCoe = (Float) animation.getAnimatedValue();
				mAnimatorView.setX(mFromX + (mDeltaX * transAnimatorCoe));
				mAnimatorView.setY(mFromY + (mDeltaY * transAnimatorCoe));
				mAnimatorView.invalidate();
			}
		});
		mTranslateAnimator.setDuration(400);

		// Putting both animators in one set starts them on the same frame, so scale and position
		// stay in step.
		mAnimatorSet.play(mScaleAnimator).with(mTranslateAnimator);
		mAnimatorSet.start();
	}

}
