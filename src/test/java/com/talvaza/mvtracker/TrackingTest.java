/*
 * Follows the tracking path: the status screen and its GPS switch, the sign-in popup that flips
 * that switch, CallDetectService turning location fixes into stored preferences and a route file,
 * and the repeating alarm that sends the last fix to the server as a datagram. Shared preferences
 * carry the values between these parts, so each test sets its inputs there and reads its results
 * back there. The alarm schedule is read from the shadowed AlarmManager. Boot handling comes last:
 * the receiver starts InitActivity, which schedules the alarm.
 */
package com.talvaza.mvtracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import server.TrackerServer;

import static com.talvaza.mvtracker.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void statusShowsLiveValuesStartsTrackingAndOpensTheGpsSwitch() throws Exception {
        // auto on with frequency position 4 should start tracking at 60000 ms and show the saved
        // position, odometer and battery.
        prefs().edit().putBoolean("auto", true).putInt("syncFreqGPS", 4).putFloat("lat", 19.5f).putFloat("lon", -99.25f)
                .putFloat("odom", 12.5f).putInt("bat", 80).commit();
        ActivityController<StatusActivity> controller = Robolectric.buildActivity(StatusActivity.class).setup();
        StatusActivity status = controller.get();
        assertEquals("GPS ENCENDIDO\n(60 SEGUNDOS)", text(status, R.id.buttonEnableGPS));
        // With auto on, opening the status screen starts CallDetectService and schedules a
        // repeating alarm at the frequency's interval.
        assertEquals(CallDetectService.class.getName(), shadowOf(status).getNextStartedService().getComponent().getClassName());
        assertEquals(60000, shadowOf(alarms()).peekNextScheduledAlarm().getIntervalMs());
        // These values are filled in by later work, so the test polls. Latitude and longitude are
        // joined by " , ".
        until(() -> text(status, R.id.textValueLatLon).equals("19.5 , -99.25"));
        assertEquals("12.5 km", text(status, R.id.textValueOdometer));
        assertEquals("80%", text(status, R.id.textViewBattery));
        // Changing dataSent after setup shows that the screen keeps rereading preferences while it
        // runs.
        prefs().edit().putInt("dataSent", 7).commit();
        until(() -> text(status, R.id.textViewSentData).equals("7"));
        click(status, R.id.buttonEnableGPS);
        // The GPS button opens the sign-in popup instead of switching tracking directly.
        assertEquals(popSignIn.class.getName(), next(status));
        controller.pause();
        // Waits over a second while paused, then checks that the refresh restarts on resume and
        // picks up the next dataSent value.
        Thread.sleep(1100);
        controller.resume();
        prefs().edit().putInt("dataSent", 8).commit();
        until(() -> text(status, R.id.textViewSentData).equals("8"));
        controller.pause();

        prefs().edit().putBoolean("auto", false).commit();
        // With auto off, a fresh status screen is expected to cancel the alarm and clear isRunning
        // once paused.
        Robolectric.buildActivity(StatusActivity.class).setup().pause();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertFalse(prefs().getBoolean("isRunning", true));
    }

    /**
     * Opens the sign-in popup with fixed account and user and clicks login with the given
     * password.
     */
    private popSignIn signIn(String pass) {
        popSignIn pop = Robolectric.buildActivity(popSignIn.class).setup().get();
        ((EditText) pop.findViewById(R.id.loginAccount)).setText("demo");
        ((EditText) pop.findViewById(R.id.loginUser)).setText("juan");
        ((EditText) pop.findViewById(R.id.loginPass)).setText(pass);
        click(pop, R.id.loginLogin);
        return pop;
    }

    @Test
    public void gpsSwitchFlipsWithRightCredentialsOnly() throws Exception {
        server();
        popSignIn right = signIn("secreto");
        // A right sign-in turns auto on from its false default and returns to the status screen.
        until(() -> prefs().getBoolean("auto", false));
        assertEquals("Bienvenido Juan Perez", text(right, R.id.textStatus));
        assertEquals(StatusActivity.class.getName(), next(right));

        popSignIn wrong = signIn("otra");
        until(() -> text(wrong, R.id.textStatus).length() > 0);
        assertEquals("Los datos son incorrectos", text(wrong, R.id.textStatus));
        // A wrong password leaves auto as it was.
        assertTrue(prefs().getBoolean("auto", false));

        reply("{\"nombre\":\"Juan Perez\"}");
        popSignIn bare = signIn("secreto");
        // A second accepted sign-in, this time from a reply with only the name, turns auto off
        // again, so each success toggles the switch.
        until(() -> !prefs().getBoolean("auto", true));
        assertEquals(StatusActivity.class.getName(), next(bare));
    }

    /**
     * Builds a GPS fix with fixed altitude 2240 m, accuracy 5 m, speed 10 m/s and bearing 90. Only
     * place and time vary.
     */
    private Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(2240);
        location.setAccuracy(5);
        location.setSpeed(10);
        location.setBearing(90);
        location.setTime(time);
        return location;
    }

    @Test
    public void everyFixIsStoredAndEveryAlarmInScheduleSendsIt() throws Exception {
        TrackerServer server = server();
        // Grants fine location before the service is created, so the service can receive the
        // simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().edit().putString("account", "demo").putString("dispID", "D100").putFloat("odom", 10f).commit();
        ServiceController<CallDetectService> service = Robolectric.buildService(CallDetectService.class).create();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Timestamp.valueOf reads the time in the default zone, so the stored dateGPS text matches
        // it again.
        long time = java.sql.Timestamp.valueOf("2026-12-01 10:00:00").getTime();
        shadowOf(locations).simulateLocation(fix(19.4, -99.1, time));
        // The second fix is 0.009 degrees north and 60 s later. Idling the looper delivers both
        // fixes.
        shadowOf(locations).simulateLocation(fix(19.409, -99.1, time + 60000));
        ShadowLooper.idleMainLooper();

        assertEquals(19.409f, prefs().getFloat("lat", 0), 0.0001);
        // Speed 10 m/s is stored as 36, that is, in km/h.
        assertEquals(36f, prefs().getFloat("vel", 0), 0.001);
        assertEquals(90f, prefs().getFloat("theta", 0), 0.001);
        assertEquals("2026-12-01 10:01:00", prefs().getString("dateGPS", ""));
        assertEquals("-", prefs().getString("dir", ""));
        // The 0.009-degree step is about 1 km (0.009 / 0.008983 per km), so the odometer goes from
        // 10 to about 11.
        assertEquals(11f, prefs().getFloat("odom", 0), 0.01);
        // currentPos 1 points at the latest fix, while lat0 keeps the first.
        assertEquals(1, prefs().getInt("currentPos", -1));
        assertEquals(19.4f, prefs().getFloat("lat0", 0), 0.0001);
        List<String> route = Files.readAllLines(new File(app.getFilesDir(), "gps1.txt").toPath());
        // The route file starts with an empty line, then holds one line per fix: latitude,
        // longitude, time and direction joined by underscores.
        assertEquals(List.of("", "19.4_-99.1_2026-12-01 10:00:00_-", "19.409_-99.1_2026-12-01 10:01:00_-"), route);
        service.destroy();

        // tools.onTime leaves out both ends of a range: keep clear of midnight
        while (LocalTime.now().isAfter(LocalTime.of(23, 57)) || LocalTime.now().isBefore(LocalTime.of(0, 2))) {
            Thread.sleep(1000);
        }
        // getDayOfWeek gives Monday as 1, while the app counts Monday as 0, hence the minus one.
        // 00:00-23:59 covers today except its excluded ends.
        prefs().edit().putString("dates", (LocalDate.now().getDayOfWeek().getValue() - 1) + ",00:00-23:59;").commit();
        // A sticky battery broadcast with level 40 on scale 50 is 80 percent, which the send
        // stores as bat.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        prefs().edit().putBoolean("auto", true).commit();
        // With auto on, setting up the main screen schedules the alarm, which the test then fires
        // by hand through its PendingIntent.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        alarm.operation.send();
        until(() -> prefs().getInt("dataSent", 0) == 1);
        assertEquals(80, prefs().getInt("bat", 0));
        until(() -> !server.datagrams().isEmpty());
        // The datagram carries the latest fix with its speed in km/h. The odometer is read from
        // preferences because the computed distance is not a round number.
        assertEquals("1.4,demo,D100,2026-12-01 10:01:00,19.409,-99.1,2240.0,36.0,90.0,5.0," + prefs().getFloat("odom", 0) + ",80",
                server.datagrams().get(0));
        assertTrue(prefs().contains("lastSendGPS"));

        // With no scheduled day, the same alarm must send nothing. The looper idle and the sleep
        // give any send time to happen before dataSent is checked.
        prefs().edit().putString("dates", "").commit();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        assertEquals(1, prefs().getInt("dataSent", 0));
    }

    @Test
    public void bootStartsInitWhichSchedulesTheAlarmAndEnds() {
        // A boot broadcast is expected to start InitActivity.
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(InitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putBoolean("auto", true).putBoolean("enableCallDet", true).putInt("syncFreqGPS", 11).commit();
        // Exit.trap runs the setup, and the test expects it to return 0. Along the way
        // InitActivity is expected to set isRunning, clear enableCallDet and schedule the alarm at
        // 3600000 ms, the interval for position 11.
        assertEquals(0, Exit.trap(() -> Robolectric.buildActivity(InitActivity.class).setup()));
        assertTrue(prefs().getBoolean("isRunning", false));
        assertFalse(prefs().getBoolean("enableCallDet", true));
        assertEquals(3600000, shadowOf(alarms()).getNextScheduledAlarm().getIntervalMs());
    }
}
