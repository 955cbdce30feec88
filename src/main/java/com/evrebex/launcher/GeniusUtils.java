/*
 * Static helpers that convert between dp and pixels using the display density, and decode images
 * from files and streams, either subsampled or rescaled. They also make fixed-size thumbnails from
 * images, video frames and embedded audio art. The class also holds a package-name filter and a
 * set of boolean system-property flags, each with its own default for when the property is not
 * set. The methods keep no state and do not call one another.
 */
package com.evrebex.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.SystemProperties;

import java.io.InputStream;

public class GeniusUtils {

	public static Bitmap getBitmapFromSDCard(String strPath) {
		return BitmapFactory.decodeFile(strPath);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 11 dp at density
		// 1.5 is 16.5, plus 0.5 truncates to 17.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// This is the inverse of dip2px with the same rounding: 17 px at density 1.5 is about
		// 11.33, plus 0.5 truncates to 11.
		return (int) (pxValue / scale + 0.5f);
	}

	public static Bitmap getBitmapFromUri(InputStream is) {
		Bitmap bitmap = null;

		if (is != null) {
			bitmap = BitmapFactory.decodeStream(is);
		}

		// The image is centre-cropped and scaled to 232 by 232, and OPTIONS_RECYCLE_INPUT recycles
		// the full-size decode; a null stream leaves bitmap null going into this call.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 232, 232, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		return bitmap;
	}

	public static Bitmap createBitmapfromFile(String filePath, int frameW, int frameH) {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// The first pass reads only the header, filling outWidth and outHeight without allocating
		// pixels.
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bfo);

		int imgH = bfo.outHeight;

		int scale = 0;

		// Only the height is compared: a 1000-pixel-high image in a 300-pixel frame gives 3.33,
		// which truncates to a sample size of 3, while images no taller than the frame decode at
		// full size.
		float sr = ((float) imgH / (float) frameH);

		if (sr > 1) {
			scale = (int) sr;
		} else {
			scale = 1;
		}

		bfo.inSampleSize = scale;

