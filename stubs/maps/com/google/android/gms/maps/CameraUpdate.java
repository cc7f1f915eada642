/* Stand-in for Google Maps (Play services is not served): only the members MVTracker calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of camera: applied to the current position by GoogleMap.moveCamera. */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current);
}
