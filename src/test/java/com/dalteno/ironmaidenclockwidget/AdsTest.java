/*
 * Drives the app through AppHost and sets RewardedAd's static fill flag to choose whether a
 * rewarded ad arrives. Extended mode is then checked in three places: the day AcesHighHelper
 * stored, the wallpaper screen's watch button and status texts, and the extendedMode field of a
 * running AniEddieAcesHigh engine, read by reflection. Time moves only through AppHost.idle and
 * idleFor on the main looper, so retries and periodic checks run when a test advances the clock.
 */
package com.dalteno.ironmaidenclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ads through the stand-in, which delivers none unless a test makes it, and Aces High extended
 * mode, which a rewarded ad turns on for the day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityMain main;

    @After
    public void tearDown() {
        // The flag is static, so a true value set by one test would carry into the next; resetting
        // it makes every test start with no ad delivered.
        ReflectionHelpers.setStaticField(RewardedAd.class, "fill", false);
    }

    private Fragment openWallpaperScreen() throws Exception {
        // Sets the main field, which watchAndAnswerYes and assertExtendedModeShown read.
        main = AppHost.start();
        main.findViewById(R.id.buttonWallpaperLive).performClick();
        // The fragment replace is committed asynchronously, so the looper must run before the new
        // fragment is in the container.
        AppHost.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void watchAndAnswerYes() {
        main.findViewById(R.id.buttonAcesHighWatchRewardedAd).performClick();
        // The click must have shown the confirmation dialog synchronously for it to be the latest
        // one here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ani_aces_high_extended_mode_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by confirming, such as the ad load and its reward callback.
        AppHost.idle();
    }

    /**
     * All four signals must agree: the stored day, a disabled button while active, and exactly one
     * of the two status texts visible.
     */
    private void assertExtendedModeShown(boolean active) {
        assertEquals(active, new AcesHighHelper(app).isAcesHighInExtendedMode());
        assertEquals(!active, main.findViewById(R.id.buttonAcesHighWatchRewardedAd).isEnabled());
        assertEquals(active ? View.VISIBLE : View.GONE, main.findViewById(R.id.textViewAcesHighExtendedModeStatusActive).getVisibility());
        assertEquals(active ? View.GONE : View.VISIBLE, main.findViewById(R.id.textViewAcesHighExtendedModeStatusInactive).getVisibility());
    }

    @Test
    public void withNoAdServedTheAppCopes() throws Exception {
        main = AppHost.start();
        // With no fill, the ad views stay hidden on both screens.
        assertEquals(View.GONE, main.findViewById(R.id.my_template_1).getVisibility());
        main.findViewById(R.id.buttonWallpaperLive).performClick();
        AppHost.idle();
        assertEquals(View.GONE, main.findViewById(R.id.my_template_2).getVisibility());

        watchAndAnswerYes();
        // Confirming without a delivered ad leaves extended mode off.
        assertExtendedModeShown(false);
    }

    @Test
    public void aDeliveredRewardedAdTurnsOnExtendedMode() throws Exception {
        ReflectionHelpers.setStaticField(RewardedAd.class, "fill", true);
        // The engine is created and hidden before the reward, so it starts out of extended mode
        // and can only learn of it later.
        WallpaperHost aces = new WallpaperHost(AniEddieAcesHigh.class, 270, 480);
        aces.frame();
        aces.engine.onVisibilityChanged(false);
        assertFalse(ReflectionHelpers.getField(aces.engine, "extendedMode"));
        openWallpaperScreen();

        watchAndAnswerYes();
        assertExtendedModeShown(true);
        // Once the reward is granted, the whole extended-mode container is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.containerAcesHighExtendedMode).getVisibility());
        // Work still pending after the reward must not undo the mode.
        AppHost.idleFor(1500);
        assertExtendedModeShown(true);

        // The running engine sees it at its next check, within a minute.
        AppHost.idleFor(60000);
        assertTrue(ReflectionHelpers.getField(aces.engine, "extendedMode"));
    }

    @Test
    public void extendedModeEndsWithTheDay() {
        // TimeZone.setDefault changes the whole JVM, so the old zone is restored in finally for
        // later tests.
        TimeZone zone = TimeZone.getDefault();
        AcesHighHelper acesHighHelper = new AcesHighHelper(app);
        try {
            // Twelve hours behind and twelve ahead of UTC are always one day apart.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            assertFalse(acesHighHelper.isAcesHighInExtendedMode());
            acesHighHelper.saveExtendedModeActivationDay();
            assertTrue(acesHighHelper.isAcesHighInExtendedMode());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
            // The same instant is one calendar day later here: at 10:00 UTC it is 22:00 the day
            // before in GMT-12 and 22:00 that day in GMT+12, so today() no longer matches the
            // stored day.
            assertFalse(acesHighHelper.isAcesHighInExtendedMode());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void interstitialRetriesTenTimesAndARewardedAdHeldIsNotLoadedAgain() throws Exception {
        Fragment fragment = openWallpaperScreen();
        // Opening the screen with no fill has already failed one load.
        assertEquals(1, (int) ReflectionHelpers.getField(fragment, "adLoadFailCounter"));
        for (int i = 0; i < 12; i++) AppHost.idleFor(45000);
        // The counter stops at 11, the first failure plus ten retries, although more time passes
        // than the retries needed.
        assertEquals(11, (int) ReflectionHelpers.getField(fragment, "adLoadFailCounter"));

        ReflectionHelpers.setStaticField(RewardedAd.class, "fill", true);
        fragment = openWallpaperScreen();
        Object held = ReflectionHelpers.getField(fragment, "mRewardedAd");
        assertNotNull(held);
        // Asking again while an ad is held starts no load, so isLoading stays false and the held
        // ad is kept.
        ReflectionHelpers.callInstanceMethod(fragment, "loadRewardedAd");
        assertFalse(ReflectionHelpers.getField(fragment, "isLoading"));
        AppHost.idle();
        assertSame(held, ReflectionHelpers.getField(fragment, "mRewardedAd"));
    }
}
