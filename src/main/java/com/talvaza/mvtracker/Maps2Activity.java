/*
 * Shows a recorded GPS track and saved geofences on a Google map, limited to a time window the
 * user picks. onCreate wires the views, fills the two range fields with the start and end of
 * today, and requests the map asynchronously. The inner MapClass stores the map in mMap and
 * triggers the first draw. Tapping either range field opens a date/time panel and records in
 * dateAB which end is being edited; the select button checks the new bound before writing it back
 * and redrawing. Every draw goes through publicPos, which clears the map, reads the track file
 * through readFromFile and the geofence string from default SharedPreferences, then adds a
 * polyline, a marker and shapes.
 */
package com.talvaza.mvtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Maps2Activity extends AppCompatActivity {

    /**
     * publicPos rebuilds these for each geofence entry, so after a draw they hold the last polygon
     * or circle added.
     */
    CircleOptions circleOptions;
    PolygonOptions polygonOptions;
    /**
     * Radius of the most recent circle geofence in meters, parsed from the second '#'-separated
     * part of its coordinate field.
     */
    float radiusInMetersCircle;

    /**
     * Null until MapClass.onMapReady runs; the zoom listeners and publicPos check it before
     * touching the map.
     */
    private GoogleMap mMap;

    /**
     * Panel holding the date and time pickers. It is visible only while one range end is being
     * edited, and the zoom buttons are hidden during that time.
     */
    RelativeLayout select;

    Button zoomIn;
    Button zoomOut;
    Button buttonUpdate;
    Button selectButton;
    Button buttonCancel;

    TimePicker timePicker;
    DatePicker datePicker;
    EditText dateA;
    EditText dateB;

    Date currentDate;

    TextView textViewSelect;

    /**
     * Which range end the pickers are editing: 0 for dateA (start), 1 for dateB (end). The field
     * click listeners set it and the select button reads it.
     */
    int dateAB = 0;

    /**
     * Set once in onCreate to the current time; both field listeners reset the date picker to its
     * year, month and day.
     */
    Time now = new Time();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map2);
        MapClass mapClass = new MapClass();
        mapFragment.getMapAsync(mapClass);

        zoomIn = (Button) findViewById(R.id.buttonZoomIn);
        zoomOut = (Button) findViewById(R.id.buttonZoomOut);
        buttonUpdate = (Button) findViewById(R.id.buttonUpdate);

        selectButton = (Button) findViewById(R.id.buttonSelect);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        datePicker = (DatePicker) findViewById(R.id.datePicker);

        select = (RelativeLayout) findViewById(R.id.relLayDateSelect);
        dateA = (EditText) findViewById(R.id.editTextDateA);
        dateB = (EditText) findViewById(R.id.editTextDateB);

        textViewSelect = (TextView) findViewById(R.id.textViewSelect);

        // Digits and colons are not SimpleDateFormat pattern letters, so only the date part is
        // formatted and the time passes through literally. Today becomes its date followed by
        // 00:00:00, and the second pattern gives the same date followed by 23:59:59.
        String f1 = "yyyy-MM-dd 00:00:00";
        SimpleDateFormat df = new SimpleDateFormat(f1, java.util.Locale.ENGLISH);
        String date1 = df.format(Calendar.getInstance().getTime());

        String f2 = "yyyy-MM-dd 23:59:59";
        df = new SimpleDateFormat(f2, java.util.Locale.ENGLISH);
        String date2 = df.format(Calendar.getInstance().getTime());

        currentDate = Calendar.getInstance().getTime();

        // Date.setYear counts years from 1900 and setMonth is zero-based, so these calls set the
        // picker's earliest day to the first of January of year 1900 + 112. The latest selectable
        // day is now.
        Date minDate = new Date();
        minDate.setYear(112);
        minDate.setMonth(0); //Los meses se cuentan desde 0 _ 11
        minDate.setDate(1);
        datePicker.setMaxDate(new Date().getTime());
        datePicker.setMinDate(minDate.getTime());
        now.setToNow();

        dateA.setText(date1);
        dateB.setText(date2);

        select.setVisibility(View.INVISIBLE);
        timePicker.setIs24HourView(true);

        // Opens the panel for the start bound, preset to today at 00:00.
        dateA.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                textViewSelect.setText("Desde:");
                select.setVisibility(View.VISIBLE);
                zoomIn.setVisibility(View.INVISIBLE);
                zoomOut.setVisibility(View.INVISIBLE);

                dateAB = 0;
                datePicker.updateDate(now.year, now.month, now.monthDay);
                timePicker.setCurrentHour(0);
                timePicker.setCurrentMinute(0);
            }
        });

        // Opens the panel for the end bound, preset to today at 23:59, so the default covers the
        // whole day.
        dateB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                textViewSelect.setText("Hasta:");
                select.setVisibility(View.VISIBLE);
                zoomIn.setVisibility(View.INVISIBLE);
                zoomOut.setVisibility(View.INVISIBLE);

                dateAB = 1;
                datePicker.updateDate(now.year, now.month, now.monthDay);
                timePicker.setCurrentHour(23);
                timePicker.setCurrentMinute(59);
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int year1 = datePicker.getYear();
                int month1 = datePicker.getMonth() + 1; //DatePicker da el mes 0-11 => +1
                int day1 = datePicker.getDayOfMonth();
                int hour1 = timePicker.getCurrentHour();
                int minute1 = timePicker.getCurrentMinute();

                // Builds the candidate bound in the same year-month-day hour:minute:seconds layout
                // as the field texts, with seconds fixed at 00 and the month already shifted to
                // 1-12.
                String dateCurrent = year1 + "-"
                        + tools.dateIntToStr(month1) + "-"
                        + tools.dateIntToStr(day1) + " "
                        + tools.dateIntToStr(hour1) + ":"
                        + tools.dateIntToStr(minute1) + ":00";

                boolean okDate = false;

                // Both branches pass the end bound first and the start bound second. The candidate
                // takes the place of the end being edited, so the untouched end is checked against
                // the new value.
                if (dateAB == 0) { //modificando fecha A
                    okDate = tools.compararAmayorB(dateB.getText().toString(), dateCurrent);
                } else { //Modificando B
                    okDate = tools.compararAmayorB(dateCurrent, dateA.getText().toString());
                }

                // Only an accepted bound is written back and redrawn. A rejected one leaves the
                // panel open so the user can pick again.
                if (okDate) {
                    select.setVisibility(View.INVISIBLE);
                    zoomIn.setVisibility(View.VISIBLE);
                    zoomOut.setVisibility(View.VISIBLE);

                    if (dateAB == 0) {
                        dateA.setText(dateCurrent);
                    } else {
                        dateB.setText(dateCurrent);
                    }

                    publicPos();
                } else {
                    Toast.makeText(getApplication().getBaseContext(), "Rango incorrecto de fechas", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Closes the panel without changing either bound or redrawing.
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                select.setVisibility(View.INVISIBLE);
                zoomIn.setVisibility(View.VISIBLE);
                zoomOut.setVisibility(View.VISIBLE);
            }
        });


        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Maps2Activity---->", "zoomIn");
                // Ignored until the map is ready.
                if (mMap != null) mMap.moveCamera(CameraUpdateFactory.zoomIn());
            }
        });

        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Maps2Activity---->", "zoomOut");
                if (mMap != null) mMap.moveCamera(CameraUpdateFactory.zoomOut());
            }
        });

        // Redraws with the current bounds, re-reading the track file and the preferences.
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                publicPos();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * As a non-static inner class, it writes the enclosing activity's mMap and calls its
     * publicPos. It serves only as the callback passed to getMapAsync.
     */
    public class MapClass extends FragmentActivity implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            publicPos();
        }
    }

    void publicPos() {

        // Until the map is ready there is nothing to draw on; onMapReady draws then.
        if (mMap == null) {
            return;
        }
        Context context = getApplicationContext();

        // Clearing first keeps repeated calls (update button, new bound) from stacking polylines,
        // markers and shapes.
        mMap.clear();

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // Fallback marker at the last saved position, or at 0,0 when nothing was stored. It is
        // replaced only if the last track line passes the filters below.
        Float lat = SP.getFloat("lat", 0);
        Float lon = SP.getFloat("lon", 0);
        String dir = SP.getString("dir", "");
        String date = SP.getString("dateGPS", "");
        String geofences = SP.getString("geofences", "");
        LatLng position;

        MarkerOptions options = new MarkerOptions();

        position = new LatLng(lat, lon);
        options.position(position);
        options.title("Fecha: " + date);
        options.snippet(" Dirección: " + dir);
        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));

        boolean resultOK = false;

        PolylineOptions polylineOptions = new PolylineOptions();
        // readFromFile ends every line with a newline and split drops trailing empty strings, so
        // the last array entry is the file's last line. Each line holds latitude, longitude, date
        // and address separated by '_'.
        String datos = this.readFromFile("gps1.txt"); //Lee lista de direcciones, una posición por linea
        String[] datosS = datos.split("\n"); //split de las líneas

        // A missing or empty file yields an empty string, which splits into one empty element, so
        // index 0 exists here.
        Log.i("Principal-----------", "Linea 1: " + datosS[0]);

        int puntosMax = 1000;

        // The loop below stops before index 0, so a file with a single line draws no track and
        // shows no toast.
        if (datosS.length > 1) { //Si hay datos...

            // Walks backwards from the last line and draws at most puntosMax - 1 lines. For 1500
            // lines, i runs from 1499 down to 501, giving 999 points. For 50 lines, it runs from
            // 49 down to 1.
            for (int i = datosS.length - 1; i > 0 && datosS.length - puntosMax < i; i--) {

                String datosAux[] = datosS[i].split("_");
                lat = Float.parseFloat(datosAux[0]);
                lon = Float.parseFloat(datosAux[1]);

                date = datosAux[2];
                dir = datosAux[3];

                // Keeps a point only if tools.compararEntreFechas accepts its date against the
                // start and end texts, and only if neither coordinate is exactly 0.
                if (tools.compararEntreFechas(dateA.getText().toString(), date, dateB.getText().toString())) {
                    if (lat != 0 && lon != 0) {
                        position = new LatLng(lat, lon);

                        // The marker moves here only when the very last line passes both checks.
                        // Otherwise it stays at the saved preferences position, even if earlier
                        // points are drawn.
                        if (i == datosS.length - 1) { //1º elemento
                            options.position(position);
                            options.title("Fecha: " + date);
                            options.snippet(" Dirección: " + dir);
                            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                        }//1º elemento

                        // Points are added from the last line backwards, so the polyline runs in
                        // reverse file order.
                        polylineOptions.add(position);
                        resultOK = true;
                    }//coordenadas

                }//if comprobar fechas
            } //for

            if (resultOK) {

                polylineOptions.color(Color.argb(255, 160, 0, 160));
                mMap.addPolyline(polylineOptions);
                mMap.addMarker(options);

                // The helper's two corners go to LatLngBounds as southwest then northeast. The
                // camera fits them with 200 pixels of padding.
                LatLng[] limitPos = tools.getMinMaxPosFromPolyline(polylineOptions);
                LatLngBounds bounds = new LatLngBounds(limitPos[0], limitPos[1]);
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));

            }else{//no hay resultados
                Toast.makeText(context,"No hay coordenadas a mostrar en este rango",Toast.LENGTH_LONG).show();
                Log.i("Maps2Activity", "No hay puntos que mostrar");
            }

        }//datosS.length


        // The geofence preference is a ';'-separated list. Each entry is split on '_', with the
        // type at index 3 and the coordinates at index 4. Entries of length 0 or 1 are skipped.
        if (geofences.length() > 0) {//Si hay cercos virtuales...

            String geofencesArr[] = geofences.split(";");

            for (int g = 0; g < geofencesArr.length; g++) {

                if (geofencesArr[g].length() > 1) {
                    String[] geofence = geofencesArr[g].split("_"); //[{existe},{idSQL},{name},{tipo},{coord}]
                    Log.i("Mapas", "Nombre de la cerca:" + geofence[1]);

                    if (geofence[3].equalsIgnoreCase("poli")) {
                        // Polygon coordinates are vertices separated by '#', each written as
                        // 'lat,lon', and they are added in order.
                        String[] coord = geofence[4].split("#");

                        polygonOptions = new PolygonOptions();
                        for (int l = 0; l < coord.length; l++) {
                            String[] c = coord[l].split(",");

                            LatLng pos = new LatLng(Float.parseFloat(c[0]), Float.parseFloat(c[1]));
                            polygonOptions.add(pos);
                        }
                        // Translucent fill (alpha 50) with a nearly opaque outline (alpha 200);
                        // circles below use the same alphas in blue.
                        polygonOptions.fillColor(Color.argb(50, 125, 0, 125));
                        polygonOptions.strokeColor(Color.argb(200, 125, 0, 125));

                        mMap.addPolygon(polygonOptions);
                    }//if poli

                    if (geofence[3].equalsIgnoreCase("circle")) {
                        // Circle coordinates take the form 'lat,lon#radius': the center comes from
                        // the first part and the radius in meters from the second. A type matching
                        // neither 'poli' nor 'circle' draws nothing.
                        String[] temp = geofence[4].split("#");
                        String[] coord = temp[0].split(",");

                        circleOptions = new CircleOptions();

                        LatLng position2 = new LatLng(Float.parseFloat(coord[0]), Float.parseFloat(coord[1]));
                        radiusInMetersCircle = Float.parseFloat(temp[1]);

                        circleOptions.center(position2);
                        circleOptions.radius(radiusInMetersCircle);
                        circleOptions.fillColor(Color.argb(50, 0, 0, 125));
                        circleOptions.strokeColor(Color.argb(200, 0, 0, 125));

                        mMap.addCircle(circleOptions);

                    }//if circle
                }//if geofence len > 1
            }//for número de chercos
        }//hay cercos?
    }

    /**
     * Reads an app-private file line by line and returns its text with a newline after each line.
     * When the file is missing or cannot be read, it logs the error and returns an empty string.
     */
    private String readFromFile(String filename) {

        String ret = "";

        try {
            InputStream inputStream = openFileInput(filename);

            if (inputStream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString).append("\n");
                }

                Log.i("Principal-----------", "Archivo leido");
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());

        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }
}//class
