/*
 * Runs on each tracking alarm. The first time an active trip is seen, it reports the trip start,
 * resets the at-place state and saves a flag, so that report happens once per trip. It then starts
 * TrackingService for a location check when wishlist alerts are enabled or a trip is active.
 */
package com.melbevan.mytrip;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.melbevan.mytrip.dto.Trip;

public class TrackingAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ALARM", "trigger");

        Trip trip = Trip.getActiveTrip();
        if (trip != null) {
            Log.d("ALARM", "trip in progress");
            if (!trip.didNotifyStart) {
                Log.d("ALARM", "new trip started");
                FordApplication.getInstance().doTripStarted(trip);
                FordApplication.getInstance().setAtPlace(-1, 0);
                trip.didNotifyStart = true;
                trip.save();
            }
        }

        if (FordApplication.getInstance().getWishlistAlertsEnabled() || trip != null) {
            context.startService(new Intent(context, TrackingService.class));
        }
    }

}
