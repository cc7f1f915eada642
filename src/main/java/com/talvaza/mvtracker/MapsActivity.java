/*
 * Shows the last saved position and twenty earlier captures as markers on a Google map, reading
 * every value from default SharedPreferences. onCreate loads the layout and requests the map
 * asynchronously. onMapReady receives the map, reads the stored values, adds the markers and
 * centers the camera on the current position. Nothing is redrawn after that first draw.
 */
package com.talvaza.mvtracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Acts as its own map callback, so onMapReady runs once the fragment's map exists.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }
   @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

       // Missing keys fall back to defaults: '-' for the address and 0 for every coordinate. A
       // slot that was never written is therefore drawn at latitude 0, longitude 0.
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
       String dir = prefs.getString("dir", "-");

       //Coordenadas
       float lat = prefs.getFloat("lat", 0);
       float lon = prefs.getFloat("lon", 0);

       // 20 capturas anteriores
       float lat0 = prefs.getFloat("lat0", 0);
       float lon0 = prefs.getFloat("lon0", 0);
       float lat1 = prefs.getFloat("lat1", 0);
       float lon1 = prefs.getFloat("lon1", 0);
       float lat2 = prefs.getFloat("lat2", 0);
       float lon2 = prefs.getFloat("lon2", 0);
       float lat3 = prefs.getFloat("lat3", 0);
       float lon3 = prefs.getFloat("lon3", 0);
       float lat4 = prefs.getFloat("lat4", 0);
       float lon4 = prefs.getFloat("lon4", 0);
       float lat5 = prefs.getFloat("lat5", 0);
       float lon5 = prefs.getFloat("lon5", 0);
       float lat6 = prefs.getFloat("lat6", 0);
       float lon6 = prefs.getFloat("lon6", 0);
       float lat7 = prefs.getFloat("lat7", 0);
       float lon7 = prefs.getFloat("lon7", 0);
       float lat8 = prefs.getFloat("lat8", 0);
       float lon8 = prefs.getFloat("lon8", 0);
       float lat9 = prefs.getFloat("lat9", 0);
       float lon9 = prefs.getFloat("lon9", 0);
       float lat10 = prefs.getFloat("lat10", 0);
       float lon10 = prefs.getFloat("lon10", 0);
       float lat11 = prefs.getFloat("lat11", 0);
       float lon11 = prefs.getFloat("lon11", 0);
       float lat12 = prefs.getFloat("lat12", 0);
       float lon12 = prefs.getFloat("lon12", 0);
       float lat13 = prefs.getFloat("lat13", 0);
       float lon13 = prefs.getFloat("lon13", 0);
       float lat14 = prefs.getFloat("lat14", 0);
       float lon14 = prefs.getFloat("lon14", 0);
       float lat15 = prefs.getFloat("lat15", 0);
       float lon15 = prefs.getFloat("lon15", 0);
       float lat16 = prefs.getFloat("lat16", 0);
       float lon16 = prefs.getFloat("lon16", 0);
       float lat17 = prefs.getFloat("lat17", 0);
       float lon17 = prefs.getFloat("lon17", 0);
       float lat18 = prefs.getFloat("lat18", 0);
       float lon18 = prefs.getFloat("lon18", 0);
       float lat19 = prefs.getFloat("lat19", 0);
       float lon19 = prefs.getFloat("lon19", 0);

       // Index of the one history slot left off the map: the slot equal to currentPos gets no
       // marker. With the default 0, pos0 is skipped; a value outside 0-19 leaves all twenty
       // drawn.
       int currentPos = prefs.getInt("currentPos",0);

       // Each slot pairs latN with lonN, for N from 0 to 19.
       LatLng pos0 = new LatLng(lat0, lon0);
       LatLng pos1 = new LatLng(lat1, lon1);
       LatLng pos2 = new LatLng(lat2, lon2);
       LatLng pos3 = new LatLng(lat3, lon3);
       LatLng pos4 = new LatLng(lat4, lon4);
       LatLng pos5 = new LatLng(lat5, lon5);
       LatLng pos6 = new LatLng(lat6, lon6);
       LatLng pos7 = new LatLng(lat7, lon7);
       LatLng pos8 = new LatLng(lat8, lon8);
       LatLng pos9 = new LatLng(lat9, lon9);
       LatLng pos10 = new LatLng(lat10, lon10);
       LatLng pos11 = new LatLng(lat11, lon11);
       LatLng pos12 = new LatLng(lat12, lon12);
       LatLng pos13 = new LatLng(lat13, lon13);
       LatLng pos14 = new LatLng(lat14, lon14);
       LatLng pos15 = new LatLng(lat15, lon15);
       LatLng pos16 = new LatLng(lat16, lon16);
       LatLng pos17 = new LatLng(lat17, lon17);
       LatLng pos18 = new LatLng(lat18, lon18);
       LatLng pos19 = new LatLng(lat19, lon19);


       // History markers use the default icon and are titled with their slot name, not with a date
       // or address.
       if (currentPos != 0){mMap.addMarker(new MarkerOptions().position(pos0).title("pos0"));}
       if (currentPos != 1){mMap.addMarker(new MarkerOptions().position(pos1).title("pos1"));}
       if (currentPos != 2){mMap.addMarker(new MarkerOptions().position(pos2).title("pos2"));}
       if (currentPos != 3){mMap.addMarker(new MarkerOptions().position(pos3).title("pos3"));}
       if (currentPos != 4){mMap.addMarker(new MarkerOptions().position(pos4).title("pos4"));}
       if (currentPos != 5){mMap.addMarker(new MarkerOptions().position(pos5).title("pos5"));}
       if (currentPos != 6){mMap.addMarker(new MarkerOptions().position(pos6).title("pos6"));}
       if (currentPos != 7){mMap.addMarker(new MarkerOptions().position(pos7).title("pos7"));}
       if (currentPos != 8){mMap.addMarker(new MarkerOptions().position(pos8).title("pos8"));}
       if (currentPos != 9){mMap.addMarker(new MarkerOptions().position(pos9).title("pos9"));}
       if (currentPos != 10){mMap.addMarker(new MarkerOptions().position(pos10).title("pos10"));}
       if (currentPos != 11){mMap.addMarker(new MarkerOptions().position(pos11).title("pos11"));}
       if (currentPos != 12){mMap.addMarker(new MarkerOptions().position(pos12).title("pos12"));}
       if (currentPos != 13){mMap.addMarker(new MarkerOptions().position(pos13).title("pos13"));}
       if (currentPos != 14){mMap.addMarker(new MarkerOptions().position(pos14).title("pos14"));}
       if (currentPos != 15){mMap.addMarker(new MarkerOptions().position(pos15).title("pos15"));}
       if (currentPos != 16){mMap.addMarker(new MarkerOptions().position(pos16).title("pos16"));}
       if (currentPos != 17){mMap.addMarker(new MarkerOptions().position(pos17).title("pos17"));}
       if (currentPos != 18){mMap.addMarker(new MarkerOptions().position(pos18).title("pos18"));}
       if (currentPos != 19){mMap.addMarker(new MarkerOptions().position(pos19).title("pos19"));}

        // The current position is added after the history markers, with the saved address in its
        // title. The camera centers on it at zoom level 11 without fitting the history points.
        LatLng pos = new LatLng(lat, lon);
       mMap.addMarker(new MarkerOptions().position(pos).title("Posición actual: " + dir));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 11));

    }
}
