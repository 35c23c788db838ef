package com.dalteno.ironmaidenclockwidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Aces High extended mode, unlocked by a rewarded ad, lasts for the rest of the day it was
 * unlocked on.
 */
class AcesHighHelper {

    private final SharedPreferences pref;

    AcesHighHelper(Context context) {
        pref = context.getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
    }

    void saveExtendedModeActivationDay() {
        pref.edit().putInt("ani_aces_high_extended_mode_day", today()).apply();
    }

    boolean isAcesHighInExtendedMode() {
        return pref.getInt("ani_aces_high_extended_mode_day", -1) == today();
    }

    /**
     * The local date as yyyymmdd, e.g. 20261217.
     */
    private static int today() {
        Calendar calendar = Calendar.getInstance();

        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
