/*
 * Shows app categories as a scrolling row or column of AppCategoryItem children in which every
 * category appears twice, so scroll positions wrap and the bar seems endless. Drags from
 * onTouchEvent, D-pad presses queued through mMessageHandler, clicks, and scroll positions pushed
 * in from the workspace via onScrollChange all end in scrollTo. scrollTo folds the unbounded
 * offset into the length of one copy and rescales every child by its distance from the center,
 * highlighting the middle one. Snaps run on mScroller and are stepped by computeScroll, while
 * cell-by-cell moves run on an AnimatorSet that sets mIsInAnimation, which holds off touch and key
 * input until it ends. The add, edit and delete dialogs change both copies of a category together
 * and pass the change to LauncherModel. setWorkspace must be called before touches, clicks or
 * snaps reach the bar, because those paths use mWorkspace without a null check.
 */
package com.evrebex.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements OnScrollChangeListener so the workspace can push its scroll into the bar through
 * onScrollChange, and OnClickListener so that each item it creates snaps to the center when
 * clicked.
 */
public class AppCategoryBar extends ViewGroup implements com.evrebex.launcher.OnScrollChangeListener,
        View.OnClickListener {

    private static final String TAG = "AppCategoryBar";

    private static final boolean DBG = false;

    /**
     * Number of cells visible along the bar when the layout attribute is absent; half of (count -
     * 1) is the offset between the first visible cell and the centered one, which is 3 for the
     * default of 7.
     */
    private static final int DEFAULT_CELL_COUNTX = 7;

    private static final int DEFAULT_CELL_COUNTY = 1;

    /**
     * Starting value of mPositionCellX, the first visible cell; with 7 visible cells the item at
     * index 4 + 3 = 7 is then centered.
     */
    private static final int DEFAULT_POSITION = 4;

    /**
     * Values of mOrientationState; the scrolling, snapping, layout and scaling code has one branch
     * per value.
     */
    private static final int STATE_HORIZONTAL = 0;

    private static final int STATE_VERTICAL = 1;

    /**
     * Milliseconds for snapToCellX and snapToCellY when no velocity-based duration is used, while
     * ANIMATOR_SLIDE_DURATION is split evenly across the steps of an animated cell-by-cell move.
     */
    private static final int ANIMATOR_SNAP_DURATION = 300;

    private static final int ANIMATOR_SLIDE_DURATION = 250;

    protected static final int INVALID_POINTER = -1;

    /**
     * Message codes that onKeyDown posts to mMessageHandler, one per D-pad direction; arg1 carries
     * the number of presses collected so far.
     */
    private static final int SLIDE_LEFT_MESSAGE = 8193;

    private static final int SLIDE_RIGHT_MESSAGE = 8194;

    private static final int SLIDE_UP_MESSAGE = 8195;

    private static final int SLIDE_DOWN_MESSAGE = 8196;

    /**
     * Milliseconds mMessageHandler waits before retrying a key message that arrived while a scroll
     * or animation was still running.
     */
    private static final int MESSAGE_SEND_DELAY = 150;

    /**
     * Overwritten in the constructor from the categoryOrientation attribute, which falls back to
     * STATE_VERTICAL when absent, so this initial value only holds until then.
     */
    private int mOrientationState = STATE_HORIZONTAL;

    private static final float MIDDLE_VIEW_SCALE_RATIO = 1.0f;

    private Context mContext;

    private Workspace mWorkspace;

    private VelocityTracker mVelocityTracker;

    /**
     * True while an AnimatorSet from scollToPositionCellX or scollToPositionCellY runs; touch
     * input then goes to the superclass, and key messages are held back or re-posted until it
     * clears.
     */
    private boolean mIsInAnimation = false;

    /**
     * Key presses collected per direction that mMessageHandler has not yet turned into moves; a
     * press in the opposite direction resets the other counter.
     */
    private int mPrevItemCount = 0;

    private int mNextItemCount = 0;

    /**
     * Last item found nearest the center by getItemNearestToCenterOfScreen; dispatchDraw draws the
     * focus cursor only once this is set and the bar has focus.
     */
    private AppCategoryItem mMiddleView;

    private Drawable mCursorRed;

    private Paint mCursorPaint;

    /**
     * Largest folded vertical scroll offset, one copy of the categories long; scrollTo wraps
     * mUnboundedScrollY around it.
     */
    protected int mMaxScrollY;

    /**
     * Vertical scroll offset before wrapping; snaps start from it so a Scroller run can pass the
     * wrap point and let scrollTo fold it back.
     */
    protected int mUnboundedScrollY;

    private LauncherModel mModel;

    /**
     * Map passed to bindAppCategoryItems, kept as given; the children are built from its values.
     */
    public HashMap<Integer, AppCategoryInfo> mAppCategories;

    private final Rect mTmpRect = new Rect();

    private int mCellCountX;
    private int mCellCountY;
    private int mCellWidth;
    private int mCellHeight;
    private int mGapWidth;
    private int mGapHeight;

    /**
     * Index of the first visible cell, so the centered item is this plus (mCellCountX - 1) / 2;
     * computeScroll and the horizontal slide animators recompute it from the item nearest the
     * center.
     */
    private int mPositionCellX = 0;
    private int mPositionCellY = 0;

    protected int mTouchSlop;
    private int mMaximumVelocity;

    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;
    protected static final int TOUCH_STATE_PREV_PAGE = 2;
    protected static final int TOUCH_STATE_NEXT_PAGE = 3;

    private int mTouchState = TOUCH_STATE_REST;
    /**
     * Minimum speed in pixels per second that, together with MIN_LENGTH_FOR_FLING, makes a release
     * count as a fling.
     */
    protected int mSnapVelocity = 500;
    protected Scroller mScroller;

    /**
     * Pixels of total finger travel a gesture needs before its release can count as a fling.
     */
    private final static int MIN_LENGTH_FOR_FLING = 25;
    /**
     * Below this speed in pixels per second, snapToCellYVelocity uses the fixed snap duration
     * instead of one derived from the velocity.
     */
    private final static int MIN_FLING_VELOCITY = 250;

    private int mCategoryWidth;
    private int mCellLayoutWidth;
    private int mMiddleIndex;
    /**
     * Set by bindAppCategoryItems; until then horizontal layout skips rescaling the children.
     */
    private boolean mIsDataReady;
    private int mDownPositionCellX;
    private int mDownPositionCellY;
    /**
     * True from the moment a horizontal drag passes the touch slop until it is released or
     * cancelled; snapToCellX and computeScroll skip the move start and finish callbacks meanwhile
     * because the drag sends them itself.
     */
    private boolean mIsTouchMove;

    private com.evrebex.launcher.OnScrollChangeListener mCategorySwitchListener;
    /**
     * Bar pixels per workspace pixel: the width of one category step divided by the width of one
     * workspace page, so one page of workspace scroll moves the bar by one item.
     */
    private float mRateForScroll;
    /**
     * Workspace pre-scroll converted to bar pixels by setPreScroll and added to every offset
     * reported through the switch listener.
     */
    private int mPreScroll;

    private OnCategoryBarMoveListener mCategoryBarMoveListener;
    /**
     * Cells one fling moves away from the position it starts at.
     */
    private static final int FLING_COUNT = 1;
    /**
     * Largest number of collected key presses one handler message turns into movement; the rest
     * stays in the counter for later messages.
     */
    private static final int MAX_SCROLL_COUNT = 1;
    /**
     * Lower bound on the speed used by snapToCellYVelocity, so slow flings above
     * MIN_FLING_VELOCITY still get a short duration.
     */
    private static final int MINIMUM_SNAP_VELOCITY = 2200;

    private float mDownMotionX;
    private float mDownMotionY;
    private int mActivePointerId;
    private float mTotalMotionX;
    private float mLastMotionX;
    /**
     * Fraction of a pixel left over after scrollBy took the whole-pixel part of a move; it is
     * added to the next move so no motion is lost.
     */
    private float mLastMotionXRemainder;
    private float mTotalMotionY;
    private float mLastMotionY;
    private float mLastMotionYRemainder;

    /**
     * Inflation constructor; delegates with no default style.
     */
    public AppCategoryBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the cell counts and orientation from the AppCategoryBar styleable and the cell sizes
     * from dimensions, starts at DEFAULT_POSITION, and registers the context as the bar's move
     * listener; the context must be the launcher activity or the cast throws ClassCastException.
     */
    public AppCategoryBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // The application context is cast to LauncherApplication to reach the shared model used by
        // the add, edit and delete actions.
        mModel = ((LauncherApplication) mContext.getApplicationContext()).getModel();
        final Resources res = context.getResources();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppCategoryBar,
                defStyle, 0);
        mCellCountX = a.getInt(R.styleable.AppCategoryBar_categoryCountX,
                DEFAULT_CELL_COUNTX);
        mCellCountY = a.getInt(R.styleable.AppCategoryBar_categoryCountY,
                DEFAULT_CELL_COUNTY);
        mCellWidth = res.getDimensionPixelSize(R.dimen.cell_width);
        mCellHeight = res.getDimensionPixelSize(R.dimen.cell_height);
        mGapWidth = res.getDimensionPixelSize(R.dimen.cell_gap_width);
        mGapHeight = res.getDimensionPixelSize(R.dimen.cell_gap_height);
        mOrientationState = a.getInt(R.styleable.AppCategoryBar_categoryOrientation,
                STATE_VERTICAL);
        a.recycle();

        mPositionCellX = DEFAULT_POSITION;
        mPositionCellY = 0;

        setHapticFeedbackEnabled(false);
        setClipToPadding(false);
        setCellLayoutAndCategoryWidth();
        setCategoryBarMoveListener((CVTLauncher) mContext);

        init();
    }

    /**
     * Derives mRateForScroll from dimension resources: a workspace page is the cells times the
     * cell width, plus the gaps between them, both side paddings and the page spacing. For example
     * 4 cells of 100 with gaps of 10, padding 20 per side and spacing 30 give 400 + 30 + 40 + 30 =
     * 500, and a bar step of 90 + 10 = 100 then gives a ratio of 0.2.
     */
    private void setCellLayoutAndCategoryWidth() {
        Resources res = mContext.getResources();
        int cellWidth = (int) res.getDimension(R.dimen.cell_layout_cell_width);
        int cellGap = (int) res.getDimension(R.dimen.cell_layout_cell_gap);
        // The column count is kept as a string resource, so it must parse as an integer or
        // construction fails with NumberFormatException.
        int cellNums = Integer.parseInt(res.getString(R.string.cell_layout_containerNumX));
        int cellLayoutPadding = 2 * (int) res.getDimension(R.dimen.cell_layout_padding_left);
        int pageSpacing = (int) res.getDimension(R.dimen.cell_layout_spacing);
        mCellLayoutWidth = cellWidth * cellNums + (cellNums - 1) * cellGap + cellLayoutPadding
                + pageSpacing;
        mCategoryWidth = (int) res.getDimension(R.dimen.cell_width)
                + (int) res.getDimension(R.dimen.cell_gap_width);
        mRateForScroll = mCategoryWidth * 1.0f / mCellLayoutWidth;
    }

    /**
     * Exact specs are taken as given, while AT_MOST shrinks to the cells plus the gaps between
     * them plus padding, so 7 cells of 90 with gaps of 10 and no padding measure 690 wide. Every
     * child is measured at the fixed cell size regardless of its own layout params.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // An UNSPECIFIED side gives no size to wrap against, so measuring fails at once instead.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("AppCategoryBar cannot have UNSPECIFIED dimension");
        }

        // Refreshed on every measure so the wrap range follows children added or removed since the
        // last pass.
        updateMaxScroll();
        final int numWidthGaps = mCellCountX - 1;
        final int numHeightGaps = mCellCountY - 1;

        int newWidth = widthSpecSize;
        int newHeight = heightSpecSize;

        if (widthSpecMode == MeasureSpec.AT_MOST) {
            newWidth = getPaddingLeft() + getPaddingRight() + (mCellCountX * mCellWidth) +
                    (mGapWidth * numWidthGaps);
        }
        if (heightSpecMode == MeasureSpec.AT_MOST) {
            newHeight = getPaddingTop() + getPaddingBottom() + (mCellCountY * mCellHeight) +
                    (mGapHeight * numHeightGaps);
        }

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mCellWidth,
                    MeasureSpec.EXACTLY);
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mCellHeight,
                    MeasureSpec.EXACTLY);

            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        setMeasuredDimension(newWidth, newHeight);
    }

    /**
     * Places visible children one cell stride apart starting at the top-left padding, down a
     * column or across a row; GONE children are skipped without leaving a gap. Rescaling follows
     * so the children match the current scroll, and the horizontal branch waits until items have
     * been bound.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        if (mOrientationState == STATE_VERTICAL) {
            int childLeft = mPaddingLeft;
            int childTop = mPaddingTop;

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    child.layout(childLeft, childTop, childLeft
                            + child.getMeasuredWidth(), childTop
                            + child.getMeasuredHeight());
                    childTop += mCellHeight + mGapHeight;
                }
            }

            updateChildScaleXY();
        } else if (mOrientationState == STATE_HORIZONTAL) {
            int childLeft = mPaddingLeft;
            int childTop = mPaddingTop;

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    child.layout(childLeft, childTop, childLeft
                            + child.getMeasuredWidth(), childTop
                            + child.getMeasuredHeight());
                    childLeft += mCellWidth + mGapWidth;
                }
            }
            if (mIsDataReady) {
                updateChildScaleXY();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Adds bitmap filtering to every draw on this canvas so the scaled children are drawn
        // smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
        // The cursor is drawn before the children, so it sits behind them, and only while the bar
        // has focus, which onInterceptTouchEvent requests on the first touch.
        if (isFocused() && mMiddleView != null) {
            drawCusorDrawable(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Draws the focus cursor centered horizontally in the visible area; the canvas is in scrolled
     * content coordinates, so adding getScrollX and getScrollY cancels the scroll. For the alpha,
     * an exactly centered nearest item gives a ratio of 0, an alpha of 255 and a paint alpha of
     * 153 after the 0.6 factor, while an offset of half a stride gives a ratio of 1 and a fully
     * transparent cursor.
     */
    private void drawCusorDrawable(Canvas canvas) {
        Drawable cursorDrawable = mCursorRed;
        int drawableWidth = cursorDrawable.getIntrinsicWidth();
        int drawableHeight = cursorDrawable.getIntrinsicHeight();
        int centerWidth = (getWidth() - drawableWidth) / 2;

        // Also called for its side effect of refreshing mMiddleView and mMiddleIndex.
        int nearestItem = getItemNearestToCenterOfScreen();
        int screenCenter = getScrollX() + getMeasuredWidth() / 2;
        int childCenter = screenCenter;
        View child = getChildAt(nearestItem);
        if (child != null) {
            childCenter = child.getLeft() + child.getWidth() / 2;
        }
        // Fade the cursor out as the nearest item moves away from the center
        float distanceRatio = Math.abs(screenCenter - childCenter) * 2.0f /
                (mCellWidth + mGapWidth);
        int alpha = Math.min(((int) ((1 - distanceRatio) * 255)), 255);
        mCursorPaint.setAlpha((int) (0.6f * alpha));

        int restore = canvas.save();
        canvas.translate(getScrollX() + centerWidth, getScrollY() + 94.0f);
        canvas.clipRect(0, 0, drawableWidth, drawableHeight);
        // The drawable is drawn through its bitmap, so the cursor resource must be a
        // BitmapDrawable or the cast throws.
        canvas.drawBitmap(((BitmapDrawable) cursorDrawable).getBitmap(),
                0.0f, 10.0f, mCursorPaint);
        canvas.restoreToCount(restore);
    }

    /**
     * Sets the wrap range to the length of one copy, half the child count times the cell stride,
     * on the axis of the current orientation. With 5 categories (10 children) and a stride of 100
     * the range is 500; with no children both ranges are 0.
     */
    private void updateMaxScroll() {
        int cellCount = getChildCount() / 2;
        if (cellCount > 0) {
            if (mOrientationState == STATE_VERTICAL) {
                mMaxScrollY = Math.max(0, (mCellHeight + mGapHeight) * cellCount);
            } else {
                mMaxScrollX = Math.max(0, (mCellWidth + mGapWidth) * cellCount);
            }
        } else {
            mMaxScrollX = 0;
            mMaxScrollY = 0;
        }
    }

    /**
     * Sets up the Scroller with the ease-out ScrollInterpolator, the platform touch slop and
     * maximum fling velocity, and the cursor drawable with its dithered, filtered paint. The
     * constructor calls it last, and the touch, key and snap paths all rely on mScroller being
     * created here.
     */
    protected void init() {
        mScroller = new Scroller(mContext, new ScrollInterpolator());
        mIsDataReady = false;
        final ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        mCursorRed = mContext.getResources().getDrawable(R.drawable.categorybar_focus_light);
        mCursorPaint = new Paint();
        mCursorPaint.setDither(true);
        mCursorPaint.setFilterBitmap(true);
    }

    /**
     * Quintic ease-out: (t - 1)^5 + 1 maps 0 to 0 and 1 to 1 and already reaches 0.96875 at t =
     * 0.5, so most of the distance is covered early and the motion settles slowly.
     */
    private static class ScrollInterpolator implements Interpolator {

        public ScrollInterpolator() {
        }

        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    }

    /**
     * Maps a distance ratio in 0..1 to a small signed correction for snap durations, sin((f - 0.5)
     * * 0.15 * pi), which is 0 at f = 0.5, about -0.233 at 0 and about +0.233 at 1.
     */
    float distanceInfluenceForSnapDuration(float f) {
        f -= 0.5f;
        f *= 0.3f * Math.PI / 2.0f;
        return (float) FloatMath.sin(f);
    }

    /**
     * Decides whether to take a gesture from the items. During a workspace drag every event is
     * claimed, and onTouchEvent then drops it. Otherwise a down on a bar still scrolling by at
     * least the touch slop keeps the scroll state and is claimed, so catching a moving bar takes
     * over the scroll, while a down on a settled bar stops the Scroller and lets the item see the
     * tap. A move is claimed once determineScrollingStart finds it passed the slop along the bar's
     * axis.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = true;
        if (mWorkspace.isDraging()) {
            return intercept;
        }
        // Requesting focus here makes dispatchDraw show the focus cursor as soon as the bar is
        // touched.
        if (!isFocused() && !mWorkspace.isDraging()) {
            requestFocus();
        }
        // Events are fed to the velocity tracker already here, so the fling speed computed on
        // release includes moves seen before the bar took over the gesture.
        acquireVelocityTrackerAndAddMovement(ev);
        // With no children, or while an AnimatorSet runs, the decision is left to ViewGroup's
        // default handling.
        if (getChildCount() > 0 && !mIsInAnimation) {
            final int action = ev.getAction();
            boolean finishedScrolling = true;
            // Once a drag is under way, later moves are claimed at once without running the checks
            // below.
            if ((action == MotionEvent.ACTION_MOVE)
                    && (mTouchState == TOUCH_STATE_SCROLLING)) {
                return true;
            }
            if (mOrientationState == STATE_HORIZONTAL) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        if (mActivePointerId != INVALID_POINTER) {
                            determineScrollingStart(ev);
                            break;
                        }
                        // No ACTION_DOWN was seen for this gesture; treat the move as one
                    case MotionEvent.ACTION_DOWN: {
                        final float x = ev.getX();
                        mLastMotionX = x;
                        mDownMotionX = x;
                        mLastMotionXRemainder = 0;
                        mTotalMotionX = 0;
                        mActivePointerId = ev.getPointerId(0);

                        int xDist = Math.abs(mScroller.getFinalX()
                                - mScroller.getCurrX());
                        finishedScrolling = (mScroller.isFinished() || xDist < mTouchSlop);
                        if (finishedScrolling) {
                            mTouchState = TOUCH_STATE_REST;
                            mScroller.abortAnimation();
                        } else {
                            mTouchState = TOUCH_STATE_SCROLLING;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mTouchState = TOUCH_STATE_REST;
                        mActivePointerId = INVALID_POINTER;
                        releaseVelocityTracker();
                        break;
                }
            } else if (mOrientationState == STATE_VERTICAL) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        if (mActivePointerId != INVALID_POINTER) {
                            determineScrollingStart(ev);
                            break;
                        }
                        // No ACTION_DOWN was seen for this gesture; treat the move as one
                    case MotionEvent.ACTION_DOWN: {
                        final float y = ev.getY();
                        mLastMotionY = y;
                        mDownMotionY = y;
                        mLastMotionYRemainder = 0;
                        mTotalMotionY = 0;
                        mActivePointerId = ev.getPointerId(0);

                        int yDist = Math.abs(mScroller.getFinalY()
                                - mScroller.getCurrY());
                        finishedScrolling = (mScroller.isFinished() || yDist < mTouchSlop);
                        if (finishedScrolling) {
                            mTouchState = TOUCH_STATE_REST;
                            mScroller.abortAnimation();
                        } else {
                            mTouchState = TOUCH_STATE_SCROLLING;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mTouchState = TOUCH_STATE_REST;
                        mActivePointerId = INVALID_POINTER;
                        releaseVelocityTracker();
                        break;
                }
            }
            // The gesture is claimed whenever the state left rest, that is while dragging or
            // catching a running scroll.
            intercept = mTouchState != TOUCH_STATE_REST;
        } else {
            intercept = super.onInterceptTouchEvent(ev);
        }

        return intercept;
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    /**
     * Starts a drag once the active pointer has moved more than the touch slop from the last
     * recorded position along the bar's axis; movement across the axis is ignored. Only horizontal
     * drags notify the move listener and set mIsTouchMove, and the current cell is recorded as the
     * one the drag began from.
     */
    private void determineScrollingStart(MotionEvent ev) {
        float x, y;
        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
        // A pointer id not present in this event leaves the state unchanged.
        if (pointerIndex == -1) {
            return;
        }

        x = ev.getX(pointerIndex);
        y = ev.getY(pointerIndex);
        final int xDiff = (int) Math.abs(x - mLastMotionX);
        final int yDiff = (int) Math.abs(y - mLastMotionY);

        boolean xPaged = xDiff > mTouchSlop;
        boolean yPaged = yDiff > mTouchSlop;

        if (mOrientationState == STATE_HORIZONTAL) {
            if (xPaged) {
                mCategoryBarMoveListener.onCategoryBarMoveStart();
                mIsTouchMove = true;
                mTouchState = TOUCH_STATE_SCROLLING;
                mTotalMotionX += Math.abs(mLastMotionX - x);
                mLastMotionX = x;
                mLastMotionXRemainder = 0;
                mDownPositionCellX = mPositionCellX;
            }
        } else {
            if (yPaged) {
                mTouchState = TOUCH_STATE_SCROLLING;
                mTotalMotionY += Math.abs(mLastMotionY - y);
                mLastMotionY = y;
                mLastMotionYRemainder = 0;
                mDownPositionCellY = mPositionCellY;
            }
        }
    }

    /**
     * Moves the bar with the finger and, on release, picks a one-cell fling or a snap to the
     * nearest cell. During a workspace drag events are consumed without effect, and with no
     * children or during an AnimatorSet they go to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = true;
        if (mWorkspace.isDraging()) {
            return handled;
        }
        if (getChildCount() > 0 && !mIsInAnimation) {
            // ViewGroup's own handling runs first; its result is ignored and the event is always
            // consumed on this path.
            super.onTouchEvent(ev);

            acquireVelocityTrackerAndAddMovement(ev);
            final int action = ev.getAction();

            if (mOrientationState == STATE_HORIZONTAL) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        if (!mScroller.isFinished()) {
                            mScroller.abortAnimation();
                        }
                        final float x = ev.getX();
                        mLastMotionX = x;
                        mDownMotionX = x;
                        mLastMotionXRemainder = 0;
                        mTotalMotionX = 0;
                        mActivePointerId = ev.getPointerId(0);

                        mDownPositionCellX = mPositionCellX;

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            final int pointerIndex = ev
                                    .findPointerIndex(mActivePointerId);
                            final float x = ev.getX(pointerIndex);
                            // The leftover fraction from the previous step is added back so
                            // sub-pixel moves add up: last 100.0, leftover 0 and x 98.6 give a
                            // delta of 1.4, a scroll of 1 and a leftover of 0.4, and a later x of
                            // 98.0 gives 98.6 + 0.4 - 98.0 = 1.0.
                            final float deltaX = mLastMotionX
                                    + mLastMotionXRemainder - x;

                            mTotalMotionX += Math.abs(deltaX);
                            // Below one pixel nothing is scrolled and mLastMotionX stays put, so
                            // the next delta is measured from the older position and small moves
                            // accumulate.
                            if (Math.abs(deltaX) >= 1.0f) {
                                scrollBy((int) deltaX, 0);
                                mLastMotionX = x;
                                mLastMotionXRemainder = deltaX - (int) deltaX;
                            }
                        } else {
                            determineScrollingStart(ev);
                        }
                        break;
                    }
                    // On release of a drag the listener hears the end of the touch move first;
                    // then the velocity in pixels per second, capped at the platform maximum,
                    // decides between a fling and a snap. A fling needs more than 25 px of travel
                    // and more than mSnapVelocity, and its direction comes from the net
                    // displacement since the down, positive meaning the finger moved right.
                    case MotionEvent.ACTION_UP:
                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            mCategoryBarMoveListener.onCategoryBarMoveFinish();
                            mIsTouchMove = false;
                            final int activePointerId = mActivePointerId;
                            final int pointerIndex = ev
                                    .findPointerIndex(activePointerId);
                            final float x = ev.getX(pointerIndex);
                            final VelocityTracker velocityTracker = mVelocityTracker;
                            velocityTracker
                                    .computeCurrentVelocity(1000, mMaximumVelocity);
                            int velocityX = (int) velocityTracker
                                    .getXVelocity(activePointerId);
                            final int deltaX = (int) (x - mDownMotionX);
                            final int snapVelocity = mSnapVelocity;
                            mTotalMotionX += Math.abs(mLastMotionX
                                    + mLastMotionXRemainder - x);

                            boolean isFling = mTotalMotionX > MIN_LENGTH_FOR_FLING
                                    && Math.abs(velocityX) > snapVelocity;

                            if (isFling && deltaX > 0) {
                                // Moving back one cell from cell 0 would leave the range, so the
                                // position first moves to the same category in the second copy:
                                // with 5 categories and a stride of 100, cell 0 becomes 5, the
                                // scroll jumps to 500 and the snap targets cell 4. In every case
                                // the scroll first jumps to the exact start of mPositionCellX,
                                // dropping the drag's sub-cell offset.
                                if (mPositionCellX == 0) {
                                    mPositionCellX += getChildCount() / 2;
                                }
                                scollToPositionCellX(0, mPositionCellX, true);
                                final int snapToCellX = mPositionCellX - FLING_COUNT;
                                snapToCellXVelocity(snapToCellX, velocityX);

                            } else if (isFling && deltaX < 0) {
                                // Mirror case: at the last cell of the first copy the position
                                // returns to 0 before snapping one cell forward, so the target
                                // stays inside the range.
                                int maxScrollCellX = getChildCount() / 2;
                                if (mPositionCellX == maxScrollCellX) {
                                    mPositionCellX = 0;
                                }
                                scollToPositionCellX(maxScrollCellX, mPositionCellX, true);
                                final int snapToCellX = mPositionCellX + FLING_COUNT;
                                snapToCellXVelocity(snapToCellX, velocityX);
                            } else {
                                // A slow or short release settles on whichever item is nearest the
                                // center.
                                snapToNearestCellX();
                            }
                        }
                        mTouchState = TOUCH_STATE_REST;
                        mActivePointerId = INVALID_POINTER;
                        releaseVelocityTracker();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            // As on release: the touch move ends before the snap starts its own.
                            mCategoryBarMoveListener.onCategoryBarMoveFinish();
                            mIsTouchMove = false;
                            snapToNearestCellX();
                        }
                        mTouchState = TOUCH_STATE_REST;
                        mActivePointerId = INVALID_POINTER;
                        releaseVelocityTracker();
                        break;
                }

            } else if (mOrientationState == STATE_VERTICAL) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        if (!mScroller.isFinished()) {
                            mScroller.abortAnimation();
                        }
                        final float y = ev.getY();
                        mLastMotionY = y;
                        mDownMotionY = y;
                        mLastMotionYRemainder = 0;
                        mTotalMotionY = 0;
                        mActivePointerId = ev.getPointerId(0);

                        mDownPositionCellY = mPositionCellY;

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (mTouchState == TOUCH_STATE_SCROLLING) {

                            final int pointerIndex = ev
                                    .findPointerIndex(mActivePointerId);
                            final float y = ev.getY(pointerIndex);
                            final float deltaY = mLastMotionY
                                    + mLastMotionYRemainder - y;

                            mTotalMotionY += Math.abs(deltaY);
                            if (Math.abs(deltaY) >= 1.0f) {
                                scrollBy(0, (int) deltaY);
                                mLastMotionY = y;
                                mLastMotionYRemainder = deltaY - (int) deltaY;
                            }
                        } else {
                            determineScrollingStart(ev);
                        }

                        break;
                    }
                    // The vertical release computes its fling target from mDownPositionCellY, the
                    // cell at the start of the drag, rather than from the current position.
                    case MotionEvent.ACTION_UP:
                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            final int activePointerId = mActivePointerId;
                            final int pointerIndex = ev
                                    .findPointerIndex(activePointerId);
                            final float y = ev.getY(pointerIndex);
                            final VelocityTracker velocityTracker = mVelocityTracker;
                            velocityTracker
                                    .computeCurrentVelocity(1000, mMaximumVelocity);
                            int velocityY = (int) velocityTracker
                                    .getYVelocity(activePointerId);
                            final int deltaY = (int) (y - mDownMotionY);
                            final int snapVelocity = mSnapVelocity;
                            mTotalMotionY += Math.abs(mLastMotionY
                                    + mLastMotionYRemainder - y);

                            boolean isFling = mTotalMotionY > MIN_LENGTH_FOR_FLING
                                    && Math.abs(velocityY) > snapVelocity;

                            if (isFling && deltaY > 0) {
                                int snapToCellY;
                                // A position past the start cell during a downward drag means the
                                // scroll wrapped, so the target moves into the second copy: with 5
                                // categories, a start at 0 and a current position of 4, the target
                                // is 0 - 1 + 5 = 4 rather than -1.
                                if (mPositionCellY <= mDownPositionCellY) {
                                    snapToCellY = mDownPositionCellY
                                            - FLING_COUNT;
                                } else {
                                    snapToCellY = mDownPositionCellY
                                            - FLING_COUNT + getChildCount()
                                            / 2;
                                }

                                snapToCellYVelocity(snapToCellY, velocityY);

                            } else if (isFling && deltaY < 0) {
                                int snapToCellY;
                                int maxScrollCellY = getChildCount() / 2;
                                // Upward counterpart: a position below the start cell means the
                                // scroll wrapped the other way, so one copy is subtracted, and a
                                // start of 4, a current position of 0 and 5 categories give 4 + 1
                                // - 5 = 0.
                                if (mPositionCellY >= mDownPositionCellY) {
                                    snapToCellY = mDownPositionCellY
                                            + FLING_COUNT;
                                } else {
                                    snapToCellY = mDownPositionCellY
                                            + FLING_COUNT - maxScrollCellY;
                                }

                                snapToCellYVelocity(snapToCellY, velocityY);
                            } else {
                                snapToNearestCellY();
                            }
                        }
                        mTouchState = TOUCH_STATE_REST;
                        mActivePointerId = INVALID_POINTER;
                        releaseVelocityTracker();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // Unlike the horizontal branch, a cancelled vertical drag notifies no move
                        // listener before snapping.
                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            snapToNearestCellY();
                        }
                        mTouchState = TOUCH_STATE_REST;
                        mActivePointerId = INVALID_POINTER;
                        releaseVelocityTracker();
                        break;
                }
            }
        } else {
            handled = super.onTouchEvent(ev);
        }
        return handled;
    }

    /**
     * Turns the centered item into the first visible cell: with 7 cells, the item at index 6 gives
     * cell 3, and putting cell 3 at the left edge centers item 6.
     */
    protected void snapToNearestCellX() {
        int nearestToScreenCenter = getItemNearestToCenterOfScreen();
        int whichCellX = nearestToScreenCenter - (mCellCountX - 1) / 2;
        snapToCellX(whichCellX, ANIMATOR_SNAP_DURATION);
    }

    /**
     * Same conversion on the vertical axis; with the default count of 1 the nearest item is its
     * own cell.
     */
    protected void snapToNearestCellY() {
        int nearestToScreenCenter = getItemNearestToCenterOfScreen();
        int whichCellY = nearestToScreenCenter - (mCellCountY - 1) / 2;
        snapToCellY(whichCellY, ANIMATOR_SNAP_DURATION);
    }

    /**
     * D-pad presses along the bar's axis become queued slide messages when no Scroller run is
     * active. Repeated presses in one direction replace the pending message with one carrying the
     * grown count, and a press the other way cancels the pending opposite message and clears its
     * count. Left and right are consumed in both orientations, while up and down return false when
     * the bar is horizontal or still scrolling; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (mOrientationState == STATE_HORIZONTAL
                        && mScroller.isFinished()) {
                    mPrevItemCount++;
                    if (mMessageHandler.hasMessages(SLIDE_LEFT_MESSAGE)) {
                        mMessageHandler.removeMessages(SLIDE_LEFT_MESSAGE);
                    }
                    if (mMessageHandler.hasMessages(SLIDE_RIGHT_MESSAGE)) {
                        mNextItemCount = 0;
                        mMessageHandler.removeMessages(SLIDE_RIGHT_MESSAGE);
                    }
                    Message message = mMessageHandler.obtainMessage(
                            SLIDE_LEFT_MESSAGE, mPrevItemCount, 0);
                    // During an AnimatorSet nothing is posted; the count stays in mPrevItemCount
                    // and is carried by the next press's message.
                    if (!mIsInAnimation) {
                        mMessageHandler.sendMessage(message);
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (mOrientationState == STATE_HORIZONTAL
                        && mScroller.isFinished()) {
                    mNextItemCount++;
                    if (mMessageHandler.hasMessages(SLIDE_RIGHT_MESSAGE)) {
                        mMessageHandler.removeMessages(SLIDE_RIGHT_MESSAGE);
                    }
                    if (mMessageHandler.hasMessages(SLIDE_LEFT_MESSAGE)) {
                        mPrevItemCount = 0;
                        mMessageHandler.removeMessages(SLIDE_LEFT_MESSAGE);
                    }
                    Message message = mMessageHandler.obtainMessage(
                            SLIDE_RIGHT_MESSAGE, mNextItemCount, 0);
                    if (!mIsInAnimation) {
                        mMessageHandler.sendMessage(message);
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_UP: {
                if (mOrientationState == STATE_VERTICAL
                        && mScroller.isFinished()) {
                    mPrevItemCount++;
                    if (mMessageHandler.hasMessages(SLIDE_UP_MESSAGE)) {
                        mMessageHandler.removeMessages(SLIDE_UP_MESSAGE);
                    }
                    if (mMessageHandler.hasMessages(SLIDE_DOWN_MESSAGE)) {
                        mNextItemCount = 0;
                        mMessageHandler.removeMessages(SLIDE_DOWN_MESSAGE);
                    }
                    Message message = mMessageHandler.obtainMessage(
                            SLIDE_UP_MESSAGE, mPrevItemCount, 0);
                    if (!mIsInAnimation) {
                        mMessageHandler.sendMessage(message);
                    }
                } else {
                    handled = false;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (mOrientationState == STATE_VERTICAL
                        && mScroller.isFinished()) {
                    mNextItemCount++;
                    if (mMessageHandler.hasMessages(SLIDE_DOWN_MESSAGE)) {
                        mMessageHandler.removeMessages(SLIDE_DOWN_MESSAGE);
                    }
                    if (mMessageHandler.hasMessages(SLIDE_UP_MESSAGE)) {
                        mPrevItemCount = 0;
                        mMessageHandler.removeMessages(SLIDE_UP_MESSAGE);
                    }
                    Message message = mMessageHandler.obtainMessage(
                            SLIDE_DOWN_MESSAGE, mNextItemCount, 0);
                    if (!mIsInAnimation) {
                        mMessageHandler.sendMessage(message);
                    }
                } else {
                    handled = false;
                }
                break;
            }
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Starts a snap that puts cell whichCellX at the start of the visible area. The workspace
     * hears that a page move began and, unless a touch drag already sent it, so does the move
     * listener, and computeScroll later sends the matching ends. The delta comes from the
     * unbounded offset, so cell 5 at a stride of 100 from an offset of 430 gives 70, and a target
     * beyond the range scrolls on and is wrapped by scrollTo.
     */
    protected void snapToCellX(int whichCellX, int duration) {
        mWorkspace.pageBeginMoving();
        if (!mIsTouchMove) {
            mCategoryBarMoveListener.onCategoryBarMoveStart();
        }

        final int newX = whichCellX * (mCellWidth + mGapWidth);
        final int sX = mUnboundedScrollX;
        final int delta = newX - sX;

        snapToCellX(whichCellX, delta, duration);
    }

    /**
     * Vertical snap; unlike snapToCellX it notifies neither the workspace nor the move listener.
     */
    protected void snapToCellY(int whichCellY, int duration) {

        final int newY = whichCellY * (mCellHeight + mGapHeight);
        final int sY = mUnboundedScrollY;
        final int delta = newY - sY;

        snapToCellY(whichCellY, delta, duration);
    }

    /**
     * Any running Scroller run is cut off where it stands before the new one starts from the
     * current unbounded offset; invalidate leads to computeScroll, which steps it.
     */
    protected void snapToCellX(int whichCellX, int delta, int duration) {

        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mScroller.startScroll(mUnboundedScrollX, 0, delta, 0, duration);
        invalidate();
    }

    protected void snapToCellY(int whichCellY, int delta, int duration) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mScroller.startScroll(0, mUnboundedScrollY, 0, delta, duration);
        invalidate();
    }

    /**
     * Called on each draw. While the Scroller runs, each step is applied with the callback flag so
     * the workspace follows, and invalidate requests the next frame. Whenever the Scroller is idle
     * and no AnimatorSet runs, the branch below repeats on every draw: it ends the move for the
     * listener and the workspace and re-derives the position cell from the item nearest the
     * center, clamped at 0.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY(), true);
            invalidate();
        } else if (mScroller.isFinished() && !mIsInAnimation) {
            // A touch drag sends its own finish on release, so this one is skipped while a drag is
            // in progress.
            if (!mIsTouchMove) {
                mCategoryBarMoveListener.onCategoryBarMoveFinish();
            }
            if (mOrientationState == STATE_HORIZONTAL) {
                int nearestItem = getItemNearestToCenterOfScreen();
                mPositionCellX = Math.max(0, nearestItem - (mCellCountX - 1) / 2);
            } else if (mOrientationState == STATE_VERTICAL) {
                int nearestItem = getItemNearestToCenterOfScreen();
                mPositionCellY = Math.max(0, nearestItem - (mCellCountY - 1) / 2);
            }
            mWorkspace.pageEndMoving();
        }
    }

    /**
     * Horizontal scroll offset before wrapping, the counterpart of mUnboundedScrollY.
     */
    protected int mUnboundedScrollX;

    /**
     * Largest folded horizontal offset, one copy of the categories long, set by updateMaxScroll.
     */
    protected int mMaxScrollX;

    /**
     * Moves relative to the unbounded offset and always reports to the switch listener, so a touch
     * drag drives the workspace too.
     */
    @Override
    public void scrollBy(int x, int y) {
        scrollTo(mUnboundedScrollX + x, mUnboundedScrollY + y, true);
    }

    /**
     * Folds the requested offset into 0..max on the bar's axis. With a range of 500, x = -30 is
     * shown at 470 and x = 530 at 30; the loop reduces offsets several ranges away, and the
     * recursive call then stores and applies the folded value. Children are rescaled after every
     * call, the recursive one included.
     */
    @Override
    public void scrollTo(int x, int y) {
        mUnboundedScrollX = x;
        mUnboundedScrollY = y;

        // The children hold the categories twice, so scrolling wraps around
        if (mOrientationState == STATE_HORIZONTAL) {
            if (x < 0) {
                mUnboundedScrollX = mMaxScrollX + x;
                for (; x < 0; x += mMaxScrollX) {
                }
                scrollTo(x, y);
            } else if (x > mMaxScrollX) {
                mUnboundedScrollX = x - mMaxScrollX;
                for (; x > mMaxScrollX; x -= mMaxScrollX) {
                }
                scrollTo(x, y);
            } else {
                super.scrollTo(x, y);
            }
        } else if (mOrientationState == STATE_VERTICAL) {
            if (y < 0) {
                mUnboundedScrollY = mMaxScrollY + y;
                for (; y < 0; y += mMaxScrollY) {
                }
                scrollTo(x, y);
            } else if (y > mMaxScrollY) {
                mUnboundedScrollY = y - mMaxScrollY;
                for (; y > mMaxScrollY; y -= mMaxScrollY) {
                }
                scrollTo(x, y);
            } else {
                super.scrollTo(x, y);
            }
        }

        updateChildScaleXY();
    }

    /**
     * Finds the child whose center is closest to the middle of the visible area, the horizontal
     * middle counting padding and the vertical one not; on a tie the lower index wins, and with no
     * children the result is -1. As a side effect it updates mMiddleIndex, which
     * updateChildScaleXY uses to pick the highlighted item, and mMiddleView, which keeps its old
     * value when nothing is found.
     */
    int getItemNearestToCenterOfScreen() {
        int minDistanceFromScreenCenter = Integer.MAX_VALUE;
        int minDistanceFromScreenCenterIndex = -1;
        if (mOrientationState == STATE_HORIZONTAL) {
            int screenCenter = getScrollX() + mPaddingLeft + (getMeasuredWidth() - mPaddingLeft - mPaddingRight)
                    / 2;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int childCenter = child.getLeft() + (child.getWidth() / 2);
                int distanceFromScreenCenter = Math
                        .abs(childCenter - screenCenter);

                if (distanceFromScreenCenter < minDistanceFromScreenCenter) {
                    minDistanceFromScreenCenter = distanceFromScreenCenter;
                    minDistanceFromScreenCenterIndex = i;
                }
            }
        } else if (mOrientationState == STATE_VERTICAL) {
            int screenCenter = getScrollY() + getMeasuredHeight() / 2;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int childCenter = child.getTop() + child.getHeight() / 2;
                int distanceFromScreenCenter = Math
                        .abs(childCenter - screenCenter);

                if (distanceFromScreenCenter < minDistanceFromScreenCenter) {
                    minDistanceFromScreenCenter = distanceFromScreenCenter;
                    minDistanceFromScreenCenterIndex = i;
                }
            }
        }

        AppCategoryItem item = (AppCategoryItem) this.getChildAt(minDistanceFromScreenCenterIndex);
        if (item != null) {
            mMiddleView = item;
        }
        mMiddleIndex = minDistanceFromScreenCenterIndex;
        return minDistanceFromScreenCenterIndex;
    }

    /**
     * Horizontal flings use the fixed snap duration; the velocity argument is not consulted.
     */
    protected void snapToCellXVelocity(int whichCell, int velocity) {
        snapToCellX(whichCell, ANIMATOR_SNAP_DURATION);
    }

    /**
     * A vertical fling below MIN_FLING_VELOCITY uses the fixed duration; otherwise the duration
     * grows with the distance to the target and shrinks with speed. For a height of 600, a delta
     * of 100 and a velocity of 3000, the ratio is 100 / 600 = 0.167, the correction sin(-0.157) is
     * about -0.156, the distance 300 - 46.9 = 253.1, and the duration round(1000 * 253.1 / 3000) *
     * 4 = 84 * 4 = 336 ms.
     */
    protected void snapToCellYVelocity(int whichCell, int velocity) {
        if (Math.abs(velocity) < MIN_FLING_VELOCITY) {
            snapToCellY(whichCell, ANIMATOR_SNAP_DURATION);
        } else {
            int halfScreenSize = getMeasuredHeight() / 2;
            final int newY = whichCell * (mCellHeight + mGapHeight);
            final int sY = mUnboundedScrollY;
            final int delta = newY - sY;
            int max = Math.max(MINIMUM_SNAP_VELOCITY, Math.abs(velocity));
            float distanceRatio = Math.min(1f, 1.0f * Math.abs(delta)
                    / (2 * halfScreenSize));
            float distance = halfScreenSize + halfScreenSize *
                    distanceInfluenceForSnapDuration(distanceRatio);
            int duration = Math.round(1000 * Math.abs(distance / max)) * 4;
            snapToCellY(whichCell, delta, duration);
        }
    }

    /**
     * Moves to cell endCellX either at once or as one ValueAnimator per cell played in sequence,
     * the steps sharing ANIMATOR_SLIDE_DURATION by integer division, so 3 steps take 83 ms each.
     * Each step scrolls from the start of mPositionCellX by its fraction of a stride, and its end
     * listener moves mPositionCellX by one so the next step starts a cell further. The workspace
     * hears that a page move began in both modes, and children are rescaled at the end of the
     * call.
     */
    protected void scollToPositionCellX(int startCellX, final int endCellX, boolean immediate) {
        mWorkspace.pageBeginMoving();
        if (immediate) {
            final int scrollToPosition = endCellX * (mCellWidth + mGapWidth);
            // The jump reports to the switch listener like any other scroll.
            scrollTo(scrollToPosition, getScrollY(), true);
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            // Set on the AnimatorSet, the interpolator is applied to each step, so every single
            // cell step eases out on its own.
            animatorSet.setInterpolator(new ScrollInterpolator());
            ValueAnimator animator;
            final ArrayList<Animator> itemList = new ArrayList<Animator>();

            if (endCellX >= startCellX) {
                for (int i = startCellX; i < endCellX; i++) {
                    animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float animValue = ((Float) animator.getAnimatedValue()).floatValue();
                            int startPositionX = mPositionCellX * (mCellWidth + mGapWidth);
                            scrollTo((int) (startPositionX + animValue
                                    * (mCellWidth + mGapWidth)), getScrollY(), true);
                        }
                    });

                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (mOrientationState == STATE_HORIZONTAL) {
                                int nearestItem = getItemNearestToCenterOfScreen();
                                mPositionCellX = Math.max(0, nearestItem - (mCellCountX - 1) / 2);
                            } else if (mOrientationState == STATE_VERTICAL) {
                                int nearestItem = getItemNearestToCenterOfScreen();
                                mPositionCellY = Math.max(0, nearestItem - (mCellCountY - 1) / 2);
                            }

                            // Before each step the position has been re-derived from the centered
                            // item; if it reached the second copy it jumps back by one copy so the
                            // steps keep running inside the range, for example from cell 5 to 0
                            // with 5 categories.
                            int itemSize = getChildCount() / 2;
                            int scrollPosCellX = 0;
                            if (mPositionCellX >= itemSize) {
                                scrollPosCellX = Math.max(0, mPositionCellX - itemSize);
                                scollToPositionCellX(mPositionCellX, scrollPosCellX, true);
                                mPositionCellX = scrollPosCellX;
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mPositionCellX += 1;
                        }
                    });

                    itemList.add(animator);
                    animator.setDuration(ANIMATOR_SLIDE_DURATION / (endCellX - startCellX));

                }
            } else {
                for (int i = startCellX; i > endCellX; i--) {
                    animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float animValue = ((Float) animator.getAnimatedValue()).floatValue();
                            int startPositionX = mPositionCellX * (mCellWidth + mGapWidth);
                            scrollTo((int) (startPositionX - animValue * (mCellWidth + mGapWidth)),
                                    getScrollY(), true);
                            invalidate();
                        }
                    });

                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (mOrientationState == STATE_HORIZONTAL) {
                                int nearestItem = getItemNearestToCenterOfScreen();
                                mPositionCellX = Math.max(0, nearestItem - (mCellCountX - 1) / 2);
                            } else if (mOrientationState == STATE_VERTICAL) {
                                int nearestItem = getItemNearestToCenterOfScreen();
                                mPositionCellY = Math.max(0, nearestItem - (mCellCountY - 1) / 2);
                            }

                            int itemSize = getChildCount() / 2;
                            int scrollPosCellX = 0;
                            // Backward counterpart: at or before cell 0 the position jumps forward
                            // by one copy, from 0 to 5 with 5 categories, so stepping back stays
                            // in range.
                            if (mPositionCellX <= 0) {
                                scrollPosCellX = mPositionCellX + itemSize;
                                scollToPositionCellX(mPositionCellX, scrollPosCellX, true);
                                mPositionCellX = scrollPosCellX;
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mPositionCellX -= 1;
                        }
                    });

                    animator.setDuration(ANIMATOR_SLIDE_DURATION / (startCellX - endCellX));
                    itemList.add(animator);
                }
            }
            animatorSet.playSequentially(itemList);
            // mIsInAnimation spans the whole set, holding off touch input and queued key messages
            // from its first step until its last one ends.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsInAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsInAnimation = false;
                    invalidate();
                }
            });
            animatorSet.start();
        }
        updateChildScaleXY();
    }

    /**
     * Vertical version of scollToPositionCellX with the same per-cell steps and wrap jumps, except
     * that it does not notify the workspace, sets no interpolator on the set, and uses the
     * position cell as it stands instead of re-deriving it from the centered item before each
     * step.
     */
    protected void scollToPositionCellY(int startCellY, final int endCellY, boolean immediate) {
        if (immediate) {
            final int scrollToPosition = endCellY * (mCellHeight + mGapHeight);
            scrollTo(getScrollX(), scrollToPosition, true);
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            ValueAnimator animator;
            final ArrayList<Animator> itemList = new ArrayList<Animator>();
            if (endCellY >= startCellY) {
                for (int i = startCellY; i < endCellY; i++) {
                    animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float animValue = ((Float) animator.getAnimatedValue()).floatValue();
                            int startPositionY = mPositionCellY * (mCellHeight + mGapHeight);
                            scrollTo(getScrollX(),
                                    (int) (startPositionY + animValue * (mCellHeight + mGapHeight)),
                                    true);
                            invalidate();
                        }
                    });

                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            int itemSize = getChildCount() / 2;
                            int scrollPosCellY = 0;
                            if (mPositionCellY >= itemSize) {
                                scrollPosCellY = Math.max(0, mPositionCellY - itemSize);
                                scollToPositionCellY(mPositionCellY, scrollPosCellY, true);
                                mPositionCellY = scrollPosCellY;
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mPositionCellY += 1;
                        }
                    });

                    animator.setDuration(ANIMATOR_SLIDE_DURATION / (endCellY - startCellY));
                    itemList.add(animator);
                }

            } else {
                for (int i = startCellY; i > endCellY; i--) {
                    animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float animValue = ((Float) animator.getAnimatedValue()).floatValue();
                            int startPositionY = mPositionCellY * (mCellHeight + mGapHeight);
                            scrollTo(getScrollX(),
                                    (int) (startPositionY - animValue * (mCellHeight + mGapHeight)),
                                    true);
                            invalidate();
                        }
                    });

                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            int itemSize = getChildCount() / 2;
                            int scrollPosCellY = 0;
                            if (mPositionCellY <= 0) {
                                scrollPosCellY = mPositionCellY + itemSize;
                                scollToPositionCellY(mPositionCellY, scrollPosCellY, true);
                                mPositionCellY = scrollPosCellY;
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mPositionCellY -= 1;
                        }
                    });

                    animator.setDuration(ANIMATOR_SLIDE_DURATION / (startCellY - endCellY));
                    itemList.add(animator);
                }
            }
            animatorSet.playSequentially(itemList);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsInAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsInAnimation = false;
                    invalidate();
                }
            });
            animatorSet.start();

        }
        updateChildScaleXY();
    }

    /**
     * Scales each child by its distance from the center, taken from getAllViewsDistanceFromCenter,
     * which also refreshes mMiddleIndex. Horizontally the scale is 1 - distance / width, so in a
     * 700 px bar an item 100 px off center is drawn at about 0.857; the centered item gets an
     * enabled image and white text and the others disabled images and gray text, every child being
     * cast to AppCategoryItem.
     */
    private void updateChildScaleXY() {
        HashMap<Integer, Float> distanceMap = getAllViewsDistanceFromCenter();
        int childCount = getChildCount();
        if (mOrientationState == STATE_HORIZONTAL) {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                float scaleXY = (MIDDLE_VIEW_SCALE_RATIO -
                        (distanceMap.get(i) / (1.0f * getMeasuredWidth()))) * MIDDLE_VIEW_SCALE_RATIO;
                child.setScaleX(scaleXY);
                child.setScaleY(scaleXY);
                if (mMiddleIndex == i) {
                    ((AppCategoryItem) child).getImage().setEnabled(true);
                    ((AppCategoryItem) child).getTextView().setTextColor(0xFFFFFFFF);
                } else {
                    ((AppCategoryItem) child).getImage().setEnabled(false);
                    ((AppCategoryItem) child).getTextView().setTextColor(Color.parseColor("#BBBBBB"));
                }

            }
        } else if (mOrientationState == STATE_VERTICAL) {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                float scaleXY=(MIDDLE_VIEW_SCALE_RATIO-(distanceMap.get(i) / (1.7f * getMeasuredHeight())))*MIDDLE_VIEW_SCALE_RATIO;
                // Vertically the divisor is 1.7 times the height and the text is left alone; the
                // translation moves each scaled child left by half the width it lost, keeping its
                // left edge in place, so a 100 px cell at scale 0.9 moves by -5 px.
                float translateX = (mCellWidth * (scaleXY -  MIDDLE_VIEW_SCALE_RATIO)) / 2;
                child.setTranslationX(translateX);
                child.setScaleX(scaleXY);
                child.setScaleY(scaleXY);
            }
        }

    }

    /**
     * Finds the two children whose centers, horizontal translation included, are closest to the
     * horizontal middle. The caller passes starting distances in minDist, which is updated in
     * place, and the returned array holds the two indexes, -1 where none beat the starting value.
     * Along the way any scaled child at least one stride from the middle is reset to scale 1 with
     * no vertical translation.
     */
    int[] getTwoItemsNearestToCenterOfScreen(int[] minDist) {
        int[] minDistFromScreenCenterIndex = { -1, -1 };
        int screenCenter = getScrollX() + getMeasuredWidth() / 2;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childCenter = (int) (child.getLeft() + child.getWidth() / 2 + child
                    .getTranslationX());
            int distanceFromScreenCenter = Math.abs(childCenter - screenCenter);
            if (distanceFromScreenCenter < minDist[0]) {
                // The old best moves to second place only when it was strictly better than the
                // second, so with starting values of two equal maxima the first child found leaves
                // the second slot alone.
                if (minDist[0] < minDist[1]) {
                    minDist[1] = minDist[0];
                    minDistFromScreenCenterIndex[1] = minDistFromScreenCenterIndex[0];
                }
                minDist[0] = distanceFromScreenCenter;
                minDistFromScreenCenterIndex[0] = i;
            } else if (distanceFromScreenCenter < minDist[1]) {
                minDist[1] = distanceFromScreenCenter;
                minDistFromScreenCenterIndex[1] = i;
            }
            int itemsDistanceInterval = mCellWidth + mGapWidth;
            if ((child.getScaleX() != MIDDLE_VIEW_SCALE_RATIO)
                    && (distanceFromScreenCenter >= itemsDistanceInterval)) {
                child.setTranslationY(0);
                child.setScaleX(MIDDLE_VIEW_SCALE_RATIO);
                child.setScaleY(MIDDLE_VIEW_SCALE_RATIO);
            }
        }
        return minDistFromScreenCenterIndex;
    }

    /**
     * Returns a distance for every child, or an empty map when there is none. Children outside the
     * visible window all get the same distance, so they share one smallest scale.
     */
    private HashMap<Integer, Float> getAllViewsDistanceFromCenter() {
        // Stays null only when the orientation matches neither state.
        HashMap<Integer, Float> map = null;
        if (mOrientationState == STATE_HORIZONTAL) {
            int centerIndex = getItemNearestToCenterOfScreen();
            float screenCenter = getScrollX() + mPaddingLeft + (getMeasuredWidth() - mPaddingLeft - mPaddingRight)
                    / 2f;
            map = new HashMap<Integer, Float>();
            int childCount = getChildCount();
            View child = getChildAt(Math.max(0, centerIndex - (mCellCountX - 1) / 2));
            if (child != null) {
                // Children outside the window get the distance from the view's left edge to the
                // middle of the visible area, so in a 700 px bar without padding they scale to 1 -
                // 350 / 700 = 0.5.
                float maxDistance = Math.abs(getScrollX() - screenCenter);
                for (int i = 0; i < childCount; i++) {
                    child = getChildAt(i);
                    // The window is centerIndex plus or minus (mCellCountX - 1) / 2, which is 3 on
                    // either side with 7 cells, matching the visible cells when the centered item
                    // sits in the middle.
                    if ((centerIndex - (mCellCountX - 1) / 2) <= i
                            && i <= ((mCellCountX - 1) / 2 + centerIndex)) {
                        float childCenter = child.getLeft() + child.getWidth()
                                / 2f + child.getTranslationX();
                        map.put(i, Math.abs(childCenter - screenCenter));
                    } else {
                        map.put(i, Math.abs(maxDistance));
                    }
                }
            }
        } else if (mOrientationState == STATE_VERTICAL) {
            int centerIndex = getItemNearestToCenterOfScreen();
            float screenCenter = getScrollY() + getMeasuredHeight() / 2;
            map = new HashMap<Integer, Float>();
            int childCount = getChildCount();
            View child = getChildAt(Math.max(0, centerIndex - (mCellCountY - 1) / 2));
            if (child != null) {
                float maxDistance = Math.abs(getScrollY() - screenCenter);
                for (int i = 0; i < childCount; i++) {
                    child = getChildAt(i);
                    if ((centerIndex - (mCellCountY - 1) / 2) <= i
                            && i <= ((mCellCountY - 1) / 2 + centerIndex)) {
                        float childCenter = child.getTop() + child.getHeight()
                                / 2f + child.getTranslationY();
                        map.put(i, Math.abs(childCenter - screenCenter));
                    } else {
                        map.put(i, Math.abs(maxDistance));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Snaps so the clicked item is centered: its index minus mCellCountX / 2 gives its first
     * visible cell, so with 7 cells a click on index 8 targets cell 5. Clicks during a workspace
     * drag are ignored, and focus is requested so the cursor shows.
     */
    @Override
    public void onClick(View v) {
        if (!mWorkspace.isDraging()) {
            int position = indexOfChild(v) - mCellCountX / 2;
            snapToCellX(position, ANIMATOR_SNAP_DURATION);
            requestFocus();
        }
    }

    /**
     * Rebuilds all children from the map. Null values are skipped, and both passes walk the same
     * unchanged map, so child i and child i + n show the same category, n being the number of
     * non-null entries; deleting, editing, wrapping and fling targets all rely on this pairing.
     * Each item carries its info as tag, clicks come to this bar and long clicks go to the
     * context. The wrap range is refreshed by onMeasure on the layout pass that adding views
     * requests.
     */
    public void bindAppCategoryItems(HashMap<Integer, AppCategoryInfo> appCategories) {
        mAppCategories = appCategories;
        int index = 0;
        if (getChildCount() > 0) {
            removeAllViews();
            invalidate();
        }

        // Every category is added twice so the bar can scroll around endlessly
        for (Map.Entry<Integer, AppCategoryInfo> entry : appCategories.entrySet()) {
            AppCategoryInfo info = entry.getValue();
            if (info == null) {
                continue;
            }
            AppCategoryItem item = AppCategoryItem.fromXml(
                    R.layout.app_category_item, mContext);
            item.setCategoryInfo(info);
            if (item != null) {
                item.applyAppCategoryItem(info);
                addView(item, index++);
                item.setTag(info);
                item.setOnClickListener(this);
                item.setOnLongClickListener((CVTLauncher) mContext);
            }
        }

        for (Map.Entry<Integer, AppCategoryInfo> entry : appCategories.entrySet()) {
            AppCategoryInfo info = entry.getValue();
            if (info == null) {
                continue;
            }
            AppCategoryItem item = AppCategoryItem.fromXml(
                    R.layout.app_category_item, mContext);
            item.setCategoryInfo(info);
            if (item != null) {
                item.applyAppCategoryItem(info);
                addView(item, index++);
                item.setTag(info);
                item.setOnClickListener(this);
                item.setOnLongClickListener((CVTLauncher) mContext);
            }
        }
        // From here on, horizontal layout also rescales the children.
        mIsDataReady = true;
    }

    /**
     * Creates a category under the next free screen key, one above the largest key in the model's
     * static category map, or 1 when it has no positive key, and adds an item at the end of each
     * copy. With 10 children the first goes to index 5 and the second is appended at 11, so the
     * new category sits at 5 and 11, one copy apart. The new key is returned whether or not the
     * model created the category.
     */
    public int addCategory(String nameStr, int imgId) {
        int maxScreen = 0;
        Iterator<Map.Entry<Integer, AppCategoryInfo>> it = LauncherModel.sAppCategories.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AppCategoryInfo> entry = it.next();
            Integer screen = entry.getKey();
            if (screen > maxScreen) {
                maxScreen = screen.intValue();
            }
        }
        int newScreen = maxScreen + 1;
        AppCategoryInfo newCategoryInfo = mModel.addAppCategory(mContext, nameStr, imgId,
                newScreen, false);
        if (newCategoryInfo != null) {
            AppCategoryItem item = AppCategoryItem.fromXml(
                    R.layout.app_category_item, mContext);
            item.setCategoryInfo(newCategoryInfo);
            if (item != null) {
                item.applyAppCategoryItem(newCategoryInfo);
                addView(item, getChildCount() / 2);
                item.setTag(newCategoryInfo);
                item.setOnClickListener(this);
                item.setOnLongClickListener((CVTLauncher) mContext);
            }
            item = AppCategoryItem.fromXml(
                    R.layout.app_category_item, mContext);
            item.setCategoryInfo(newCategoryInfo);
            if (item != null) {
                item.applyAppCategoryItem(newCategoryInfo);
                addView(item, getChildCount());
                item.setTag(newCategoryInfo);
                item.setOnClickListener(this);
                item.setOnLongClickListener((CVTLauncher) mContext);
            }
        }
        // Refreshed at once so the wrap range covers the added pair before the next measure.
        updateMaxScroll();
        invalidate();

        return newScreen;
    }

    /**
     * Removes the centered category from both copies and then from the model, unless its
     * categoryType is 0, which is refused with a toast and a false result.
     */
    public boolean deleteCategory() {
        Resources res = mContext.getResources();
        int centerIndex = getItemNearestToCenterOfScreen();
        AppCategoryItem item = (AppCategoryItem) getChildAt(centerIndex);
        AppCategoryInfo categoryInfo = item.getCategoryInfo();
        if (categoryInfo.categoryType == 0) {
            Toast.makeText(mContext, res.getString(R.string.forbid_delete), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        // The twin's index is computed after the first removal has shifted the children. With 5
        // categories, a centered item at 2 leaves 9 children and its twin, formerly at 7, at 9 / 2
        // + 2 = 6; a centered item at 7 leaves its twin at 2, reached as 7 - 9 / 2 - 1.
        if (centerIndex < getChildCount() / 2) {
            removeViewAt(centerIndex);
            removeViewAt(getChildCount() / 2 + centerIndex);
        } else {
            removeViewAt(centerIndex);
            removeViewAt(centerIndex - getChildCount() / 2 - 1);
        }
        updateMaxScroll();
        invalidate();
        mModel.deleteAppCategory(mContext, categoryInfo);
        return true;
    }

    /**
     * On confirm the centered category is deleted and, only if that succeeded, the workspace drops
     * its screen; cancel just closes the dialog.
     */
    public void createDeleteDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete_category_title)
                .setPositiveButton(R.string.string_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (deleteCategory()) {
                                    mWorkspace.deleteScreen();
                                }
                            }
                        }).setNegativeButton(R.string.string_cancel, null)
                .show();
    }

    /**
     * Adds a category named by the user with a fixed icon; an empty or blank name is replaced by
     * the default name, and the key returned by addCategory becomes the workspace's new screen.
     */
    public void createAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View addCategoryView = inflater.inflate(R.layout.add_category_dialog,
                null);
        final EditText et = (EditText) addCategoryView.findViewById(R.id.category_name);
        builder.setTitle(R.string.add_category_title).setView(addCategoryView)
                .setPositiveButton(R.string.string_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Resources res = mContext.getResources();
                        String nameStr = et.getText().toString();
                        if (nameStr == null || nameStr.trim().equals("")) {
                            nameStr = res.getString(R.string.default_name);
                        }
                        mWorkspace.addNewScreen(addCategory(nameStr.trim(),
                                R.drawable.new_category_1));

                    }
                }).setNegativeButton(R.string.string_cancel, null).show();
    }

    /**
     * Renames the centered category while keeping its current icon id; a blank name leaves
     * everything unchanged, and the dialog reuses the add layout and title.
     */
    public void createEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View addCategoryView = inflater.inflate(R.layout.add_category_dialog,
                null);
        final EditText et = (EditText) addCategoryView.findViewById(R.id.category_name);
        builder.setTitle(R.string.add_category_title).setView(addCategoryView)
                .setPositiveButton(R.string.string_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String nameStr = et.getText().toString();
                        if (nameStr == null || nameStr.trim().equals("")) {

                            return;
                        }
                        updateCategory(nameStr.trim(), ((AppCategoryItem) getChildAt(
                                getItemNearestToCenterOfScreen())).getCategoryInfo().iconId);

                    }
                }).setNegativeButton(R.string.string_cancel, null).show();
    }

    /**
     * Applies a new name and icon to both copies of the centered category, refusing type-0
     * categories with a toast. Each copy gets the name, the icon as background sized to the
     * category item dimensions, an enabled image and the highlight text color, and the model is
     * updated after the views.
     */
    public void updateCategory(String nameStr, int imgId) {
        Resources res = mContext.getResources();
        int centerIndex = getItemNearestToCenterOfScreen();
        Drawable d = res.getDrawable(imgId);
        AppCategoryItem item = (AppCategoryItem) getChildAt(centerIndex);
        AppCategoryInfo categoryInfo = item.getCategoryInfo();
        if (categoryInfo.categoryType == 0) {
            Toast.makeText(mContext, res.getString(R.string.forbid_edit), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The twin is one copy away: half the child count ahead for an item in the first copy, and
        // the same distance behind for one in the second.
        if (centerIndex < getChildCount() / 2) {
            View parent1 = getChildAt(centerIndex);
            TextView titleTextView1 = (TextView) parent1.findViewById(R.id.app_category_textview);
            ImageView imageview1 = (ImageView) parent1.findViewById(R.id.app_category_imageview);

            titleTextView1.setText(nameStr);
            imageview1.setBackgroundDrawable(d);
            ViewGroup.LayoutParams lp1 = imageview1.getLayoutParams();
            lp1.width = res.getDimensionPixelSize(R.dimen.category_item_width);
            lp1.height = res.getDimensionPixelSize(R.dimen.category_item_height);
            imageview1.setLayoutParams(lp1);
            imageview1.setEnabled(true);
            titleTextView1.setTextColor(Color.parseColor("#ECA80B"));

            View parent2 = getChildAt(getChildCount() / 2 + centerIndex);
            TextView titleTextView2 = (TextView) parent2.findViewById(R.id.app_category_textview);
            ImageView imageview2 = (ImageView) parent2.findViewById(R.id.app_category_imageview);
            titleTextView2.setText(nameStr);
            imageview2.setBackgroundDrawable(d);
            ViewGroup.LayoutParams lp2 = imageview2.getLayoutParams();
            lp2.width = res.getDimensionPixelSize(R.dimen.category_item_width);
            lp2.height = res.getDimensionPixelSize(R.dimen.category_item_height);
            imageview2.setLayoutParams(lp2);
            imageview2.setEnabled(true);
            titleTextView2.setTextColor(Color.parseColor("#ECA80B"));
        } else {
            View parent1 = getChildAt(centerIndex);
            ImageView imageview1 = (ImageView) parent1.findViewById(R.id.app_category_imageview);
            TextView titleTextView1 = (TextView) parent1.findViewById(R.id.app_category_textview);
            titleTextView1.setText(nameStr);
            imageview1.setBackgroundDrawable(d);
            ViewGroup.LayoutParams lp1 = imageview1.getLayoutParams();
            lp1.width = res.getDimensionPixelSize(R.dimen.category_item_width);
            lp1.height = res.getDimensionPixelSize(R.dimen.category_item_height);
            imageview1.setLayoutParams(lp1);
            imageview1.setEnabled(true);
            titleTextView1.setTextColor(Color.parseColor("#ECA80B"));

            View parent2 = getChildAt(centerIndex - getChildCount() / 2);
            TextView titleTextView2 = (TextView) parent2.findViewById(R.id.app_category_textview);
            ImageView imageview2 = (ImageView) parent2.findViewById(R.id.app_category_imageview);
            titleTextView2.setText(nameStr);
            imageview2.setBackgroundDrawable(d);
            ViewGroup.LayoutParams lp2 = imageview2.getLayoutParams();
            lp2.width = res.getDimensionPixelSize(R.dimen.category_item_width);
            lp2.height = res.getDimensionPixelSize(R.dimen.category_item_height);
            imageview2.setLayoutParams(lp2);
            imageview2.setEnabled(true);
            titleTextView2.setTextColor(Color.parseColor("#ECA80B"));
        }

        updateMaxScroll();
        invalidate();
        // Snaps to the cell that would center the item one copy after the current one; whether
        // reached directly or after scrollTo wraps by one copy, the centered item shows the same
        // category. The snap notifies the workspace and the move listener like any other.
        snapToCellX(centerIndex - (mCellCountX - 1) / 2 + getChildCount() / 2, ANIMATOR_SNAP_DURATION);
        mModel.updateCategory(mContext, categoryInfo, nameStr, imgId);
    }

    /**
     * Returns true after showing a toast when the centered category has categoryType 0 and may not
     * be edited, and false otherwise.
     */
    public boolean showForbidEditToast() {
        Resources res = mContext.getResources();
        int centerIndex = getItemNearestToCenterOfScreen();
        AppCategoryItem item = (AppCategoryItem) getChildAt(centerIndex);
        AppCategoryInfo categoryInfo = item.getCategoryInfo();
        if (categoryInfo.categoryType == 0) {
            Toast.makeText(mContext, res.getString(R.string.forbid_edit), Toast.LENGTH_SHORT)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Same check as showForbidEditToast with the delete message.
     */
    public boolean showForbidDeleteToast() {
        Resources res = mContext.getResources();
        int centerIndex = getItemNearestToCenterOfScreen();
        AppCategoryItem item = (AppCategoryItem) getChildAt(centerIndex);
        AppCategoryInfo categoryInfo = item.getCategoryInfo();
        if (categoryInfo.categoryType == 0) {
            Toast.makeText(mContext, res.getString(R.string.forbid_delete), Toast.LENGTH_SHORT)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Registers the receiver of this bar's scroll offsets; only one is kept, and a later call
     * replaces it.
     */
    public void setOnCategroySwitchListener(com.evrebex.launcher.OnScrollChangeListener l) {
        mCategorySwitchListener = l;
    }

    /**
     * With the flag set, the offset plus mPreScroll is reported before scrollTo folds it, so the
     * listener sees the unfolded value. Positions coming from the workspace pass false, which
     * keeps the two views from echoing each other's scroll back and forth.
     */
    public void scrollTo(int x, int y, boolean isCallback) {
        if (isCallback && mCategorySwitchListener != null) {
            mCategorySwitchListener.onScrollChange(mPreScroll + x, y);

        }

        scrollTo(x, y);
    }

    /**
     * Applies a workspace scroll scaled by mRateForScroll, so with a rate of 0.2 a workspace
     * offset of 1000 puts the bar at 200; it is applied without the callback so it is not reported
     * back.
     */
    @Override
    public void onScrollChange(int x, int y) {
        float convertX = x * 1.0f * mRateForScroll;
        scrollTo((int) convertX, y, false);
    }

    /**
     * Stores the workspace's pre-scroll converted to bar pixels with the same rate, truncated to
     * an int.
     */
    public void setPreScroll(Workspace workspace) {
        mPreScroll = workspace.getPreScroll();
        float convertX = mPreScroll * 1.0f * mRateForScroll;
        mPreScroll = (int) convertX;
    }

    /**
     * Uses a hardware layer when the view is hardware accelerated, and otherwise a software layer
     * with the drawing cache enabled.
     */
    void enableAndBuildCacheLayer() {
        if (this.isHardwareAccelerated()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setDrawingCacheEnabled(true);
        }
    }

    /**
     * Must be set before any touch, click or snap reaches the bar, since those paths call the
     * workspace without a null check.
     */
    public void setWorkspace(Workspace workspace) {
        mWorkspace = workspace;
    }

    /**
     * Called once from the constructor with the context as the listener.
     */
    private void setCategoryBarMoveListener(OnCategoryBarMoveListener listener) {
        mCategoryBarMoveListener = listener;
    }

    /**
     * Holds a position and a scale; toString prints all three.
     */
    public final static class AnimatorPosInfo {
        float mPosX;
        float mPosY;
        float mScale;

        public AnimatorPosInfo(float posX, float posY, float scale) {
            mPosX = posX;
            mPosY = posY;
            mScale = scale;
        }

        @Override
        public String toString() {
            return "AnimatorPosInfo[ x=" + mPosX + ", y=" + mPosY + ", scale=" + mScale + "]";
        }
    }

    /**
     * Callback taking scroll deltas along both axes.
     */
    public interface OnCategorySwitchListener {
        void onCategoryScroll(int dx, int dy);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view. Each message turns at most MAX_SCROLL_COUNT collected presses into a move and
     * takes them from the counter; when the bar is still busy a copy is re-posted after
     * MESSAGE_SEND_DELAY, because the handler recycles the original once handling returns.
     */
    private Handler mMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SLIDE_LEFT_MESSAGE: {
                    // Left waits for the Scroller to finish, while the other three directions wait
                    // for mIsInAnimation to clear.
                    if (mScroller.isFinished()) {

                        // After three quick presses arg1 is 3, so this message moves one cell and
                        // leaves 2 in mPrevItemCount for later messages.
                        int prevItemCount = msg.arg1 > MAX_SCROLL_COUNT ? MAX_SCROLL_COUNT
                                : msg.arg1;
                        int endCellX = mPositionCellX - prevItemCount;
                        mPrevItemCount -= prevItemCount;
                        snapToCellX(endCellX, ANIMATOR_SNAP_DURATION);
                    } else {
                        Message msgCopy = Message.obtain(msg);
                        sendMessageDelayed(msgCopy, MESSAGE_SEND_DELAY);
                    }

                    break;
                }

                case SLIDE_RIGHT_MESSAGE: {
                    if (!mIsInAnimation) {
                        int nextItemCount = msg.arg1 > MAX_SCROLL_COUNT ? MAX_SCROLL_COUNT
                                : msg.arg1;
                        int endCellX = mPositionCellX + nextItemCount;
                        mNextItemCount -= nextItemCount;
                        snapToCellX(endCellX, ANIMATOR_SNAP_DURATION);
                    } else {
                        Message msgCopy = Message.obtain(msg);
                        sendMessageDelayed(msgCopy, MESSAGE_SEND_DELAY);
                    }
                    break;
                }

                // Vertical key moves go through the animated scollToPositionCellY instead of a
                // Scroller snap.
                case SLIDE_UP_MESSAGE: {
                    if (!mIsInAnimation) {
                        int prevItemCount = msg.arg1 > MAX_SCROLL_COUNT ? MAX_SCROLL_COUNT
                                : msg.arg1;
                        int prevCellY = mPositionCellY - prevItemCount;
                        mPrevItemCount -= prevItemCount;
                        scollToPositionCellY(mPositionCellY, prevCellY, false);
                    } else {
                        Message msgCopy = Message.obtain(msg);
                        sendMessageDelayed(msgCopy, MESSAGE_SEND_DELAY);
                    }
                    break;
                }

                case SLIDE_DOWN_MESSAGE: {
                    if (!mIsInAnimation) {
                        int nextItemCount = msg.arg1 > MAX_SCROLL_COUNT ? MAX_SCROLL_COUNT
                                : msg.arg1;
                        int nextCellY = mPositionCellY + nextItemCount;
                        mNextItemCount -= nextItemCount;
                        scollToPositionCellY(mPositionCellY, nextCellY, false);
                    } else {
                        Message msgCopy = Message.obtain(msg);
                        sendMessageDelayed(msgCopy, MESSAGE_SEND_DELAY);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };
}
