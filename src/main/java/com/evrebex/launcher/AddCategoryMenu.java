/*
 * Shows a popup where the user names a new category and picks one of five thumbnail icons, then
 * creates that category and a matching workspace screen. The constructor inflates the layout,
 * sizes the popup from dimension resources, builds the thumbnail list and attaches the key and
 * row-click listeners. The confirm and cancel buttons only act once setButtonClickListener has
 * supplied the category bar and workspace. The chosen row is kept in mCheckIndex: row clicks set
 * it, initAddCategoryMenu resets it to 0, and confirm reads it.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddCategoryMenu extends PopupWindow{
	private Context mContext;
	private TextView mTitleTextView;
	private ListView mContentListView;
	private EditText mNameEditText;
	private Button mConfirmButton;
	private Button mCancelButton;

	private int mMenuItemHeight;
	private int mMenuOffset;
	private int mMenuWidth;
	/**
	 * Index into mImageItems of the selected thumbnail. It starts at 0, so confirming without a
	 * click uses the first icon.
	 */
	private int mCheckIndex;
	private LauncherModel mModel;
	private View mLayout;
	private SimpleAdapter mContentAdapter;
	/**
	 * Rows behind mContentAdapter, one map per thumbnail under the keys "img" and "check".
	 * initAdapter rebuilds it.
	 */
	List<HashMap<String, Object>> mMenuList = new ArrayList<HashMap<String, Object>>();
	// Maps each thumbnail drawable to the full-size category icon
	private Map mCategoryMap = new HashMap<Integer, Integer>() {
        {
            put(R.drawable.thumb_new_category_1,
                    R.drawable.new_category_1);
            put(R.drawable.thumb_new_category_2,
                    R.drawable.new_category_2);
            put(R.drawable.thumb_new_category_3,
                    R.drawable.new_category_3);
            put(R.drawable.thumb_new_category_4,
                    R.drawable.new_category_4);
            put(R.drawable.thumb_new_category_5,
                    R.drawable.new_category_5);
        }
    };
	
	/**
	 * Consumes MENU and BACK only while the popup is showing, and closes it. Every other key
	 * returns false so the focused view still handles it.
	 */
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = true;
			if(keyCode==KeyEvent.KEYCODE_MENU&& isShowing()) {
				dismiss();
			} else if (keyCode==KeyEvent.KEYCODE_BACK && isShowing()) {
				dismiss();
			} else {
				result = false;
			}
			return result;
		}
	};
	
	public AddCategoryMenu(Context context) {
		super(context);
		mContext = context;
		mCheckIndex = 0;
		mLayout=LayoutInflater.from(mContext).inflate(R.layout.add_category_menu,null);
		mContentListView = (ListView)mLayout.findViewById(R.id.content_listview);
		mTitleTextView=(TextView)mLayout.findViewById(R.id.title_textview);
		mNameEditText=(EditText)mLayout.findViewById(R.id.name_edittext);
		mConfirmButton=(Button)mLayout.findViewById(R.id.confirm_button);
		mCancelButton=(Button)mLayout.findViewById(R.id.cancel_button);
		final LauncherApplication app = (LauncherApplication)
                mContext.getApplicationContext();
		mModel = app.getModel();
		Resources r = context.getResources();
		mMenuItemHeight = r.getDimensionPixelSize(R.dimen.menu_item_height);
		mMenuOffset = r.getDimensionPixelSize(R.dimen.add_category_menu_offset);
		mMenuWidth = r.getDimensionPixelSize(R.dimen.menu_width);
		setContentView(mLayout);

		setWidth(mMenuWidth);
		setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.menu_background));
		setAnimationStyle(R.style.PopupAnimation);
		update();
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setViewOnKeyListener();
		
		// Must be set before initAdapter, which reads its length and entries. The same five ids
		// are the keys of mCategoryMap, which confirm uses to find the full-size icon.
		mImageItems = new int[]{R.drawable.thumb_new_category_1,
				R.drawable.thumb_new_category_2,
				R.drawable.thumb_new_category_3,
				R.drawable.thumb_new_category_4, R.drawable.thumb_new_category_5,};
		initAdapter();
		mContentListView.setAdapter(mContentAdapter);
		setListOnItemClickListener();
	}

	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}

	public void setContentListView(SimpleAdapter adapter) {
		mContentListView.setAdapter(adapter);
		mContentAdapter = adapter;
	}

	/**
	 * Height in pixels is the row count times the item height plus a fixed offset. For example,
	 * five rows of 60 px with a 30 px offset give 330.
	 */
	public int getMenuHeight() {
		return mContentAdapter.getCount()*mMenuItemHeight+mMenuOffset;
	}

	public ListView getContentListView() {
		return mContentListView;
	}

	int mImageItems[];

	/**
	 * SimpleAdapter puts each Integer "img" into item_imageview as a drawable resource and each
	 * Boolean "check" into the radio button's checked state. selector has five slots to match the
	 * five thumbnails, and only slot 0 is true, so the first row starts checked in line with
	 * mCheckIndex.
	 */
	private void initAdapter() {
		String[] from = new String[]{"img", "check"};
		int[] to = new int[]{R.id.item_imageview, R.id.image_radiobutton};
		boolean[] selector = new boolean[5];
		selector[0] = true;

		// Clearing first keeps a repeated call from appending a second set of rows.
		if(mMenuList.size()>0)
			mMenuList.clear();

		for(int index = 0; index < mImageItems.length; index++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", mImageItems[index]);
			map.put("check", selector[index]);
			mMenuList.add(map);
		}
		mContentAdapter = new SimpleAdapter(
				mContext, mMenuList, R.layout.image_menu_item, from, to);
	}

	public void setInitFocus() {
		mNameEditText.requestFocus();
	}

	public void setListOnItemClickListener() {
		mContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				// Remembered for the confirm button, which maps this position to a thumbnail id.
				mCheckIndex = position;
				int count = parent.getCount();
				// Checks the clicked row's radio button and unchecks the rest, so at most one row
				// looks selected.
				for(int i=0; i<count; i++) {
					View v = parent.getChildAt(i);
					RadioButton radioButton = (RadioButton)
					                          v.findViewById(R.id.image_radiobutton);
					if(i == position)
						radioButton.setChecked(true);
					else
						radioButton.setChecked(false);
				}
			}
		});
	}

	/**
	 * Resets the choice to the first thumbnail by rebinding each row and checking only row 0, then
	 * refreshes the adapter and the popup.
	 */
	public void initAddCategoryMenu() {
		mCheckIndex = 0;
		int count = mContentListView.getCount();
		for (int i=0; i<count; i++) {
			View view = mContentListView.getChildAt(i);
			View v = mContentAdapter.getView(i, view, mContentListView);
			RadioButton radioButton = (RadioButton)
					v.findViewById(R.id.image_radiobutton);
			if (i == mCheckIndex)
				radioButton.setChecked(true);
			else
				radioButton.setChecked(false);
			mContentAdapter.notifyDataSetChanged();
			update();
		}
	}

	public void setEditCategoryMenu( final AppCategoryInfo appCategoryInfo ) {

	}

	public void setButtonClickListener( final AppCategoryBar appCategoryBar,
	                                    final Workspace workspace ) {
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Resources res = mContext.getResources();
				String str = mNameEditText.getText().toString();
				int drawableId = mImageItems[mCheckIndex];
				// A blank or whitespace-only name falls back to the default_name string. Otherwise
				// the name is trimmed, so "  Games " becomes "Games".
				if(str == null || str.trim().equals(""))
					str = res.getString(R.string.default_name);
				str = str.trim();
				// The id returned for the new category is passed to addNewScreen, so the category
				// has to be added first.
				int id = appCategoryBar.addCategory(str,
						(Integer)mCategoryMap.get(drawableId));

				workspace.addNewScreen(id);
				dismiss();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void initEditText() {
		mNameEditText.setText("");
	}

	/**
	 * The same listener goes on the list, the name field and both buttons, so MENU or BACK closes
	 * the popup whichever of them has focus.
	 */
	private void setViewOnKeyListener() {
		mContentListView.setOnKeyListener(mOnKeyListener);
		mNameEditText.setOnKeyListener(mOnKeyListener);
		mConfirmButton.setOnKeyListener(mOnKeyListener);
		mCancelButton.setOnKeyListener(mOnKeyListener);
	}
}
