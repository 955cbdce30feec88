/*
 * Shows a popup for editing a category: a title, a name field, a list of five thumbnail images
 * each with a radio button, and confirm and cancel buttons. The list is backed by a SimpleAdapter
 * over maps that hold each thumbnail id and its checked flag, and mCheckIndex tracks the chosen
 * row as clicks or initAdapter(categoryBar) change it. checkShow refuses categories of type 0 and
 * otherwise fills the name field. initAdapter(categoryBar) preselects the image that matches the
 * centred category. Once setButtonClickListener is called, confirm maps the chosen thumbnail to
 * its full-size drawable and passes it with the name to the category bar.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditCategoryMenu extends PopupWindow 
{
	private Context mContext;  
	private View mLayout;
	private TextView mTitleTextView;
	private ListView mContentListView;
	
	private EditText mNameEditText;
	private Button mConfirmButton;
	private Button mCancelButton;
	
	private int mMenuItemHeight;
	private int mMenuOffset;
	private int mMenuWidth;
	
	private int mCheckIndex;
	
	List<HashMap<String, Object>> mMenuList=new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mContentAdapter;
	int[] mImageItems;
	
	/**
	 * Maps each thumbnail id in mImageItems to the full-size drawable stored on a category; both
	 * the preselection lookup and confirm go through this map.
	 */
	private Map mCategoryMap = new HashMap<Integer, Integer>(){
		{
			put(R.drawable.thumb_new_category_1, R.drawable.new_category_1);
			put(R.drawable.thumb_new_category_2, R.drawable.new_category_2);
			put(R.drawable.thumb_new_category_3, R.drawable.new_category_3);
			put(R.drawable.thumb_new_category_4, R.drawable.new_category_4);
			put(R.drawable.thumb_new_category_5, R.drawable.new_category_5);
		}
	};
	
	/**
	 * 监听事件
	 */
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() 
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{
			// Menu and back only close a popup that is showing. Any other key, or any key while
			// hidden, is returned unhandled.
			boolean handle = false;
			if(keyCode==KeyEvent.KEYCODE_MENU)
			{
				if(isShowing())
				{
					dismiss();
					handle=true;
				}
			}
			else if(keyCode ==KeyEvent.KEYCODE_BACK) 
			{
				if(isShowing())
				{
					dismiss();
					handle=true;
				}
			}
			return handle;
		}
	};
	
	/**
	 * 构造函数
	 * @param context
	 */
	public EditCategoryMenu(Context context) 
	{
		super(context);
		
		mContext = context;
		// Row 0 is the default choice, matching the single checked flag set by initAdapter().
		mCheckIndex = 0;
		
		mLayout = LayoutInflater.from(mContext).inflate(R.layout.add_category_menu, null);  
		
		mContentListView = (ListView) mLayout.findViewById(R.id.content_listview);
		mTitleTextView = (TextView) mLayout.findViewById(R.id.title_textview);
		mTitleTextView.setText(R.string.title_edit_category);
		mNameEditText = (EditText) mLayout.findViewById(R.id.name_edittext);
		mConfirmButton = (Button) mLayout.findViewById(R.id.confirm_button);
		mCancelButton = (Button) mLayout.findViewById(R.id.cancel_button);
		
		Resources res = context.getResources();
		mMenuItemHeight = res.getDimensionPixelSize(R.dimen.menu_item_height);
		mMenuOffset=res.getDimensionPixelSize(R.dimen.add_category_menu_offset);
		mMenuWidth=res.getDimensionPixelSize(R.dimen.menu_width);
		
		// 设置弹出窗体的View
        this.setContentView(mLayout); 
        // 设置弹出窗体的宽度
        this.setWidth(mMenuWidth); 
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.menu_background));  
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.PopupAnimation);
        this.update();
        this.setFocusable(true);
        // 设置弹出窗体可触  
        this.setTouchable(true);  
        // 设置弹出窗体可点击  
        this.setOutsideTouchable(true);  
        
        // This order fixes the row positions: mCheckIndex indexes this array and the list rows
        // alike.
        mImageItems = new int[]{R.drawable.thumb_new_category_1, R.drawable.thumb_new_category_2, R.drawable.thumb_new_category_3, R.drawable.thumb_new_category_4, R.drawable.thumb_new_category_5}; 
        
        initAdapter();
        
        mContentListView.setAdapter(mContentAdapter);
        setListOnItemClickListener();
        
        setViewOnKeyListener();
	}
	
	/**
	 * 设置标题
	 * @param title 标题内容
	 */
	public void setTitle(String title)
	{
		mTitleTextView.setText(title);
	}
	
	/**
	 * 设置选项列表适配器
	 * @param adapter SimpleAdapter对象
	 */
	public void setContentListView(SimpleAdapter adapter)
	{
		mContentListView.setAdapter(adapter);
		this.mContentAdapter=adapter;
	}
	
	/**
	 * 获取菜单高度
	 * @return 菜单高度
	 */
	public int getMenuHeight()
	{
		// One item height per adapter row plus a fixed offset. With five rows of 60 px and an
		// offset of 200 px, the result is 500 px.
		return (mContentAdapter.getCount()*mMenuItemHeight + mMenuOffset);
	}
	
	/**
	 * 获取菜单选项列表
	 * @return 菜单选项列表
	 */
	public ListView getContentListView()
	{
		return mContentListView;
	}
	
	/**
	 * 初始化添加分类目录菜单选项适配器
	 */
	private void initAdapter() 
	{
		String[] from = new String[] { "img", "check" }; 
		int[] to = new int[] {R.id.item_imageview,R.id.image_radiobutton};
		// Only the first of the five rows starts checked.
		boolean[] checkItems = new boolean[5];
		checkItems[0] = true;
		// The list object is reused, so old rows are cleared before rebuilding.
		if(mMenuList.size() > 0)
			mMenuList.clear();
		for (int i = 0; i < mImageItems.length; i++) 
		{ 
			HashMap<String, Object> map = new HashMap<String, Object>(); 
			map.put("img", mImageItems[i]); 
			map.put("check", checkItems[i]);
			mMenuList.add(map); 
		}
		mContentAdapter=new SimpleAdapter(mContext, mMenuList,
				 R.layout.image_menu_item, from, to);
	}
	
	/**
	 * 初始化添加分类目录菜单选项适配器
	 */
	public void initAdapter(AppCategoryBar categoryBar) 
	{
		//获取当前处于屏幕中心的Item
		int centerIndex = categoryBar.getItemNearestToCenterOfScreen();
		AppCategoryItem item = (AppCategoryItem)categoryBar.getChildAt(centerIndex);
		AppCategoryInfo categoryInfo = item.getCategoryInfo();
		
		int imageNum = 0;
		int iconId = categoryInfo.iconId;
		// Each thumbnail is mapped to its full-size drawable and compared with the category's
		// iconId. If none matches, row 0 stays selected.
		for(int i=0; i<mImageItems.length; i++)
		{
			if((Integer)mCategoryMap.get(mImageItems[i])==iconId)
			{
				imageNum = i;
				break;
			}
		}
		
		String[] from = new String[] { "img", "check" }; 
		int[] to = new int[] {R.id.item_imageview,R.id.image_radiobutton};
		boolean[] checkItems = new boolean[5];
		// Exactly one row, imageNum, gets a checked flag.
		for(int i=0; i<5; i++)
		{
			if(i==imageNum)
			{
				checkItems[i]=true;
			}
			else
			{
				checkItems[i]=false;
			}
		}
		
		if(mMenuList.size() > 0)
		{
			mMenuList.clear();
		}
			
		for (int i = 0; i < mImageItems.length; i++) 
		{ 
			HashMap<String, Object> map = new HashMap<String, Object>(); 
			map.put("img", mImageItems[i]); 
			map.put("check", checkItems[i]);
			mMenuList.add(map); 
		}
		mContentAdapter=new SimpleAdapter(mContext, mMenuList,
				 R.layout.image_menu_item, from, to);
		 // The selection index and the fresh adapter are set together, so confirm uses the row
		 // shown as checked.
		 mCheckIndex = imageNum;
		 mContentListView.setAdapter(mContentAdapter);
	}
	
	/**
	 * 设置初始焦点
	 */
	public void setInitFocus()
	{
		mNameEditText.requestFocus();
	}
	
	/**
	 * 设置选项项监听事件
	 */
	public void setListOnItemClickListener() 
	{
		mContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3)
			{
				 // Records the clicked position and checks only that row's radio button, walking
				 // the list's child views.
				 mCheckIndex = position;
				 int count = parent.getCount();
				 for(int i=0; i<count; i++)
				 {
					 RadioButton radioButton = (RadioButton)parent.getChildAt(i).findViewById(R.id.image_radiobutton);
					 if(i==position)
					 {
						 radioButton.setChecked(true);
					 }
					 else
					 {
						 radioButton.setChecked(false);
					 }
				 }
			}
		});
	}
	
	/**
	 * 初始化添加分类目录菜单
	 */
	public void initAddCategoryMenu() 
	{
		// Resets the choice to row 0 and sets each row's radio button to match, getting each row
		// view through the adapter.
		mCheckIndex=0;
		int count =  mContentListView.getCount();
		Log.i("AddCategoryMenu", "count = "+ count);
		for(int i=0; i<count; i++)
		{
			View childView = mContentListView.getChildAt(i);
			RadioButton radioButton = (RadioButton)mContentAdapter.getView(i, childView, mContentListView).findViewById(R.id.image_radiobutton);
			if(i==mCheckIndex)
			{
				radioButton.setChecked(true);
			}
			else
			{
				radioButton.setChecked(false);
			}
			mContentAdapter.notifyDataSetChanged();
			this.update();
		}
	}
	
	/**
	 * 设置编辑分类确定按钮、取消按钮监听事件
	 */
	public void setButtonClickListener(final AppCategoryBar categoryBar)
	{
		mConfirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				Resources res = mContext.getResources();
				String nameStr = mNameEditText.getText().toString();
				
				// The checked thumbnail is read when confirm is pressed and converted through
				// mCategoryMap into the drawable id passed to updateCategory.
				int imgId = mImageItems[mCheckIndex];
				
				// Empty or whitespace-only names fall back to the default name string; other names
				// are trimmed, so "  Games " is saved as "Games".
				if(nameStr==null || nameStr.trim().equals(""))
				{
					nameStr=res.getString(R.string.default_name);
				}
				nameStr=nameStr.trim();
				categoryBar.updateCategory(nameStr, (Integer)mCategoryMap.get(imgId));
				EditCategoryMenu.this.dismiss();
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				EditCategoryMenu.this.dismiss();
			}
		});
	}
	
	public void initEditText(String name)
	{
		mNameEditText.setText(name);
	}
	
	public boolean checkShow(AppCategoryBar categoryBar)
	{
		boolean ret = false;
		Resources res = mContext.getResources();
		
		//获取当前处于屏幕中心的Item
		int centerIndex = categoryBar.getItemNearestToCenterOfScreen();
		AppCategoryItem item = (AppCategoryItem)categoryBar.getChildAt(centerIndex);
		AppCategoryInfo categoryInfo = item.getCategoryInfo();
		// Type 0 categories cannot be edited: a short toast is shown and false is returned.
		if(categoryInfo.categoryType == 0)
		{
			Toast.makeText(mContext, res.getString(R.string.forbid_edit), Toast.LENGTH_SHORT).show();
		}
		else
		{
			String name = categoryInfo.title.toString();
			//设置Item文本名称
			initEditText(name);
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * 设置监听事件
	 */
	private void setViewOnKeyListener()
	{
		// The same key listener is set on all four focusable views, so menu or back closes the
		// popup wherever focus is.
		mContentListView.setOnKeyListener(mOnKeyListener);
		mNameEditText.setOnKeyListener(mOnKeyListener);
		mConfirmButton.setOnKeyListener(mOnKeyListener);
		mCancelButton.setOnKeyListener(mOnKeyListener);
	}
}
