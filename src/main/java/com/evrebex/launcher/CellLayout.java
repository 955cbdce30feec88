package com.evrebex.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One workspace page: a grid of getContainerNumX() x getContainerNumY() cells for the items of
 * one category. Child 0 is the focus highlight; every other child is an item view whose tag is
 * its ItemInfo, except the bookmarks page's address bar (child 1), which sits above the grid.
 */
public class CellLayout extends ViewGroup {
	static final int SCREEN_BOOKMARKS = 0;
	static final int SCREEN_HOME = 2;
	static final int SCREEN_ALLAPPS = 3;
	static final int SCREEN_SETTINGS = 4;
	/**
	 * "No previous spot" for the highlight: it jumps instead of gliding.
	 */
	static final int NO_POSITION = -2012;

	private final int mScreen;
	private final int mNumX;
	private final int mNumY;
	private final int mCellWidth;
	private final int mCellHeight;
	private final int mGap;
	private int mGridTop;
	private final ImageView mFocusedImageView;
	private WebsiteInputBar mInputBar;
	private float mFromX = NO_POSITION;
	private float mFromY = NO_POSITION;

	/**
	 * The item picked up with the remote, moved cell by cell until OK puts it down.
	 */
	private View mDragView;
	private boolean mIsChangingCellLocation;
	/**
	 * The OK release that ends the long press must not put the item down again at once.
	 */
	private boolean mSkipKeyUp;

	public CellLayout(Context context, int screen) {
		super(context);
		mScreen = screen;
		Resources res = context.getResources();
		boolean bookmarks = screen == SCREEN_BOOKMARKS;
		mNumX = Integer.parseInt(res.getString(bookmarks ? R.string.cell_layout_bookmarks_numX
				: R.string.cell_layout_containerNumX));
		mNumY = Integer.parseInt(res.getString(bookmarks ? R.string.cell_layout_bookmarks_numY
				: R.string.cell_layout_containerNumY));
		mCellWidth = res.getDimensionPixelSize(bookmarks ? R.dimen.cell_layout_bookmark_width
				: R.dimen.cell_layout_cell_width);
		mCellHeight = res.getDimensionPixelSize(bookmarks ? R.dimen.cell_layout_bookmark_height
				: R.dimen.cell_layout_cell_height);
		mGap = res.getDimensionPixelSize(bookmarks ? R.dimen.cell_layout_bookmark_gap
				: R.dimen.cell_layout_cell_gap);
		setPadding(res.getDimensionPixelSize(R.dimen.cell_layout_padding_left),
				res.getDimensionPixelSize(R.dimen.cell_layout_padding_top),
				res.getDimensionPixelSize(R.dimen.cell_layout_padding_right),
				res.getDimensionPixelSize(R.dimen.cell_layout_padding_bottom));
		setBackgroundResource(R.drawable.celllayout_background);
		setClipChildren(false);

		mFocusedImageView = new ImageView(context);
		mFocusedImageView.setBackgroundResource(R.drawable.focused_bg);
		mFocusedImageView.setVisibility(View.INVISIBLE);
		addView(mFocusedImageView);

		if (bookmarks) {
			mInputBar = WebsiteInputBar.fromXml(context);
			mInputBar.setWebsiteInputListener();
			addView(mInputBar);
		}
	}

	int getScreen() {
		return mScreen;
	}

	int getContainerNumX() {
		return mNumX;
	}

	int getContainerNumY() {
		return mNumY;
	}

	ImageView getCellFocusedImageView() {
		return mFocusedImageView;
	}

	WebsiteInputBar getInputBar() {
		return mInputBar;
	}

	void setFromX(float x) {
		mFromX = x;
	}

	void setFromY(float y) {
		mFromY = y;
	}

	/**
	 * The ItemInfo of each child in child order; null for the highlight and the address bar.
	 */
	List<ItemInfo> getCellList() {
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		for (int i = 0; i < getChildCount(); i++) {
			Object tag = getChildAt(i).getTag();
			list.add(tag instanceof ItemInfo ? (ItemInfo) tag : null);
		}
		return list;
	}

	/**
	 * Maps "" + cellX + cellY of each item to its child index.
	 */
	HashMap<String, Integer> getCellIndexHashMap() {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		List<ItemInfo> list = getCellList();
		for (int i = 1; i < list.size(); i++) {
			ItemInfo info = list.get(i);
			if (info != null) {
				map.put(info.cellX + "" + info.cellY, i);
			}
		}
		return map;
	}

	/**
	 * The last row in use, or -1 on an empty page.
	 */
	int getMaxCellY() {
		int max = -1;
		for (ItemInfo info : getCellList()) {
			if (info != null) {
				max = Math.max(max, info.cellY + info.spanY - 1);
			}
		}
		return max;
	}

