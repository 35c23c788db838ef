package com.dalteno.ironmaidenclockwidget;

/**
 * State shared by the settings screens and the live wallpaper engines of this process.
 */
class Constants {

    /**
     * Set once the user dismisses the no-widget warning; it stays hidden for the rest of the
     * process.
     */
    static boolean warningClosed = false;

    /**
     * Milliseconds a live wallpaper animates after its last touch, indexed by ani_global_keep_alive
     * and parallel to the labels of ani_global_keep_alive_strings. Index 4 never pauses, so its
     * value is never reached.
     */
    static final long[] KEEP_ALIVE_TIME = {30 * 1000, 60 * 1000, 5 * 60 * 1000, 15 * 60 * 1000, 0};

    private static long timeLiveWallpaperSettingsChanged = 0;

    /**
     * Marks the live wallpaper settings as changed. Each running engine compares the mark with the
     * one it last loaded and reloads its settings on its next frame.
     */
    static void LiveWallpaperSettingsChanged() {
        timeLiveWallpaperSettingsChanged++;
    }

    static long getTimeLiveWallpaperSettingsChanged() {
        return timeLiveWallpaperSettingsChanged;
    }
}
