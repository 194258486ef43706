package android.app.wallpaper;

/**
 * Host stand-in: an empty class of the SDK 36 name that Robolectric 4.18.1's wallpaper shadow
 * refers to. SDK 35 lacks it, and WallpaperManager fails to load under Robolectric without it.
 */
public class WallpaperDescription {
}