		bfo.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, bfo);
	}

	public static Bitmap scaleBitmapFromFile(String filePath, int scaleWidth, int scaleHeight) {
		BitmapFactory.Options bfo = new BitmapFactory.Options();

		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bfo);

		int imgW = bfo.outWidth;
		int imgH = bfo.outHeight;

		// These are target-to-source ratios per axis, so a 400 by 300 image scaled to 200 by 200
		// gives 0.5 and about 0.667, and the aspect ratio is not kept.
		float scaleWith = (float) scaleWidth / (float) imgW;
		float scaleHeigh = (float) scaleHeight / (float) imgH;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWith, scaleHeigh);

		bfo.inJustDecodeBounds = false;
		// The second decode reuses the options with bounds-only mode off and no sample size, so it
		// is full resolution; createBitmap then applies the matrix over the whole image with
		// filtering.
		return Bitmap.createBitmap(BitmapFactory.decodeFile(filePath, bfo), 0, 0, imgW, imgH, matrix, true);
	}

	public static Bitmap getBitmapFromFile(String filePath) {
		Bitmap bitmap = null;

		if (filePath != null) {
			bitmap = BitmapFactory.decodeFile(filePath);
		}

		// This makes a 160 by 120 thumbnail; a null path leaves bitmap null going into this call.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 160, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		return bitmap;
	}

	public static Bitmap createVideoThumbnail(String filePath) {
		Bitmap bitmap = null;

		// Only these three extensions are tried, matched case-sensitively; any other path returns
		// null without opening the file.
		if (filePath.endsWith(".3gp") || filePath.endsWith(".mp4") || filePath.endsWith(".m4v")) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();

			try {
				retriever.setDataSource(filePath);
				// A negative time lets the retriever return any frame it considers representative,
				// rather than one at a set position.
				bitmap = retriever.getFrameAtTime(-1);
			} catch (IllegalArgumentException e) {
				// ignore
			} catch (RuntimeException e) {
				// ignore
			} finally {
				// The retriever is released on every path, and a failing release is swallowed so
				// it cannot replace the result.
				try {
					retriever.release();
				} catch (Exception ex) {
					// ignore failures while cleaning up.
				}
			}

			if (bitmap != null) {
				// The frame is cut to a 150 by 150 thumbnail; if opening or reading the file
				// fails, bitmap stays null and null is returned.
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, 150, 150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
		}

		return bitmap;
	}

	public static Bitmap createAudioAlbum(String filePath) {
		Bitmap album = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(filePath);

			// A file with no embedded art makes getEmbeddedPicture return null, so reading
			// art.length throws, and the RuntimeException handler turns that into a null result.
			byte[] art = retriever.getEmbeddedPicture();
			album = BitmapFactory.decodeByteArray(art, 0, art.length);
		} catch (RuntimeException exception) {
			// ignore
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				// ignore
			}
		}

		// decodeByteArray yields null for bytes it cannot decode, which skips the 130 by 130
		// thumbnail step.
		if (album != null) {
			album = ThumbnailUtils.extractThumbnail(album, 130, 130, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}

		return album;
	}

	// Returns false for packages that are filtered out.
	public static boolean filterApp(String packageName) {
		// Most checks are prefixes, so any name that starts with one of these is hidden, for
		// example com.android.camera2 through com.android.camera; the equals checks hide only that
		// exact name.
		if (packageName.startsWith("com.android.browser") || // default browser
				packageName.startsWith("com.android.settings") || // default settings application
				packageName.startsWith("com.android.calendar") || // default calendar
				packageName.startsWith("com.android.camera") || // default camera
				packageName.startsWith("com.android.vending") || // google store
				packageName.startsWith("com.android.providers") || // default providers
				packageName.startsWith("com.android.certinstaller") || // default certificate installer
				packageName.startsWith("com.android.server") || // default server
				packageName.startsWith("com.android.fallback") || // default fallback application
				packageName.startsWith("com.android.spare_parts") ||
				packageName.startsWith("com.android.speechrecorder") || // the android speech recorder
				packageName.startsWith("com.android.development") || // the android development application
				packageName.startsWith("com.android.term") || // the android terminal
				packageName.startsWith("com.android.flashplayer") || // the android flash player
				packageName.startsWith("com.android.provision") || // the android provision application
				packageName.startsWith("com.android.defcontainer") || // default containers
				packageName.startsWith("com.android.protips") || // the android protips
				packageName.startsWith("com.evrebex.audio") || // CVTE audio player
				packageName.startsWith("com.evrebex.video") || // CVTE video player
				packageName.startsWith("com.marvell.video") || // marvell video player
				packageName.startsWith("com.evrebex.photo") || // CVTE photo
				packageName.startsWith("com.evrebex.launcher") ||
				packageName.startsWith("com.evrebex.filebrowser.main") || // CVTE file browser
				packageName.startsWith("com.adobe.flash") || // flash player from adobe
				packageName.startsWith("com.svox.pico") || // default voice application
				packageName.startsWith("mytest.photoviewdemo") || // photo view demo
				packageName.equals("org.openintents.filemanager") || // openintents file manager
				packageName.equals("com.evrebex.app.appmanager") || // CVTE application manager
				packageName.equals("com.evrebex.widget.weather") || // CVTE weather widget
				packageName.equals("com.marvell.android.Picasa") || // marvell picasa
				packageName.equals("com.example.android.notepad") || // notepad
				packageName.startsWith("com.evrebex.dance.notification") || // notification application
				packageName.startsWith("com.evrebex.videoplayer.videoplayer") || // video player
				packageName.equals("de.androidpit.appcenter.meteorit") || // AppCenter
				packageName.startsWith("com.evrebex.dance.notification") ||
				packageName.startsWith("com.evrebex.widgethost") || // widget host
				packageName.startsWith("com.evrebex.mediabrowser.main") || // media browser
				packageName.startsWith("com.example.Upgrade"))// upgrade for tests
		{
			return false;
		}
		return true;
	}

	public static boolean platformHasDisplaySettings() {

		// Each flag reads a system property as a boolean, and the second argument is returned when
		// the property is unset or not a boolean. Internal SD, external SD and the no-phone flag
		// default to true; the rest default to false.
		return SystemProperties.getBoolean("cvte.support.display.settings", false);

	}

	public static boolean hwHasEthernet() {
		return SystemProperties.getBoolean("hw.hasethernet", false);
	}

	public static boolean supportInternalSD() {

		return SystemProperties.getBoolean("cvte.support.internal.sd", true);
	}

	public static boolean supportAllSettingsIcon() {

		return SystemProperties.getBoolean("cvte.support.settings.allicon", false);
	}

	public static boolean supportExternalSD() {

		return SystemProperties.getBoolean("cvte.support.external_sd", true);
	}

	public static boolean notSupport3G() {

		// A true result means the device has no telephony, which is the opposite sense to the
		// other support flags.
		return SystemProperties.getBoolean("hw.nophone", true);
	}

	public static boolean supportBlueTooth() {

		return SystemProperties.getBoolean("cvte.support.bluetooth", false);
	}
}
