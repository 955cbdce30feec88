package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.evrebex.launcher.stubs.BrowserBookmarksProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LaunchTest {
	@Test
	public void launches() {
		CVTLauncher launcher = Launch.start().get();
		Workspace ws = (Workspace) launcher.findViewById(R.id.workspace);
		AppCategoryBar bar = (AppCategoryBar) launcher.findViewById(R.id.categorybar);
		System.out.println("children " + ws.getChildCount() + " bar " + bar.getChildCount() + " screen " + ws.getCurrentScreen() + " scroll " + ws.getScrollX() + " bar " + bar.getScrollX());
		assertEquals(2, ws.getCurrentScreen());
	}
}