	/**
	 * Adds an item view at the cell its info names. The view gets focus handling, the info as
	 * tag, a key listener and the launcher as long-click listener.
	 */
	void addItem(View view, ItemInfo info) {
		view.setTag(info);
		view.setFocusable(true);
		view.setOnKeyListener(new IconKeyEventListener(info));
		view.setOnLongClickListener((CVTLauncher) getContext());
		view.setOnFocusChangeListener(mItemFocusListener);
		addView(view);
	}

	/**
	 * Removes every item view, keeping the highlight and the address bar.
	 */
	void removeAllItems() {
		for (int i = getChildCount() - 1; i > 0; i--) {
			if (getChildAt(i).getTag() instanceof ItemInfo) {
				removeViewAt(i);
			}
		}
	}

	View getViewForInfo(ItemInfo info) {
		for (int i = 1; i < getChildCount(); i++) {
			if (getChildAt(i).getTag() == info) {
				return getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Whether spanX x spanY cells at (cellX, cellY) lie on the grid and no item other than
	 * ignore covers any of them.
	 */
	boolean isAreaFree(int cellX, int cellY, int spanX, int spanY, ItemInfo ignore) {
		if (cellX < 0 || cellY < 0 || cellX + spanX > mNumX || cellY + spanY > mNumY) {
			return false;
		}
		for (ItemInfo info : getCellList()) {
			if (info != null && info != ignore && cellX < info.cellX + info.spanX
					&& info.cellX < cellX + spanX && cellY < info.cellY + info.spanY
					&& info.cellY < cellY + spanY) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds the first free spanX x spanY area, row by row. Returns false, leaving cell as it
	 * was, when the page has none.
	 */
	boolean findVacantCell(int[] cell, int spanX, int spanY) {
		for (int y = 0; y + spanY <= mNumY; y++) {
			for (int x = 0; x + spanX <= mNumX; x++) {
				if (isAreaFree(x, y, spanX, spanY, null)) {
					cell[0] = x;
					cell[1] = y;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The cell under a point given in this page's coordinates.
	 */
	void pointToCell(int x, int y, int[] cell) {
		cell[0] = Math.max(0, Math.min(mNumX - 1, (x - getPaddingLeft()) / (mCellWidth + mGap)));
		cell[1] = Math.max(0, Math.min(mNumY - 1, (y + getScrollY() - mGridTop) / (mCellHeight + mGap)));
	}

	/**
	 * Number of cells a widget of the given size in pixels needs, at least one each way.
	 */
	static int[] rectToCell(Resources res, int width, int height, int[] result) {
		int cellWidth = res.getDimensionPixelSize(R.dimen.cell_layout_cell_width);
		int cellHeight = res.getDimensionPixelSize(R.dimen.cell_layout_cell_height);
		int gap = res.getDimensionPixelSize(R.dimen.cell_layout_cell_gap);
		int spanX = Math.max(1, (width + gap + cellWidth + gap - 1) / (cellWidth + gap));
		int spanY = Math.max(1, (height + gap + cellHeight + gap - 1) / (cellHeight + gap));
		if (result == null) {
			return new int[] { spanX, spanY };
		}
		result[0] = spanX;
		result[1] = spanY;
		return result;
	}

	/**
	 * Page width, the same for every page so that they share one pitch.
	 */
	static int getPageWidth(Resources res) {
		int numX = Integer.parseInt(res.getString(R.string.cell_layout_containerNumX));
		return numX * res.getDimensionPixelSize(R.dimen.cell_layout_cell_width)
				+ (numX - 1) * res.getDimensionPixelSize(R.dimen.cell_layout_cell_gap)
				+ res.getDimensionPixelSize(R.dimen.cell_layout_padding_left)
				+ res.getDimensionPixelSize(R.dimen.cell_layout_padding_right);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPageWidth(getResources());
		int height = MeasureSpec.getSize(heightMeasureSpec);
		mGridTop = getPaddingTop();
		if (mInputBar != null) {
			mInputBar.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(),
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mGridTop += mInputBar.getMeasuredHeight() + mGap;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Object tag = child.getTag();
			if (tag instanceof ItemInfo) {
				ItemInfo info = (ItemInfo) tag;
				child.measure(MeasureSpec.makeMeasureSpec(info.spanX * mCellWidth
						+ (info.spanX - 1) * mGap, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						info.spanY * mCellHeight + (info.spanY - 1) * mGap, MeasureSpec.EXACTLY));
			}
		}
		mFocusedImageView.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mInputBar != null) {
			mInputBar.layout(getPaddingLeft(), getPaddingTop(),
					getPaddingLeft() + mInputBar.getMeasuredWidth(),
					getPaddingTop() + mInputBar.getMeasuredHeight());
		}
		mFocusedImageView.layout(0, 0, mFocusedImageView.getMeasuredWidth(),
				mFocusedImageView.getMeasuredHeight());
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Object tag = child.getTag();
			if (tag instanceof ItemInfo) {
				ItemInfo info = (ItemInfo) tag;
				int left = getPaddingLeft() + info.cellX * (mCellWidth + mGap);
				int top = mGridTop + info.cellY * (mCellHeight + mGap);
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
		View focused = getFocusedChild();
		if (focused != null && focused.getTag() instanceof ItemInfo) {
			showFocusCell(focused, false);
		}
	}

	private final View.OnFocusChangeListener mItemFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus && v.getParent() == CellLayout.this) {
				showFocusCell(v, true);
			}
		}
	};

	/**
	 * Moves the highlight to the focused item: it glides from the last spot, or jumps there
	 * when there is none.
	 */
	void showFocusCell(View v, boolean animate) {
		float toX = v.getLeft();
		float toY = v.getTop();
		mFocusedImageView.clearAnimation();
		mFocusedImageView.setPivotX(0);
		mFocusedImageView.setPivotY(0);
		mFocusedImageView.setVisibility(View.VISIBLE);
		if (animate && mFromX != NO_POSITION && mFromY != NO_POSITION) {
			FocusCellAnimator animator = new FocusCellAnimator(mFocusedImageView, 0f, 1f);
			animator.setParameters(mFromX, mFromY, toX, toY, mCellWidth, mCellHeight,
					v.getWidth(), v.getHeight());
			animator.startAnimation();
		} else {
			mFocusedImageView.setX(toX);
			mFocusedImageView.setY(toY);
			mFocusedImageView.setScaleX(v.getWidth() / (float) mCellWidth);
			mFocusedImageView.setScaleY(v.getHeight() / (float) mCellHeight);
		}
		mFromX = toX;
		mFromY = toY;
		// All apps may hold more rows than fit: the page scrolls to keep the focused item in view.
		int scrollY = getScrollY();
		if (v.getBottom() + getPaddingBottom() > scrollY + getHeight()) {
			scrollY = v.getBottom() + getPaddingBottom() - getHeight();
		} else if (v.getTop() - mGridTop < scrollY) {
			scrollY = Math.max(0, v.getTop() - mGridTop);
		}
		scrollTo(0, scrollY);
	}

	Workspace getWorkspace() {
		return (Workspace) getParent();
	}

	boolean isDraging() {
		return mDragView != null;
	}

	boolean isChangingCellLocation() {
		return mIsChangingCellLocation;
	}

	/**
	 * OK held on an item picks it up, under the same rules as a long press by touch.
	 */
	void handleLongClick(View v, int index) {
		ItemInfo info = (ItemInfo) v.getTag();
		if (info.screen == SCREEN_HOME || getWorkspace().isDraging()) {
			return;
		}
		if (info.screen == SCREEN_ALLAPPS) {
			// All-apps items are picked up as a copy, so the grid keeps its own entry.
			ApplicationInfo copy = new ApplicationInfo((ApplicationInfo) info);
			v = getWorkspace().createItemView(copy);
			addItem(v, copy);
			info = copy;
		}
		mDragView = v;
		mSkipKeyUp = true;
		getWorkspace().beginKeyDrag(v, info);
	}

	/**
	 * Hands a picked-up item over to another page.
	 */
	void takeKeyDrag(View v) {
		mIsChangingCellLocation = true;
		((ViewGroup) v.getParent()).removeView(v);
		addView(v);
		mDragView = v;
		mSkipKeyUp = false;
		v.requestFocus();
		mIsChangingCellLocation = false;
	}

	void endKeyDrag() {
		mDragView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mDragView == null) {
			return super.onKeyDown(keyCode, event);
		}
		ItemInfo info = (ItemInfo) mDragView.getTag();
		int dx = 0;
		int dy = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			dx = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			dx = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			dy = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			dy = 1;
			break;
		default:
			return true;
		}
		int x = info.cellX + dx;
		int y = info.cellY + dy;
		if (x < 0 || x + info.spanX > mNumX) {
			// Past the page's edge the item goes on to the neighbouring page.
			getWorkspace().moveKeyDragToNextPage(this, mDragView, dx);
		} else if (y >= 0 && y + info.spanY <= mNumY) {
			info.cellX = x;
			info.cellY = y;
			requestLayout();
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mDragView != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER)) {
			if (mSkipKeyUp) {
				mSkipKeyUp = false;
			} else {
				getWorkspace().endKeyDrag(this, mDragView);
			}
			return true;
		}
		return mDragView != null || super.onKeyUp(keyCode, event);
	}
}
