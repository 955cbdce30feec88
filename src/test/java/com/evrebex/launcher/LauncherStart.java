package com.evrebex.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the launcher as the system starts HOME on a 1280x720 TV box, with a few
 * apps and bookmarks, and writes a picture of its window to target/launcher.png.
 * Run with: mvn -B test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
	@Test
	public void start() throws Exception {
		Launch.prepare();
		Launch.installApp("com.example.tv.player", "Player");
		Launch.installApp("com.example.tv.weather", "Weather");
		Launch.installApp("com.example.tv.games", "Games");
		Launch.addBookmark("Example", "http://www.example.com/");
		Launch.addBookmark("News", "http://news.example.org/");
		CVTLauncher launcher = Launch.start().get();
		View decor = launcher.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/launcher.png");
	}
}
