package com.dalteno.ironmaidenclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app in its host, Robolectric, and does the host's part and no more: it launches the
 * launcher activity, places a widget and lets its alarm fire, and runs each live wallpaper. It
 * writes what shows into target/screens/. Not a test: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
public class StartApp {

    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screens.mkdirs();

        // The launcher activity that the manifest declares, and the activity it opens.
        ActivityMain main = AppHost.start();
        saveScreen(main, "app_clock");
        main.findViewById(R.id.buttonWallpaperLive).performClick();
        AppHost.idle();
        saveScreen(main, "app_wallpaper_live");

        // One widget on the home screen: the provider is enabled and arms the alarm.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        int widgetId = AppHost.placeWidget();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.idle();
        ImageView clock = (ImageView) shadowOf(appWidgetManager).getViewFor(widgetId);
        save(((BitmapDrawable) clock.getDrawable()).getBitmap(), "widget");

        for (Class<? extends WallpaperService> service : WallpaperHost.WALLPAPERS) {
            WallpaperHost host = new WallpaperHost(service, 540, 960);
            for (int i = 0; i < 60; i++) host.frame();
            save(host.bitmap, "wallpaper_" + service.getSimpleName());
            host.engine.onDestroy();
        }
        System.out.println("Screens written to " + screens.getAbsolutePath());
    }

    /** Saves the window, scrolled page by page through the settings. */
    private void saveScreen(ActivityMain main, String name) throws IOException {
        View window = main.getWindow().getDecorView();
        ScrollView scrollView = (ScrollView) ((android.view.ViewGroup) main.findViewById(R.id.fragmentContainer)).getChildAt(0);
        int content = scrollView.getChildAt(0).getHeight();
        int page = 1;

        for (int y = 0; ; y += scrollView.getHeight() * 9 / 10, page++) {
            scrollView.scrollTo(0, y);
            AppHost.idle();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            save(bitmap, name + "_" + page);
            if (y + scrollView.getHeight() >= content) break;
        }
    }

    private void save(Bitmap bitmap, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
