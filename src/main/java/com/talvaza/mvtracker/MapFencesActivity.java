/*
 * Shows one stored geofence on a map and lets the user view, edit, delete or create it, depending
 * on a "mode,index" value read from default shared preferences under "fenceEditState". Fences live
 * in the "geofences" preference as ";"-separated records of the form index_name_desc_type_coords,
 * where type is circle ("lat,lon#radius") or poli ("lat,lon#lat,lon#…"). onCreate sets up the form
 * for the mode and asks for the map; once the map is ready, publicPos draws the matching record,
 * and in new mode onItemSelected draws a default circle or triangle. The shape is held in the
 * option fields, which marker drags and the add/remove buttons redraw onto the cleared map. The
 * save and delete buttons rewrite the preference and go back to Settings2Activity.
 */
package com.talvaza.mvtracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

/**
 * Implements the spinner listener so that, in new mode only, picking a fence type redraws a
 * default shape of that type.
 */
public class MapFencesActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Null until MapClass.onMapReady runs. Every method that draws relies on it being set, which
     * is why onItemSelected checks it.
     */
    private GoogleMap mMap;

    /**
     * These option objects are the model of the shape being edited. mMap.clear() removes every
     * drawn object, so each redraw adds them again from here.
     */
    CircleOptions circleOptions;
    MarkerOptions centerMarker;
    MarkerOptions radiusMarker;
    PolygonOptions polygonOptions;
    /**
     * True only in edit and new mode. Markers are made draggable from this value, so view and
     * delete mode show a fixed shape.
     */
    boolean editMode = false;
    /**
     * Circle radius in meters. It is also used to place the radius marker due north of the center
     * at this distance.
     */
    float radiusInMetersCircle;

    /**
     * Expected to be "mode,index", for example "edit,2". It is split into fenceState, where [0]
     * picks the mode branch and [1] is the fence index as text.
     */
    String fenceEditState;
    /**
     * Snapshot of the stored fences taken in onCreate and used only by publicPos. The save and
     * delete handlers read the preference again.
     */
    String geofences;
    String[] fenceState;


    EditText editTextName;
    EditText editTextDesc;
    Spinner spinnerFenceType;
    Button buttonCancel;
    Button buttonDelete;
    Button buttonSave;
    /**
     * The add and remove buttons have two roles: for polygons they add and remove vertices, and
     * for circles resetPoint and setMyLocation rebind them to "recenter" and "my location".
     */
    Button buttonAdd;
    Button buttonRemove;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_fences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        editTextName = (EditText) this.findViewById(R.id.editTextName);
        editTextDesc = (EditText) this.findViewById(R.id.editTextDesc);
        spinnerFenceType = (Spinner) this.findViewById(R.id.spinnerFenceType);
        buttonCancel = (Button) this.findViewById(R.id.buttonCancel);
        buttonDelete = (Button) this.findViewById(R.id.buttonDelete);
        buttonSave = (Button) this.findViewById(R.id.buttonSave);
        buttonAdd = (Button) this.findViewById(R.id.buttonAdd);
        buttonRemove = (Button) this.findViewById(R.id.buttonRemove);

        SharedPreferences SP= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        fenceEditState = SP.getString("fenceEditState", "");
        geofences = SP.getString("geofences", "");
        // An empty preference splits to a single empty element, so none of the mode branches below
        // matches.
        fenceState = fenceEditState.split(",");

        if(fenceState[0].equalsIgnoreCase("view")){
            this.setTitle("Visualizar geocerca " + fenceState[1]);
            buttonCancel.setVisibility(View.INVISIBLE);
            buttonDelete.setVisibility(View.INVISIBLE);
            buttonSave.setVisibility(View.INVISIBLE);
            buttonAdd.setVisibility(View.INVISIBLE);
            buttonRemove.setVisibility(View.INVISIBLE);
            // Read-only view. All action buttons are hidden and the text fields cannot take focus.
            // Markers also stay fixed because editMode remains false.
            editTextName.setFocusable(false);
            editTextDesc.setFocusable(false);
            spinnerFenceType.setClickable(false);
        }
        else if(fenceState[0].equalsIgnoreCase("edit")){
            this.setTitle("Editar geocerca " + fenceState[1]);
            buttonCancel.setVisibility(View.VISIBLE);
            buttonDelete.setVisibility(View.INVISIBLE);
            buttonSave.setVisibility(View.VISIBLE);
            // Edit mode does not change the add/remove buttons here; their text and handlers are
            // set later by publicPos once it finds the stored shape.
            editTextName.setFocusable(true);
            editTextDesc.setFocusable(true);
            editMode = true;
            // The type spinner gets no listener in edit mode, so the stored shape type is kept.
            // publicPos only sets its selection to match the record.
            spinnerFenceType.setClickable(false);
        }
        else if(fenceState[0].equalsIgnoreCase("delete")){
            this.setTitle("Eliminar geocerca " + fenceState[1]);
            buttonCancel.setVisibility(View.VISIBLE);
            buttonDelete.setVisibility(View.VISIBLE);
            buttonSave.setVisibility(View.INVISIBLE);
            buttonAdd.setVisibility(View.INVISIBLE);
            buttonRemove.setVisibility(View.INVISIBLE);
            editTextName.setFocusable(false);
            editTextDesc.setFocusable(false);
            // Delete mode shows the fence read-only, with only cancel and delete available.
            spinnerFenceType.setClickable(false);
        }
        else if(fenceState[0].equalsIgnoreCase("new")){
            this.setTitle("Nueva geocerca " + fenceState[1]);
            buttonCancel.setVisibility(View.VISIBLE);
            buttonDelete.setVisibility(View.INVISIBLE);
            buttonSave.setVisibility(View.VISIBLE);
            editTextName.setFocusable(true);
            editTextDesc.setFocusable(true);
            editMode = true;
            // Only new mode listens to the spinner. Each change of type throws away the current
            // shape and draws a default one.
            spinnerFenceType.setOnItemSelectedListener(this);
        }


        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaves without writing anything to preferences.
                startActivity(new Intent(MapFencesActivity.this, Settings2Activity.class));
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i("MapFencesActivity", "Guardado");
                // Both fields need more than 3 characters. The name and description are joined
                // with "_", and the loaders split on "_" and ";", so those become spaces.
                if(editTextName.getText().length() > 3 && editTextDesc.getText().length() > 3) {

                    // The record starts with the index from fenceState, so in edit mode it keeps
                    // its slot and in new mode it takes the index the caller passed.
                    String cad = fenceState[1] + "_" + editTextName.getText().toString().replaceAll("[_;]", " ") + "_" + editTextDesc.getText().toString().replaceAll("[_;]", " ");

                    // centerMarker and polygonOptions are only filled after the map has drawn a
                    // shape, through publicPos or onItemSelected. Saving relies on that having
                    // happened for the selected type.
                    if (spinnerFenceType.getSelectedItemPosition() == 0) {
                        cad = cad + "_circle_";
                        // For example, center 19.4,-99.1 with radius 250 gives
                        // "_circle_19.4,-99.1#250.0", since the float radius is printed with its
                        // decimal part.
                        cad = cad + centerMarker.getPosition().latitude + "," + centerMarker.getPosition().longitude + "#" + radiusInMetersCircle;

                    } else if (spinnerFenceType.getSelectedItemPosition() == 1) {
                        cad = cad + "_poli_";
                        // The first vertex has no "#" in front and each later one is prefixed with
                        // "#", so three vertices give "_poli_a,b#c,d#e,f".
                        cad = cad + polygonOptions.getPoints().get(0).latitude + "," + polygonOptions.getPoints().get(0).longitude;
                        for (int i = 1; i < polygonOptions.getPoints().size(); i++) {
                            cad = cad + "#" + polygonOptions.getPoints().get(i).latitude + "," + polygonOptions.getPoints().get(i).longitude;
                        }
                    }

                    //guarda la cadena
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = SP.edit();
                    String geofences = SP.getString("geofences", "");
                    if (fenceState[0].equalsIgnoreCase("edit")) {
                        String tempFen[] = geofences.split(";");
                        // Uses the fence index as the array position. This only works if slot i
                        // holds record i, which the consecutive renumbering in the delete handler
                        // maintains.
                        tempFen[Integer.parseInt(fenceState[1])] = cad;
                        geofences = "";
                        // Joins the records again with ";" between them and none after the last
                        // one.
                        for (int i = 0; i < tempFen.length; i++) {
                            geofences = geofences + tempFen[i];
                            if (i != tempFen.length - 1) {
                                geofences = geofences + ";";
                            }
                            Log.i("MapFencesActivity", "Cercas: " + tempFen[i]);
                        }

                        editor.putString("geofences", geofences);
                        Log.i("MapFencesActivity", "Geofences: " + geofences);

                    } else if (fenceState[0].equalsIgnoreCase("new")) {
                        // Index "0" is treated as the first fence, so the stored string is
                        // replaced rather than appended to. Otherwise, for example, "0_…" becomes
                        // "0_…;1_…".
                        if (fenceState[1].equalsIgnoreCase("0")) {
                            geofences = cad;
                            editor.putString("geofences", geofences);

                        } else {
                            geofences = geofences + ";" + cad;
                            editor.putString("geofences", geofences);
                        }

                    }
                    // commit writes synchronously, so Settings2Activity, started next, reads the
                    // updated list.
                    editor.commit();

                    Log.i("MapFencesActivity", "Cadena:" + cad);

                    startActivity(new Intent(MapFencesActivity.this, Settings2Activity.class));


                }else {
                    Toast.makeText(getApplication().getBaseContext(), "Debe ingresar un nombre y descripción de al menos 3 caracteres", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                SharedPreferences SP= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = SP.edit();
                String geofences = SP.getString("geofences","");
                // With an empty preference the split gives one empty slot, and the index from
                // fenceState must fall within the array or the assignment below throws.
                String[] tempFen = geofences.split(";");
                // Blanks the chosen slot. The length test below then drops it while the rest are
                // renumbered. For example, deleting 1 from records 0,1,2 leaves 0 and 2, stored as
                // 0 and 1.
                tempFen[Integer.parseInt(fenceState[1])] = "";
                geofences = "";
                //renumera las cercas restantes
                int iTemp =0;
                for(int i=0; i < tempFen.length;i++){
                    // The length check skips the blanked slot and any fragment too short to be a
                    // record.
                    if(tempFen[i].length()>2) {
                        // Records are joined by ";", with none after the last one kept.
                        if (iTemp > 0) {
                            geofences = geofences + ";";
                        }
                        // Drops the old index, all the digits before the first "_", and prefixes
                        // the new consecutive index. For example "13_a_b_circle_…" kept as the
                        // second survivor becomes "1_a_b_circle_…".
                        geofences = geofences + iTemp + tempFen[i].substring(tempFen[i].indexOf("_"));
                        iTemp++;
                        Log.i("MapFencesActivity", "Cercas: " + tempFen[i]);
                    }
                }

                editor.putString("geofences", geofences);
                Log.i("MapFencesActivity", "Geofences: " + geofences);
                editor.commit();

                startActivity(new Intent(MapFencesActivity.this, Settings2Activity.class));
            }
        });

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar has already run, so the action bar exists here and can show the up
        // arrow.
        actionBar.setDisplayHomeAsUpEnabled(true);


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFences);
        MapClass mapClass = new MapClass();
        // Loading is asynchronous. MapClass.onMapReady receives the map later, after onCreate has
        // set fenceState and geofences, which it reads.
        mapFragment.getMapAsync(mapClass);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos , long id) {


        // Takes the view id name from the spinner's string form, the text after "app:id/" with "}"
        // removed, for example "spinnerFenceType". If that marker is missing, indexing [1] throws.
        String temp1 = parent.toString().split("app:id/")[1].replace("}", "");
        Log.i("MapFenceActivity", "Nombre del spinner: " + temp1 + "Pos: " + pos);
        // Before the map is ready there is nothing to draw on; onMapReady draws the type then.
        if(temp1.equalsIgnoreCase("spinnerFenceType") && mMap != null){
            if(pos == 0){

                // For circles the add and remove buttons become "recenter on camera" and "go to my
                // location".
                resetPoint();
                setMyLocation();


                mMap.clear();

                SharedPreferences SP= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // Starts from the last position stored in preferences. If none is stored, both
                // default to 0 and the shape is drawn at 0,0.
                Float lat = SP.getFloat("lat", 0);
                Float lon = SP.getFloat("lon", 0);

                circleOptions = new CircleOptions();
                LatLng posCenter = new LatLng(lat, lon);
                // Default radius of 100 m. Here the circle radius is set to the same literal
                // value.
                radiusInMetersCircle = 100;
                // tools.distanceToLat converts the radius in meters to a latitude offset, which
                // puts the radius marker due north of the center.
                LatLng posRadius = new LatLng(lat+tools.distanceToLat(radiusInMetersCircle), lon);
                circleOptions.center(posCenter);
                circleOptions.radius(100);
                circleOptions.fillColor(Color.argb(50, 0, 0, 125));
                circleOptions.strokeColor(Color.argb(200, 0, 0, 125));


                centerMarker = new MarkerOptions();
                centerMarker.position(posCenter);
                centerMarker.title("Centro");
                centerMarker.snippet("Posición que indica el centro de la cerca");
                centerMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                centerMarker.draggable(editMode);


                radiusMarker = new MarkerOptions();
                radiusMarker.position(posRadius);
                radiusMarker.title("Radio");
                radiusMarker.snippet("Posición que indica el radio de la cerca");
                radiusMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                radiusMarker.draggable(editMode);


                mMap.addMarker(radiusMarker);
                mMap.addMarker(centerMarker);
                mMap.addCircle(circleOptions);

                // Zoom 15 centered on the new circle.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posCenter, 15));

            }
            else if (pos == 1){

                //Agrega y remueve puntos
                addPoints();
                removePoints();

                mMap.clear();

                SharedPreferences SP= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                Float lat = SP.getFloat("lat", 0);
                Float lon = SP.getFloat("lon", 0);


                polygonOptions = new PolygonOptions();
                MarkerOptions marker;


                // Default triangle with vertices south, east and north of the stored position,
                // about 200 m away, since 0.0018 degrees of latitude is roughly 200 m. For
                // example, 10,20 gives 9.9982,20 then 10,20.0018 then 10.0018,20.
                LatLng[] temp = new LatLng[3];
                temp[0] = new LatLng(lat-0.0018, lon);
                temp[1] = new LatLng(lat, lon+0.0018);
                temp[2] = new LatLng(lat+0.0018, lon);

                LatLng posPoint;

                for(int i = 0; i < 3; i++){

                    posPoint = temp[i];
                    polygonOptions.add(posPoint);
                    marker = new MarkerOptions();
                    marker.position(posPoint);
                    // The number in the title "p"+i is the vertex index. The drag handler parses
                    // it back to know which polygon point to move.
                    marker.title("p" + i);
                    marker.snippet("nodo " + i);
                    marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                    marker.draggable(editMode);

                    mMap.addMarker(marker);
                }

                polygonOptions.fillColor(Color.argb(50, 125, 0, 125));
                polygonOptions.strokeColor(Color.argb(200, 125, 0, 125));
                mMap.addPolygon(polygonOptions);



                // tools.getMinMaxPosFromPolygon gives two corners used to build the bounds, and
                // the camera fits them with 200 px of padding.
                LatLng[] limitPos = tools.getMinMaxPosFromPolygon(polygonOptions);
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(limitPos[0],limitPos[1]), 200));

            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {


    }

    /**
     * Callback passed to getMapAsync. It is an inner class, so it uses the activity's fields
     * directly.
     */
    public class MapClass extends FragmentActivity implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            // Draws the stored fence whose index matches fenceState[1] first. In new mode the call
            // below then clears the map and draws the default shape for the current spinner
            // position.
            publicPos();
            // In new mode, the default shape of the selected type.
            if (fenceState[0].equalsIgnoreCase("new")) {
                // Called directly because the spinner may have fired before the map existed, when
                // onItemSelected returned early. Only parent and pos are used, so null and 0 are
                // enough for the rest.
                onItemSelected(spinnerFenceType, null, spinnerFenceType.getSelectedItemPosition(), 0);
            }

            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    if (spinnerFenceType.getSelectedItemPosition() == 0) {
                        mMap.clear();

                        if (marker.getTitle().equalsIgnoreCase("Centro")) {
                            centerMarker.position(marker.getPosition());
                            circleOptions.center(centerMarker.getPosition());
                            // Moving the center keeps the radius and moves the radius marker to
                            // the same distance due north of the new center.
                            LatLng radiusPos = new LatLng(centerMarker.getPosition().latitude + tools.distanceToLat(radiusInMetersCircle), centerMarker.getPosition().longitude);
                            radiusMarker.position(radiusPos);
                        }

                        if (marker.getTitle().equalsIgnoreCase("Radio")) {
                            radiusMarker.position(marker.getPosition());

                            Location locC = new Location("");
                            locC.setLatitude(centerMarker.getPosition().latitude);
                            locC.setLongitude(centerMarker.getPosition().longitude);
                            Location locR = new Location("");
                            locR.setLatitude(radiusMarker.getPosition().latitude);
                            locR.setLongitude(radiusMarker.getPosition().longitude);

                            // The new radius is the distance in meters between center and dropped
                            // radius marker. For example, a marker about 0.0009 degrees north of
                            // the center gives roughly 100 m. The marker stays where it was
                            // dropped.
                            radiusInMetersCircle = locC.distanceTo(locR);
                            circleOptions.radius(radiusInMetersCircle);
                        }

                        mMap.addMarker(radiusMarker);
                        mMap.addMarker(centerMarker);
                        mMap.addCircle(circleOptions);

                    }else if (spinnerFenceType.getSelectedItemPosition() == 1) {
                        mMap.clear();

                        // Title "p2" becomes index 2, so the dragged vertex replaces point 2 in
                        // place.
                        polygonOptions.getPoints().set(Integer.parseInt(marker.getTitle().replace("p", "")), marker.getPosition());

                        MarkerOptions markerN;

                        // Markers are rebuilt from the point list in order, so titles stay equal
                        // to the point indexes.
                        for(int i = 0; i < polygonOptions.getPoints().size(); i++){
                            markerN = new MarkerOptions();
                            markerN.position(polygonOptions.getPoints().get(i));
                            markerN.title("p" + i);
                            markerN.snippet("nodo " + i);
                            markerN.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                            markerN.draggable(editMode);

                            mMap.addMarker(markerN);
                        }

                        mMap.addPolygon(polygonOptions);



                        LatLng[] limitPos = tools.getMinMaxPosFromPolygon(polygonOptions);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(limitPos[0],limitPos[1]), 200));

                    }

                }
            });

        }
    }



    /**
     * Finds the record whose leading index equals fenceState[1], fills the name and description
     * fields, selects the matching spinner type, binds the add/remove buttons for that type and
     * draws the shape with markers.
     */
    void publicPos(){

        mMap.clear();


        // An empty preference means there are no records, so only the cleared map remains.
        if(geofences.length() > 0) {
            String[] tempVector = geofences.split(";");
            for(int i=0; i < tempVector.length; i++) {
                if(tempVector[i].length() > 1) {
                    // Fields are index, name, description, type and coordinates. The save handler
                    // replaces "_" in the name and description, which keeps them at positions 1
                    // and 2.
                    String temp[] = tempVector[i].split("_");
                    if(temp[0].equalsIgnoreCase(fenceState[1])) {

                        editTextName.setText(temp[1]);
                        editTextDesc.setText(temp[2]);

                        if(temp[3].equalsIgnoreCase("poli")){
                            spinnerFenceType.setSelection(1);
                            addPoints();
                            removePoints();

                            Log.i("MapFencesActivity", "Cerca poligono: " + temp[4]);

                            String[] coordsTemp = temp[4].split("#");

                            polygonOptions = new PolygonOptions();

                            MarkerOptions marker;

                            // This loop reuses the outer index i. The break after the match leaves
                            // the outer loop, so the scan does not go on with the changed value.
                            for(i = 0; i < coordsTemp.length; i++){

                                String[] temppo = coordsTemp[i].split(",");
                                // Each "lat,lon" pair is parsed as float and becomes one vertex,
                                // titled "p"+i like the markers drawn by onItemSelected.
                                LatLng posPoint = new LatLng(Float.parseFloat(temppo[0]), Float.parseFloat(temppo[1]));
                                polygonOptions.add(posPoint);
                                marker = new MarkerOptions();
                                marker.position(posPoint);
                                marker.title("p" + i);
                                marker.snippet("nodo " + i);
                                marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                                marker.draggable(editMode);

                                mMap.addMarker(marker);
                            }

                            polygonOptions.fillColor(Color.argb(50, 125, 0, 125));
                            polygonOptions.strokeColor(Color.argb(200, 125, 0, 125));

                            mMap.addPolygon(polygonOptions);


                            LatLng[] limitPos = tools.getMinMaxPosFromPolygon(polygonOptions);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(limitPos[0],limitPos[1]), 200));
                        }
                        if(temp[3].equalsIgnoreCase("circle")){
                            // setSelection does not trigger onItemSelected in edit mode, since no
                            // listener is registered there, so this circle is not replaced by the
                            // default one.
                            spinnerFenceType.setSelection(0);


                            resetPoint();
                            setMyLocation();

                            Log.i("MapFencesActivity", "Cerca circular: " + temp[4]);

                            String[] coordsTemp = temp[4].split("#");
                            String[] gpsTemp = coordsTemp[0].split(",");

                            circleOptions = new CircleOptions();
                            LatLng posCenter = new LatLng(Float.parseFloat(gpsTemp[0]), Float.parseFloat(gpsTemp[1]));
                            // Part [1] after "#" is the radius in meters. It is kept in the field
                            // so later drags and recenters keep it.
                            radiusInMetersCircle = Float.parseFloat(coordsTemp[1]);
                            LatLng posRadius = new LatLng(Float.parseFloat(gpsTemp[0])+tools.distanceToLat(radiusInMetersCircle), Float.parseFloat(gpsTemp[1]));
                            circleOptions.center(posCenter);
                            circleOptions.radius(Float.parseFloat(coordsTemp[1]));
                            circleOptions.fillColor(Color.argb(50, 0, 0, 125));
                            circleOptions.strokeColor(Color.argb(200, 0, 0, 125));

                            mMap.addCircle(circleOptions);


                            centerMarker = new MarkerOptions();
                            centerMarker.position(posCenter);
                            centerMarker.title("Centro");
                            centerMarker.snippet("Posición que indica el centro de la cerca");
                            centerMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                            centerMarker.draggable(editMode);

                            mMap.addMarker(centerMarker);

                            radiusMarker = new MarkerOptions();
                            radiusMarker.position(posRadius);
                            radiusMarker.title("Radio");
                            radiusMarker.snippet("Posición que indica el radio de la cerca");
                            radiusMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                            radiusMarker.draggable(editMode);

                            mMap.addMarker(radiusMarker);

                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posCenter, 15));

                        }

                        // Stops at the first record with a matching index.
                        break;
                    }

                }
            }
        }

    }

    /**
     * Binds the add button for polygons. Each click appends a vertex 200 m north of the last one,
     * up to 10 vertices in total, and redraws the markers, the polygon and the camera bounds.
     */
    void addPoints(){
        buttonAdd.setText("Agregar punto");
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if(polygonOptions.getPoints().size() < 10){
                    LatLng lastPos = polygonOptions.getPoints().get(polygonOptions.getPoints().size()-1);
                    // The new point is added at the end, so it gets the next "p" title and is the
                    // one removePoints takes away first.
                    LatLng newPos = new LatLng(lastPos.latitude + tools.distanceToLat(200), lastPos.longitude);

                    mMap.clear();


                    polygonOptions.add(newPos);


                    MarkerOptions markerN;

                    for(int i = 0; i < polygonOptions.getPoints().size(); i++){
                        markerN = new MarkerOptions();
                        markerN.position(polygonOptions.getPoints().get(i));
                        markerN.title("p" + i);
                        markerN.snippet("nodo " + i);
                        markerN.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                        markerN.draggable(editMode);

                        mMap.addMarker(markerN);
                    }

                    mMap.addPolygon(polygonOptions);

                    LatLng[] limitPos = tools.getMinMaxPosFromPolygon(polygonOptions);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(limitPos[0],limitPos[1]), 200));
                }else {
                    Toast.makeText(getApplication().getBaseContext(), "No se pueden agregar mas puntos", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Binds the remove button for polygons. Each click drops the last vertex while more than 3
     * remain, so the shape never falls below a triangle.
     */
    void removePoints(){
        buttonRemove.setText("Remover punto");
        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (polygonOptions.getPoints().size() > 3) {
                        polygonOptions.getPoints().remove(polygonOptions.getPoints().size()-1);
                        mMap.clear();

                        MarkerOptions markerN;

                        for (int i = 0; i < polygonOptions.getPoints().size(); i++) {
                            markerN = new MarkerOptions();
                            markerN.position(polygonOptions.getPoints().get(i));
                            markerN.title("p" + i);
                            markerN.snippet("nodo " + i);
                            markerN.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                            markerN.draggable(editMode);

                            mMap.addMarker(markerN);
                        }

                        mMap.addPolygon(polygonOptions);

                        LatLng[] limitPos = tools.getMinMaxPosFromPolygon(polygonOptions);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(limitPos[0], limitPos[1]), 200));
                }else {
                    Toast.makeText(getApplication().getBaseContext(), "No se pueden remover mas puntos", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Binds the add button for circles. Each click moves the center to the point under the middle
     * of the current camera view, keeping the radius, and redraws.
     */
    void resetPoint(){
        buttonAdd.setText("Recolocar punto");
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                mMap.clear();

                LatLng newCenter = mMap.getCameraPosition().target;
                centerMarker.position(newCenter);
                circleOptions.center(centerMarker.getPosition());
                LatLng radiusPos = new LatLng(centerMarker.getPosition().latitude + tools.distanceToLat(radiusInMetersCircle), centerMarker.getPosition().longitude);
                radiusMarker.position(radiusPos);

                mMap.addMarker(centerMarker);
                mMap.addMarker(radiusMarker);
                mMap.addCircle(circleOptions);

            }
        });
    }

    /**
     * Binds the remove button for circles. It only moves the camera to the stored "lat"/"lon"
     * position at zoom 15 and leaves the shape where it is.
     */
    void setMyLocation(){

        buttonRemove.setText("Mi ubicación");
        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                SharedPreferences SP= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                Float lat = SP.getFloat("lat", 0);
                Float lon = SP.getFloat("lon", 0);
                LatLng posNew = new LatLng(lat, lon);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posNew, 15));

            }
        });

    }

}
