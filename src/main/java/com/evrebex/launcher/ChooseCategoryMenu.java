/*
 * Shows a popup menu with a title, a screen label and a list whose adapter the caller provides.
 * Its width is fixed at 400 pixels. MENU or BACK pressed while the list has focus closes the
 * popup.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

public class ChooseCategoryMenu extends PopupWindow{
	private Context mContext;
	private TextView mTitleTextView;
	private TextView mScreenTextView;
	private ListView mContentListView;
	private View mLayout;
	private SimpleAdapter mContentAdapter;
	/**
	 * Consumes MENU and BACK only while showing, and dismisses. Any other key returns false and
	 * passes on.
	 */
	private View.OnKeyListener mOnKeyListener=new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = true;
			if(keyCode==KeyEvent.KEYCODE_MENU&& isShowing()) {
				dismiss();
			}
			else if(keyCode==KeyEvent.KEYCODE_BACK&&isShowing()) {
				dismiss();
			} else {
				result = false;
			}
			return result;
		}
	};
	public ChooseCategoryMenu(Context context) {
		super(context);
		mContext=context;
		mLayout=LayoutInflater.from(mContext).inflate(R.layout.popup_menu, null);
		mContentListView=(ListView)mLayout.findViewById(R.id.content_listview);
		mTitleTextView=(TextView)mLayout.findViewById(R.id.title_textview);
		mScreenTextView=(TextView)mLayout.findViewById(R.id.screen_num);
		setContentView(mLayout);

		setWidth(400);
		setBackgroundDrawable(null);
		setAnimationStyle(R.style.PopupAnimation);
		update();
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setViewOnKeyListener();
	}

	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}

	/**
	 * Must be called before getMenuHeight, which reads this adapter's count.
	 */
	public void setContentListView(SimpleAdapter adapter) {
		mContentListView.setAdapter(adapter);
		mContentAdapter = adapter;
	}

	/**
	 * Uses fixed pixel amounts, 50 per row plus 65. For example, three rows give 215.
	 */
	public int getMenuHeight() {
		return mContentAdapter.getCount()*50+60+5;
	}

	public ListView getContentListView(){
		return mContentListView;
	}
	private void setViewOnKeyListener(){
		mContentListView.setOnKeyListener(mOnKeyListener);
	}
}
