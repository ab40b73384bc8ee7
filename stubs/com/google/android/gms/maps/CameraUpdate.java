// Plain stand-in for the Google Maps Android API class of this name, written for this app (not the library's code).
// A map is a renderer: nothing is drawn here, but camera, markers, lines and listeners are kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
