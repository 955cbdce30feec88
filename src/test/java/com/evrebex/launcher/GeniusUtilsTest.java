/*
 * Checks that GeniusUtils.scaleBitmapFromFile returns a bitmap of exactly the requested width and
 * height.
 */
package com.evrebex.launcher;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Bitmap helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class GeniusUtilsTest {
	@Test
	public void scaleBitmapFromFileScalesTheFileToTheGivenSize() {
		// A 180 x 160 picture.
		Bitmap bitmap = GeniusUtils.scaleBitmapFromFile("src/main/res/drawable-mdpi/focused_bg.png", 90, 40);
		// The 180 x 160 source becomes 90 x 40, so the width is halved and the height quartered:
		// the aspect ratio is not kept.
		assertEquals(90, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
	}
}
