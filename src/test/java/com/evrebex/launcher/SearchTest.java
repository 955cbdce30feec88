/*
 * Tests the address field on the bookmarks page. Text that reads as an address is opened in the
 * browser with ACTION_VIEW, other text starts GoogleSearch with the query, and GoogleSearch opens
 * a Google results page and finishes. setUp starts the launcher and takes the field from the input
 * bar of the page at workspace index 1; ScreensTest.nextStarted reads the started intents in
 * order.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The address bar on the bookmarks page and the search it hands text to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class SearchTest {
	private CVTLauncher mLauncher;
	private QueryTextView mField;

	@Before
	public void setUp() {
		mLauncher = Launch.start().get();
		Workspace workspace = (Workspace) mLauncher.findViewById(R.id.workspace);
		WebsiteInputBar bar = workspace.getPageAt(1).getInputBar();
		mField = (QueryTextView) bar.findViewById(R.id.web_address);
	}

	/**
	 * OK on the remote, as the field gets it.
	 */
	private void pressOk(String text) {
		// The key pair goes straight to the field rather than through the window, so only the
		// field's own handling of Enter is tested.
		mField.setText(text);
		mField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		mField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static GoogleSearch search(Intent intent) {
		// setup runs GoogleSearch through its start-up lifecycle, so it has handled the query
		// intent by the time it is returned.
		return Robolectric.buildActivity(GoogleSearch.class, intent).setup().get();
	}

	@Test
	public void okSendsAddressesToTheBrowserAndOtherTextToTheSearchPage() {
		pressOk("www.example.com");
		Intent browse = ScreensTest.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://www.example.com/"), browse.getData());
		// One OK press starts exactly one activity.
		assertNull(ScreensTest.nextStarted());

		mField.setText("evening news");
		// The go button hands the text on the same way OK does.
		mLauncher.findViewById(R.id.go).performClick();
		Intent query = ScreensTest.nextStarted();
		assertEquals(new ComponentName(mLauncher, GoogleSearch.class), query.getComponent());
		assertEquals("evening news", query.getStringExtra(SearchManager.QUERY));

		GoogleSearch search = search(query);
		Intent page = ScreensTest.nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Spaces in the query become "+" in the q parameter.
		assertEquals(Uri.parse("https://www.google.com/search?q=evening+news"), page.getData());
		assertTrue(search.isFinishing());
	}

	@Test
	public void blankInputDoesNothing() {
		// Spaces and a tab count as blank, so neither OK nor go starts anything.
		pressOk(" \t ");
		mLauncher.findViewById(R.id.go).performClick();
		assertNull(ScreensTest.nextStarted());
		// onSearchClicked with the button method reports false when the field holds only blanks.
		assertFalse(mField.onSearchClicked(QueryTextView.SEARCH_METHOD_BUTTON));
	}
}
