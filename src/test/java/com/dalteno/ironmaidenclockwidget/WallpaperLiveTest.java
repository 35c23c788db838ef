package com.dalteno.ironmaidenclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live wallpaper settings screen, the system's wallpaper chooser played by the test, and the
 * eight engines as the host runs them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperLiveTest {

    private Application app;
    private SharedPreferences pref;
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
        // Each test starts on the live wallpaper page, because the button is clicked and the main
        // looper idled before the test body runs.
        main = AppHost.start();
        main.findViewById(R.id.buttonWallpaperLive).performClick();
        AppHost.idle();
    }

    /**
     * A null drawable is the plain background, shown when none of the app's wallpapers is the
     * current one.
     */
    private Bitmap wallpaperPreview() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewWallpaperPreview)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Taps the image; the system's chooser, played here, sets what was asked for and returns. */
    private void pick(int imageId, String service) throws Exception {
        // The tap must start the chooser for a result with the change-live-wallpaper action,
        // naming this app's service as the component.
        main.findViewById(imageId).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        ComponentName component = asked.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class);

        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, asked.getAction());
        assertEquals(new ComponentName(app, service), component);
        // The component is set before the result is delivered, so the activity already sees the
        // new wallpaper when it handles RESULT_OK.
        WallpaperManager.getInstance(app).setWallpaperComponent(component);
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
        // Idling lets the activity run its result handling and refresh the preview before the
        // caller checks it.
        AppHost.idle();
    }

    @Test
    public void tappingAWallpaperSetsItAndThePreviewShowsIt() throws Exception {
        ComponentName chooser = new ComponentName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperChange");
        IntentFilter filter = new IntentFilter(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A chooser activity is registered for the action with the default category, so the intent
        // resolves as it would on a device.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        // This permission is required by setWallpaperComponent, which pick calls.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);

        // None of the app's is set: the plain background.
        assertNull(wallpaperPreview());
        // The timestamp is captured before the pick to show that a successful pick changes it.
        long settings = Constants.getTimeLiveWallpaperSettingsChanged();

        pick(R.id.imageViewPowerslave, AniEddiePowerslave.class.getName());
        assertTrue(wallpaperPreview().sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.thumbnail_powerslave)));
        assertNotEquals(settings, Constants.getTimeLiveWallpaperSettingsChanged());

        pick(R.id.imageViewLogo, AniLogo.class.getName());
        assertTrue(wallpaperPreview().sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.thumbnail_logo)));
    }

    @Test
    public void settingsAreSavedOnReleaseAndRunningEnginesReloadThem() throws Exception {
        // These are the Book of Souls engine's starting values: a buffer length of 640 and
        // aggressive mode off. They change after the settings below are switched.
        WallpaperHost host = new WallpaperHost(AniEddieBookOfSouls.class, 270, 480);
        host.frame();
        assertEquals(640, (int) ReflectionHelpers.getField(host.engine, "bufferLength"));
        assertFalse(ReflectionHelpers.getField(host.engine, "aggressiveMode"));

        // The seek bars and the keys are parallel arrays, paired by index, so both must keep the
        // same length and order.
        int[] seekBars = {R.id.seekBarPieceOfMindSpeed, R.id.seekBarFearOfTheDarkMovement, R.id.seekBarFearOfTheDarkSpeed,
                R.id.seekBarLogoMotionSpeed, R.id.seekbarAcesHighPilotingSkill, R.id.seekbarAcesHighOtherPlane,
                R.id.seekbarSeventhSonFlameSpeed, R.id.seekbarSeventhSonFlameColor, R.id.seekbarPowerslaveLightningCount,
                R.id.seekbarPowerslaveLightningLength, R.id.seekbarTrooperFire, R.id.seekBarKeepAlive};
        String[] keys = {"ani_piece_of_mind_speed", "ani_fear_of_the_dark_motion", "ani_fear_of_the_dark_speed",
                "ani_logo_motion_speed", "ani_aces_high_piloting_skill", "ani_aces_high_other_plane",
                "ani_seventh_son_flame_speed", "ani_seventh_son_flame_color", "ani_power_slave_lightning_count",
                "ani_power_slave_lightning_length", "ani_trooper_fire", "ani_global_keep_alive"};
        for (int i = 0; i < seekBars.length; i++) {
            SeekBar seekBar = main.findViewById(seekBars[i]);
            long settings = Constants.getTimeLiveWallpaperSettingsChanged();
            AppHost.drag(seekBar, seekBar.getMax());
            // The key is passed as the failure message, so a failing pair names its setting.
            assertEquals(keys[i], seekBar.getMax(), pref.getInt(keys[i], -1));
            assertNotEquals(settings, Constants.getTimeLiveWallpaperSettingsChanged());
        }
        // The keep-alive label follows its bar.
        AppHost.drag(main.findViewById(R.id.seekBarKeepAlive), 0);
        assertEquals(0, pref.getInt("ani_global_keep_alive", -1));
        assertEquals(app.getResources().getStringArray(R.array.ani_global_keep_alive_strings)[0],
                ((TextView) main.findViewById(R.id.textViewKeepAlive)).getText().toString());

        // Each click flips a switch. Smooth edges goes from off to on, and show-paused goes from
        // on to off.
        main.findViewById(R.id.switchSmoothEdges).performClick();
        assertTrue(pref.getBoolean("ani_global_smooth_edges", false));
        main.findViewById(R.id.switchShowPaused).performClick();
        assertFalse(pref.getBoolean("ani_global_show_paused", true));

        // The engine picks up its own setting and a global one on its next frame.
        main.findViewById(R.id.switchBookOfSoulsAggressiveMode).performClick();
        main.findViewById(R.id.switchResolutionHigh).performClick();
        assertEquals(1, pref.getInt("ani_global_resolution", 0));
        // A single frame is enough for the engine to reload: aggressive mode comes on and the
        // buffer doubles from 640 to 1280 under the high resolution.
        assertTrue(host.frame());
        assertTrue(ReflectionHelpers.getField(host.engine, "aggressiveMode"));
        assertEquals(1280, (int) ReflectionHelpers.getField(host.engine, "bufferLength"));
        // Bitmap filtering on the buffer paint reflects the smooth-edges switch turned on earlier
        // in this test.
        assertTrue(((Paint) ReflectionHelpers.getField(host.engine, "paintBuffer")).isFilterBitmap());
    }

    @Test
    public void enginesPauseAfterTheKeepAliveTimeAndWakeOnTouch() throws Exception {
        // Keep-alive 0 selects the first entry of KEEP_ALIVE_TIME, and show-paused on makes the
        // engine draw the pause label.
        pref.edit().putInt("ani_global_keep_alive", 0).putBoolean("ani_global_show_paused", true).apply();
        WallpaperHost host = new WallpaperHost(AniEddieTrooper.class, 270, 480);
        assertTrue(host.frame());
        assertTrue(host.frame());

        // Advancing by the full keep-alive time without a touch makes the next frame the last one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.KEEP_ALIVE_TIME[0]));
        assertTrue(host.frame());
        assertTrue(host.texts.contains("P A U S E D"));
        // After drawing the label the engine posts no further frame.
        assertFalse(host.frame());

        long now = SystemClock.uptimeMillis();
        // The touch wakes the engine, and frames are posted again.
        host.engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(host.frame());
        assertTrue(host.frame());

        // Without show-paused the pause is silent; keep-alive 4 never pauses.
        pref.edit().putBoolean("ani_global_show_paused", false).apply();
        // The preference changes are only picked up once this timestamp moves, which the next
        // frame then sees.
        Constants.LiveWallpaperSettingsChanged();
        assertTrue(host.frame());
        // The recorded texts are cleared so the check below covers only frames drawn with
        // show-paused off.
        host.texts.clear();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.KEEP_ALIVE_TIME[0]));
        assertTrue(host.frame());
        // The engine still stops posting at the keep-alive time, but without drawing any label.
        assertFalse(host.frame());
        assertFalse(host.texts.contains("P A U S E D"));

        pref.edit().putInt("ani_global_keep_alive", 4).apply();
        Constants.LiveWallpaperSettingsChanged();
        // The engine is paused from the section above, so a touch restarts it before keep-alive 4
        // is tested.
        host.engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(host.frame());
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // Frames keep coming even an hour later, so keep-alive 4 never pauses the engine.
        assertTrue(host.frame());
        assertTrue(host.frame());
    }

    @Test
    public void everyWallpaperAnimatesFrameAfterFrame() throws Exception {
        for (Class<? extends WallpaperService> service : WallpaperHost.WALLPAPERS) {
            WallpaperHost host = new WallpaperHost(service, 270, 480);
            assertTrue(service.getSimpleName(), host.frame());
            // The first frame is copied because the host keeps drawing into the same bitmap.
            Bitmap first = host.bitmap.copy(Bitmap.Config.ARGB_8888, false);
            // All 30 following frames must be posted, each moving the clock 33 ms.
            for (int i = 0; i < 30; i++) assertTrue(service.getSimpleName(), host.frame());
            assertFalse(service.getSimpleName(), first.sameAs(host.bitmap));
            // Each engine is destroyed before the next host is built, so only one engine is live
            // while frames are idled.
            host.engine.onDestroy();
        }
    }
}
