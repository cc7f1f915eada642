/*
 * Shows a map with two markers: a cyan marker for the current position from the "lat", "lon" and
 * "dir" preferences, and a violet destination marker taken from "preFormData". The inner MapClass
 * receives the map asynchronously, stores it in mMap and calls publicPos. The camera then centres
 * on the destination, and the title is built from form fields.
 */
package com.talvaza.mvtracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapClientActivity extends AppCompatActivity {
    private GoogleMap mMap;
    String preFormData="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_client);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapClient);
        MapClass mapClass=new MapClass();
        mapFragment.getMapAsync(mapClass);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    public class MapClass extends FragmentActivity implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            publicPos();
        }
    }
    /**
     * Must only run after onMapReady has set mMap. Expects "preFormData" to hold at least nine
     * fields separated by "_#_", with field 8 as "lat,lon" and fields 0, 4 and 5 as title and
     * snippet text.
     */
    void publicPos(){
        mMap.clear();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        float lat = SP.getFloat("lat",0F);
        float lon = SP.getFloat("lon",0F);
        String dir = SP.getString("dir","");
        LatLng posA = new LatLng(lat, lon);
        MarkerOptions markerA=new MarkerOptions();
        markerA.position(posA);
        markerA.title("Posición actual");
        markerA.snippet(dir);
        markerA.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
        mMap.addMarker(markerA);

        preFormData = SP.getString("preFormData","");
        String[] preFDs=preFormData.split( "_#_" );

        // Example: field 8 "19.4,-99.1" gives LatLng(19.4, -99.1); parsing goes through float, so
        // precision beyond float is lost.
        String[] coordS=preFDs[8].split(",");
        LatLng pos = new LatLng(Float.parseFloat( coordS[0] ), Float.parseFloat( coordS[1] ));
        MarkerOptions marker1=new MarkerOptions();
        marker1.position(pos);
        marker1.title("Destino: "+preFDs[4]);
        marker1.snippet(preFDs[5]);
        marker1.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
        mMap.addMarker(marker1);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos,15f));
        setTitle(preFDs[0]+ " "+preFDs[4]);
    }
}
