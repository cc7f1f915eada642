/*
 * A started service that receives every GPS fix. On each fix it stores the latest position, speed,
 * bearing, fix time, street address and a running odometer in default shared preferences. It also
 * writes the point into a 20-slot ring of latN/lonN keys and appends one line to the private file
 * gps1.txt. Other components read these keys; AlarmReceiver, for example, builds its report from
 * lat, lon, vel, odom and dateGPS.
 */
package com.talvaza.mvtracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
    Servicio GPS: guarda cada posición donde la leen las pantallas y el mapa de recorrido
*/
public class CallDetectService extends Service implements LocationListener {
    /**
     * Set in onCreate and needed again in onDestroy to unregister this listener.
     */
    LocationManager locationManager;
    /**
     * Previous fix of this service instance, used only for the odometer. It is null after each
     * service start, so the first fix adds no distance.
     */
    Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Minimum time 0 and minimum distance 0 ask for every fix the provider produces. The
        // location permission must already be granted, or this call throws SecurityException.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        Log.i("CallDetectService", "GPS iniciado");
    }

    @Override
    public void onDestroy() {
        // Unregisters before the service ends so no further fixes reach this instance.
        locationManager.removeUpdates(this);
        Log.i("CallDetectService", "GPS detenido");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it can only be started and stopped.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = SP.edit();
        // Formats the fix's own timestamp, not the time the callback runs.
        String dateGPS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(location.getTime()));
        String dir = "-";
        try {
            // Asks for at most one address. On IOException, a null list or an empty list, the
            // address stays "-".
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                dir = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            Log.i("CallDetectService", "Sin dirección: " + e.getMessage());
        }
        // The odometer is in kilometres and lives in preferences, so it carries over between
        // service starts. distanceTo returns metres, so a 250 m step adds 0.25.
        float odom = SP.getFloat("odom", 0);
        if (lastLocation != null) {
            odom += lastLocation.distanceTo(location) / 1000F;
        }
        lastLocation = location;
        // Historial de las últimas 20 posiciones; currentPos es la más nueva
        int currentPos = (SP.getInt("currentPos", 19) + 1) % 20;
        editor.putFloat("lat", (float) location.getLatitude());
        editor.putFloat("lon", (float) location.getLongitude());
        editor.putFloat("altitude", (float) location.getAltitude());
        editor.putFloat("accuracy", location.getAccuracy());
        // Speed goes from m/s to km/h: 10 m/s is stored as 36.
        editor.putFloat("vel", location.getSpeed() * 3.6F);
        editor.putFloat("theta", location.getBearing());
        editor.putString("dateGPS", dateGPS);
        editor.putString("dir", dir);
        editor.putFloat("odom", odom);
        // Slot keys are lat0..lat19 and lon0..lon19. With the stored index defaulting to 19, the
        // first fix lands in slot 0, and after slot 19 the index wraps to 0 and overwrites the
        // oldest point.
        editor.putFloat("lat" + currentPos, (float) location.getLatitude());
        editor.putFloat("lon" + currentPos, (float) location.getLongitude());
        editor.putInt("currentPos", currentPos);
        editor.commit();
        try {
            // MODE_APPEND keeps earlier records, so the file grows by one underscore-separated
            // line per fix: lat_lon_time_address.
            OutputStreamWriter writer = new OutputStreamWriter(openFileOutput("gps1.txt", Context.MODE_APPEND));
            // Cada registro abre una línea nueva: la línea 0 queda vacía, el mapa de recorrido no la lee
            writer.write("\n" + location.getLatitude() + "_" + location.getLongitude() + "_" + dateGPS + "_" + dir);
            writer.close();
        } catch (IOException e) {
            Log.e("CallDetectService", "No se pudo escribir gps1.txt: " + e.getMessage());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
