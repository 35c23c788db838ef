package com.dalteno.ironmaidenclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the app: the launcher starts the activity that the manifest declares, the
 * home screen adds and removes widget instances, and a finger lifts from a seek bar at a value.
 */
class AppHost {

    /** Adds an instance; the first one enables the provider. */
    static int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
    }

    /** Takes the instance away; when it was the last one the provider is disabled. */
    static void removeWidget(int id) {
        Application app = RuntimeEnvironment.getApplication();
        Map<Integer, ?> widgets = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos");

        widgets.remove(id);
        if (widgets.isEmpty())
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, ClockWidgetProvider.class));
        idle();
    }

    /** Launches the app as the launcher does and follows it into ActivityMain. */
    static ActivityMain start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    /** A tap on the seek bar where value lies: the bar jumps there and the finger lifts. */
    static void drag(SeekBar seekBar, int value) {
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * value / (float) seekBar.getMax();
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();

        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
