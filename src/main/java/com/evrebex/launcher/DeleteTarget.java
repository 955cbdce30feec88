/*
 * Acts as a trash target while an item is dragged: it fades in and out, and on a drop it flies the
 * dragged view into itself before removing the item. Removal depends on where the item lives.
 * Items whose screen is SCREEN_ALLAPPS open the system uninstall screen for their package. Other
 * applications are deleted from the launcher database. Widgets are removed from the launcher and
 * the database, and their ids are released. setLauncher and setDragController must be called
 * before any drop, since both are used without null checks.
 */
package com.evrebex.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class DeleteTarget extends ImageView {

	/**
	 * Length in milliseconds of the fly-to-trash animation; the fades use 500 ms instead.
	 */
	private static int DELETE_ANIMATION_DURATION = 250;
	private static final int SCREEN_ALLAPPS = 3;
	
	private CVTLauncher mLauncher;
	private DragController mDragController;
	
	private ValueAnimator mAnimIn;
	private ValueAnimator mAnimOut;
	
	public DeleteTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mAnimIn = ValueAnimator.ofFloat(0, 1);
		mAnimIn.setDuration(500);
		mAnimIn.setInterpolator(new DecelerateInterpolator(2.5f));
		mAnimIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				setAlpha(value);
			}
		});
		// Only ensures the final state; animateIn has already made the view visible before fading.
		mAnimIn.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(VISIBLE);
			}
		});
		
		mAnimOut = ValueAnimator.ofFloat(1, 0);
		mAnimOut.setDuration(500);
		mAnimOut.setInterpolator(new DecelerateInterpolator(2.5f));
		mAnimOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				setAlpha(value);
			}
		});
		// Switching to GONE only after the fade ends keeps the view visible while its alpha drops
		// to 0.
		mAnimOut.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(GONE);
			}
		});
	}

	public void setDragController(DragController dragController) {
		mDragController = dragController;
	}
	
	public void animateIn() {
		// Visibility must be set before starting, or the alpha fade from 0 to 1 would not be seen.
		setVisibility(VISIBLE);
		mAnimIn.start();
	}
	
	public void animateOut() {
		mAnimOut.start();
	}
	
	public void getLocationInDragLayer(int[] loc) {
		mLauncher.getDragLayer().getLocationInDragLayer(this, loc);
	}
	
	public void setLauncher(CVTLauncher launcher) {
		mLauncher = launcher;
	}
	
	public void onDrop(DragView dragView, ItemInfo dragInfo) {
		animateToTrashAndCompleteDrop(dragView, dragInfo);
	}
	
	private void animateToTrashAndCompleteDrop(final DragView dragView,
            final ItemInfo dragInfo) {
		DragLayer dragLayer = mLauncher.getDragLayer();

        final Rect from = new Rect();
        final Rect to = new Rect();
        dragLayer.getViewRectRelativeToSelf(dragView, from);
        dragLayer.getViewRectRelativeToSelf(this, to);

        // Collapses the target to a zero-width strip at its padded left edge, so the view shrinks
        // toward that line; with to = (100, 20, 160, 80) and padding 8 left and 4 top it becomes
        // (108, 24, 108, 80).
        to.set(to.left + getPaddingLeft(), to.top + getPaddingTop(),
                to.left + getPaddingLeft(), to.bottom);

        // Complete the drop once the animation has finished
        Runnable onAnimationEndRunnable = new Runnable() {
            @Override
            public void run() {
                // The item is removed before the drag controller is told the delete finished.
                completeDrop(dragView, dragInfo);
                mDragController.onDeleteComplete();
            }
        };
        // Scales the dragged view to 0.1 on both axes over DELETE_ANIMATION_DURATION, and runs the
        // completion only after it lands.
        dragLayer.animateView(dragView, from, to, 0.1f, 0.1f,
                DELETE_ANIMATION_DURATION, new DecelerateInterpolator(2),
                new DecelerateInterpolator(1.5f), onAnimationEndRunnable, false);
	}
	
	private void completeDrop(final DragView dragView, ItemInfo item) {
		int screen = item.screen;
		// Screen takes precedence over type: an item on SCREEN_ALLAPPS is treated as an
		// ApplicationInfo and its database entry is left alone here.
		if (isAllAppsApplication(screen)) {
            ApplicationInfo appInfo = (ApplicationInfo)item;
            Intent uninstallIntent = appInfo.intent;
            if (uninstallIntent != null) {
            	// Builds a URI of the form package:<package name> from the launch intent's
            	// component, which ACTION_DELETE uses to pick the app to uninstall.
            	String ACTION_DELETE = "package:" + uninstallIntent.getComponent().getPackageName();
                Uri packageURI = Uri.parse(ACTION_DELETE);
                Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
                mLauncher.startActivity(intent);
            }
		} else if (isApplication(item, screen)) {
        	LauncherModel.deleteItemFromDatabase(mLauncher, item, false);
        } else if (isAppWidget(item, screen)) {
			// The widget leaves the launcher first, then its database row, then its ids are freed
			// on a separate thread so the host calls stay off the UI thread.
			mLauncher.removeAppWidget((AppWidgetInfo) item);
            LauncherModel.deleteItemFromDatabase(mLauncher, item, false); 
            final AppWidgetInfo launcherAppWidgetInfo = (AppWidgetInfo) item;
            final LauncherAppWidgetHost appWidgetHost = mLauncher.getAppWidgetHost();
            if (appWidgetHost != null) {
                // Release the widget ids on a background thread
                new Thread("deleteAppWidgetId") {
                    public void run() {
                        appWidgetHost.deleteAppWidgetId(launcherAppWidgetInfo.appWidgetId);
                        appWidgetHost.deleteAppWidgetId(launcherAppWidgetInfo.appWidgetIdForLoop);
                    }
                }.start();
            } 
        }
	}
	
	private boolean isAllAppsApplication(int screen) {
        return screen == SCREEN_ALLAPPS;
    }

    /**
     * Both type checks exclude the all-apps screen so the branches in completeDrop cannot overlap;
     * an item of neither type is left unchanged.
     */
    private boolean isApplication(ItemInfo itemInfo, int screen) {
        return !isAllAppsApplication(screen) && (itemInfo instanceof ApplicationInfo);
    }

    private boolean isAppWidget(ItemInfo itemInfo, int screen) {
        return !isAllAppsApplication(screen) && (itemInfo instanceof AppWidgetInfo);
    }
}
