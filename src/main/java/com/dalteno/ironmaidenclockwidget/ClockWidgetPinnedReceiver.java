/*
 * Shows a short toast with the auto_pinned_widget_done string on every broadcast this receiver
 * gets, whatever the intent holds.
 */
package com.dalteno.ironmaidenclockwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ClockWidgetPinnedReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
	    Toast.makeText(context, R.string.auto_pinned_widget_done, Toast.LENGTH_SHORT).show();
    }
}
