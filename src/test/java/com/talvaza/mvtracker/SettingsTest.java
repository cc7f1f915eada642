/*
 * Drives the login, settings and QR-reader screens under Robolectric and checks what they show and
 * what they write to the default shared preferences. Tests that need the network first call
 * server() from Phone. That starts a local TrackerServer and routes HTTP and HTTPS to it; reply
 * changes its answers and noServer stops it. Login answers arrive from network threads, so each
 * check of the status text goes through until, which idles the main looper until the text appears.
 * saved writes one full set of preferences so the settings screen has values to load.
 */
package com.talvaza.mvtracker;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.talvaza.mvtracker.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Opens a fresh login screen, types the three credentials and clicks login. click idles the
     * main looper once, so field errors are already set on return, but server answers still need
     * until.
     */
    private Ingreso2Activity login(String account, String user, String pass) {
        Ingreso2Activity login = Robolectric.buildActivity(Ingreso2Activity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginAccount)).setText(account);
        ((EditText) login.findViewById(R.id.loginUser)).setText(user);
        ((EditText) login.findViewById(R.id.loginPass)).setText(pass);
        click(login, R.id.loginLogin);
        return login;
    }

    @Test
    public void rightLoginWelcomesAndOpensSettings() throws Exception {
        server();
        Ingreso2Activity login = login("demo", "juan", "secreto");
        // The status text starts empty, so any text at all means the answer has arrived.
        until(() -> text(login, R.id.textStatus).length() > 0);
        assertEquals("Bienvenido Juan Perez", text(login, R.id.textStatus));
        // next reads the next started activity: a welcome is expected to be followed by the
        // settings screen.
        assertEquals(Settings2Activity.class.getName(), next(login));
    }

    @Test
    public void loginErrors() throws Exception {
        server();
        // With all three fields empty, the test expects one error per field, checked right after
        // the click without any wait.
        Ingreso2Activity empty = login("", "", "");
        assertEquals("Debe ingresar una cuenta", ((EditText) empty.findViewById(R.id.loginAccount)).getError().toString());
        assertEquals("Debe ingresar un usuario", ((EditText) empty.findViewById(R.id.loginUser)).getError().toString());
        assertEquals("Debe ingresar una contraseña", ((EditText) empty.findViewById(R.id.loginPass)).getError().toString());
        // A password that is present but too short gets its own message.
        assertEquals("Contraseña muy corta", ((EditText) login("demo", "juan", "ab").findViewById(R.id.loginPass)).getError().toString());

        Ingreso2Activity wrong = login("demo", "juan", "otra");
        until(() -> text(wrong, R.id.textStatus).length() > 0);
        assertEquals("Los datos son incorrectos", text(wrong, R.id.textStatus));
        // A rejected login opens no other screen.
        assertNull(next(wrong));

        // noServer restarts the server and then stops it, so the app's connection fails and the
        // status shows the no-connection message.
        noServer();
        Ingreso2Activity offline = login("demo", "juan", "secreto");
        until(() -> text(offline, R.id.textStatus).length() > 0);
        assertEquals("Error: No hay conexión a internet", text(offline, R.id.textStatus));
    }

    @Test
    public void loginRepliesOfOtherShapes() throws Exception {
        server();
        // From here every request gets this body. A reply holding only the name field is still
        // taken as a right login.
        reply("{\"nombre\":\"Juan Perez\"}");
        Ingreso2Activity bare = login("demo", "juan", "secreto");
        until(() -> text(bare, R.id.textStatus).length() > 0);
        assertEquals("Bienvenido Juan Perez", text(bare, R.id.textStatus));
        assertEquals(Settings2Activity.class.getName(), next(bare));

        // A JSON array whose entry lacks a value is expected to count as wrong credentials, not as
        // a welcome.
        reply("[{\"error\"}]");
        Ingreso2Activity noValue = login("demo", "juan", "secreto");
        until(() -> text(noValue, R.id.textStatus).length() > 0);
        assertEquals("Los datos son incorrectos", text(noValue, R.id.textStatus));
        assertNull(next(noValue));
    }

    /**
     * Writes a complete saved setup. Schedule entries are a day index and a start-end time, each
     * ending in a semicolon, with day 0 shown as Monday and day 4 as Friday. Geofences are
     * separated by semicolons; each has underscore-separated fields, with values inside joined by
     * #.
     */
    private void saved() {
        prefs().edit().putString("userName", "Juan Perez").putString("dispID", "D100").putString("account", "demo")
                .putString("user", "juan").putInt("typeDispID", 1).putString("serverURL", "127.0.0.1:9000").putInt("syncFreqGPS", 4)
                .putFloat("odom", 12.5f).putInt("startup", 1).putString("dates", "0,08:05-17:30;4,08:05-17:30;")
                .putString("geofences", "0_Casa_Mi casa_circle_19.4,-99.1#100;1_Obra_Lote norte_poli_19.4,-99.1#19.41,-99.1#19.4,-99.09").commit();
    }

    @Test
    public void settingsShowSaveAndOpenQr() throws Exception {
        saved();
        Settings2Activity settings = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        assertEquals("Juan Perez", text(settings, R.id.editTextUserName));
        assertEquals("127.0.0.1:9000", text(settings, R.id.editTextServer));
        assertEquals("12.5", text(settings, R.id.editTextOdom));
        // syncFreqGPS is stored as a spinner position, not as a time.
        assertEquals(4, ((Spinner) settings.findViewById(R.id.spinnerSyncFreqGPS)).getSelectedItemPosition());
        // The saved schedule is expected back as one line per day, Monday then Friday, each with
        // its times.
        assertEquals("Lunes      \t de 08:05 a 17:30\nViernes   \t de 08:05 a 17:30\n", text(settings, R.id.textViewDatesSelect));
        LinearLayout fences = settings.findViewById(R.id.geofenceLayout);
        // Two saved geofences give three children in the layout. The test expects the second
        // child's nested label to name the fence with id 1.
        assertEquals(3, fences.getChildCount());
        assertEquals("1: Obra", ((TextView) ((LinearLayout) ((LinearLayout) fences.getChildAt(1)).getChildAt(0)).getChildAt(3)).getText().toString());

        ((EditText) settings.findViewById(R.id.editTextUserName)).setText("Juan P.");
        ((CheckBox) settings.findViewById(R.id.checkBoxD4)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.checkBoxD6)).setChecked(true);
        ((TimePicker) settings.findViewById(R.id.timePickerB)).setCurrentHour(9);
        ((Spinner) settings.findViewById(R.id.spinnerSyncFreqGPS)).setSelection(6);
        // Idles the main looper so that any work posted by the changed spinner, checkboxes and
        // time picker runs before save reads the views.
        ShadowLooper.idleMainLooper();
        click(settings, R.id.buttonSave);
        assertEquals("Juan P.", prefs().getString("userName", ""));
        assertEquals(6, prefs().getInt("syncFreqGPS", 0));
        // Unchecking D4 and checking D6 moves Friday to Sunday. Setting hour 9 on time picker B
        // turns the shared end time 17:30 into 09:30 on every day, keeping the minutes.
        assertEquals("0,08:05-09:30;6,08:05-09:30;", prefs().getString("dates", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Guardado\n"));
        // Save is expected to start the settings screen again, so a new instance reloads what was
        // written.
        assertEquals(Settings2Activity.class.getName(), next(settings));

        Settings2Activity again = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        // A fresh screen reads the new schedule back as Monday and Sunday, and its checkboxes
        // match.
        assertEquals("Lunes      \t de 08:05 a 09:30\nDomingo  \t de 08:05 a 09:30\n", text(again, R.id.textViewDatesSelect));
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxD6)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxD4)).isChecked());
        click(again, R.id.buttonQR);
        // The QR button opens the QRreader activity.
        assertEquals(QRreader.class.getName(), next(again));

        ((EditText) again.findViewById(R.id.editTextOdom)).setText("");
        // With the odometer field blank, the test expects the stored 12.5 and the name saved
        // before to stay as they were.
        click(again, R.id.buttonSave);
        assertEquals(12.5f, prefs().getFloat("odom", 0), 0);
        assertEquals("Juan P.", prefs().getString("userName", ""));
    }

    @Test
    public void typeSpinnerLocksAndUnlocksFields() {
        saved();
        // Gives the shadowed TelephonyManager a device id, which type position 0 is expected to
        // copy into the device-id field.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings2Activity settings = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        Spinner type = settings.findViewById(R.id.spinnerSelectType);
        EditText disp = settings.findViewById(R.id.editTextDispID);
        EditText account = settings.findViewById(R.id.editTextAccount);
        // saved stores typeDispID 1. Under that type the device id is editable and the account is
        // not.
        assertTrue(disp.isEnabled());
        assertFalse(account.isEnabled());
        // Position 2 swaps which field is editable. Each change is followed by a looper idle so
        // the selection's work runs.
        type.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertFalse(disp.isEnabled());
        assertTrue(account.isEnabled());
        type.setSelection(0);
        ShadowLooper.idleMainLooper();
        // Position 0 fills the device id from the telephony manager and locks both fields.
        assertEquals("356938035643809", disp.getText().toString());
        assertFalse(disp.isEnabled());
        assertFalse(account.isEnabled());
    }

    @Test
    public void noScheduledDayIsSavedEmptyAndShownSo() {
        // An empty schedule string, with no geofences saved, gives the two "none" messages. Save
        // then writes the empty string back instead of dropping the key, which the null default
        // would show.
        prefs().edit().putString("dates", "").commit();
        Settings2Activity settings = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        assertEquals("Ningún día se ha seleccionado, no se reportaran datos", text(settings, R.id.textViewDatesSelect));
        assertEquals("Ninguna geocerca configurada", text(settings, R.id.textViewGeofences));
        click(settings, R.id.buttonSave);
        assertEquals("", prefs().getString("dates", null));
    }

    @Test
    public void qrScannerCameraRunsAgainAfterAPause() throws Exception {
        // Sets up the QR reader and reaches the private mCamera field of BarcodeScannerView by
        // reflection; the scanner view is the content view's first child.
        org.robolectric.android.controller.ActivityController<QRreader> controller = Robolectric.buildActivity(QRreader.class).setup();
        java.lang.reflect.Field camera = me.dm7.barcodescanner.core.BarcodeScannerView.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        Object scanner = ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The camera may not be set at once, so the test polls for it.
        until(() -> get(camera, scanner) != null);
        controller.pause();
        // Pausing is expected to clear the camera field, and resuming must set it again.
        assertNull(camera.get(scanner));
        controller.resume();
        until(() -> get(camera, scanner) != null);
    }

    /**
     * Wraps Field.get for use inside a BooleanSupplier lambda, which cannot throw the checked
     * IllegalAccessException; that failure becomes a test failure.
     */
    private static Object get(java.lang.reflect.Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a QR reader and hands it a decoded QR result directly, with no camera involved; only
     * the text and the format are set.
     */
    private QRreader scan(String text) {
        QRreader reader = Robolectric.buildActivity(QRreader.class).setup().get();
        reader.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return reader;
    }

    @Test
    public void qrFillsTheSettingsAndFetchesThePhoto() throws Exception {
        server();
        // The text holds nine fields separated by " - ". The test checks that account, user, name,
        // device id and server each land in their own preference.
        QRreader reader = scan("demo - juan - Juan Perez - juan@demo.mx - 5512345678 - D100 - 127.0.0.1:9000 - 30 - 1");
        assertEquals("Guardado\n", ShadowToast.getTextOfLatestToast());
        assertEquals("Juan Perez", prefs().getString("userName", ""));
        assertEquals("D100", prefs().getString("dispID", ""));
        assertEquals("demo", prefs().getString("account", ""));
        assertEquals("juan", prefs().getString("user", ""));
        assertEquals(1, prefs().getInt("typeDispID", 0));
        assertEquals("127.0.0.1:9000", prefs().getString("serverURL", ""));
        // The frequency field 30 is expected as spinner position 3, and a last field of 1 as
        // startup 0. typeDispID is set to 1.
        assertEquals(3, prefs().getInt("syncFreqGPS", 0));
        assertEquals(0, prefs().getInt("startup", -1));
        assertEquals(Settings2Activity.class.getName(), next(reader));
        // After settings opens, the reader is expected to download an image and store its file
        // path. The test waits for the key and then checks that the file is not empty.
        until(() -> prefs().contains("imagePath"));
        assertTrue(new File(prefs().getString("imagePath", "")).length() > 0);
    }

    @Test
    public void qrDefaultsForShortOrBadFieldsAndRejectsOtherShapes() throws Exception {
        noServer();
        scan("demo - juan - J - sin-correo - 123 - D100 - sin-puerto - 45 - 0");
        // A one-letter name is expected to be saved as "NA", and a server without a port as the
        // app's default address. Frequency 45 becomes position 6, and a last field of 0 becomes
        // startup 1.
        assertEquals("NA", prefs().getString("userName", ""));
        assertEquals("203.0.113.11:8477", prefs().getString("serverURL", ""));
        assertEquals(6, prefs().getInt("syncFreqGPS", 0));
        assertEquals(1, prefs().getInt("startup", -1));

        // A frequency that is not a number still lets the rest be saved, with position 4 as the
        // fallback.
        scan("demo - juan - Juan Perez - juan@demo.mx - 5512345678 - D100 - 127.0.0.1:9000 - cada minuto - 1");
        assertEquals("Guardado\n", ShadowToast.getTextOfLatestToast());
        assertEquals(4, prefs().getInt("syncFreqGPS", 0));

        // Clears the preferences so the test can show that a rejected QR writes nothing.
        prefs().edit().clear().commit();
        // With only two fields, the test expects an error toast, no stored account, and the
        // settings screen still opening.
        QRreader reader = scan("demo - juan");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El QR no es valido"));
        assertFalse(prefs().contains("account"));
        assertEquals(Settings2Activity.class.getName(), next(reader));
    }
}
