/*
 * Runs on each alarm broadcast. It stores the battery percentage in shared preferences. When the
 * current weekday and time fall inside the stored schedule, it builds a comma-separated report
 * from the position values CallDetectService keeps in the same preferences and hands it, with the
 * stored server URL, to MainActivity.execWithThread. A boot broadcast only relaunches InitActivity
 * and returns.
 */
package com.talvaza.mvtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
    Alarma periódica: lee la batería y, dentro del horario, envía la última posición por UDP
*/
public class AlarmReceiver extends BroadcastReceiver {
    String versionMsgGPS = "1.4";

    @Override
    public void onReceive(Context context, Intent intent) {
        // On boot nothing is measured or sent. InitActivity needs FLAG_ACTIVITY_NEW_TASK because a
        // receiver context has no activity task.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startActivity(new Intent(context, InitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = SP.edit();
        // A null receiver reads the last sticky battery broadcast without registering anything. If
        // there is none, the previously stored value is kept, or 999 if nothing was ever stored.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int bat = SP.getInt("bat", 999);
        if (battery != null) {
            // Level is scaled to a percentage. For example, level 45 on scale 50 gives 45 * 100 /
            // 50 = 90.
            bat = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
        editor.putInt("bat", bat);
        editor.commit();

        // The default schedule has one entry for each day index from 0 to 6, each running from
        // 00:00 to 23:59.
        String dates = SP.getString("dates", "0,00:00-23:59;1,00:00-23:59;2,00:00-23:59;3,00:00-23:59;4,00:00-23:59;5,00:00-23:59;6,00:00-23:59");
        Date now = new Date();
        // The time uses English day names, for example "Mon,14:05", and tools.onTime compares it
        // with the schedule.
        if (tools.onTime(new SimpleDateFormat("EEE,HH:mm", Locale.ENGLISH).format(now), dates)) {
            // Field order is version, account, device, fix time, lat, lon, altitude, speed,
            // bearing, accuracy, odometer and battery. Missing values become "NA", "-", 0 or -1.
            String message = versionMsgGPS + "," + SP.getString("account", "NA") + "," + SP.getString("dispID", "NA")
                    + "," + SP.getString("dateGPS", "-") + "," + SP.getFloat("lat", 0F) + "," + SP.getFloat("lon", 0F)
                    + "," + SP.getFloat("altitude", -1F) + "," + SP.getFloat("vel", -1F) + "," + SP.getFloat("theta", -1F)
                    + "," + SP.getFloat("accuracy", -1F) + "," + SP.getFloat("odom", -1F) + "," + bat;
            MainActivity.execWithThread(context, message, SP.getString("serverURL", "NA"));
            // The same instant that passed the schedule check is stored as the last send time.
            editor.putString("lastSendGPS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(now));
            editor.commit();
        } else {
            Log.i("AlarmReceiver", "Fuera de horario, no se envía");
        }
    }
}
