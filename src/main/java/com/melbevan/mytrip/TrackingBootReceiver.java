package com.melbevan.mytrip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the tracking alarm up again after the phone boots.
 */
public class TrackingBootReceiver extends BroadcastReceiver {


    static final String TAG = "TrackingBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // AlarmManager alarms are cleared when the device restarts.
        FordApplication.getInstance().startAlarm();
    }
}
