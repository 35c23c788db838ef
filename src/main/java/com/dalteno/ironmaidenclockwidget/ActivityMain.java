package com.dalteno.ironmaidenclockwidget;

import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Hosts the clock settings and the live wallpaper settings under a preview of the clock over the
 * live wallpaper that is set.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Told when the colour picker has stored a colour.
     */
    interface FragmentClockInterface {
        void onColorPicked();
    }

    private SharedPreferences pref;
    private FragmentClockInterface fragmentClockListener;
    private ImageView imageViewClockPreview;
    private ImageView imageViewWallpaperPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pref = getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
        imageViewClockPreview = findViewById(R.id.imageViewClockPreview);
        imageViewWallpaperPreview = findViewById(R.id.imageViewWallpaperPreview);

        findViewById(R.id.buttonClock).setOnClickListener(view -> showFragment(new FragmentClock()));
        findViewById(R.id.buttonWallpaperLive).setOnClickListener(view -> showFragment(new FragmentWallpaperLive()));

        // Pinning needs Android 8 and a launcher that accepts pin requests.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        Button buttonPinWidget = findViewById(R.id.buttonPinWidget);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            buttonPinWidget.setVisibility(View.VISIBLE);
            buttonPinWidget.setOnClickListener(view -> {
                Intent intentPinned = new Intent(this, ClockWidgetPinnedReceiver.class);
                PendingIntent successCallback = PendingIntent.getBroadcast(this, 0, intentPinned, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

                appWidgetManager.requestPinAppWidget(new ComponentName(this, ClockWidgetProvider.class), null, successCallback);
            });
        }

        if (savedInstanceState == null)
            showFragment(new FragmentClock());

        updateWallpaperPreview();
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    void setFragmentClockListener(FragmentClockInterface fragmentClockListener) {
        this.fragmentClockListener = fragmentClockListener;
    }

    /**
     * Redraws every widget now, through ClockWidgetReceiver, and the preview. With no widget placed
     * nothing is sent, as the receiver would start its alarm chain.
     */
    void updateWidgetsAndPreview() {
        pref.edit().putBoolean("clock_update_now", true).apply();
        if (AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, ClockWidgetProvider.class)).length > 0)
            sendBroadcast(new Intent(this, ClockWidgetReceiver.class));

        imageViewClockPreview.setImageBitmap(new ClockWidgetDraw(this).draw());
    }

    /**
     * Shows the thumbnail of the live wallpaper that is set behind the clock preview, or the plain
     * background when none of this app's is set.
     */
    void updateWallpaperPreview() {
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(this).getWallpaperInfo();

        if (wallpaperInfo != null && wallpaperInfo.getPackageName().equals(getPackageName()))
            imageViewWallpaperPreview.setImageDrawable(wallpaperInfo.loadThumbnail(getPackageManager()));
        else
            imageViewWallpaperPreview.setImageDrawable(null);
    }

    /**
     * Opens a picker of red, green and blue, starting from the colour stored under colorName, or
     * currentValue when none is. OK stores the picked colour there and redraws; Cancel stores
     * nothing.
     */
    void getColorFromPopupColorPicker(String colorName, int currentValue, int colorNameID) {
        int color = pref.getInt(colorName, currentValue);
        int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
        int[] labels = {R.string.color_red, R.string.color_green, R.string.color_blue};
        SeekBar[] seekBars = new SeekBar[3];
        LinearLayout layout = new LinearLayout(this);
        View swatch = new View(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        swatch.setBackgroundColor(color);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                swatch.setBackgroundColor(Color.rgb(seekBars[0].getProgress(), seekBars[1].getProgress(), seekBars[2].getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        for (int i = 0; i < 3; i++) {
            TextView label = new TextView(this);
            label.setText(labels[i]);
            layout.addView(label);

            seekBars[i] = new SeekBar(this);
            seekBars[i].setMax(255);
            seekBars[i].setProgress(channels[i]);
            layout.addView(seekBars[i]);
        }
        // Set last, so that setting the start values does not run it before every bar exists.
        for (SeekBar seekBar : seekBars)
            seekBar.setOnSeekBarChangeListener(listener);

        new AlertDialog.Builder(this)
                .setTitle(colorNameID)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    pref.edit().putInt(colorName, Color.rgb(seekBars[0].getProgress(), seekBars[1].getProgress(), seekBars[2].getProgress())).apply();

                    updateWidgetsAndPreview();

                    if (fragmentClockListener != null)
                        fragmentClockListener.onColorPicked();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
