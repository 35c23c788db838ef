/*
 * Starts and stops the widget refresh loop as the first widget is added and the last one removed.
 * onEnabled schedules the first alarm through ClockWidgetStarter. onDisabled cancels that alarm
 * and sets clock_update_now, so the next start redraws at once. onUpdate does nothing because
 * ClockWidgetReceiver does all the drawing.
 */
package com.dalteno.ironmaidenclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class ClockWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		ClockWidgetStarter starter = new ClockWidgetStarter(context);
		
		starter.run();
	}

	@Override
	public void onDisabled(Context context) {
		PendingIntent pi;
		AlarmManager am;
		SharedPreferences pref;

		// Uses the same request code and receiver intent as ClockWidgetStarter, so this matches
		// the pending alarm and cancel removes it.
		pi = PendingIntent.getBroadcast(context, 123123, new Intent(context, ClockWidgetReceiver.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
		if(am != null) {
			am.cancel(pi);
		}

		pref = context.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
		pref.edit().putBoolean("clock_update_now", true).apply();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Updating is handled by ClockWidgetReceiver
	}
}
