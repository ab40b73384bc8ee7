// Plain stand-in for the Google Maps Android API class of this name, written for this app (not the library's code).
// A map is a renderer: nothing is drawn here, but camera, markers, lines and listeners are kept.
package com.google.android.gms.maps;

/** Nothing is drawn, so these settings change nothing. */
public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setZoomGesturesEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
}
