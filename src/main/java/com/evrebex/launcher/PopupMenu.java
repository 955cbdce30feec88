/*
 * Wraps a PopupWindow around an inflated layout holding a title and a list. The constructor fixes
 * width, animation and focus. Callers then supply the title and a SimpleAdapter, and size the
 * window height from getMenuHeight. A key listener on the list closes the window on menu or back.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

public class PopupMenu extends PopupWindow {

    private Context mContext;
    private View mLayout;
    private ListView mContentListView;
    private TextView mTitleTextView;
    private SimpleAdapter mContentAdapter;
    private int mMenuWidth; // 窗口宽度
    private int mMenuOffset; // 窗口列表偏移高度
    private int mMenuItemHeight; // item高度

    public PopupMenu(Context context) {
        super(context);
        mContext = context;
        
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.popup_menu, null);
        mContentListView = (ListView) mLayout.findViewById(R.id.content_listview);
        mTitleTextView = (TextView)mLayout.findViewById(R.id.title_textview);
        
        //获取弹出框相关配置信息
        Resources resource = context.getResources();
        mMenuItemHeight = resource.getDimensionPixelSize(R.dimen.menu_item_height);
        mMenuOffset = resource.getDimensionPixelSize(R.dimen.pop_menu_offset);
        mMenuWidth = resource.getDimensionPixelSize(R.dimen.menu_width);
        
        setContentView(mLayout);
        setWidth(mMenuWidth);
        setBackgroundDrawable(null);
        setAnimationStyle(R.style.PopupAnimation); 
        update();

        // Focusable so the list, and so its key listener, receives menu and back presses while the
        // window is shown.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // mOnKeyListener is already set at this point because instance field initializers run
        // after super() and before the rest of the constructor body.
        setViewOnKeyListener();
        mContentListView.setSelector(R.drawable.menu_selector);
    }
    
    // 设置title
    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void setContentListView(SimpleAdapter simpleAdapter){
        mContentListView.setAdapter(simpleAdapter);
        mContentAdapter = simpleAdapter;
    }
    
    //获取弹出框的高度
    public int getMenuHeight(){
        // Needs setContentListView first, or mContentAdapter is null. Example: 4 items of 48 px
        // plus a 20 px offset give 4*48+20 = 212 px.
        return mContentAdapter.getCount() * mMenuItemHeight + mMenuOffset;
    }
    /**
     * 取得内容列表，如果需要设置内容列表点击事件，请在字功能中，使用此方法设置。
     * @return mContentListView
     */
    public ListView getContentListView() {
        return mContentListView;
    }

    // 设置键盘监听，对menu键和返回键的处理
    private void setViewOnKeyListener() {
        mContentListView.setOnKeyListener(mOnKeyListener);
    }

//    menu键和返回键监听器
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Runs for both the down and the up of a key: the first event dismisses and is
            // consumed, and the second finds the window hidden and falls through to false.
            boolean handled = true;
            if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
                dismiss();
            } else if(keyCode == KeyEvent.KEYCODE_BACK && isShowing()){
                dismiss();
            }else {
                handled = false;
            }
            return handled;
        }
    };
}
