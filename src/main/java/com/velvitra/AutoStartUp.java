/*
 * Arms a one-shot alarm that sends a broadcast to WifiReceiver 60000 ms (1000 * 60) after any
 * broadcast reaches this receiver. The alarm uses wall-clock time and wakes the device.
 */
package com.velvitra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules a broadcast to the WifiReceiver one minute after this receiver is triggered.
 */

public class AutoStartUp extends BroadcastReceiver {
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis() + (1000 * 60));
        Intent intent1 = new Intent(mContext, WifiReceiver.class);
        // Request code 100 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
        // so a repeat trigger replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

}
