package com.priroza.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Last known position from the GPS or network provider. canGetLocation tells whether either
 * provider is on; the coordinates are 0.0 when there is no fix (or no location permission).
 */
public class GPSTraker {
    private final LocationManager locationManager;
    public boolean canGetLocation;

    public GPSTraker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        canGetLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private Location getLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public double getLatitude() {
        Location location = getLocation();
        return location == null ? 0.0 : location.getLatitude();
    }

    public double getLongitude() {
        Location location = getLocation();
        return location == null ? 0.0 : location.getLongitude();
    }
}
