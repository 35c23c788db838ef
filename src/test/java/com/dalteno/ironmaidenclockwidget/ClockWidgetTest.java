/*
 * Runs the clock widget under Robolectric with native graphics and checks what it renders and
 * schedules. The lifecycle tests place instances through AppHost and then fire the pending alarm
 * and idle, which stands for one redraw tick. After each tick they read the bitmap back from the
 * ImageView that the shadow AppWidgetManager inflated for each instance. The ClockWidgetDraw tests
 * first write settings into the shared preferences and then render a fresh bitmap. They probe
 * pixels at points worked out from the colon placeholder's geometry. One helper briefly swaps the
 * JVM's default time zone and always restores it.
 */
package com.dalteno.ironmaidenclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The clock widget as the host runs it: instances placed and removed, the alarm chain, the tap
 * action, the pin request, and the image ClockWidgetDraw renders for them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {

    /**
     * Robolectric gives each test a fresh application, so setUp rebuilds these handles and
     * preferences written by one test do not carry into the next.
     */
    private Application app;
    private SharedPreferences pref;
    private AppWidgetManager appWidgetManager;
    /**
     * This shadow lets the tests inspect the pending alarms and fire them at once instead of
     * waiting for them.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every assertion on clock_* keys reads this file, so the name must match the one the
        // widget code writes to.
        pref = app.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
        appWidgetManager = AppWidgetManager.getInstance(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * This is one tick of the alarm chain: it fires the earliest pending alarm, then idles so the
     * broadcast it sends is handled. An alarm must be pending, so at least one widget must be
     * placed first.
     */
    private void tick() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.idle();
    }

    private Bitmap widgetBitmap(int id) {
        ImageView view = (ImageView) shadowOf(appWidgetManager).getViewFor(id);
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void widgetsRedrawOnTheAlarmChainUntilTheLastIsRemoved() {
        int first = AppHost.placeWidget();

        // onEnabled armed the alarm: about 5 s from now, to the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Exact equality holds because Robolectric's clock stands still between scheduling the
        // alarm and this check.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());
        assertEquals(ClockWidgetReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        int second = AppHost.placeWidget();
        tick();
        Bitmap firstBitmap = widgetBitmap(first);
        assertEquals(740, firstBitmap.getWidth());
        assertEquals(370, firstBitmap.getHeight());
        // Both instances hold the very same Bitmap object, so one tick renders once and hands that
        // result to every instance.
        assertSame(firstBitmap, widgetBitmap(second));
        assertFalse(pref.getBoolean("clock_update_now", true));
        // The tick re-armed the chain without stacking alarms, so exactly one alarm is still
        // pending.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A second tick in the same minute redraws nothing, unless clock_update_now is set.
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        tick();
        if (minute == Calendar.getInstance().get(Calendar.MINUTE))
            assertSame(firstBitmap, widgetBitmap(first));
        pref.edit().putBoolean("clock_update_now", true).apply();
        tick();
        // Once the flag is set, the tick redraws even within the same minute, and the result is a
        // new Bitmap object.
        assertNotSame(firstBitmap, widgetBitmap(first));

        // While one instance remains, the single alarm stays armed.
        AppHost.removeWidget(second);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The flag is cleared first so the final assertion proves that removing the last instance,
        // which also cancels the alarm, sets it back to true.
        pref.edit().putBoolean("clock_update_now", false).apply();
        AppHost.removeWidget(first);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(pref.getBoolean("clock_update_now", false));
    }

    @Test
    public void eachInstanceKeepsItsOwnMinute() {
        int first = AppHost.placeWidget();
        tick();
        Bitmap firstBitmap = widgetBitmap(first);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);

        // A new instance has no minute stored, so the next tick draws it alone.
        int second = AppHost.placeWidget();
        assertNull(widgetBitmap(second));
        tick();
        assertNotNull(widgetBitmap(second));
        if (minute == Calendar.getInstance().get(Calendar.MINUTE))
            assertSame(firstBitmap, widgetBitmap(first));
        // The defaults are -1 and -2, so a missing key on either side makes the values differ and
        // fails the check. Equal values mean both instances stored the minute of their last draw.
        assertEquals(pref.getInt("minute" + first, -1), pref.getInt("minute" + second, -2));
    }

    @Test
    public void tapActionFollowsTheSetting() {
        int id = AppHost.placeWidget();

        // 0: no click intent.
        pref.edit().putInt("clock_tap_action", 0).putBoolean("clock_update_now", true).apply();
        tick();
        assertFalse(shadowOf(appWidgetManager).getViewFor(id).hasOnClickListeners());

        // 1: opens the app through its splash.
        pref.edit().putInt("clock_tap_action", 1).putBoolean("clock_update_now", true).apply();
        tick();
        // Clicking the inflated view fires its PendingIntent, and the shadow application records
        // the activity that this starts.
        shadowOf(appWidgetManager).getViewFor(id).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), opened.getComponent().getClassName());

        // 2: the alarm list.
        pref.edit().putInt("clock_tap_action", 2).putBoolean("clock_update_now", true).apply();
        tick();
        shadowOf(appWidgetManager).getViewFor(id).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void pinRequestConfirmsWithAToast() {
        // Pin support is switched on in the shadow so that the pin button's request is accepted
        // and creates an instance.
        shadowOf(appWidgetManager).setRequestPinAppWidgetSupported(true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        main.findViewById(R.id.buttonPinWidget).performClick();
        AppHost.idle();

        // Exactly one id for the provider shows that the request created one instance and did not
        // duplicate it.
        assertEquals(1, appWidgetManager.getAppWidgetIds(new ComponentName(app, ClockWidgetProvider.class)).length);
        assertEquals(app.getString(R.string.auto_pinned_widget_done), ShadowToast.getTextOfLatestToast());
    }

    // ClockWidgetDraw

    /** Only the given layers, each fully opaque. */
    private void layers(boolean fill, boolean overlay, boolean outline, boolean date, boolean shadow) {
        // All five layer flags are written in one edit, so each draw shows only the layers passed
        // as true. Colours, types and opacities are left to each test to set.
        pref.edit().putBoolean("clock_fill", fill).putBoolean("clock_overlay", overlay).putBoolean("clock_outline", outline)
                .putBoolean("clock_date", date).putBoolean("clock_shadow", shadow).apply();
    }

    /**
     * A new ClockWidgetDraw is built on each call, and each test writes its settings immediately
     * before calling it.
     */
    private Bitmap draw() {
        return new ClockWidgetDraw(app).draw();
    }

    // The colon placeholder: a dot centred 30 px into its cell at 65 px and another at 145 px,
    // each of radius 20; the fold keeps the lower half of the cell. The colon cell starts at
    // (340, 30), so the dots' centres lie at (370, 95) and (370, 175).
    private static final int UPPER_DOT_Y = 95;
    private static final int LOWER_DOT_Y = 175;

    @Test
    public void layersPaintTheirColoursAndOpacity() {
        layers(true, false, false, false, false);
        pref.edit().putInt("clock_fill_type", 1).putInt("clock_fill_color", Color.RED).putInt("clock_fill_opacity", 4).apply();
        Bitmap bitmap = draw();
        // The date layer is off, so the bitmap is 270 px tall. With the date on it is 370 px, as
        // the widget test and assertDateIs expect.
        assertEquals(270, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(370, UPPER_DOT_Y));
        // The point (370, 20) lies above the cell's top edge at y = 30, so it must stay fully
        // transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(370, 20)));

        // Opacity 0 is alpha 51.
        pref.edit().putInt("clock_fill_opacity", 0).apply();
        assertEquals(51, Color.alpha(draw().getPixel(370, UPPER_DOT_Y)));

        // A texture fill shows the texture.
        pref.edit().putInt("clock_fill_opacity", 4).putInt("clock_fill_type", 2).putInt("clock_fill_texture", 16).apply();
        // The texture pixel is read at the same coordinates as the clock pixel, so this holds only
        // if the fill samples the texture unscaled and aligned with the bitmap's origin.
        int gold = BitmapFactory.decodeResource(app.getResources(), R.drawable.texture_gold).getPixel(370, UPPER_DOT_Y);
        assertEquals(gold, draw().getPixel(370, UPPER_DOT_Y));

        // Fold covers the lower half of each glyph with the overlay colour.
        layers(true, true, false, false, false);
        pref.edit().putInt("clock_fill_type", 1).putInt("clock_overlay_type", 2).putInt("clock_overlay_color", Color.BLUE).putInt("clock_overlay_opacity", 4).apply();
        bitmap = draw();
        assertEquals(Color.RED, bitmap.getPixel(370, UPPER_DOT_Y));
        // The upper dot keeps the red fill while the lower dot, in the lower half of the cell,
        // takes the overlay colour.
        assertEquals(Color.BLUE, bitmap.getPixel(370, LOWER_DOT_Y));

        // Bevel blends over the fill instead of covering it: the light bevel brightens grey.
        pref.edit().putInt("clock_overlay_type", 1).putInt("clock_fill_color", Color.GRAY).apply();
        int bevelled = draw().getPixel(370, LOWER_DOT_Y);
        assertEquals(255, Color.alpha(bevelled));
        // Grey has equal channels of 136 each. A brighter red channel that still equals the blue
        // one shows an untinted lightening rather than a colour covering the fill.
        assertTrue(Color.red(bevelled) > Color.red(Color.GRAY) && Color.red(bevelled) == Color.blue(bevelled));

        // The outline rings each dot.
        layers(false, false, true, false, false);
        pref.edit().putInt("clock_outline_color", Color.GREEN).putInt("clock_outline_opacity", 4).apply();
        bitmap = draw();
        // The point (390, 95) sits on the upper dot's rim, 20 px right of its centre. The centre
        // stays transparent because the fill layer is off.
        assertEquals(Color.GREEN, bitmap.getPixel(370 + 20, UPPER_DOT_Y));
        assertEquals(0, Color.alpha(bitmap.getPixel(370, UPPER_DOT_Y)));
    }

    @Test
    public void shadowFallsInItsDirectionAndBlurs() {
        layers(true, false, false, false, false);
        pref.edit().putInt("clock_fill_type", 1).putInt("clock_fill_color", Color.RED).putInt("clock_fill_opacity", 4)
                .putInt("clock_shadow_color", Color.BLACK).putInt("clock_shadow_opacity", 4).putInt("clock_shadow_blur", 0).apply();
        int left = 370 - 20;    // the upper dot's left edge
        // The shadow layer is still off, so the point (342, 95), 8 px left of the dot's edge at
        // 350, gives an empty baseline.
        assertEquals(0, Color.alpha(draw().getPixel(left - 8, UPPER_DOT_Y)));

        // Distance 4 is 16 px; direction 2 is left, 6 is right.
        layers(true, false, false, false, true);
        pref.edit().putInt("clock_shadow_distance", 4).putInt("clock_shadow_direction", 2).apply();
        // A 16 px shift to the left moves the dot's span at y = 95 from 350..390 to 334..374,
        // which covers x = 342.
        assertEquals(Color.BLACK, draw().getPixel(left - 8, UPPER_DOT_Y));
        pref.edit().putInt("clock_shadow_direction", 6).apply();
        // Shifted right, the shadow spans 366..406, so x = 342 stays clear.
        assertEquals(0, Color.alpha(draw().getPixel(left - 8, UPPER_DOT_Y)));

        // Unblurred, the shadow ends at the shape's edge; blurred, it fades out past it.
        pref.edit().putInt("clock_shadow_distance", 0).apply();
        // At distance 0 the shadow lies exactly under the dot. Unblurred, it leaves x = 344 empty.
        assertEquals(0, Color.alpha(draw().getPixel(left - 6, UPPER_DOT_Y)));
        pref.edit().putInt("clock_shadow_blur", 4).apply();
        int alpha = Color.alpha(draw().getPixel(left - 6, UPPER_DOT_Y));
        assertTrue("alpha " + alpha, alpha > 0 && alpha < 255);
    }

    /** The digit whose outline glyph stands in the cell at left, or -1. */
    private int digitAt(Bitmap clock, int left) {
        // The sheet stacks the ten glyphs vertically in 210 px rows, so digit d starts at y = d *
        // 210. The clock's cells start at y = 30.
        Bitmap sheet = BitmapFactory.decodeResource(app.getResources(), R.drawable.digits_outline);
        for (int digit = 0; digit < 10; digit++) {
            boolean same = true;
            // Neighbouring cells overlap by 10 px, so only the middle of the cell is compared.
            for (int y = 0; y < 210 && same; y += 2)
                for (int x = 20; x < 140 && same; x += 2)
                    same = Color.alpha(clock.getPixel(left + x, 30 + y)) == Color.alpha(sheet.getPixel(x, digit * 210 + y));
            if (same) return digit;
        }
        return -1;
    }

    /** The two hour digits drawn while the local hour is the given one. */
    private String hourDrawnAt(int hour, boolean hour24) {
        TimeZone zone = TimeZone.getDefault();
        // The offset is the number of hours to add to the UTC hour to reach the wanted local hour.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Adding 36 keeps the operand positive for any offset from -23 to 23, and the result falls
        // in -12..11. For example, a wanted hour of 1 at UTC hour 20 gives -19, then 17 % 24 - 12
        // = 5, and 20 + 5 = 25 gives local hour 1.
        offset = (offset + 36) % 24 - 12;
        try {
            // The format yields an id such as GMT+05:00 or GMT-12:00. Draw reads the hour in this
            // zone, and the finally block restores the zone for later tests.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
            pref.edit().putBoolean("clock_24_hour", hour24).apply();
            Bitmap bitmap = draw();
            // The two hour cells start at x = 30 and x = 180. A cell with no match shows up as -1
            // in the returned string.
            return "" + digitAt(bitmap, 30) + digitAt(bitmap, 180);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void twelveHourModeMapsTheHour() {
        // Only the outline is drawn, fully opaque, so each cell's alpha can match the outline
        // glyph sheet.
        layers(false, false, true, false, false);
        pref.edit().putInt("clock_outline_color", Color.WHITE).putInt("clock_outline_opacity", 4).apply();

        // In 12-hour mode, midnight and noon both show 12 and 13 shows 01. In 24-hour mode, hour 0
        // is padded to 00.
        assertEquals("12", hourDrawnAt(0, false));
        assertEquals("01", hourDrawnAt(1, false));
        assertEquals("12", hourDrawnAt(12, false));
        assertEquals("01", hourDrawnAt(13, false));
        assertEquals("11", hourDrawnAt(23, false));
        assertEquals("00", hourDrawnAt(0, true));
        assertEquals("13", hourDrawnAt(13, true));
    }

    /** Whether the date strip is the given text, fitted and drawn as the widget draws its date. */
    private void assertDateIs(String pattern) {
        // The expected text uses the configuration's first locale, so month and weekday names
        // follow the same locale that the widget draws in.
        Locale locale = app.getResources().getConfiguration().getLocales().get(0);
        String text = new SimpleDateFormat(pattern, locale).format(new Date());
        Bitmap expected = Bitmap.createBitmap(740, 370, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect bounds = new Rect();
        int size = 4;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        // The size grows from 4 until the text is at least 680 px wide or reaches size 60. Because
        // of the post-increment, the text is drawn one size above the last one measured.
        do {
            paint.setTextSize(size++);
            paint.getTextBounds(text, 0, text.length(), bounds);
        } while (bounds.width() < 680 && size < 60);
        paint.setTextSize(size);
        // The text is centred on x = 370, half of the 740 px width, with its baseline at y = 340.
        new Canvas(expected).drawText(text, 370, 340, paint);

        // The comparison is pixel for pixel, so the widget must draw at the same size, position,
        // colour and anti-aliasing as this expected bitmap.
        assertTrue(pattern, expected.sameAs(draw()));
    }

    @Test
    public void dateFollowsOrderDayMonthAndYear() {
        layers(false, false, false, true, false);
        pref.edit().putInt("clock_date_color", Color.WHITE).putInt("clock_date_font_scale", 4).apply();

        // With the order and part settings left unset, the widget draws the pattern given here.
        // The doubled quote in the pattern is a literal apostrophe before the two-digit year.
        assertDateIs("EEEE, d MMM ''yy");
        // Setting day of week to 1, month to 1 and year to 2 gives the short weekday, the full
        // month name and the four-digit year.
        pref.edit().putInt("clock_date_order", 1).putInt("clock_date_day_of_week", 1).putInt("clock_date_month", 1).putInt("clock_date_year", 2).apply();
        assertDateIs("EEE, MMMM d, yyyy");
        pref.edit().putInt("clock_date_order", 2).apply();
        assertDateIs("EEE, yyyy MMMM d");
        pref.edit().putInt("clock_date_order", 0).putInt("clock_date_day_of_week", 0).putInt("clock_date_year", 0).apply();
        // Setting day of week and year to 0 drops both from the text, and order 0 puts the day
        // before the month.
        assertDateIs("d MMMM");
    }
}
