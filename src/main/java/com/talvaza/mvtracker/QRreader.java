/*
 * Scans a QR code with the camera, splits its text into nine settings fields, stores the ones that
 * pass their checks in the default shared preferences, then opens Settings2Activity. The scanner
 * view is built in onCreate, its camera is started on resume and stopped on pause, and each
 * decoded code arrives in handleResult. After every scan, valid or not, a fixed image is
 * downloaded on a background task, saved as a PNG under the app's external pictures folder, and
 * its path is stored in preferences too.
 */
package com.talvaza.mvtracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRreader extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrreader);
        // Replaces the layout just set with the scanner view, so mScannerView is non-null by the
        // time onResume starts the camera.
        QrScanner();
    }

    public void QrScanner(){
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();           // Stop camera on pause
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        mScannerView.startCamera();          // Start camera, again after each pause
    }
    @Override
    public void handleResult(com.google.zxing.Result rawResult) {
        // Both the decoded text and the barcode format are logged before any check on the code's
        // content.
        Log.e("handler", rawResult.getText());
        Log.e("handler", rawResult.getBarcodeFormat().toString());
        String [] cad1;
        // Fields are separated by " - "; split drops trailing empty strings, so a code whose last
        // fields are blank yields fewer than nine parts and is rejected.
        cad1 =rawResult.getText().split(" - ");
        if (cad1.length==9){

            // Defaults kept for any field that fails its check below.
            String cuenta = "NA";
            String usuario = "NA";
            String nombreUsuario = "NA";
            String correoUsuario = "a@b";
            String telefonoUsuario = "5555555555";
            String idDispositivo = "NA";
            String ipServidor= "203.0.113.11:8477";
            String frecGPS = "60";
            boolean autoStar = false;

            if (!cad1[0].isEmpty()){cuenta=cad1[0];}
            if (!cad1[1].isEmpty()){usuario=cad1[1];}
            // Name needs at least two characters, email only an "@", phone exactly ten characters,
            // and server address a ":".
            if (cad1[2].length() >1){nombreUsuario=cad1[2];}
            if (!cad1[3].isEmpty() && cad1[3].contains("@")){correoUsuario=cad1[3];}
            if (!cad1[4].isEmpty()  && cad1[4].length() == 10 ){telefonoUsuario=cad1[4];}
            if (!cad1[5].isEmpty()){idDispositivo=cad1[5];}
            if (!cad1[6].isEmpty() && cad1[6].contains(":")) {ipServidor=cad1[6];}
            // At most nine digits, so parseInt below cannot overflow; anything else, such as
            // "abc", keeps "60".
            if (cad1[7].matches("[0-9]{1,9}")){frecGPS=cad1[7];}
            // Any "1" sets auto-start, so "10" counts too; the stored startup value is inverted,
            // true giving 0 and false giving 1.
            if (cad1[8].contains("1")) {autoStar = true;}
            Log.e("handler",cuenta+"_"+usuario+"_"+nombreUsuario+"_"+correoUsuario+"_"+telefonoUsuario+"_"+idDispositivo+"_"+ipServidor+"_"+frecGPS+"_"+autoStar);

            // All values share one editor and are written together by commit(); the GPS seconds
            // map as 30 to syncFreqGPS 3, 60 to 4, and anything else, such as 120, to 6.
            final SharedPreferences.Editor preferences = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext()).edit();
            preferences.putString("userName", nombreUsuario);
            preferences.putString("dispID", idDispositivo);
            preferences.putString("account",cuenta);
            preferences.putString("user",usuario);
            preferences.putInt("typeDispID", 1);
            preferences.putString("serverURL", ipServidor);
            //frecuencia GPS
            if (Integer.parseInt(frecGPS)==30) {preferences.putInt("syncFreqGPS", 3);
            }else if (Integer.parseInt(frecGPS)==60){preferences.putInt("syncFreqGPS", 4);
            }else {preferences.putInt("syncFreqGPS", 6);
            }


            if (autoStar) {
                preferences.putInt("startup", 0);
            } else {
                preferences.putInt("startup", 1);
            }
            // commit() writes synchronously, so the settings are stored before Settings2Activity
            // opens.
            preferences.commit();
            Toast.makeText(getApplication().getBaseContext(), "Guardado\n", Toast.LENGTH_SHORT).show();
        }else{
            Log.e("handler", "El QR no es valido");
            Toast.makeText(getApplication().getBaseContext(), "El QR no es valido\n favor de capturarlo de:\n portal.example", Toast.LENGTH_SHORT).show();
        }
        // Runs after both branches, so the download and the navigation happen even for a rejected
        // code.
        String imagePath= "http://localizacion.portal.example/data/4h32k3l5m2n435l4n.jpg";
        // The task stores the saved file path under the key passed to its constructor.
        new DownloadImageTask("imagePath").execute(imagePath);

        Intent intent = new Intent(this, Settings2Activity.class);
        startActivity(intent);
    }

    /**
     * Returns the absolute path of a new PNG in the app's external pictures folder, or an empty
     * string if the file cannot be created; a failed write still returns the path.
     */
    private String savepicture (Bitmap imageToSave){

        File file = null;
        String path = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String stamp = sdf.format(new Date());
            String filename = "Imagen-" + stamp;

            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile inserts random characters between prefix and suffix, so two saves in
            // the same second still get distinct files.
            file = File.createTempFile(
                    filename, /* prefijo */
                    ".png",         /* sufijo */
                    dir           /* directorio */
            );
            path = file.getAbsolutePath();
        } catch (IOException e) {
            Log.d("Formulario Activity", "Error creating file: " + e.getMessage());
        }
        if (file != null) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                imageToSave.compress(Bitmap.CompressFormat.PNG, 90, fos);
            } catch (FileNotFoundException e) {
                Log.d("Formulario Activity", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("Formulario Activity", "Error accessing file: " + e.getMessage());
            }
        }
    return path;
    }

    /**
     * doInBackground does the network read off the UI thread; onPostExecute then runs on the UI
     * thread and calls the outer activity's savepicture.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        String pathPreference;

        public DownloadImageTask(String pathPreference) {
            this.pathPreference = pathPreference;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                // decodeStream returns null for data that is not an image, which onPostExecute
                // treats like a failed download.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Nothing to save if the download failed
            if (result == null) {
                return;
            }
            String path = savepicture(result);
            // Nor if the file could not be made
            if (path.isEmpty()) {
                return;
            }
            final SharedPreferences.Editor preferences = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext()).edit();
            preferences.putString(pathPreference, path);
            preferences.commit();
            Log.i("Formulario Activity", "Imagen guardada con exito");
        }
    }
}
