/*
 * LinearLayout holding a QueryTextView and a go image, built from the website_input layout. After
 * inflation binds the two children, setWebsiteInputListener wires the go click to a button search,
 * the Enter key to the go click, and loss of field focus to hiding the soft keyboard.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class WebsiteInputBar extends LinearLayout {
    private Context mContext;
    private ImageView mGo;
    private QueryTextView mWebUrl;

    public WebsiteInputBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;      
    }

    public WebsiteInputBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebsiteInputBar(Context context) {
        this(context, null);
    }

    static WebsiteInputBar fromXml(Context context) {
          // The layout's root element must be a WebsiteInputBar, or the cast fails; inflating with
          // a null parent leaves its layout params unset.
          return (WebsiteInputBar) LayoutInflater.from(context).inflate(
                  R.layout.website_input, null);
    }
    
    @Override
    protected void onFinishInflate() {
        // Children exist only once inflation is done, so lookups happen here rather than in the
        // constructors.
        mWebUrl =(QueryTextView)findViewById(R.id.web_address);
        mGo = (ImageView)findViewById(R.id.go);
    }
    
    /**
     * Call after inflation; before onFinishInflate, mGo and mWebUrl are null.
     */
    public void setWebsiteInputListener(){
        mGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mWebUrl.onSearchClicked(QueryTextView.SEARCH_METHOD_BUTTON);
            }
        });
        
        mWebUrl.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result=false;
                // ENTER's release is routed through the go button, so key and click take the same
                // path, once per press. Returning true keeps the release from the text field.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                    mGo.performClick();
                    result=true;
                }
                return result;
            }
        });
        
        mWebUrl.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss acts; focus gain leaves the keyboard as the system shows it.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mWebUrl.getWindowToken(), 0);
                }
            }
        });
    }
}
