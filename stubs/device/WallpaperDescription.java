/*
 * Stand-in for a class of Android 16 (SDK 36) that Robolectric 4.18.1's WallpaperManager shadow
 * names in its method signatures; without it WallpaperManager can't be loaded on SDK 35. Nothing
 * calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
