/* Stand-in for Google Maps (Play services is not served): only the members MVTracker calls. */
package com.google.android.gms.maps.model;

/** A marker icon: here only the hue of a default marker. */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
