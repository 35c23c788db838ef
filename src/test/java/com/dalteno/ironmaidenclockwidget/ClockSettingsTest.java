/*
 * Each test launches the app afresh through AppHost.start, works a control by click or by
 * AppHost.drag, and then reads the stored key and the views. A redraw is detected by the preview
 * ImageView holding a different Bitmap object, because ActivityMain.updateWidgetsAndPreview sets a
 * newly drawn bitmap on every change. The preference file name matches ActivityMain's, so the test
 * reads exactly what the screens write. Constants.warningClosed is static and lives across tests
 * in one process, so it is reset before and after each test.
 */
package com.dalteno.ironmaidenclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings app from its launcher, and the clock settings: each control saves its key and the
 * widgets and the preview redraw with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockSettingsTest {

    private Application app;
    private SharedPreferences pref;
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // A test that dismisses the no-widget warning would otherwise keep it hidden in every
        // later test.
        Constants.warningClosed = false;
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
        main = AppHost.start();
    }

    @After
    public void tearDown() {
        Constants.warningClosed = false;
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    /**
     * Unwraps the BitmapDrawable that setImageBitmap leaves on the preview.
     */
    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) view(R.id.imageViewClockPreview)).getDrawable()).getBitmap();
    }

    /** Clicks the view and tells whether the preview was drawn again. */
    private boolean clickRedraws(int id) {
        Bitmap before = preview();
        view(id).performClick();
        AppHost.idle();
        // Compares object identity, not pixels: a new bitmap counts as a redraw even when it looks
        // the same, and a missed update leaves the same object in place.
        return before != preview();
    }

    private boolean dragRedraws(int id, int value) {
        Bitmap before = preview();
        // AppHost.drag already runs the looper, so the listener and the redraw have finished
        // before the comparison.
        AppHost.drag(view(id), value);
        return before != preview();
    }

    @Test
    public void appStartsOnClockSettingsAndSwitchesScreens() {
        // The preview is drawn at launch, before any control is touched.
        assertEquals(740, preview().getWidth());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentClock);

        view(R.id.buttonWallpaperLive).performClick();
        AppHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentWallpaperLive);
        // isShown is true only once the new fragment's view is attached and visible.
        assertTrue(view(R.id.seekBarKeepAlive).isShown());

        view(R.id.buttonClock).performClick();
        AppHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentClock);
    }

    @Test
    public void presetsWriteTheirSettingsAndTheControlsShowThem() {
        // A placed widget makes updateWidgetsAndPreview send the broadcast to ClockWidgetReceiver,
        // so the widget is redrawn as well as the preview.
        int widget = AppHost.placeWidget();
        // Stores values no preset sets, to check below that presets leave them alone.
        pref.edit().putInt("clock_fill_texture", 7).putInt("clock_overlay_type", 1).putInt("clock_date_order", 2).apply();

        assertTrue(clickRedraws(R.id.imageViewPreset01));
        assertEquals(Color.RED, pref.getInt("clock_fill_color", 0));
        assertTrue(((CompoundButton) view(R.id.radioButtonFillColor)).isChecked());
        assertFalse(((CompoundButton) view(R.id.switchOverlay)).isChecked());
        assertEquals(View.GONE, view(R.id.containerOverlay).getVisibility());
        assertEquals(View.GONE, view(R.id.containerFillTexture).getVisibility());
        // What a preset does not list keeps its value.
        assertEquals(7, pref.getInt("clock_fill_texture", 0));
        assertEquals(1, pref.getInt("clock_overlay_type", 0));
        assertEquals(2, pref.getInt("clock_date_order", 0));
        // The widget was drawn with it too.
        assertFalse(pref.getBoolean("clock_update_now", true));
        // After drawing, the receiver has stored the current minute under the widget's id.
        assertEquals(pref.getInt("minute" + widget, -1), Calendar.getInstance().get(Calendar.MINUTE));

        assertTrue(clickRedraws(R.id.imageViewPreset02));
        assertEquals(1, pref.getInt("clock_fill_texture", 0));
        assertTrue(((CompoundButton) view(R.id.radioButtonOverlayFold)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.containerFillTexture).getVisibility());

        assertTrue(clickRedraws(R.id.imageViewPreset03));
        assertFalse(((CompoundButton) view(R.id.switchOutline)).isChecked());
        assertTrue(((CompoundButton) view(R.id.radioButtonOverlayBevel)).isChecked());
        assertEquals(3, ((SeekBar) view(R.id.seekBarOverlayOpacity)).getProgress());

        assertTrue(clickRedraws(R.id.imageViewPreset04));
        assertFalse(((CompoundButton) view(R.id.switchFill)).isChecked());
        assertEquals(View.GONE, view(R.id.containerFill).getVisibility());
        assertEquals(Color.YELLOW, pref.getInt("clock_outline_color", 0));

        // Random never leaves both fill and outline off, and the controls follow it.
        for (int i = 0; i < 25; i++) {
            // Twenty-five random presets give many chances to catch a draw with fill and outline
            // both off.
            assertTrue(clickRedraws(R.id.imageViewPresetRandom));
            boolean fill = pref.getBoolean("clock_fill", true);
            assertTrue(fill || pref.getBoolean("clock_outline", false));
            assertEquals(fill, ((CompoundButton) view(R.id.switchFill)).isChecked());
            assertEquals(pref.getInt("clock_shadow_direction", -1), ((SeekBar) view(R.id.seekBarShadowDirection)).getProgress());
            // The date order set above survives every random preset.
            assertEquals(2, pref.getInt("clock_date_order", 0));
        }
    }

    @Test
    public void layerControlsSaveTheirKeysAndRedraw() {
        assertTrue(clickRedraws(R.id.switchFill));
        assertFalse(pref.getBoolean("clock_fill", true));
        assertEquals(View.GONE, view(R.id.containerFill).getVisibility());
        // Turns fill back on, since containerFill stays hidden while fill is off.
        view(R.id.switchFill).performClick();
        assertTrue(clickRedraws(R.id.radioButtonFillColor));
        // Fill type 1 is a plain colour and shows the colour button; 2 is a texture.
        assertEquals(1, pref.getInt("clock_fill_type", 0));
        assertEquals(View.VISIBLE, view(R.id.textViewFillColor).getVisibility());
        assertTrue(clickRedraws(R.id.radioButtonFillTexture));
        assertEquals(2, pref.getInt("clock_fill_type", 0));
        assertTrue(clickRedraws(R.id.imageViewFillTexture20));
        assertEquals(20, pref.getInt("clock_fill_texture", 0));
        assertTrue(dragRedraws(R.id.seekBarFillOpacity, 1));
        assertEquals(1, pref.getInt("clock_fill_opacity", 0));

        assertTrue(clickRedraws(R.id.radioButtonOverlayBevel));
        assertEquals(1, pref.getInt("clock_overlay_type", 0));
        assertEquals(View.GONE, view(R.id.textViewOverlayColor).getVisibility());
        assertTrue(clickRedraws(R.id.radioButtonOverlayFold));
        assertEquals(2, pref.getInt("clock_overlay_type", 0));
        assertTrue(dragRedraws(R.id.seekBarOverlayOpacity, 2));
        assertEquals(2, pref.getInt("clock_overlay_opacity", 0));
        assertTrue(clickRedraws(R.id.switchOverlay));
        assertFalse(pref.getBoolean("clock_overlay", true));

        // Dragging to 0 checks that the lowest value is stored; the -1 default tells it apart from
        // an unset key.
        assertTrue(dragRedraws(R.id.seekBarOutlineOpacity, 0));
        assertEquals(0, pref.getInt("clock_outline_opacity", -1));
        assertTrue(clickRedraws(R.id.switchOutline));
        assertFalse(pref.getBoolean("clock_outline", true));

        assertTrue(dragRedraws(R.id.seekBarShadowBlurRadius, 3));
        assertEquals(3, pref.getInt("clock_shadow_blur", 0));
        assertTrue(dragRedraws(R.id.seekBarShadowOpacity, 1));
        assertEquals(1, pref.getInt("clock_shadow_opacity", 0));
        assertTrue(dragRedraws(R.id.seekBarShadowDirection, 7));
        assertEquals(7, pref.getInt("clock_shadow_direction", 0));
        assertTrue(dragRedraws(R.id.seekBarShadowDistance, 4));
        assertEquals(4, pref.getInt("clock_shadow_distance", 0));
        assertTrue(clickRedraws(R.id.switchShadow));
        assertFalse(pref.getBoolean("clock_shadow", true));

        assertTrue(clickRedraws(R.id.switchClock24Hour));
        assertTrue(pref.getBoolean("clock_24_hour", false));
        // With no widget placed, no change starts the widget's alarm chain.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void dateControlsSaveTheirKeysAndRedraw() {
        // Each row pairs a radio button with the value it should store; keys holds the matching
        // key at the same index.
        int[][] radios = {
                {R.id.radioButtonDateOrderMDY, 1}, {R.id.radioButtonDateOrderYMD, 2}, {R.id.radioButtonDateOrderDMY, 0},
                {R.id.radioButtonDateDayOfWeekShort, 1}, {R.id.radioButtonDateDayOfWeekOff, 0}, {R.id.radioButtonDateDayOfWeekLong, 2},
                {R.id.radioButtonDateMonthLong, 1}, {R.id.radioButtonDateMonthShort, 0},
                {R.id.radioButtonDateYearLong, 2}, {R.id.radioButtonDateYearOff, 0}, {R.id.radioButtonDateYearShort, 1}};
        String[] keys = {"clock_date_order", "clock_date_order", "clock_date_order", "clock_date_day_of_week", "clock_date_day_of_week",
                "clock_date_day_of_week", "clock_date_month", "clock_date_month", "clock_date_year", "clock_date_year", "clock_date_year"};

        for (int i = 0; i < radios.length; i++) {
            assertTrue(clickRedraws(radios[i][0]));
            // The key name is the assertion message, so a failure names the setting that went
            // wrong.
            assertEquals(keys[i], radios[i][1], pref.getInt(keys[i], -1));
        }
        assertTrue(dragRedraws(R.id.seekBarDateFontScale, 1));
        assertEquals(1, pref.getInt("clock_date_font_scale", 0));

        assertTrue(clickRedraws(R.id.switchDate));
        assertFalse(pref.getBoolean("clock_date", true));
        assertEquals(View.GONE, view(R.id.containerDate).getVisibility());
        // With the date off, the preview bitmap is drawn shorter, 270 pixels high.
        assertEquals(270, preview().getHeight());
    }

    @Test
    public void tapActionIsSavedAndTheAlarmChoiceToasts() {
        // Stored tap actions are 0 for none, 1 for opening the app and 2 for the alarm; only the
        // alarm choice shows a toast.
        view(R.id.radioButtonTapNone).performClick();
        assertEquals(0, pref.getInt("clock_tap_action", -1));
        view(R.id.radioButtonTapAlarm).performClick();
        assertEquals(2, pref.getInt("clock_tap_action", -1));
        assertEquals(app.getString(R.string.clock_tap_action_alarm_notification), ShadowToast.getTextOfLatestToast());
        view(R.id.radioButtonTapApp).performClick();
        assertEquals(1, pref.getInt("clock_tap_action", -1));
    }

    /**
     * The picker builds its bars in code without ids, so they are found by walking the dialog's
     * view tree depth-first, in the order red, green, blue.
     */
    private static List<SeekBar> seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar)
            found.add((SeekBar) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) seekBars(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static int swatch(TextView colorButton) {
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the swatch drawn
        // at the right of the colour button.
        Drawable drawable = colorButton.getCompoundDrawables()[2];
        return ((BlendModeColorFilter) drawable.getColorFilter()).getColor();
    }

    @Test
    public void pickedColourIsSavedAndShownCancelSavesNothing() {
        pref.edit().putInt("clock_fill_color", Color.GREEN).apply();
        // Selects colour fill so textViewFillColor is shown with the stored green.
        view(R.id.radioButtonFillColor).performClick();

        // Nothing stored yet: the picker starts from the overlay's default, black.
        Bitmap before = preview();
        view(R.id.textViewOverlayColor).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.clock_overlay_color_pick), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        List<SeekBar> bars = seekBars(dialog.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(3, bars.size());
        // A sum of 0 means all three channels start at 0, that is black.
        assertEquals(0, bars.get(0).getProgress() + bars.get(1).getProgress() + bars.get(2).getProgress());
        // setProgress fires the listener set after the bars were built, so the dialog's swatch
        // follows, and OK then stores Color.rgb(10, 20, 30).
        bars.get(0).setProgress(10);
        bars.get(1).setProgress(20);
        bars.get(2).setProgress(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals(Color.rgb(10, 20, 30), pref.getInt("clock_overlay_color", 0));
        assertEquals(Color.rgb(10, 20, 30), swatch(view(R.id.textViewOverlayColor)));
        // Only the picked colour's swatch changes; the fill swatch still shows green.
        assertEquals(Color.GREEN, swatch(view(R.id.textViewFillColor)));
        assertNotSame(before, preview());

        // A cancelled pick stores nothing; the picker started from the stored colour.
        view(R.id.textViewFillColor).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        bars = seekBars(dialog.getWindow().getDecorView(), new ArrayList<>());
        // The picker starts from the stored Color.GREEN, whose channels are 0, 255 and 0.
        assertEquals(255, bars.get(1).getProgress());
        bars.get(0).setProgress(200);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Cancel has no listener, so the moved red bar is never stored.
        assertEquals(Color.GREEN, pref.getInt("clock_fill_color", 0));
        assertEquals(Color.GREEN, swatch(view(R.id.textViewFillColor)));
    }

    @Test
    public void noWidgetWarningFollowsTheWidgetsUntilDismissed() throws Exception {
        TextView warning = view(R.id.textViewNoWidgetWarning);
        // No widget is placed, so the warning shows at launch.
        assertEquals(View.VISIBLE, warning.getVisibility());

        int widget = AppHost.placeWidget();
        // Three seconds is long enough for the screen to notice the new widget and hide the
        // warning.
        AppHost.idleFor(3000);
        assertEquals(View.GONE, warning.getVisibility());
        AppHost.removeWidget(widget);
        AppHost.idleFor(3000);
        assertEquals(View.VISIBLE, warning.getVisibility());

        // A tap hides it for good, on this screen and on the next.
        warning.performClick();
        // The tap hides the warning at once and sets Constants.warningClosed.
        assertEquals(View.GONE, warning.getVisibility());
        // Later checks of the widgets do not bring the warning back.
        AppHost.idleFor(6000);
        assertEquals(View.GONE, warning.getVisibility());
        // A new ActivityMain in the same process reads the static flag and keeps the warning
        // hidden.
        main = AppHost.start();
        AppHost.idleFor(3000);
        assertEquals(View.GONE, view(R.id.textViewNoWidgetWarning).getVisibility());
    }
}
