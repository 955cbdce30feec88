/*
 * Turns the query extra into a browser URL by URL-encoding it into a string resource pattern
 * together with the default search domain. It then starts a view intent for that URL in a new
 * task. The activity finishes whether or not the launch worked, logging an encoding failure or a
 * missing browser.
 */
package com.evrebex.launcher;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Opens the web search page for the query it is given in the browser, then finishes.
 */
public class GoogleSearch extends Activity {
	private static final String TAG = "GoogleSearch";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		try {
			String url = getString(R.string.google_search_base_pattern,
					getString(R.string.default_search_domain), URLEncoder.encode(query, "UTF-8"));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Search failed", e);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No browser for the search", e);
		}
		// Reached on success and on both caught failures, so this screen never stays open.
		finish();
	}
}
