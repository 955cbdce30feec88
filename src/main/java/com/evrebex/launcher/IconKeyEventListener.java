/*
 * Handles remote-control and keyboard keys on an icon inside a CellLayout grid. Holding centre or
 * Enter until its sixth down event asks the grid to pick the icon up. The release then either
 * clicks the icon or is swallowed after a pick-up or during a drag. Every other key event, and
 * that release, then goes to handleIconKeyEvent. While the grid drags, it passes keys to the grid;
 * otherwise the arrow keys move focus to the icon findNearestIcon picks, and at the grid's edges
 * the Workspace is scrolled or the input bar or category bar is focused. The listener keeps the
 * icon's ItemInfo for its cell position, plus a flag that carries the long-click state from key
 * down to key up.
 */
package com.evrebex.launcher;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class IconKeyEventListener implements View.OnKeyListener {
	/**
	 * Set by a long click so the matching release does not also count as a click; that release
	 * clears it.
	 */
	private boolean mIsLongClick;
	ItemInfo mInfo;

	public IconKeyEventListener(ItemInfo info) {
		super();
		mInfo = info;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Repeat count 5 is reached exactly once per hold, so the pick-up fires once; it
				// is skipped while the grid is already moving a cell.
				if (event.getRepeatCount() == 5 && !((CellLayout) v.getParent()).isChangingCellLocation()) {
					mIsLongClick = true;
					int vCellX = mInfo.cellX;
					int vCellY = mInfo.cellY;
					CellLayout cl = ((CellLayout) v.getParent());
					// The grid looks children up by cell X and Y joined as text, so cell (1,2) has
					// the key "12".
					int index = cl.getCellIndexHashMap().get(vCellX + "" + vCellY);
					cl.handleLongClick(v, index);
					// A pick-up that hands focus to a copy sends the release to the copy.
					mIsLongClick = v.hasFocus();
				}
				// Every centre or Enter down event is consumed here and never reaches
				// handleIconKeyEvent.
				return true;
			}

		}

		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// A release clicks only if no long click preceded it and no drag is running;
				// otherwise it just clears the flag.
				if (!mIsLongClick && !((CellLayout) v.getParent()).isDraging()) {
					v.performClick();
				} else {
					mIsLongClick = false;
				}
				break;
			}
		}

		// Centre and Enter releases reach this too, as do all events of every other key.
		return handleIconKeyEvent(v, keyCode, event);
	}

	public boolean handleIconKeyEvent(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Any action other than ACTION_UP, such as a multiple-event, is treated as a press.
		boolean down = event.getAction() != KeyEvent.ACTION_UP;

		CellLayout cl = (CellLayout) v.getParent();
		// While dragging, every key goes to the grid's own handlers and is consumed, so focus does
		// not move here.
		if (cl.isDraging()) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				((CellLayout) v.getParent()).onKeyDown(keyCode, event);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				((CellLayout) v.getParent()).onKeyUp(keyCode, event);
			}
			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT: {
			if (down) {
				View nearestIcon = findNearestIcon(v, 'l');
				if (nearestIcon != null) {
					nearestIcon.requestFocus();
				} else {

					CellLayout cellLayout = (CellLayout) v.getParent();
					Workspace workspace = (Workspace) cellLayout.getParent();
					int screen = workspace.indexOfChild(cellLayout);

					// Screen index 1 is treated as the leftmost page, so from it the workspace
					// scrolls left without checking a neighbour page.
					if (screen != 1) {

						ViewGroup nextScreenVG = (ViewGroup) workspace.getChildAt(screen - 1);
						boolean needToMove = true;

						int childCount = nextScreenVG.getChildCount();

						// The neighbour page counts as empty only if none of its children is
						// visible. An empty page is scrolled to and entered, while a page with
						// visible children leaves the key to the view's default handling.
						for (int j = 0; j < childCount; j++) {
							View view = nextScreenVG.getChildAt(j);
							int visible = view.getVisibility();

							if (visible == View.VISIBLE) {
								needToMove = false;
								break;
							}
						}

						if (needToMove) {
							workspace.scrollLeft();
							workspace.enterTargetPage(v, View.FOCUS_LEFT);
						} else {
							consumed = v.onKeyDown(keyCode, event);
							return consumed;
						}

					} else {
						workspace.scrollLeft();
						workspace.enterTargetPage(v, View.FOCUS_LEFT);
					}
				}
			}
		}
			// Left key events that were not handed to the view's onKeyDown are consumed, whether
			// they are presses or releases.
			consumed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (down) {
				View nearestIcon = findNearestIcon(v, 'r');
				if (nearestIcon != null) {
					nearestIcon.requestFocus();
				} else {

					CellLayout cellLayout = (CellLayout) v.getParent();

					Workspace workspace = (Workspace) cellLayout.getParent();
					int screen = workspace.indexOfChild(cellLayout);

					// getChildCount() - 2 is treated as the rightmost page, mirroring index 1 on
					// the left.
					if (screen != workspace.getChildCount() - 2) {

						ViewGroup nextScreenVG = (ViewGroup) workspace.getChildAt(screen + 1);
						boolean needToMove = true;

						int childCount = nextScreenVG.getChildCount();

						for (int j = 0; j < childCount; j++) {
							View view = nextScreenVG.getChildAt(j);
							int visible = view.getVisibility();

							if (visible == View.VISIBLE) {
								needToMove = false;
								break;
							}
						}

						if (needToMove) {
							workspace.scrollRight();
							workspace.enterTargetPage(v, View.FOCUS_RIGHT);
						} else {
							consumed = v.onKeyDown(keyCode, event);
							return consumed;
						}

					} else {
						workspace.scrollRight();
						workspace.enterTargetPage(v, View.FOCUS_RIGHT);
					}
				}
			}
			consumed = true;
			// Right returns directly rather than breaking; the result matches the other arrow
			// keys.
			return consumed;

		case KeyEvent.KEYCODE_DPAD_UP:
			if (down) {
				View nearestIcon = findNearestIcon(v, 'u');
				if (nearestIcon != null) {
					nearestIcon.requestFocus();
				} else {
					CellLayout cellLayout = (CellLayout) v.getParent();
					// Past the top row, only the bookmarks screen moves focus, to its input bar;
					// on other screens the key is consumed with no focus change.
					if (cellLayout.getScreen() == CellLayout.SCREEN_BOOKMARKS) {
						((CellLayout) v.getParent()).getInputBar().requestFocus();
					}
				}
			}
			consumed = true;
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (down) {
				View nearestIcon = findNearestIcon(v, 'd');
				if (nearestIcon != null) {
					nearestIcon.requestFocus();
				} else {
					CellLayout cellLayout = (CellLayout) v.getParent();
					Workspace workspace = (Workspace) cellLayout.getParent();
					AppCategoryBar appCategoryBar = workspace.getAppCategoryBar();
					if (appCategoryBar != null) {
						// Before focus moves down to the category bar, the highlight on this grid
						// and on the other grid of the same screen is stopped and hidden, so
						// neither grid still shows one.
						cellLayout.getCellFocusedImageView().clearAnimation();
						cellLayout.getCellFocusedImageView().setVisibility(View.INVISIBLE);

						CellLayout theOtherCellLayout = workspace.getCellLayoutByScreen(cellLayout.getScreen(),
								cellLayout);
						if (theOtherCellLayout != null) {
							theOtherCellLayout.getCellFocusedImageView().clearAnimation();
							theOtherCellLayout.getCellFocusedImageView().setVisibility(View.INVISIBLE);
						}
						appCategoryBar.requestFocus();
					}
				}
			}
			consumed = true;
			break;

		case KeyEvent.KEYCODE_PAGE_UP:
			// Paging, home and end keys are swallowed so they do nothing on an icon.
			consumed = true;
			break;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			consumed = true;
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			consumed = true;
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			consumed = true;
			break;
		}

		return consumed;
	}

	public View findNearestIcon(View v, char direction) {
		
		View nearestIcon = null;
		CellLayout cellLayout = (CellLayout) v.getParent();
		List<ItemInfo> list = cellLayout.getCellList();

		/* The number of cells */
		int listSize = list.size();
		int nearIndex = -1;
		// The minima start at the grid's column and row counts, above any real offset, so the
		// first off-line candidate always beats them.
		int minOffset = cellLayout.getContainerNumX();
		int minAlignOffset = cellLayout.getContainerNumY();

		boolean findAll = false;

		int currCellX = mInfo.cellX;
		int currCellY = mInfo.cellY;
		// This is the icon's own list index; it is excluded from the candidates, and list index 0
		// is never examined.
		int currIndex = cellLayout.getCellIndexHashMap().get(currCellX + "" + currCellY);

		ItemInfo iteminfo = list.get(currIndex);
		if (null != iteminfo) {
			int cellX = iteminfo.cellX;
			int cellY = iteminfo.cellY;
			int lastMatchCellY;
			int lastMatchCellX;
			int lastInLineMatchCellX;

			// Scan row by row (or column by column) away from the current icon;
			// a direct neighbour in the same column (or row) ends the search.
			switch (direction) {
			// Going up, the rows above are scanned nearest first, and a direct neighbour one row
			// up wins at once. Because lastMatchCellY only accepts rows at or below the current
			// match, the nearest row holding any icon decides. Within that row, the smallest
			// column offset wins and ties go left: from (2,3), icons at (0,2) and (4,2) both sit 2
			// away, so (0,2) is chosen.
			case 'u':
				lastMatchCellY = -1;
				while (!findAll && cellY > 0) {
					--cellY;
					for (int i = 1; i < listSize; i++) {
						ItemInfo info = list.get(i);
						if (null != info && cellY == info.cellY && i != currIndex) {
							int offsetX = info.cellX - cellX;
							if (0 == offsetX) {
								if (cellY == iteminfo.cellY - 1) {
									nearIndex = i;
									findAll = true;
									break;
								}
								if (lastMatchCellY <= info.cellY) {
									lastMatchCellY = info.cellY;
									nearIndex = i;
									minOffset = 0;
								}
							} else if (Math.abs(offsetX) < minOffset) {
								minOffset = Math.abs(offsetX);
								if (lastMatchCellY <= info.cellY) {
									lastMatchCellY = info.cellY;
									nearIndex = i;
								}
							} else if (Math.abs(offsetX) == minOffset && offsetX < 0
									&& lastMatchCellY <= info.cellY) {
								nearIndex = i;
								lastMatchCellY = info.cellY;
							}
						}
					}
				}

				break;

			// Going down mirrors up, scanning the rows below nearest first down to getMaxCellY();
			// again the nearest row decides and column ties go left.
			case 'd':
				lastMatchCellY = cellLayout.getMaxCellY() + 1;
				while (!findAll && cellY < cellLayout.getMaxCellY()) {
					++cellY;
					for (int i = 1; i < listSize; i++) {
						ItemInfo info = list.get(i);
						if (null != info && cellY == info.cellY && i != currIndex) {
							int offsetX = info.cellX - cellX;
							if (0 == offsetX) {
								if (cellY == iteminfo.cellY + 1) {
									nearIndex = i;
									findAll = true;
									break;
								}
								if (lastMatchCellY >= info.cellY) {
									lastMatchCellY = info.cellY;
									nearIndex = i;
									minOffset = 0;
								}
							} else if (Math.abs(offsetX) < minOffset) {
								minOffset = Math.abs(offsetX);
								if (lastMatchCellY >= info.cellY) {
									nearIndex = i;
									lastMatchCellY = info.cellY;
								}
							} else if (Math.abs(offsetX) == minOffset && offsetX < 0
									&& lastMatchCellY >= info.cellY) {
								lastMatchCellY = info.cellY;
								nearIndex = i;
							}
						}
					}
				}

				break;

			// Right keeps separate trackers for same-row and other-row matches, so a same-row icon
			// further right can replace a nearer one in another row. From (0,1), an icon at (1,0)
			// is found first but one at (2,1) then wins; ties between rows go to the upper one.
			case 'r':
				lastMatchCellX = cellLayout.getContainerNumX();
				lastInLineMatchCellX = cellLayout.getContainerNumX();
				while (!findAll && cellX < (cellLayout.getContainerNumX() - 1)) {
					++cellX;
					for (int i = 1; i < listSize; i++) {
						ItemInfo info = list.get(i);
						if (null != info && cellX == info.cellX && i != currIndex) {
							int offsetY = info.cellY - cellY;
							if (0 == offsetY) {
								if (cellX == iteminfo.cellX + 1) {
									nearIndex = i;
									findAll = true;
									break;
								}
								if (lastInLineMatchCellX >= info.cellX) {
									nearIndex = i;
									lastInLineMatchCellX = info.cellX;
									minAlignOffset = 0;
								}
							} else if (Math.abs(offsetY) < minAlignOffset) {
								minAlignOffset = Math.abs(offsetY);
								if (lastMatchCellX >= info.cellX) {
									nearIndex = i;
									lastMatchCellX = info.cellX;
								}
							} else if (Math.abs(offsetY) == minAlignOffset && offsetY < 0
									&& lastMatchCellX >= info.cellX) {
								nearIndex = i;
								lastMatchCellX = info.cellX;
							}
						}
					}
				}

				break;

			// Left mirrors right, scanning columns leftward to 0, with the same preference for
			// icons in the current row and the same upward tie-break.
			case 'l':
				lastMatchCellX = -1;
				lastInLineMatchCellX = -1;
				while (!findAll && cellX > 0) {
					--cellX;
					for (int i = 1; i < listSize; i++) {
						ItemInfo info = list.get(i);
						if (null != info && cellX == info.cellX && i != currIndex) {
							int offsetY = info.cellY - cellY;
							if (0 == offsetY) {
								if (cellX == iteminfo.cellX - 1) {
									nearIndex = i;
									findAll = true;
									break;
								}
								if (lastInLineMatchCellX <= info.cellX) {
									lastInLineMatchCellX = info.cellX;
									nearIndex = i;
									minAlignOffset = 0;
								}
							} else if (Math.abs(offsetY) < minAlignOffset) {
								minAlignOffset = Math.abs(offsetY);
								if (lastMatchCellX <= info.cellX) {
									nearIndex = i;
									lastMatchCellX = info.cellX;
								}
							} else if (Math.abs(offsetY) == minAlignOffset && offsetY < 0
									&& lastMatchCellX <= info.cellX) {
								nearIndex = i;
								lastMatchCellX = info.cellX;
							}
						}
					}
				}

				break;
			}
		}

		if (nearIndex != -1) {
			// The list index is used as a child index, so this relies on the cell list and the
			// grid's children sharing one order.
			nearestIcon = cellLayout.getChildAt(nearIndex);
		}
		return nearestIcon;
	}
}
