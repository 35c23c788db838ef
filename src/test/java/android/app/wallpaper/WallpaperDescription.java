// Stand-in for an Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
// signatures. The SDK 35 runtime lacks it, so WallpaperManager would fail to load without it.
// Nothing calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
