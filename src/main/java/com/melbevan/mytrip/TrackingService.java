/*
 * Takes one accurate location fix, acts on it, then stops itself. onCreate connects a Google API
 * client, and onConnected requests high-accuracy fused updates. The first fix within 50 m accuracy
 * runs doLocationCheck, after which updates are removed and the service ends. The check adds
 * distance to the active trip and raises near or at-place alerts, using last-location, near-place
 * and at-place values the application keeps between runs.
 */
package com.melbevan.mytrip;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melbevan.mytrip.dto.AppSettings;
import com.melbevan.mytrip.dto.Place;
import com.melbevan.mytrip.dto.Trip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class TrackingService extends android.app.Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Accuracy radius in metres. Less precise fixes are dropped while the service waits for a
     * better one.
     */
    final static float MIN_ACCURACY = 50;
    /**
     * Update intervals in milliseconds.
     */
    final static int LOC_INTERVAL = 1000;
    final static int LOC_FASTEST_INTERVAL = 500;
    static final String TAG = "TrackingService";

    FordApplication _app;
    GoogleApiClient _apiClient;
    LocationRequest _locRequest;

    public void onCreate() {
        super.onCreate();
        _app = FordApplication.getInstance();
        _apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous, so location updates start only in onConnected.
        _apiClient.connect();
        _locRequest = LocationRequest.create();
        _locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(LOC_FASTEST_INTERVAL)
                .setInterval(LOC_INTERVAL);
    }

    public void onDestroy() {
        stopLocUpdates();
        _apiClient.disconnect();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null; // client cannot bind
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected");
        startLocUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "connection suspended with cause: " + cause);
        stopLocUpdates();
    }

    /**
     * Without a connection no fix can arrive, so the service stops rather than wait.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "connection failed");
        stopLocUpdates();
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        float accuracy = location.getAccuracy();
        if (accuracy <= MIN_ACCURACY) {
            Log.d(TAG, "location: " + location.getLatitude() + "," + location.getLongitude());
            Trip trip = Trip.getActiveTrip();
            doLocationCheck(location, trip);
            // One accepted fix is enough per start; the next check needs a new start of the
            // service.
            stopLocUpdates();
            stopSelf();
        } else {
            Log.d(TAG, "discarding accuracy " + accuracy);
        }
    }

    void startLocUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(_apiClient, _locRequest, this);
    }

    void stopLocUpdates() {
        // A client that never connected, or has lost its connection, has no updates to remove.
        if (_apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(_apiClient, this);
        }
    }

    void doLocationCheck(Location loc, Trip trip) {
        if (trip != null) {
            // Distance is the straight line from the fix stored by the previous run. A stored 0,0
            // means there is no previous fix yet, so the first fix only records a position.
            double[] lastCoords = new double[2];
            _app.getLastLocation(lastCoords);
            if (lastCoords[0] != 0 || lastCoords[1] != 0) {
                float[] results = new float[1];
                Location.distanceBetween(lastCoords[0], lastCoords[1], loc.getLatitude(), loc.getLongitude(), results);
                // Zero-length moves and jumps of 10 km or more are not added. The new position is
                // stored either way.
                if (results[0] > 0 && results[0] < 10000) {
                    trip.addDistanceTraveled(results[0]);
                    trip.save();
                }
            }
            _app.setLastLocation(loc.getLatitude(), loc.getLongitude());
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Map<Integer, Date> favorites = _app.getFavorites();
        // Proximity checks run only when there are favourites or a trip is active. A nearDistance
        // of 0 turns them off.
        if (favorites.size() != 0  || trip != null) {
            AppSettings settings = _app.getAppSettings();
            if (settings.nearDistance != 0) {
                double lat = loc.getLatitude();
                double lng = loc.getLongitude();

                List<Place> places = _app.getPlaces();
                Place closestPlace = null;
                Place atPlace = null;
                float minDist = Float.MAX_VALUE;
                float[] result = new float[1];
                // look for the closest favorite, or any place while a trip is active
                for (Place p : places) {
                    // During a trip every place counts; otherwise only favourites do. The nearest
                    // place within nearDistance wins. Because minDist only shrinks, a non-null
                    // atPlace is always that same nearest place, and it lies within atDistance.
                    if (favorites.containsKey(p.id) || (trip != null )) {
                        Location.distanceBetween(p.latitude, p.longitude, lat, lng, result);
                        if (result[0] <= settings.nearDistance && result[0] < minDist) {
                            closestPlace = p;
                            if (trip != null && result[0] <= settings.atDistance) {
                                atPlace = p;
                            }
                            minDist = result[0];
                        }
                    }
                }
                if (closestPlace == null) {
                    // we are not near anymore, cancel any notifications
                    if (_app.getNearPlace() > 0) {
                        notificationManager.cancel(_app.getNearPlace());
                        _app.setNearPlace(-1);
                    }
                } else {
                    // Arriving at a place first records its id and time, then waits. A later run
                    // at the same place triggers only after atDuration seconds. With atDuration
                    // 300, a check 120 s after arrival keeps waiting, and one at 320 s triggers.
                    if (atPlace != null) {
                        Log.d(TAG, "currently at place " + atPlace.id);
                        if (trip.placesVisited.contains(atPlace.id)) {
                            Log.d(TAG, "place already visited " + atPlace.id);
                            atPlace = null; // don't trigger it again
                        } else if (_app.getAtPlace() == atPlace.id) {
                            long start = _app.getAtPlaceTime() / 1000;
                            long end = new Date().getTime() / 1000;
                            if (end - start < settings.atDuration) {
                                Log.d(TAG, "not at place long enough, waiting " + atPlace.id);
                                atPlace = null;
                            }
                            if (atPlace != null && trip.placesVisited.contains(atPlace.id)) {
                                atPlace = null;
                            }
                        } else {
                            _app.setAtPlace(atPlace.id, new Date().getTime());
                            atPlace = null;
                        }
                    } else {
                        // Being near a place but not at one resets the arrival timer.
                        _app.setAtPlace(-1, 0);
                    }
                    // An alert fires when the nearest place has changed or an arrival has
                    // triggered, and only for an arrival or a favourite. A non-favourite that is
                    // merely near raises nothing and leaves the stored near place as it was.
                    if (_app.getNearPlace() != closestPlace.id || atPlace != null) {
                        if (atPlace != null || favorites.containsKey(closestPlace.id)) {
                            if (_app.getNearPlace() > 0) {
                                notificationManager.cancel(_app.getNearPlace());
                            }
                            _app.setNearPlace(closestPlace.id);
                            _app.doProximityAlert(closestPlace, trip, atPlace);
                            // Recording and saving the visit keeps the same place from triggering
                            // again on this trip.
                            if (trip != null && atPlace != null) {
                                trip.placesVisited.add(atPlace.id);
                                trip.save();
                            }
                        }
                    }
                }
            }
        }
    }
}
