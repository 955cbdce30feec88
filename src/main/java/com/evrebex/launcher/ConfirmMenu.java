/*
 * Shows a popup that asks the user to confirm deleting the category nearest the center of an
 * AppCategoryBar. The caller first uses checkShow to refuse protected categories. It then wires
 * the buttons with setOnButtonClickListener. Confirm deletes the category, deletes the matching
 * workspace screen only if that succeeded, and closes the popup. Cancel and the menu or back keys
 * just close it. Only the width is applied to the popup, and the height dimension is exposed
 * through getMenuHeight for the caller.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

public class ConfirmMenu extends PopupWindow {

	private Context mContext;
	private TextView mTitleTextView;
	private TextView mConfirmTextView;
	private Button mConfirmButton;
	private Button mCancelButton;
	
	private View mLayout;
	
	private int mMenuWidth;
	private int mMenuHeight;
	
	public ConfirmMenu(Context context) {
		mContext = context;
		mLayout = LayoutInflater.from(mContext).inflate(
				 R.layout.confirm_menu, null);
		
		mTitleTextView = (TextView) mLayout.findViewById(R.id.title_textview);
		mConfirmTextView = (TextView) mLayout.findViewById(R.id.confirm_textview);
		mConfirmButton = (Button) mLayout.findViewById(R.id.confirm_button);
		mCancelButton = (Button) mLayout.findViewById(R.id.cancel_button);
		
		Resources res = context.getResources();
		mMenuWidth = res.getDimensionPixelSize(R.dimen.menu_width);
		mMenuHeight = res.getDimensionPixelSize(R.dimen.confirm_menu_height);
		
		setContentView(mLayout);
		setWidth(mMenuWidth);
		setAnimationStyle(R.style.PopupAnimation);
		update();
		// Focusable so the buttons receive key events, which mOnKeyListener turns into dismissals.
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		
		setViewOnKeyListener();
	}
	
	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}
	
	public void setConfirmContent(String confirm) {
		mConfirmTextView.setText(confirm);
	}
	
	public int getMenuHeight() {
		return mMenuHeight;
	}
	
	/**
	 * Must be called before the popup is used, or both buttons do nothing; the popup is dismissed
	 * whether or not deleteCategory returned true.
	 */
	public void setOnButtonClickListener(final AppCategoryBar categoryBar,
			final Workspace workspace) {
		mConfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isDelete = categoryBar.deleteCategory();
				if (isDelete) {
					workspace.deleteScreen();
					Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_SHORT).show();
				}
				dismiss();
			}
			
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
	}
	
	/**
	 * Putting focus on cancel means an immediate OK press closes the popup instead of deleting.
	 */
	public void setInitFocus() {
		mCancelButton.requestFocus();
	}
	
	/**
	 * Reads the category at the index nearest the screen center; type 0 shows a refusal toast and
	 * returns false, and any other type returns true, so a type of 2 would allow deletion.
	 */
	public boolean checkShow(AppCategoryBar categoryBar) {
		boolean canDelete = false;
		Resources res = mContext.getResources();
		int centerIndex = categoryBar.getItemNearestToCenterOfScreen();
		AppCategoryItem item = (AppCategoryItem) categoryBar.getChildAt(centerIndex);
		AppCategoryInfo categoryInfo = item.getCategoryInfo();
		if (categoryInfo.categoryType == 0) {
			Toast.makeText(mContext, res.getString(R.string.forbid_delete), Toast.LENGTH_SHORT).show();
		} else {
			canDelete = true;
		}
		return canDelete;
	}
	
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

		// just when menu open, the key button can used
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The event action isn't checked, so the key-down dismisses and the following key-up
			// finds the popup closed and returns false.
			boolean handled = true;
			if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
				dismiss();
			} else if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
				dismiss();
			} else {
				// Other keys such as D-pad moves stay unhandled so normal focus navigation and
				// clicks keep working.
				handled = false;
			}
			
			return handled;
		}
		
	};
	
	private void setViewOnKeyListener() {
		mConfirmButton.setOnKeyListener(mOnKeyListener);
		mCancelButton.setOnKeyListener(mOnKeyListener);
	}
}
