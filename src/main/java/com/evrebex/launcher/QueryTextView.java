/*
 * Text field that turns its content into an activity launch. A keyboard editor action, or an
 * outside call to onSearchClicked, normalizes the text. createSearchIntent then picks a browser
 * view intent when the text matches a web URL pattern, and otherwise an ACTION_SEARCH intent for
 * the GoogleSearch activity. launchIntent starts it from the stored context.
 */
package com.evrebex.launcher;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.CharMatcher;

public class QueryTextView extends EditText implements TextView.OnEditorActionListener{
    private static final String TAG = "QueryTextView";
    private static final boolean DBG=true;
    
    static final int SEARCH_METHOD_BUTTON = 1;
    static final int SEARCH_METHOD_KEYBOARD = 2;
    private Context mContext;
    
    public QueryTextView(Context context) {
        this(context, null);
    }

    public QueryTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }
    
    public QueryTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setOnEditorActionListener(this);
    }
    
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.i(TAG, "onEditorAction actionId = " + actionId +" event = " + event);
        boolean consumed=false;
        // An action with no key event is left unconsumed; a key down is consumed without
        // searching, so only the matching up starts one search.
        if (null != event){
            if (event.getAction() == KeyEvent.ACTION_UP){
                consumed = onSearchClicked(SEARCH_METHOD_KEYBOARD);
            } else {
                consumed = true;
            }
        }
        if (DBG) Log.d(TAG, "onEditorAction consumed="+consumed);
        return consumed;
    }
    
    public boolean onSearchClicked(int method) {
        // Collapses each whitespace run to one space and trims the ends, so "  foo   bar " becomes
        // "foo bar".
        String query = CharMatcher.WHITESPACE.trimAndCollapseFrom(getText().toString(), ' ');
        if (DBG) Log.d(TAG, "Search clicked, query = "+query);
        boolean result = false;

        // Text that is empty after trimming returns false, so the editor action is not consumed.
        if (TextUtils.getTrimmedLength(query) == 0) {
            // Nothing to search for.  Do nothing.
        } else {
            startSearch(query);
            result = true;
        }
        return result;
    }

    protected void launchIntent(Intent intent) {
        if (DBG) Log.d(TAG, "launchIntent " + intent);
        if (intent != null) {
            try {
                // A failed start, such as no matching activity, throws a RuntimeException that is
                // logged rather than passed to the caller.
                mContext.startActivity(intent);
            } catch (RuntimeException ex) {
                Log.e(TAG, "Failed to start " + intent.toUri(0), ex);
            }
        }
    }
    
    private boolean isUrl(String query){
        return Patterns.WEB_URL.matcher(query).matches();
    }
    
    protected void startSearch(String query) {
        Intent intent = createSearchIntent(query);
        launchIntent(intent);
    }

    public Intent createSearchIntent(String query) {
        Intent intent;
        // A query with a space such as "foo bar" fails the URL pattern and goes to search, while
        // "example.com" matches and is browsed.
        if (isUrl(query)){
            intent = createBrowseIntent(query);
        } else {
            intent = createGoogleSearchIntent(query);
        }
        return intent;
    }
    
    private Intent createBrowseIntent(String query){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK lets the start succeed when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // guessUrl fills in a scheme when the text has none, so bare host names become parseable
        // URIs.
        String guessUrl= URLUtil.guessUrl(query);
        intent.setData(Uri.parse(guessUrl));
        return intent;
    }

    private Intent createGoogleSearchIntent(String query){
        ComponentName cn = new ComponentName(mContext, GoogleSearch.class);
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setComponent(cn);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The query goes in both extras, so the receiver can read either key.
        intent.putExtra(SearchManager.USER_QUERY, query);
        intent.putExtra(SearchManager.QUERY, query);
        return intent;
    }
}
