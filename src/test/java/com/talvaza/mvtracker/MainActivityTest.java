/*
 * Robolectric tests for MainActivity and the small screens it opens. They cover the drawer header,
 * starting and stopping tracking according to the auto and isRunning preferences, the state report
 * received by TrackerServer, picking a profile photo through a content provider, navigation to
 * each screen, the license, about and help titles, and the update notice. State moves between
 * screens only through default shared preferences.
 */
package com.talvaza.mvtracker;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.TrackerServer;

import static com.talvaza.mvtracker.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * auto asks for tracking and isRunning records whether tracking is on. syncFreqGPS is set to
     * 4, and with that value the alarm interval asserted below is 60000 ms.
     */
    private void user(boolean auto, boolean running) {
        prefs().edit().putString("userName", "Juan Perez").putString("account", "demo").putString("user", "juan")
                .putString("dispID", "D100").putBoolean("auto", auto).putBoolean("isRunning", running).putInt("syncFreqGPS", 4).commit();
    }

    @Test
    public void mainScreenShowsTheUserStartsTrackingAndChecksVersionAndPhoto() throws Exception {
        server();
        user(true, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Juan Perez", ((TextView) header.findViewById(R.id.textUserName)).getText().toString());
        // The second header line joins account and user with " - " and puts the device on a new
        // line.
        assertEquals("demo - juan\nD100", ((TextView) header.findViewById(R.id.textUserID)).getText().toString());
        // Expected colours of the GPS button and the call detection button, compared as ARGB ints.
        assertEquals(0xff14a839, color(main.findViewById(R.id.buttonEnableGPS)));
        assertEquals(0xffdc3e3e, color(main.findViewById(R.id.buttonCallDet)));
        // With auto on and tracking off, the activity starts CallDetectService, schedules a
        // repeating alarm and sets isRunning.
        assertEquals(CallDetectService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertEquals(60000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        assertTrue(prefs().getBoolean("isRunning", false));

        // The device's profile photo is downloaded to the file named by imagePath. The version
        // check then opens popUpdate and stores newVersion.
        until(() -> prefs().getString("imageUrl", "").endsWith("/fotos/D100.png"));
        assertTrue(new File(prefs().getString("imagePath", "")).length() > 0);
        assertEquals(popUpdate.class.getName(), next(main));
        assertEquals("1.1", prefs().getString("newVersion", ""));
    }

    @Test
    public void mainScreenStopsTrackingWhenSwitchedOff() throws Exception {
        server();
        user(true, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The second activity sees auto off and isRunning on, so it stops the service, cancels the
        // alarm set by the first activity and clears isRunning.
        user(false, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(CallDetectService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(prefs().getBoolean("isRunning", true));
        assertEquals(0xffdc3e3e, color(main.findViewById(R.id.buttonEnableGPS)));
    }

    @Test
    public void stateReportCarriesStateAndLastFix() throws Exception {
        TrackerServer server = server();
        user(false, false);
        prefs().edit().putFloat("lat", 19.5f).putFloat("lon", -99.25f).putString("dateGPS", "2026-12-01 10:20:30").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.stateSelection)).setSelection(2);
        click(main, R.id.buttonSendState);

        assertEquals("Pendiente", text(main, R.id.textReport));
        until(() -> !server.reports().isEmpty());
        String report = server.reports().get(0);
        // The report carries account, device and state, and dateGPS is split at the space into
        // hora and fecha.
        assertTrue(report, report.contains("cuenta=demo&disp=D100&est=Pendiente"));
        assertTrue(report, report.contains("hora=10:20:30&fecha=2026-12-01&lat=19.5&lon=-99.25"));

        // Without dateGPS, both time fields are sent as "-".
        prefs().edit().remove("dateGPS").commit();
        click(main, R.id.buttonSendState);
        until(() -> server.reports().size() == 2);
        assertTrue(server.reports().get(1), server.reports().get(1).contains("hora=-&fecha=-"));
    }

    /** The gallery that answers the picker: one image with its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set the answer before the provider is queried.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void profilePhotoIsPickedShownAndSaved() throws Exception {
        noServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView image = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.imageUser);
        image.performClick();
        // The picker is wrapped in a chooser, and the real GET_CONTENT intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // While path is null, the cursor is empty and no imagePath is saved.
        ShadowContentResolver.registerProviderInternal("gallery", new Gallery());
        Gallery.path = null;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        assertFalse(prefs().contains("imagePath"));

        File photo = File.createTempFile("foto", ".png");
        android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 90, new FileOutputStream(photo));
        Gallery.path = photo.getAbsolutePath();
        ShadowContentResolver.registerProviderInternal("gallery", new Gallery());
        // The 300x400 photo now resolves through the provider to a real file.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));

        assertEquals(photo.getAbsolutePath(), prefs().getString("imagePath", ""));
        // The picked path is saved, and the 300x400 photo is shown scaled to a width of 256.
        assertEquals(256, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void drawerAndOptionsMenuOpenTheirScreens() throws Exception {
        noServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each drawer item must open the screen at the same index in screens.
        int[] items = {R.id.nav_maps, R.id.nav_manage, R.id.nav_status, R.id.nav_cuestionarios, R.id.nav_cargar,
                R.id.nav_about, R.id.nav_help, R.id.nav_license};
        Class<?>[] screens = {Maps2Activity.class, Ingreso2Activity.class, StatusActivity.class, CuestionariosActivity.class,
                CuestionariosCargaActivity.class, AcercaDe.class, help.class, LicenseActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), next(main));
        }
        // The options menu's settings item opens the help screen.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(help.class.getName(), next(main));
        // The exit item calls System.exit(0), which Exit.trap turns into the returned status.
        assertEquals(0, Exit.trap(() -> nav.getMenu().performIdentifierAction(R.id.nav_exit, 0)));
    }

    @Test
    public void infoScreensShowVersionAndText() {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // The license screen shows the app's version name and version code.
        assertEquals("Versión: 1.0", text(license, R.id.textViewVersionName));
        assertEquals("Código de versión: 1", text(license, R.id.textViewVersionCode));
        assertEquals("Acerca de", Robolectric.buildActivity(AcercaDe.class).setup().get().getSupportActionBar().getTitle());
        assertEquals("Ayuda", Robolectric.buildActivity(help.class).setup().get().getSupportActionBar().getTitle());
    }

    @Test
    public void updateNoticeShowsVersionsAndOpensTheDownload() {
        prefs().edit().putString("newVersion", "1.1").commit();
        popUpdate update = Robolectric.buildActivity(popUpdate.class).setup().get();
        // popUpdate shows the current version followed by newVersion.
        assertEquals("De 1.0 a 1.1", text(update, R.id.textViewVersion));
        // Tapping the link opens an https address ending in the apk named after the new version.
        click(update, R.id.textViewWeb);
        Intent view = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https", view.getData().getScheme());
        assertTrue(view.getDataString().endsWith("/app/MVTrackerv1.1.apk"));
    }
}
