/* Stand-in for Google Maps (Play services is not served): only the members MVTracker calls. */
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/** Writes each call to the log under the tag "GoogleMap"; the camera is the only state it keeps. */
public class GoogleMap {
    static final String TAG = "GoogleMap";
    OnMarkerDragListener onMarkerDragListener;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /**
     * Only logs, unlike Google Maps, whose clear removes every marker, line and shape; this stub
     * keeps no shapes to remove.
     */
    public void clear() {
        Log.i(TAG, "clear");
    }

    public Marker addMarker(MarkerOptions options) {
        Log.i(TAG, "marker " + options.getTitle() + " at " + options.getPosition());
        return new Marker(options);
    }

    public void addPolyline(PolylineOptions options) {
        Log.i(TAG, "polyline of " + options.getPoints().size() + " points " + options.getPoints());
    }

    public void addPolygon(PolygonOptions options) {
        Log.i(TAG, "polygon of " + options.getPoints().size() + " points " + options.getPoints());
    }

    public void addCircle(CircleOptions options) {
        Log.i(TAG, "circle at " + options.getCenter() + " radius " + options.getRadius());
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition);
        Log.i(TAG, "camera " + cameraPosition.target + " zoom " + cameraPosition.zoom);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Nothing in this stub calls the stored listener, unlike Google Maps, which calls it while a
     * draggable marker is dragged.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }
}
