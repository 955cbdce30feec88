/*
 * Runs one drag at a time in the launcher. startDrag shows a DragView under the finger and marks
 * the drag active. The touch handlers then pass each clamped position to handleMoveEvent, which
 * moves the view, tests overlap with the delete target, and arms or cancels a delayed page scroll
 * when the pointer nears the left or right edge. On release the item goes either to the delete
 * target or to the workspace, then endDrag clears the state. The workspace, delete target, scroll
 * view, scroller and window token are used without null checks in these paths, so they must be set
 * through their setters first.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

public class DragController
{
	
	/**
	 * 移动操作
	 */
	public static int DRAG_ACTION_MOVE = 0;//移动动作

	/**
	 * 复制操作
	 */
	public static int DRAG_ACTION_COPY = 1;//复制动作

	/**
	 * 删除区域命中判定的垂直偏移像素值
	 */
	private static int HIT_OFFSET = 20;

	/**
	 * 滑动状态帧
	 */
	private static final int SCROLL_OUTSIDE_ZONE = 0;

	/**
	 * 滑动状态帧
	 */
	private static final int SCROLL_WAITING_IN_ZONE = 1;

	/**
	 * 滚动状态
	 */
	static final int SCROLL_LEFT = 0;//左

	/**
	 * 滚动状态
	 */
	static final int SCROLL_RIGHT = 1;//右
	
	static final int SCROLL_NONE = -1; //没有
	
	/**
	 * 滑动延迟时间
	 */
	private static final int SCROLL_DELAY = 600;

	/**
	 * 震动时间
	 */
	private static final int VIBRATE_DURATION = 35;
	
	/**
	 * 构造函数
	 * @param context
	 */
	public DragController(CVTLauncher context)
	{
		mLauncher = context;
		mHandler = new Handler();
		final Resources r = context.getResources();
		// Width in pixels of the strip at each side edge that starts an edge page scroll.
		mScrollZone = r.getDimensionPixelSize(R.dimen.scroll_zone);
		mHoverColor = r.getColor(R.color.delete_target_hover_tint);
		// SRC_ATOP tints only the drag bitmap's existing pixels with the hover colour, so the item
		// keeps its shape while it is over the delete target.
		mHoverPaint.setColorFilter(new PorterDuffColorFilter(mHoverColor,
				PorterDuff.Mode.SRC_ATOP));
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * 设置删除区域
	 */
	private void setDeleteZone()
	{
		// One Rect is reused for the hit box, and it is read again on each check so the target is
		// measured where it currently is.
		mDeleteZone = mRectTempDelete;
		mDeleteTarget.getHitRect(mDeleteZone);
		mDeleteCenterX = mDeleteZone.centerX();
		mDeleteCenterY = mDeleteZone.centerY();
	}

	/**
	 * 设置workspace窗口
	 * @param workspace
	 */
	public void setWorkspace(Workspace workspace)
	{
		mWorkspace = workspace;
	}

	/**
	 * 设置删除目标
	 * @param deleteTarget
	 */
	public void setDeleteTarget(DeleteTarget deleteTarget)
	{
		mDeleteTarget = deleteTarget;
	}

	/**
	 * 处理拖动View移动事件
	 */
	public void handlerDragViewMove()
	{

	}

	/**
	 * 键盘事件
	 * @param event 事件
	 * @return 是否为拖动状态
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Returns true for the whole drag, which lets the caller swallow key events while an item
		// is being dragged.
		return mDragging;
	}

	/**
	 * 拦截主动事件
	 * @param ev 主动事件
	 * @return 是否为拖放状态
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{

		final int action = ev.getAction();
		// Positions are clamped to the drag layer's visible rectangle, so a finger sliding off the
		// edge still gives valid coordinates.
		final int[] dragLayerPos = getClampedDragLayerPos(ev.getX(), ev.getY());
		final int dragLayerX = dragLayerPos[0];
		final int dragLayerY = dragLayerPos[1];
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:

			// Remember location of down touch
			mMotionDownX = dragLayerX;
			mMotionDownY = dragLayerY;
			break;

		case MotionEvent.ACTION_UP:
			if (mDragging)
			{
				// As in onTouchEvent: the delete zone is checked at the release point and a
				// pending page scroll is cancelled before the drop.
				handleMoveEvent(dragLayerX, dragLayerY);
				mHandler.removeCallbacks(mScrollRunnable);
				drop(dragLayerX, dragLayerY);
			}
			// endDrag does nothing when no drag is active, so a plain tap passes through
			// unchanged.
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelDrag();
		}
		// The drag state tells the caller whether this gesture should be taken over.
		return mDragging;
	}

	/**
	 * 主动触控事件接口
	 * @param ev 主动触控事件
	 * @return 是否拖放状态
	 */
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Only an active drag consumes touches; otherwise false lets the event continue.
		if (!mDragging)
		{
			return false;
		}

		final int action = ev.getAction();
		final int[] dragLayerPos = getClampedDragLayerPos(ev.getX(), ev.getY());

		final int dragLayerX = dragLayerPos[0];
		final int dragLayerY = dragLayerPos[1];

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			mMotionDownX = dragLayerX;
			mMotionDownY = dragLayerY;
			// A down inside either edge strip arms the delayed page scroll at once, just as
			// entering the strip during a move would.
			if ((dragLayerX < mScrollZone)
					|| (dragLayerX > mScrollView.getWidth() - mScrollZone))
			{
				mScrollState = SCROLL_WAITING_IN_ZONE;
				mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
			}
			else
			{
				mScrollState = SCROLL_OUTSIDE_ZONE;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			handleMoveEvent(dragLayerX, dragLayerY);
			break;
		case MotionEvent.ACTION_UP:
			// Ensure that we've processed a move event at the current pointer
			// location.
			handleMoveEvent(dragLayerX, dragLayerY);
			// The pending scroll step is removed before the drop, so no page scroll can fire after
			// the item has been placed.
			mHandler.removeCallbacks(mScrollRunnable);
			if (mDragging)
			{
				drop(dragLayerX, dragLayerY);
			}

			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelDrag();
		}

		// Every event is claimed while dragging, including actions the switch ignores.
		return true;
	}

	public boolean dispatchUnhandledMove(View focused, int direction)
	{
		return false;
	}

	/**
	 * 开始拖放
	 * @param b 拖放图片
	 * @param dragLayerX 拖放开始X
	 * @param dragLayerY 拖放开始Y
	 * @param dragOffset 拖放图片左上角偏移
	 * @param dragRegion 拖放图片区域
	 * @param info 拖放桌面Item信息
	 */
	public void startDrag(Bitmap b, int dragLayerX, int dragLayerY,
			Point dragOffset, Rect dragRegion, ItemInfo info)
	{
		
		// The delete target appears at the start of every drag, and drop or cancelDrag hides it
		// again.
		mDeleteTarget.animateIn();
		mDragInfo = info;

		// The input method manager is fetched once and kept, and any soft keyboard open for the
		// window set by setWindowToken is hidden.
		if (mInputMethodManager == null)
		{
			mInputMethodManager = (InputMethodManager) mLauncher
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		mInputMethodManager.hideSoftInputFromWindow(mWindowToken, 0);
		// Registration is the offset from the item's origin to the touch-down point. For a down at
		// (120, 300) and an origin at (100, 260) it is (20, 40). The view and the delete-zone
		// rectangle are placed at the touch position minus this offset, so the item stays under
		// the same spot of the finger.
		final int registrationX = mMotionDownX - dragLayerX;
		final int registrationY = mMotionDownY - dragLayerY;
		this.mRegistrationX = registrationX;
		this.mRegistrationY = registrationY;
		// The flag is set before the first handleMoveEvent, so the touch handlers and endDrag see
		// an active drag.
		mDragging = true;

		mVibrator.vibrate(VIBRATE_DURATION);
		if (mDragView != null)
		{
			mDragView = null;
		}
		// The DragView is drawn from the whole bitmap, from (0,0) to its full width and height.
		mDragView = new DragView(mLauncher, b, registrationX, registrationY, 0,
				0, b.getWidth(), b.getHeight());
		if (dragOffset != null)
		{
			// The offset and region are stored as copies, so later changes made by the caller do
			// not move the drag image.
			mDragView.setDragVisualizeOffset(new Point(dragOffset));
		}
		if (dragRegion != null)
		{
			mDragView.setDragRegion(new Rect(dragRegion));
		}

		mDragView.show(mMotionDownX, mMotionDownY);
		// A first move at the down point sets the delete-zone, touch-travel and scroll state
		// before any real move arrives.
		handleMoveEvent(mMotionDownX, mMotionDownY);
	}

	/**
	 * 将触点坐标限制在拖放层可见区域内
	 */
	private int[] getClampedDragLayerPos(float x, float y)
	{
		// The visible rect's right and bottom edges are exclusive, so the upper clamp is one pixel
		// less. With a visible width of 1280, an x of 1400 becomes 1279 and an x of -5 becomes 0.
		mLauncher.getDragLayer().getLocalVisibleRect(mDragLayerRect);
		mTmpPoint[0] = (int) Math.max(mDragLayerRect.left,
				Math.min(x, mDragLayerRect.right - 1));
		mTmpPoint[1] = (int) Math.max(mDragLayerRect.top,
				Math.min(y, mDragLayerRect.bottom - 1));
		// The same array is returned on each call; callers copy both values out before the next
		// call overwrites them.
		return mTmpPoint;
	}

	/**
	 * 获取是否拖放状态
	 * @return 是否拖放状态
	 */
	public boolean dragging()
	{
		return mDragging;
	}

	private void handleMoveEvent(int x, int y)
	{
		// The view is moved first, then the delete-zone check uses the same point, and edge
		// scrolling is evaluated last.
		mDragView.move(x, y);

		final int[] coordinates = mCoordinatesTemp;

		checkInDeleteZone(x, y, coordinates);
		boolean inDeleteRegion = false;

		// Travel is summed as the straight-line distance between successive points. A new edge
		// scroll is armed only once this travel exceeds the window touch slop, and ScrollRunnable
		// resets it to zero, so landing on the next page inside the strip does not scroll again at
		// once.
		final int slop = ViewConfiguration.get(mLauncher).getScaledWindowTouchSlop();
		mDistanceSinceScroll += Math.sqrt(Math.pow(mLastTouch[0] - x, 2)
				+ Math.pow(mLastTouch[1] - y, 2));
		mLastTouch[0] = x;
		mLastTouch[1] = y;

		if (!inDeleteRegion && x < mScrollZone)
		{
			// The waiting state is set before asking the scroller, so further moves inside the
			// strip do not post the step twice. The step is posted only if onEnterScrollArea
			// returns true.
			if (mScrollState == SCROLL_OUTSIDE_ZONE && mDistanceSinceScroll > slop)
			{
				mScrollState = SCROLL_WAITING_IN_ZONE;

				if (mDragScroller.onEnterScrollArea(x, y, SCROLL_LEFT))
				{
					mScrollRunnable.setDirection(SCROLL_LEFT);
					mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
				}
			}
		}
		else if (!inDeleteRegion && x > mScrollView.getWidth() - mScrollZone)
		{
			if (mScrollState == SCROLL_OUTSIDE_ZONE && mDistanceSinceScroll > slop)
			{
				mScrollState = SCROLL_WAITING_IN_ZONE;
				if (mDragScroller.onEnterScrollArea(x, y, SCROLL_RIGHT))
				{
					mScrollRunnable.setDirection(SCROLL_RIGHT);
					mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
				}
			}
		}
		else
		{
			// Leaving both strips cancels any pending step and notifies the scroller, but only if
			// a step was being waited for.
			if (mScrollState == SCROLL_WAITING_IN_ZONE)
			{
				mScrollState = SCROLL_OUTSIDE_ZONE;
				mScrollRunnable.setDirection(SCROLL_RIGHT);
				mHandler.removeCallbacks(mScrollRunnable);
				mDragScroller.onExitScrollArea();
			}
		}

	}

	/**
	 * 设置渲染Workspace Window
	 * @param token IBinder对象
	 */
	public void setWindowToken(IBinder token)
	{
		mWindowToken = token;
	}

	/**
	 * 设置拖放滚动View
	 * @param v View对象
	 */
	public void setScrollView(View v)
	{
		mScrollView = v;
	}

	/**
	 * 设置拖放滚动
	 * @param scroller 滚动状态框架
	 */
	public void setDragScoller(DragScroller scroller)
	{
		mDragScroller = scroller;
	}

	private void drop(float x, float y)
	{

		final int[] coordinates = mCoordinatesTemp;

		// Converts the release point from drag-layer space into the workspace's own coordinates.
		findDropTarget((int) x, (int) y, coordinates);

		mWorkspace.onDragExit();
		// The decision uses the flag from the last checkInDeleteZone, which both UP handlers
		// refresh at the release point just before calling drop.
		if (mInDeleteZone)
		{
			// The hover tint is cleared before the view is handed to the delete target.
			mDragView.setPaint(null);
			mDeleteTarget.onDrop(mDragView, mDragInfo);
			// The delete target's animation removes the drag view once it has run.
			mDragView = null;
		}
		else
		{
			mWorkspace.onDrop(coordinates[0], coordinates[1]);
		}
		mDeleteTarget.animateOut();
	}

	private void findDropTarget(int x, int y, int[] dropCoordinates)
	{
		mWorkspace.getLocationInDragLayer(dropCoordinates);
		// For a release at (500, 400) with the workspace at (0, 80) in the drag layer, the
		// workspace receives (500, 320).
		dropCoordinates[0] = x - dropCoordinates[0];
		dropCoordinates[1] = y - dropCoordinates[1];
	}

	/**
	 * 获取拖动View
	 * @return DragView对象
	 */
	public DragView getDragView()
	{
		return mDragView;
	}

	/**
	 * 获取拖动相关信息
	 * @return ItemInfo对象
	 */
	public ItemInfo getDragInfo()
	{
		return mDragInfo;
	}

	private void endDrag()
	{
		// The guard makes repeated calls harmless. The view is removed here only if drop did not
		// hand it to the delete target.
		if (mDragging)
		{
			mDragging = false;
			mWorkspace.onDragEnd();
			if (mDragView != null)
			{
				mDragView.remove();
				mDragView = null;
			}
		}
	}

	/**
	 * 取消拖动，更新mWorkspace、mDragging状态
	 */
	public void cancelDrag()
	{
		// Exits the workspace without dropping, hides the delete target and drops a pending page
		// scroll, then ends the drag.
		if (mDragging)
		{
			mWorkspace.onDragExit();
			mDeleteTarget.animateOut();
			mHandler.removeCallbacks(mScrollRunnable);
		}
		endDrag();
	}

	/**
	 * 完成拖放操作，更新mWorkspace状态
	 */
	public void onDropComplete()
	{
		mWorkspace.onDropComplete();
	}

	/**
	 * 完成删除操作，更新mWorkspace状态
	 */
	public void onDeleteComplete()
	{
		mWorkspace.onDeleteComplete();
		// After a delete, the focused page's focus image is shown again only if that page still
		// has more than one child.
		CellLayout cl = (CellLayout) mWorkspace.getFocusedChild();
		if (cl != null && cl.getChildCount() > 1)
		{
			cl.getCellFocusedImageView().setVisibility(View.VISIBLE);
		}
	}

	private void checkInDeleteZone(int x, int y, int[] dropCoordinates)
	{
		setDeleteZone();

		// The current drag Rect in screen coordinates
		final Rect rect = mRectTemp;
		rect.left = x - mRegistrationX;
		rect.right = rect.left + mDragView.getWidth();
		rect.top = y - mRegistrationY;
		rect.bottom = rect.top + mDragView.getHeight();
				
		// Two rectangles overlap when the distance between their centres on each axis is at most
		// half the sum of their sizes. The vertical limit is reduced by HIT_OFFSET, so the item
		// must reach further into the target vertically. For a 100x100 drag view and a 60x40
		// target, x counts within 80 px and y within 70 - 20 = 50 px.
		final int axDistance = Math.abs(mDeleteCenterX - rect.centerX());
		final int ayDistance = Math.abs(mDeleteCenterY - rect.centerY());
		final int xThreshold = (rect.width() + mDeleteZone.width()) / 2;
		final int yThreshold = (rect.height() + mDeleteZone.height()) / 2 ;
		Log.d("Jordan", axDistance+"==="+xThreshold+"==="+ayDistance+"==="+(yThreshold - HIT_OFFSET));
		
		// Whether the drag Rect overlaps the delete target
		if ((axDistance <= xThreshold) && ayDistance <= yThreshold-HIT_OFFSET)
		{
			// Only a change into or out of the zone switches the hover tint; the trash icon
			// background is set on every call.
			if (!mInDeleteZone)
			{
				mInDeleteZone = true;
				enterDeleteZone();
			}
			mDeleteTarget.setBackgroundResource(R.drawable.ic_launcher_trashcan_active_holo);
		}
		else
		{
			if (mInDeleteZone)
			{
				mInDeleteZone = false;
				exitDeleteZone();
			}
			mDeleteTarget.setBackgroundResource(R.drawable.ic_launcher_trashcan_normal_holo);
		}
	}

	private void enterDeleteZone()
	{
		mDragView.setPaint(mHoverPaint);
	}

	private void exitDeleteZone()
	{
		mDragView.setPaint(null);
	}

	/**
	 * Whether the drag view currently overlaps the delete target; only checkInDeleteZone writes it
	 * and drop reads it.
	 */
	private boolean mInDeleteZone;
	private Rect mRectTemp = new Rect();
	private Rect mRectTempDelete = new Rect();
	private Rect mDeleteZone;
	private final int[] mCoordinatesTemp = new int[2];

	private int mDeleteCenterX;
	private int mDeleteCenterY;

	private View mScrollView;

	private InputMethodManager mInputMethodManager;

	private final Vibrator mVibrator;
	/**
	 * Edge-scroll state: either outside the strips, or waiting inside one after a step was posted
	 * or refused.
	 */
	private int mScrollState = SCROLL_OUTSIDE_ZONE;
	private ScrollRunnable mScrollRunnable = new ScrollRunnable();
	/**
	 * Last pointer position given to handleMoveEvent, used to measure travel between moves.
	 */
	private int mLastTouch[] = new int[2];
	private int mDistanceSinceScroll = 0;
	private int mScrollZone;

	private Handler mHandler;
	private ItemInfo mDragInfo;
	private Workspace mWorkspace;
	private boolean mDragging;
	private DeleteTarget mDeleteTarget;

	private CVTLauncher mLauncher;
	private DragView mDragView;
	private int mMotionDownX;
	private int mMotionDownY;
	private DragScroller mDragScroller;
	private int mRegistrationX;
	private int mRegistrationY;
	private int[] mTmpPoint = new int[2];
	private Rect mDragLayerRect = new Rect();
	private final Paint mHoverPaint = new Paint();
	/**
	 * The constructor replaces this value with the resource colour.
	 */
	private int mHoverColor = 0xFFFF0000;
	private IBinder mWindowToken;

	/**
	 * 滑动Workspace，提供向左或右滑动不同操作
	 *
	 */
	private class ScrollRunnable implements Runnable
	{
		private int mDirection;

		ScrollRunnable()
		{
		}

		@Override
		public void run()
		{
			// With no workspace set, the step does nothing and the scroll state stays waiting.
			if (mWorkspace != null)
			{
				if (mDirection == SCROLL_LEFT)
				{
					mWorkspace.scrollLeft();
				}
				else
				{
					mWorkspace.scrollRight();
				}
				// After a scroll, the state returns to outside and the travel to zero, so the slop
				// must be crossed again before another scroll.
				mScrollState = SCROLL_OUTSIDE_ZONE;
				mDistanceSinceScroll = 0;
			}
		}

		/**
		 * 设置移动状态，值SCROLL_LEFT或SCROLL_RIGHT
		 * @param direction 值SCROLL_LEFT或SCROLL_RIGHT
		 */
		void setDirection(int direction)
		{
			mDirection = direction;
		}
	}

}
