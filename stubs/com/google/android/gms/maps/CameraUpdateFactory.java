// Plain stand-in for the Google Maps Android API class of this name, written for this app (not the library's code).
// A map is a renderer: nothing is drawn here, but camera, markers, lines and listeners are kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }

    /** Centres on the box; the zoom roughly fits its larger side (padding is not measured). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        float zoom = span <= 0 ? 15 : (float) Math.min(21, Math.max(2, Math.log(360 / span) / Math.log(2)));
        return new CameraUpdate(new CameraPosition.Builder()
                .target(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2))
                .zoom(zoom).build());
    }
}
