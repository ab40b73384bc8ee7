/*
 * A started, unbound service that runs a Runnable which reschedules itself on a Handler. Each run
 * reads a position, stores it in BaseActivity's static fields and posts it to the server, then
 * queues the next run. startService and stopService are the entry points. onStartCommand resets
 * the cycle and onDestroy removes the pending run, so no run fires after the service stops. Server
 * replies are ignored.
 */
package com.priroza.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;

import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.http.SyncManager;
import com.priroza.activity.BaseActivity;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * While running, sends the driver's last known position to "api/user/set-location" at once and
 * then every 30 seconds, and keeps BaseActivity.trackLat/trackLong current. Without a known
 * position (or without location permission) nothing is sent for that round.
 */
public class LocationUpdateService extends Service implements SyncEventListner {
    /**
     * 30 * 1000 ms = 30 s, counted from the end of one run to the start of the next.
     */
    private static final long INTERVAL = 30 * 1000;
    private Handler handler = new Handler();
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            sendLocation();
            // Rescheduled after the send, so a run that returns early for lack of a fix still
            // keeps the cycle going.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public static void startService(Context context) {
        context.startService(new Intent(context, LocationUpdateService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, LocationUpdateService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start restarts the cycle instead of running a second one.
        handler.removeCallbacks(task);
        // Posted rather than run directly, so the first send happens on the Handler's thread just
        // after onStartCommand returns.
        handler.post(task);
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then starts the cycle again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The Handler still holds the queued Runnable, so without this it would keep firing after
        // the service is destroyed.
        handler.removeCallbacks(task);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Takes the newest last known fix of the enabled providers.
     */
    private void sendLocation() {
        Location location = null;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Only enabled providers are listed, and the newest fix wins: a GPS fix at time 1000
            // and a network fix at 1500 give the network one.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the round is skipped through the null check below.
            e.printStackTrace();
        }
        if (location == null) {
            return;
        }
        BaseActivity.trackLat = location.getLatitude();
        BaseActivity.trackLong = location.getLongitude();
        RequestParams params = new RequestParams();
        // Coordinates are sent as decimal strings under User[lat] and User[longt].
        params.put("User[lat]", "" + location.getLatitude());
        params.put("User[longt]", "" + location.getLongitude());
        // This service is the listener and its callbacks below do nothing, so a failed send waits
        // for the next round.
        SyncManager.getInstance(getApplicationContext()).sendToServer("api/user/set-location", params, this);
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
    }

    @Override
    public void onSyncFailure(int statusCode) {
    }

    @Override
    public void onSyncFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    }

    @Override
    public void onSyncForbidden(int statusCode, String responseString) {
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncFinish() {
    }

    @Override
    public void onSyncProgress(long bytesWritten, long totalSize) {
    }

    @Override
    public void onSyncProgress(int bytesWritten, int totalSize) {
    }
}
