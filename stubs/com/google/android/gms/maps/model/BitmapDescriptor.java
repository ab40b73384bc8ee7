// Plain stand-in for the Google Maps Android API class of this name, written for this app (not the library's code).
package com.google.android.gms.maps.model;

/** Holds the resource id of a marker image; nothing is decoded. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
