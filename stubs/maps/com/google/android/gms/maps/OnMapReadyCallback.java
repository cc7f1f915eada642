/* Stand-in for Google Maps (Play services is not served): only the members MVTracker calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
