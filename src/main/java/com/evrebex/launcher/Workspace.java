package com.evrebex.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The pages, one CellLayout per category in the category bar's order, plus a copy of the last
 * page before the first and a copy of the first after the last, so that paging loops. Child c
 * sits at c page pitches; the page pitch matches one step of the category bar.
 */
public class Workspace extends ViewGroup implements com.evrebex.launcher.OnScrollChangeListener,
		DragScroller {
	private static final String TAG = "Workspace";
	private static final int SNAP_DURATION = 300;

	private final CVTLauncher mLauncher;
	private final Scroller mScroller;
	private final int mPageWidth;
	/**
	 * Page width plus page spacing: the scroll from one page to the next.
	 */
	private final int mPitch;
	/**
	 * One category bar step over one page pitch.
	 */
	private final float mRateForScroll;

	private AppCategoryBar mAppCategoryBar;
	private com.evrebex.launcher.OnScrollChangeListener mPagedViewSwitchListener;
	private DragController mDragController;
	private boolean mIsPageMoving;

	private boolean mIsDraging;
	private ItemInfo mDragInfo;
	private View mDragSourceView;
	/**
	 * Where the remote-dragged item was picked up.
	 */
	private ItemInfo mKeyDragOrigin;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLauncher = (CVTLauncher) context;
		mScroller = new Scroller(context, new DecelerateInterpolator());
		Resources res = context.getResources();
		mPageWidth = CellLayout.getPageWidth(res);
		mPitch = mPageWidth + res.getDimensionPixelSize(R.dimen.cell_layout_spacing);
		mRateForScroll = (res.getDimensionPixelSize(R.dimen.cell_width)
				+ res.getDimensionPixelSize(R.dimen.cell_gap_width)) * 1.0f / mPitch;
		setClipChildren(false);
		setFocusable(false);
	}

	void setAppCategoryBar(AppCategoryBar bar) {
		mAppCategoryBar = bar;
	}

	AppCategoryBar getAppCategoryBar() {
		return mAppCategoryBar;
	}

	void setOnPagedViewSwitchListener(com.evrebex.launcher.OnScrollChangeListener l) {
		mPagedViewSwitchListener = l;
	}

	void setup(DragController dragController) {
		mDragController = dragController;
	}

	/**
	 * Number of real pages, the loop copies left out.
	 */
	private int getPageCount() {
		return Math.max(0, getChildCount() - 2);
	}

	CellLayout getPageAt(int index) {
		return (CellLayout) getChildAt(index);
	}

	/**
	 * The workspace scroll that matches category bar scroll 0: the bar then centres its third
	 * category, whose real page is child 3.
	 */
	int getPreScroll() {
		return 3 * mPitch;
	}

	/**
	 * Child index of the page nearest the current scroll.
	 */
	int getCurrentPage() {
		return Math.max(0, Math.min(getChildCount() - 1, Math.round(getScrollX() / (float) mPitch)));
	}

	int getCurrentScreen() {
		CellLayout page = getPageAt(getCurrentPage());
		return page != null ? page.getScreen() : -1;
	}

	CellLayout getCurrentCellLayout() {
		return getPageAt(getCurrentPage());
	}

	/**
	 * The other page of a screen (a real page and its loop copy), or null.
	 */
	CellLayout getCellLayoutByScreen(int screen, CellLayout exclude) {
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout page = getPageAt(i);
			if (page.getScreen() == screen && page != exclude) {
				return page;
			}
		}
		return null;
	}

	/**
	 * The real page of a screen: the first one in children 1 .. page count.
	 */
	private int getPageIndexOfScreen(int screen) {
		for (int i = 1; i <= getPageCount(); i++) {
			if (getPageAt(i).getScreen() == screen) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds one page per category, in the map's iteration order (the order the category bar
	 * uses), and the two loop copies, then shows the bar's centre category.
	 */
	void addApplication(HashMap<Integer, AppCategoryInfo> categories) {
		removeAllViews();
		ArrayList<AppCategoryInfo> list = new ArrayList<AppCategoryInfo>();
		for (Map.Entry<Integer, AppCategoryInfo> entry : categories.entrySet()) {
			if (entry.getValue() != null) {
				list.add(entry.getValue());
			}
		}
		if (list.isEmpty()) {
			return;
		}
		for (AppCategoryInfo info : list) {
			addView(new CellLayout(mLauncher, info.screen));
		}
		addView(new CellLayout(mLauncher, list.get(list.size() - 1).screen), 0);
		addView(new CellLayout(mLauncher, list.get(0).screen));
		for (AppCategoryInfo info : list) {
			for (ItemInfo item : info.itemList) {
				// Widgets come through bindWidget, which creates their host views.
				if (!(item instanceof AppWidgetInfo)) {
					addItemViews(item);
				}
			}
		}
		super.scrollTo(getPreScroll(), 0);
	}

	/**
	 * A page for a new category, at the end, with the leading loop copy following it.
	 */
	void addNewScreen(int screen) {
		normalizeScroll();
		addView(new CellLayout(mLauncher, screen), getChildCount() - 1);
		removeViewAt(0);
		addView(new CellLayout(mLauncher, screen), 0);
		reportScroll();
	}

	/**
	 * Removes the pages of the shown category, whose category the bar has just deleted, and
	 * renews the leading loop copy when the last page went.
	 */
	void deleteScreen() {
		int screen = getCurrentScreen();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getPageAt(i).getScreen() == screen) {
				removeViewAt(i);
			}
		}
		CellLayout last = getPageAt(getChildCount() - 2);
		if (getPageAt(0).getScreen() != last.getScreen()) {
			addView(new CellLayout(mLauncher, last.getScreen()), 0);
			for (ItemInfo info : last.getCellList()) {
				if (info != null) {
					removeItemViews(info);
					addItemViews(info);
				}
			}
		}
		normalizeScroll();
		requestLayout();
		reportScroll();
	}

	/**
	 * Builds the view that shows an item; widgets bring their own host views.
	 */
	View createItemView(ItemInfo info) {
		View view;
		if (info instanceof BookmarkInfo) {
			BookmarkItem item = BookmarkItem.fromXml(mLauncher);
			item.applyBookmarkItem((BookmarkInfo) info);
			view = item;
		} else if (info instanceof ShortcutInfo) {
			BubbleTextView bubble = new BubbleTextView(mLauncher);
			ShortcutInfo shortcut = (ShortcutInfo) info;
			bubble.setText(shortcut.title);
			bubble.setImageViewResource(shortcut.iconResId);
			bubble.setIntent(shortcut.intent);
			view = bubble;
		} else {
			BubbleTextView bubble = new BubbleTextView(mLauncher);
			ApplicationInfo app = (ApplicationInfo) info;
			bubble.setText(app.title);
			bubble.setImageBitmap(app.iconBitmap);
			bubble.setIntent(app.intent);
			view = bubble;
		}
		view.setOnClickListener(mItemClickListener);
		return view;
	}

	private void addItemView(CellLayout page, ItemInfo info, View hostView) {
		View view = hostView != null ? hostView : createItemView(info);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		page.addItem(view, info);
	}

	/**
	 * Shows an item on every page of its screen. A widget's hostView goes to the first page
	 * and its hostViewForLoop to the other.
	 */
	void addItemViews(ItemInfo info) {
		boolean first = true;
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout page = getPageAt(i);
			if (page.getScreen() == info.screen) {
				View hostView = null;
				if (info instanceof AppWidgetInfo) {
					AppWidgetInfo widget = (AppWidgetInfo) info;
					hostView = first ? widget.hostView : widget.hostViewForLoop;
				}
				addItemView(page, info, hostView);
				first = false;
			}
		}
	}

	/**
	 * Takes an item's views off every page.
	 */
	void removeItemViews(ItemInfo info) {
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout page = getPageAt(i);
			View view;
			while ((view = page.getViewForInfo(info)) != null) {
				removeFromPage(page, view);
			}
		}
	}

	/**
	 * Removes an item view. A focused one hands focus to the category bar first, or the window
	 * would give it to the first focusable view, on whatever page that is.
	 */
	private void removeFromPage(CellLayout page, View view) {
		if (view.hasFocus() && mAppCategoryBar != null) {
			mAppCategoryBar.requestFocus();
		}
		page.removeView(view);
	}

	private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			Intent intent = null;
			if (tag instanceof BookmarkInfo) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((BookmarkInfo) tag).uri));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (v instanceof BubbleTextView) {
				intent = ((BubbleTextView) v).getIntent();
			}
			if (intent != null) {
				try {
					mLauncher.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "Unable to launch " + intent, e);
				}
			}
		}
	};

	/**
	 * Fills every page of a screen with the given items, row by row.
	 */
	private void fillScreen(int screen, ArrayList<? extends ItemInfo> items) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getPageAt(i).getScreen() == screen) {
				getPageAt(i).removeAllItems();
			}
		}
		int index = getPageIndexOfScreen(screen);
		if (index < 0) {
			return;
		}
		int numX = getPageAt(index).getContainerNumX();
		int cell = 0;
		for (ItemInfo info : items) {
			info.screen = screen;
			info.cellX = cell % numX;
			info.cellY = cell / numX * info.spanY;
			cell += info.spanX;
			if (cell % numX + info.spanX > numX) {
				cell += numX - cell % numX;
			}
			addItemViews(info);
		}
	}

	void addAllApplications(ArrayList<ApplicationInfo> apps) {
		fillScreen(CellLayout.SCREEN_ALLAPPS, apps);
	}

	void addSettings(ArrayList<ShortcutInfo> settings) {
		fillScreen(CellLayout.SCREEN_SETTINGS, settings);
	}

	void addBrowserBookmark(ArrayList<BookmarkInfo> bookmarks) {
		fillScreen(CellLayout.SCREEN_BOOKMARKS, bookmarks);
	}

	void addWidgets(AppWidgetHostView hostView, AppWidgetHostView hostViewForLoop,
			AppWidgetInfo info) {
		addItemViews(info);
	}

	/**
	 * Takes the apps of removed packages off every page but all apps, and out of the database.
	 */
	void removeAppsInScreen(ArrayList<ApplicationInfo> removeApps) {
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout page = getPageAt(i);
			if (page.getScreen() == CellLayout.SCREEN_ALLAPPS) {
				continue;
			}
			for (ItemInfo info : page.getCellList()) {
				if (info instanceof ApplicationInfo
						&& LauncherModel.containsComponent(removeApps, (ApplicationInfo) info)) {
					removeItemViews(info);
					LauncherModel.deleteItemFromDatabase(mLauncher, info, false);
				}
			}
		}
	}

	/**
	 * The item view that has focus inside the workspace, or null.
	 */
	private View getFocusedItemView() {
		View page = getFocusedChild();
		if (page instanceof CellLayout) {
			View view = ((CellLayout) page).getFocusedChild();
			if (view != null && view.getTag() instanceof ItemInfo) {
				return view;
			}
		}
		return null;
	}

	private ItemInfo getFocusedItem() {
		View view = getFocusedItemView();
		return view != null ? (ItemInfo) view.getTag() : null;
	}

	boolean isAllappsScreen() {
		return getCurrentScreen() == CellLayout.SCREEN_ALLAPPS;
	}

	boolean isApplicationMenu() {
		return getFocusedItem() instanceof ApplicationInfo;
	}

	boolean isWidgetMenu() {
		return getFocusedItem() instanceof AppWidgetInfo;
	}

	View getAllAppsCurrentFocusView() {
		View view = getFocusedItemView();
		return view != null && ((ItemInfo) view.getTag()).screen == CellLayout.SCREEN_ALLAPPS
				? view : null;
	}

	Intent getAllappsFocusViewIntent() {
		View view = getAllAppsCurrentFocusView();
		return view != null ? ((ApplicationInfo) view.getTag()).intent : null;
	}

	/**
	 * Puts an item on the first free area of a screen's page and stores it. A full page shows
	 * the out-of-space message and changes nothing.
	 */
	private boolean placeOnScreen(ItemInfo info, int screen, boolean isNew) {
		int index = getPageIndexOfScreen(screen);
		int[] cell = new int[2];
		if (index < 0 || !getPageAt(index).findVacantCell(cell, info.spanX, info.spanY)) {
			mLauncher.showOutOfSpaceMessage();
			return false;
		}
		dropOnCell(getPageAt(index), cell[0], cell[1], info, isNew);
		return true;
	}

	boolean addApplicationToNewScreen(int screen, ApplicationInfo info) {
		return placeOnScreen(info, screen, true);
	}

	void moveApplicationToNewScreen(int screen) {
		ItemInfo info = getFocusedItem();
		if (info != null) {
			placeOnScreen(info, screen, false);
		}
	}

	void moveWidgetToNewScreen(int screen) {
		moveApplicationToNewScreen(screen);
	}

	void removeAppsOnScreen() {
		ItemInfo info = getFocusedItem();
		if (info instanceof ApplicationInfo) {
			removeItemViews(info);
			LauncherModel.deleteItemFromDatabase(mLauncher, info, false);
		}
	}

	AppWidgetInfo removeWidgetOnScreen() {
		ItemInfo info = getFocusedItem();
		if (!(info instanceof AppWidgetInfo)) {
			return null;
		}
		removeItemViews(info);
		mLauncher.removeAppWidget((AppWidgetInfo) info);
		LauncherModel.deleteItemFromDatabase(mLauncher, info, false);
		return (AppWidgetInfo) info;
	}

	/**
	 * The first free area of the shown page; false when it has none.
	 */
	boolean findCurrentCellNearUnoccupiedArea(int[] pos, int spanX, int spanY) {
		return getCurrentCellLayout().findVacantCell(pos, spanX, spanY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(mPageWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	/**
	 * Page c is centred in the workspace when the scroll is c pitches.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offset = (r - l - mPageWidth) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = i * mPitch + offset;
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	/**
	 * Keeps the scroll within half a page of the real pages, so that the page nearest to it is
	 * always a real one; a page and its loop copy show the same picture, so the jump is not seen.
	 */
	private int wrapScroll(int x) {
		int span = getPageCount() * mPitch;
		if (span <= 0) {
			return x;
		}
		while (x >= getPageCount() * mPitch + mPitch / 2) {
			x -= span;
		}
		while (x < mPitch / 2) {
			x += span;
		}
		return x;
	}

	private void normalizeScroll() {
		if (mScroller.isFinished()) {
			super.scrollTo(wrapScroll(getCurrentPage() * mPitch), 0);
		}
	}

	/**
	 * Tells the category bar where the workspace is.
	 */
	private void reportScroll() {
		if (mPagedViewSwitchListener != null) {
			mPagedViewSwitchListener.onScrollChange(getScrollX() - getPreScroll(), 0);
		}
	}

	/**
	 * A scroll from the category bar, in bar pixels; it is not passed back.
	 */
	public void onScrollChange(int x, int y) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		super.scrollTo(wrapScroll(Math.round(x / mRateForScroll)), 0);
	}

	void snapToChild(int index) {
		if (getChildCount() == 0) {
			return;
		}
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		pageBeginMoving();
		mScroller.startScroll(getScrollX(), 0, index * mPitch - getScrollX(), 0, SNAP_DURATION);
		invalidate();
	}

	/**
	 * Brings the real page of a screen into view.
	 */
	void snapToPage(int screen) {
		int index = getPageIndexOfScreen(screen);
		if (index >= 0) {
			snapToChild(index);
		}
	}

	public void scrollLeft() {
		if (getChildCount() == 0) {
			return;
		}
		int page = getTargetPage();
		if (page - 1 < 1) {
			// The first page and the trailing copy look alike: go on from the copy.
			page += getPageCount();
			super.scrollTo(getScrollX() + getPageCount() * mPitch, 0);
		}
		snapToChild(page - 1);
	}

	public void scrollRight() {
		if (getChildCount() == 0) {
			return;
		}
		int page = getTargetPage();
		if (page + 1 > getPageCount()) {
			// The last page and the leading copy look alike: go on from the copy.
			page -= getPageCount();
			super.scrollTo(getScrollX() - getPageCount() * mPitch, 0);
		}
		snapToChild(page + 1);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			super.scrollTo(mScroller.getCurrX(), 0);
			reportScroll();
			postInvalidateOnAnimation();
		} else if (mIsPageMoving) {
			mIsPageMoving = false;
			mLauncher.onPagedViewMoveFinish();
		}
	}

	/**
	 * Called by the category bar as it starts moving the pages.
	 */
	void pageBeginMoving() {
		if (!mIsPageMoving) {
			mIsPageMoving = true;
			mLauncher.onPagedViewMoveStart();
		}
	}

	/**
	 * Called by the category bar while it rests: the shown page is lined up exactly.
	 */
	void pageEndMoving() {
		if (mScroller.isFinished() && getChildCount() > 0) {
			int x = getCurrentPage() * mPitch;
			if (x != getScrollX()) {
				super.scrollTo(x, 0);
			}
		}
	}

	/**
	 * Focus entering another page brings that page into view. Focus that comes onto a loop copy
	 * goes on to the same item of the real page; when the copy is the shown page's neighbour,
	 * the scroll first jumps a loop, so that the real page comes in from the copy's side.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
		int index = indexOfChild(child);
		if (index == 0 || index == getChildCount() - 1) {
			CellLayout page = getCellLayoutByScreen(((CellLayout) child).getScreen(),
					(CellLayout) child);
			View view = page.getViewForInfo((ItemInfo) ((CellLayout) child).getFocusedChild()
					.getTag());
			if (view != null) {
				if (Math.abs(index - getTargetPage()) == 1) {
					super.scrollTo(getScrollX() + (indexOfChild(page) - index) * mPitch, 0);
				}
				view.requestFocus();
				return;
			}
		}
		if (index >= 0 && index != getTargetPage()) {
			snapToChild(index);
		}
	}

	/**
	 * The page the workspace shows, or is on its way to.
	 */
	private int getTargetPage() {
		return mScroller.isFinished() ? getCurrentPage() : mScroller.getFinalX() / mPitch;
	}

	/**
	 * Focus moves only within the page shown and, sideways, into its neighbour, so that focus
	 * coming from the category bar enters the page shown and not a page beside it.
	 */
	@Override
	public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
		CellLayout page = getPageAt(getTargetPage());
		if (page == null) {
			return;
		}
		page.addFocusables(views, direction, focusableMode);
		int next = getTargetPage() + (direction == View.FOCUS_LEFT ? -1
				: direction == View.FOCUS_RIGHT ? 1 : 0);
		if (next != getTargetPage() && next >= 0 && next < getChildCount()) {
			getPageAt(next).addFocusables(views, direction, focusableMode);
		}
	}

	/**
	 * Gives focus to the item of the page being scrolled to that lies nearest to v, as if v came
	 * in over the page's side in the given direction (View.FOCUS_LEFT or View.FOCUS_RIGHT). An
	 * empty page has none: the category bar takes focus, so none stays on the page left behind.
	 */
	void enterTargetPage(View v, int direction) {
		CellLayout page = getPageAt(getTargetPage());
		Rect rect = new Rect(0, v.getTop(), v.getWidth(), v.getBottom());
		rect.offset(direction == View.FOCUS_LEFT ? page.getWidth() : -v.getWidth(), 0);
		View next = FocusFinder.getInstance().findNextFocusFromRect(page, rect, direction);
		if (next != null) {
			next.requestFocus();
		} else if (mAppCategoryBar != null) {
			mAppCategoryBar.requestFocus();
		}
	}

	void buildPageHardwareLayers() {
		setLayerType(isHardwareAccelerated() ? LAYER_TYPE_HARDWARE : LAYER_TYPE_NONE, null);
	}

	boolean isDraging() {
		return mIsDraging;
	}

	/**
	 * A drag hides the soft keyboard of this window.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mDragController.setWindowToken(getWindowToken());
	}

	boolean allowLongPress() {
		return !mIsDraging && mScroller.isFinished();
	}

	/**
	 * The workspace's top-left corner in the drag layer.
	 */
	void getLocationInDragLayer(int[] loc) {
		mLauncher.getDragLayer().getLocationInDragLayer(this, loc);
	}

	/**
	 * Starts a touch drag of an item view. An all-apps item comes as a copy (info is not the
	 * view's own tag) and its view stays where it is.
	 */
	void startDrag(View v, ItemInfo info) {
		mIsDraging = true;
		mDragInfo = info;
		mDragSourceView = v;
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
				Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int[] loc = new int[2];
		mLauncher.getDragLayer().getLocationInDragLayer(v, loc);
		if (v.getTag() == info) {
			v.setVisibility(View.INVISIBLE);
		}
		mDragController.startDrag(b, loc[0], loc[1], null, null, info);
	}

	void onDragExit() {
	}

	/**
	 * A drop at (x, y) in workspace coordinates lands on the cell under it when the page is the
	 * item's own or one the choose-category menu offers and the area is free; otherwise the
	 * item goes back.
	 */
	void onDrop(int x, int y) {
		int page = Math.round((x + getScrollX() - getWidth() / 2) / (float) mPitch);
		CellLayout cl = getPageAt(Math.max(0, Math.min(getChildCount() - 1, page)));
		if (cl == null) {
			return;
		}
		int[] cell = new int[2];
		cl.pointToCell(x + getScrollX() - cl.getLeft(), y - cl.getTop(), cell);
		dropOnCell(cl, cell[0], cell[1], mDragInfo, mDragSourceView.getTag() != mDragInfo);
	}

	/**
	 * Whether an item dragged from its screen may be put down on a page of screen.
	 */
	static boolean canDropOnScreen(ItemInfo info, boolean isCopy, int screen) {
		if (screen == info.screen && !isCopy) {
			return true;
		}
		return screen != CellLayout.SCREEN_BOOKMARKS && screen != CellLayout.SCREEN_HOME
				&& screen != CellLayout.SCREEN_ALLAPPS && screen != CellLayout.SCREEN_SETTINGS;
	}

	private void dropOnCell(CellLayout cl, int cellX, int cellY, ItemInfo info, boolean isCopy) {
		if (!canDropOnScreen(info, isCopy, cl.getScreen())) {
			return;
		}
		if (!cl.isAreaFree(cellX, cellY, info.spanX, info.spanY, info)) {
			mLauncher.showOutOfSpaceMessage();
			return;
		}
		removeItemViews(info);
		info.screen = cl.getScreen();
		info.cellX = cellX;
		info.cellY = cellY;
		addItemViews(info);
		if (isCopy) {
			LauncherModel.addItemToDatabase(mLauncher, info, false);
		} else {
			LauncherModel.moveItemInDatabase(mLauncher, info);
		}
	}

	void onDropComplete() {
	}

	/**
	 * The delete target has taken the item: the views of an app or widget that it deleted go,
	 * anything else shows again in its cell.
	 */
	void onDeleteComplete() {
		if (mDragInfo.screen != CellLayout.SCREEN_ALLAPPS && (mDragInfo instanceof ApplicationInfo
				|| mDragInfo instanceof AppWidgetInfo)) {
			removeItemViews(mDragInfo);
		} else {
			mDragSourceView.setVisibility(View.VISIBLE);
		}
		mDragSourceView = null;
		mDragInfo = null;
	}

	/**
	 * The item shows again in its cell, unless it is on its way into the delete target, whose
	 * drag view is then no longer the drag controller's.
	 */
	void onDragEnd() {
		mIsDraging = false;
		if (mDragSourceView != null && mDragController.getDragView() != null) {
			mDragSourceView.setVisibility(View.VISIBLE);
			mDragSourceView = null;
		}
	}

	/**
	 * Remote drag: the item picked up on a page.
	 */
	void beginKeyDrag(View v, ItemInfo info) {
		mIsDraging = true;
		mKeyDragOrigin = new ItemInfo(info);
		v.requestFocus();
	}

	/**
	 * Remote drag past a page's edge: the item goes on to the neighbouring page.
	 */
	void moveKeyDragToNextPage(CellLayout page, View v, int direction) {
		// The workspace goes round the loop as the arrows take it.
		if (direction > 0) {
			scrollRight();
		} else {
			scrollLeft();
		}
		CellLayout next = getPageAt(getTargetPage());
		ItemInfo info = (ItemInfo) v.getTag();
		page.endKeyDrag();
		info.cellX = direction > 0 ? 0 : next.getContainerNumX() - info.spanX;
		info.cellY = Math.min(info.cellY, next.getContainerNumY() - info.spanY);
		next.takeKeyDrag(v);
	}

	/**
	 * OK puts the remote-dragged item down where it is, with the same result as a touch drop
	 * on that cell; otherwise it goes back.
	 */
	void endKeyDrag(CellLayout page, View v) {
		ItemInfo info = (ItemInfo) v.getTag();
		page.endKeyDrag();
		removeFromPage(page, v);
		mIsDraging = false;
		int cellX = info.cellX;
		int cellY = info.cellY;
		boolean isCopy = mKeyDragOrigin.screen == CellLayout.SCREEN_ALLAPPS;
		// Back where it came from, then dropped like a touch drop.
		info.screen = mKeyDragOrigin.screen;
		info.cellX = mKeyDragOrigin.cellX;
		info.cellY = mKeyDragOrigin.cellY;
		if (!isCopy) {
			removeItemViews(info);
			addItemViews(info);
		}
		dropOnCell(page, cellX, cellY, info, isCopy);
		View view = page.getViewForInfo(info);
		if (view != null) {
			view.requestFocus();
		}
	}

	public boolean onEnterScrollArea(int x, int y, int direction) {
		return true;
	}

	public boolean onExitScrollArea() {
		return true;
	}
}
