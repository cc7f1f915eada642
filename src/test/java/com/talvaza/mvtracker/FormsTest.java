/*
 * Robolectric tests for the questionnaire flow. They cover the list of questionnaires assigned to
 * a device, opening one into PreFormularioActivity, filling it and sending it back, and the photo,
 * signature and erase actions of PreFormularioActivity and CargarActivity. Screens pass data to
 * each other only through default shared preferences, such as preFormData, preFormImagePath1 and
 * formSignPath. Each test therefore sets those keys, or triggers the screen that writes them,
 * before building the next activity. The statically imported Phone helpers are called as server()
 * or noServer() before each case.
 */
package com.talvaza.mvtracker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.talvaza.mvtracker.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /**
     * The list screen places its rows as children of the ScrollView's single LinearLayout. Each
     * row is one TextView, either a questionnaire or a message.
     */
    private static LinearLayout rows(CuestionariosActivity list) {
        return (LinearLayout) ((ScrollView) list.findViewById(R.id.scrollView4)).getChildAt(0);
    }

    /**
     * Account and device are written before setup so the activity reads them when it builds the
     * list. The helper then polls until at least one row, possibly a message row, exists.
     */
    private static CuestionariosActivity list(String device) throws InterruptedException {
        prefs().edit().putString("account", "demo").putString("dispID", device).commit();
        CuestionariosActivity list = Robolectric.buildActivity(CuestionariosActivity.class).setup().get();
        until(() -> rows(list).getChildCount() > 0);
        return list;
    }

    private static String row(CuestionariosActivity list, int i) {
        return ((TextView) rows(list).getChildAt(i)).getText().toString();
    }

    @Test
    public void questionnaireListShowsTheAssignedOnesAndATapOpensOne() throws Exception {
        server();
        CuestionariosActivity list = list("D100");
        assertEquals(2, rows(list).getChildCount());
        // Each row text begins and ends with a newline and lists title, client, folio and internal
        // state on separate lines.
        assertEquals("\nInstalación de internet\nCliente: Ana López\nFolio: OS-1001\nEstado interno: Pendiente\n", row(list, 0));
        rows(list).getChildAt(0).performClick();
        until(() -> prefs().contains("preFormImagePath1"));
        assertTrue(new File(prefs().getString("preFormImagePath1", "")).length() > 0);
        String[] fields = prefs().getString("preFormData", "").split("_#_");
        assertEquals("17", fields[0]);
        assertEquals("http://api.tracker.example/fotos/casa17.jpg", fields[15]);
        assertEquals("Se instaló el módem?", fields[16]);
        assertEquals(PreFormularioActivity.class.getName(), next(list));
    }

    @Test
    public void damagedEmptyAndOfflineLists() throws Exception {
        // Field 3 set to "0" shows as Completado. A non-numeric "x" there marks the row damaged,
        // and the message then names it by its field 5 title and field 0 ID. A row with only the
        // two values 1 and 2 cannot be recognised at all.
        String[] good = questionnaire();
        good[0] = "30";
        good[3] = "0";
        String[] damaged = good.clone();
        damaged[0] = "31";
        damaged[3] = "x";
        damaged[5] = "Retiro";
        server(data("q|D300|" + String.join("|", good), "q|D300|" + String.join("|", damaged), "q|D300|1|2"));
        CuestionariosActivity list = list("D300");
        assertTrue(row(list, 0).endsWith("Estado interno: Completado\n"));
        assertEquals("\nCuestionario \"Retiro\" con ID interno 31 dañado\n", row(list, 1));
        assertEquals("\nCuestionario no reconocible dañado\n", row(list, 2));
        // A damaged row starts no activity when tapped.
        rows(list).getChildAt(1).performClick();
        assertNull(next(list));

        // A device with nothing assigned gets a single message row. After noServer(), the same
        // list shows the no-connection message instead.
        assertEquals("No hay cuestionarios asignados", row(list("D999"), 0));
        noServer();
        assertEquals("No hay conexión a internet", row(list("D100"), 0));
    }

    @Test
    public void questionnaireWithoutItsImageOrCoordinatesStillOpens() throws Exception {
        String[] row = questionnaire();
        row[0] = "40";
        row[3] = "0";
        row[5] = "Visita";
        // The image address in field 15 cannot be loaded, so preFormImagePath1 is never stored.
        // This is why the test waits for the started activity rather than for that key.
        row[15] = "http://api.tracker.example/fotos/borrada.jpg.txt";
        server(data("q|D400|" + String.join("|", row)));
        CuestionariosActivity list = list("D400");
        rows(list).getChildAt(0).performClick();
        until(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(PreFormularioActivity.class.getName(), next(list));
        assertFalse(prefs().contains("preFormImagePath1"));
        PreFormularioActivity form = Robolectric.buildActivity(PreFormularioActivity.class).setup().get();
        // The form title comes from field 5, and with this row the widget etF[5] is not created.
        assertEquals("Visita", form.getTitle());
        assertNull(form.etF[5]);
    }

    /** Opens the first questionnaire of the stand-in, as a tap in the list does. */
    private static PreFormularioActivity form() throws Exception {
        CuestionariosActivity list = list("D100");
        rows(list).getChildAt(0).performClick();
        until(() -> prefs().contains("preFormImagePath1"));
        assertEquals(PreFormularioActivity.class.getName(), next(list));
        // The position is stored after the tap and before the form is built, so the form starts
        // with a known current location.
        prefs().edit().putFloat("lat", 19.5f).putFloat("lon", -99.25f).commit();
        return Robolectric.buildActivity(PreFormularioActivity.class).setup().get();
    }

    @Test
    public void formIsBuiltFromTheRowAndSentBackToTheServer() throws Exception {
        server();
        PreFormularioActivity form = form();
        // Row fields become widgets by index: text fields etF, selectors spinnerF, check boxes
        // checkBoxFA and labels tvFT. Where one kind exists for an index, the others stay null, as
        // etF[11] and checkBoxFA[13] show.
        assertEquals("Instalación de internet", form.getTitle());
        assertEquals("OS-1001", form.etF[0].getText().toString());
        assertEquals("Calle Roble 12, Centro", form.etF[4].getText().toString());
        assertEquals(2, form.spinnerF[2].getSelectedItemPosition());
        assertEquals(1, form.spinnerF[6].getSelectedItemPosition());
        assertEquals("Se instaló el módem?", form.tvFT[11].getText().toString());
        assertFalse(form.checkBoxFA[11].isChecked());
        assertNull(form.etF[11]);
        assertEquals("Sin comentarios", form.etF[12].getText().toString());
        assertNull(form.checkBoxFA[13]);
        assertNotNull(((BitmapDrawable) form.imageViewImg[0].getDrawable()).getBitmap());

        // Sets selector 2 to position 0, ticks box 11 and enters text with leading spaces. After
        // sending, a toast reports the outcome.
        form.spinnerF[2].setSelection(0);
        form.checkBoxFA[11].setChecked(true);
        form.etF[10].setText("  Módem entregado");
        click(form, R.id.buttonSend);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Enviado", ShadowToast.getTextOfLatestToast());

        // Reopening the list shows the row Completado. The refetched fields hold the text trimmed,
        // in field 14, and the ticked box as "1", in field 26.
        CuestionariosActivity list = list("D100");
        assertTrue(row(list, 0).endsWith("Estado interno: Completado\n"));
        rows(list).getChildAt(0).performClick();
        String[] fields = prefs().getString("preFormData", "").split("_#_");
        assertEquals("Módem entregado", fields[14]);
        assertEquals("1", fields[26]);
    }

    @Test
    public void spinnerColoursMapAndSendError() throws Exception {
        server();
        PreFormularioActivity form = form();
        // Expected background colour for each of the four positions of spinnerF[2]. idleMainLooper
        // lets the selection listener run before the colour is read.
        int[] colours = {Color.rgb(0, 179, 60), Color.rgb(230, 230, 0), Color.rgb(255, 153, 0), Color.rgb(230, 0, 0)};
        for (int i = 0; i < 4; i++) {
            form.spinnerF[2].setSelection(i);
            ShadowLooper.idleMainLooper();
            assertEquals(colours[i], color(form.spinnerF[2]));
        }
        // etF[5] is a click target that starts MapClientActivity.
        form.etF[5].performClick();
        assertEquals(MapClientActivity.class.getName(), next(form));

        // Once noServer() is in effect, sending shows "ERROR".
        noServer();
        click(form, R.id.buttonSend);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
    }

    /** A camera app that answers ACTION_IMAGE_CAPTURE. */
    static void camera() throws ReflectiveOperationException {
        // FileProvider keeps the folders of the first test's phone: forget them
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The private static cache field is made reachable through reflection so that it can be
        // emptied.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Registers one activity whose filter takes ACTION_IMAGE_CAPTURE in CATEGORY_DEFAULT.
        // Implicit intents only match filters that carry that category, so the capture intent now
        // has a handler.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        android.content.IntentFilter capture = new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("camera.app", "camera.app.Capture"), capture);
    }

    /** The camera writes its photo where the app asked, or is cancelled. */
    static void takePhoto(Activity activity, int result) throws Exception {
        // Takes the intent the activity started for the camera. Its EXTRA_OUTPUT must be a content
        // URI under the app's FileProvider authority.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        android.net.Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://com.example.android.fileprovider/"));
        if (result == Activity.RESULT_OK) {
            // On success, writes a 100x80 PNG into the app's external Pictures folder under the
            // URI's last path segment. The width of 100 is what later assertions use to recognise
            // this photo.
            Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90,
                    new FileOutputStream(new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment())));
        }
        // The result is delivered whether the capture succeeded or was cancelled, as a real camera
        // return would do.
        shadowOf(activity).receiveResult(capture, result, null);
    }

    /** The user signs with a finger stroke and saves the signature. */
    static void sign(Activity activity) {
        // While signing, the signature layout is visible and the send button is hidden.
        click(activity, R.id.buttonSB1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signatureLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonSend).getVisibility());
        View canvas = activity.findViewById(R.id.signature_canvas);
        // A press at (10,10) and a move to (100,60) draw one stroke. Saving hides the layout,
        // writes the signature file named by formSignPath and shows it in imageViewSI1.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        click(activity, R.id.buttonSaveS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.signatureLayout).getVisibility());
        assertTrue(new File(prefs().getString("formSignPath", "")).length() > 0);
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewSI1)).getDrawable()).getBitmap());
    }

    @Test
    public void formPhotosSignatureAndErase() throws Exception {
        server();
        camera();
        // The controller is kept so the form can be paused and resumed later.
        ActivityController<PreFormularioActivity> controller = Robolectric.buildActivity(PreFormularioActivity.class).setup();
        PreFormularioActivity form = controller.get();
        // Capture buttons 0 to 2 each take one photo in turn.
        for (int i = 1; i <= 3; i++) {
            form.buttonCapImg[i - 1].performClick();
            takePhoto(form, Activity.RESULT_OK);
        }
        controller.pause().resume();
        // After pause and resume, the third image view holds the 100-pixel-wide test photo.
        assertEquals(100, ((BitmapDrawable) form.imageViewImg[2].getDrawable()).getBitmap().getWidth());
        String first = prefs().getString("preFormImagePath1", "");
        // A cancelled capture must keep both the previous path and its file.
        form.buttonCapImg[0].performClick();
        takePhoto(form, Activity.RESULT_CANCELED);
        assertEquals(first, prefs().getString("preFormImagePath1", ""));
        assertTrue(new File(first).length() > 0);
        sign(form);

        // Erase resets image and signature paths to drawable placeholders and starts
        // PreFormularioActivity again.
        click(form, R.id.buttonErrase);
        assertEquals("@drawable/ic_menu_gallery", prefs().getString("preFormImagePath1", ""));
        assertEquals("@drawable/ic_menu_edit", prefs().getString("formSignPath", ""));
        assertEquals(PreFormularioActivity.class.getName(), next(form));
    }

    @Test
    public void loadFormTakesFolioPhotoAndSignature() throws Exception {
        camera();
        CuestionariosCargaActivity carga = Robolectric.buildActivity(CuestionariosCargaActivity.class).setup().get();
        // The load screen goes straight on to CargarActivity and stores FormSelected as 0.
        assertEquals(CargarActivity.class.getName(), next(carga));
        assertEquals(0, prefs().getInt("FormSelected", -1));

        ActivityController<CargarActivity> controller = Robolectric.buildActivity(CargarActivity.class).setup();
        CargarActivity cargar = controller.get();
        assertEquals("Cuestionario", cargar.getTitle());
        assertEquals("FOLIO OS", text(cargar, R.id.textViewFT1));
        ((EditText) cargar.findViewById(R.id.editTextF1)).setText("OS-77");
        click(cargar, R.id.buttonIB1);
        takePhoto(cargar, Activity.RESULT_OK);
        controller.pause().resume();
        assertEquals(100, ((BitmapDrawable) ((ImageView) cargar.findViewById(R.id.imageViewII1)).getDrawable()).getBitmap().getWidth());
        sign(cargar);
        // Saving shows "Guardado" followed by a blank line and the folio entered.
        click(cargar, R.id.buttonSend);
        assertEquals("Guardado\n\nOS-77", ShadowToast.getTextOfLatestToast());

        // Erase empties the folio, resets formImagePath to the placeholder and starts
        // CargarActivity again.
        click(cargar, R.id.buttonErrase);
        assertEquals("", text(cargar, R.id.editTextF1));
        assertEquals("@drawable/ic_menu_gallery", prefs().getString("formImagePath", ""));
        assertEquals(CargarActivity.class.getName(), next(cargar));
    }
}
