/*
 * Runs once at start-up without staying open. It reads the auto flag and sync frequency from the
 * default shared preferences and, when auto is set, schedules a repeating broadcast alarm to
 * AlarmReceiver. It then stores whether that alarm runs, clears enableCallDet and ends the
 * process.
 */
package com.talvaza.mvtracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class InitActivity extends AppCompatActivity {


    AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    boolean isRunningGPS=false;
    boolean auto;
    int syncFreq=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);


        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor =SP.edit();
        auto = SP.getBoolean("auto", false);
        // Defaults to 0 when unset; tools.freqToMillis turns this value into the alarm interval.
        syncFreq=SP.getInt("syncFreqGPS", 0);
        if (auto) {
            Intent myIntent = new Intent(this, AlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The first trigger is now; ELAPSED_REALTIME counts time since boot and does not wake
            // a sleeping device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), tools.freqToMillis(syncFreq), pendingIntent);//repite la alarma cada millis
            Log.i("Principal---->", "Alarma iniciada cada: "+tools.freqToMillis(syncFreq)+"ms");

            isRunningGPS=true;
        }
        editor.putBoolean("enableCallDet", false);
        // When auto is off, isRunningGPS keeps its initial false, so false is stored.
        editor.putBoolean("isRunning", isRunningGPS);

        // commit() writes synchronously, so the values are saved before exit() ends the process.
        editor.commit();

        exit();
    }


    private void exit() {
        finish();
        // System.exit ends the whole process right after finish().
        System.exit(0);
    }



}
