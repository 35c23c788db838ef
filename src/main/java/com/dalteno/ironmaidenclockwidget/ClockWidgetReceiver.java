/*
 * Redraws the clock widgets on each alarm broadcast and then schedules the next broadcast. Each
 * widget is redrawn only when the current minute differs from the minute stored for its id, or
 * when clock_update_now forces it; the flag is then cleared. One bitmap and one RemoteViews are
 * built on first need and shared by all widget instances. Whether or not any widget exists,
 * ClockWidgetStarter sets a new alarm five seconds ahead.
 */
package com.dalteno.ironmaidenclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

public class ClockWidgetReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of onReceive; until then putMinute does nothing and getMinute returns -1.
	 */
	SharedPreferences pref = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.pref = context.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));

		if(appWidgetIds.length > 0) {
			Calendar calendar = Calendar.getInstance();
			int minute;
			int tap_action;
			boolean update_now;
			RemoteViews remoteViews = null;
			Bitmap bitmap = null;
			PendingIntent pi = null;

			// Check if widget needs redrawn. Only do it once
			calendar.setTime(new Date());
			minute = calendar.get(Calendar.MINUTE);
			// A value of 0 leaves pi null, 1 opens ActivitySplash, and any other value opens the
			// alarm list, though only from KitKat on.
			tap_action = this.pref.getInt("clock_tap_action", 1);
			update_now = this.pref.getBoolean("clock_update_now", true);

			// Determine the PendingIntent for tap action
			if(tap_action != 0) {
				if(tap_action == 1) {									// Open ClockWidget app
					Intent intent_main = new Intent();
					intent_main.setComponent(new ComponentName(context.getPackageName(), ActivitySplash.class.getName()));

					pi = PendingIntent.getActivity(context, 101010, intent_main, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE); 
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {	// Android 4.4 or later
					Intent intent_main = new Intent();
					intent_main.setAction(android.provider.AlarmClock.ACTION_SHOW_ALARMS); 

					pi = PendingIntent.getActivity(context, 101010, intent_main, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE);
				}
			}

			// Loop through all instances of this widget
			for(int i : appWidgetIds) {
				// The -1 default means a widget that was never drawn always differs from the
				// current minute, so it is drawn now.
				int old_minute = getMinute(i);

				if(update_now || minute != old_minute) {	// New minute or update now set
					// Drawn only for the first widget that needs it; later widgets reuse the same
					// RemoteViews.
					if(bitmap == null) {
						// Create our clock
						bitmap = new ClockWidgetDraw(context).draw();
						remoteViews = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
						remoteViews.setImageViewBitmap(R.id.imageViewClock, bitmap);
						remoteViews.setOnClickPendingIntent(R.id.imageViewClock, pi);
					}

					appWidgetManager.updateAppWidget(i, remoteViews);
					// Stored under "minute" plus the widget id, so each instance tracks its own
					// last drawn minute.
					putMinute(i, minute);
				}
			}

			// Preference was updated, so we shouldn't update a 2nd time
			this.pref.edit().putBoolean("clock_update_now", false).apply();
		}

		// Start clock minute by minute after updates have been done
		new ClockWidgetStarter(context).run();
	}

	void putMinute(int appWidgetId, int minute) {
		if(this.pref != null) {
			this.pref.edit().putInt("minute" + appWidgetId, minute).apply();
		}
	}

	int getMinute(int appWidgetId) {
		if(this.pref != null) {
			return this.pref.getInt("minute" + appWidgetId, -1);
		}

		return -1;
	}
}
