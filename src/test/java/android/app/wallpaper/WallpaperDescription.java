package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this API 36 class in its fields, so loading the
 * shadow on SDK 35 (whose framework lacks it) fails. This empty class lets the shadow load.
 */
public final class WallpaperDescription {
}
