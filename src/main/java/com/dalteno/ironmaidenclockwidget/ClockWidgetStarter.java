/*
 * Schedules one broadcast to ClockWidgetReceiver five seconds from now; the receiver calls this
 * again after each run, which keeps the clock polling.
 */
package com.dalteno.ironmaidenclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

class ClockWidgetStarter {

	Context context;

	ClockWidgetStarter(Context context) {
		this.context = context;
	}
	
	void run() {
		PendingIntent pi;
		AlarmManager am; 

		am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		if(am != null) {
			Intent intentAlarm = new Intent(this.context, ClockWidgetReceiver.class);
			// The matching request code and intent give the same PendingIntent each time, so set
			// replaces the earlier alarm instead of adding another; ELAPSED_REALTIME does not wake
			// the device.
			pi = PendingIntent.getBroadcast(this.context, 123123, intentAlarm, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

			// Use alarm manager to trigger PendingIntent at time elapsed + 5 seconds
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, pi);
		}
	}
}
