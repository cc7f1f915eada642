/*
 * Runs a one-screen form for a service order: a folio text field, a contract photo taken with the
 * camera and a hand-drawn signature. The contract photo path and the signature path are kept in
 * the default SharedPreferences under formImagePath and formSignPath, so they outlive the
 * activity. formImagePath holds the sentinel "@drawable/ic_menu_gallery" while no photo is set. A
 * photo is requested by dispatchTakePictureIntent, whose target path createImageFile keeps in
 * mCurrentPhotoPath until onActivityResult stores it, and onResume then shows it. The signature is
 * drawn in a CanvasView inside signatureLayout and written to a PNG by savepicture.
 */
package com.talvaza.mvtracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CargarActivity extends AppCompatActivity {

    TextView tvIT1;
    TextView tvID1;
    TextView tvFT;
    TextView tvFD;
    TextView tvST1;
    TextView tvSD1;
    ImageView ivII1;
    ImageView ivSI1;
    Button buttonSend;
    Button buttonErrase;
    Button buttonClearS;
    Button buttonCancelS;
    Button buttonSaveS;
    Button buttonIB1;
    Button buttonSB1;
    EditText etF;
    /**
     * Absolute path of the file most recently made by createImageFile; onActivityResult copies it
     * into formImagePath, so it has to be set before the camera returns.
     */
    String mCurrentPhotoPath=null;
    private CanvasView customCanvas;
    LinearLayout signatureLayout;

    /**
     * Request code sent with the camera intent and compared in onActivityResult to recognise that
     * result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cargar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvFT = findViewById(R.id.textViewFT1);
        tvFD = findViewById(R.id.textViewFD1);
        etF = findViewById(R.id.editTextF1);

        tvIT1 = findViewById(R.id.textViewIT1);
        tvST1 = findViewById(R.id.textViewST1);
        tvID1 = findViewById(R.id.textViewID1);
        tvSD1 = findViewById(R.id.textViewSD1);

        ivII1 = findViewById(R.id.imageViewII1);
        ivSI1 = findViewById(R.id.imageViewSI1);

        buttonIB1 = findViewById(R.id.buttonIB1);
        buttonSB1 = findViewById(R.id.buttonSB1);
        customCanvas = findViewById(R.id.signature_canvas);
        buttonSend = findViewById(R.id.buttonSend);
        buttonErrase = findViewById(R.id.buttonErrase);
        buttonClearS = findViewById(R.id.buttonClearS);
        buttonCancelS = findViewById(R.id.buttonCancelS);
        buttonSaveS = findViewById(R.id.buttonSaveS);
        signatureLayout = findViewById(R.id.signatureLayout);

        // The signature panel starts hidden; buttonSB1 shows it, and the cancel and save buttons
        // hide it again.
        signatureLayout.setVisibility(View.INVISIBLE);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Written by the screen that opens this one; only 0 sets the texts below, and any other
        // value keeps the layout's own texts.
        int FormSelected=SP.getInt("FormSelected",0);

        String formImagePath=SP.getString("formImagePath", "@drawable/ic_menu_gallery");
        // The sentinel default means no photo has been taken yet, so the image view keeps its
        // layout drawable; onResume repeats this check.
        if(!formImagePath.equals("@drawable/ic_menu_gallery"))ivII1.setImageBitmap(tools.escalarImagen(formImagePath));
        Log.i("Formulario", "La imagen que se carg\u00f3 fu\u00e9: "+formImagePath);

        if(FormSelected==0){
            setTitle("Cuestionario");
            tvFT.setText("FOLIO OS");
            tvFD.setText("Ingrese el folio de orden de servicio");
            tvIT1.setText("CONTRATO");
            tvID1.setText("Foto del contrato");
        }

        buttonErrase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etF.setText("");

                // Resetting the stored photo to the sentinel before restarting makes the new
                // instance come up without a contract image; starting a fresh CargarActivity and
                // finishing this one rebuilds every view, which also drops any signature on
                // screen.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor e = SP.edit();
                e.putString("formImagePath","@drawable/ic_menu_gallery");
                e.commit();
                startActivity(new Intent(CargarActivity.this,CargarActivity.class));
                finish();
            }
        });

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only shows a toast made of "Guardado", a blank line and the typed folio; nothing
                // is stored by this button.
                String texto="Guardado\n";
                texto+="\n"+etF.getText();
                Toast.makeText(getApplication().getBaseContext(),texto,Toast.LENGTH_SHORT).show();
            }
        });
        buttonIB1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchTakePictureIntent();
            }
        });

        buttonSB1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Erase and send are hidden while the signature panel is open, and the soft
                // keyboard is closed so it does not cover the canvas.
                signatureLayout.setVisibility(View.VISIBLE);
                buttonErrase.setVisibility(View.INVISIBLE);
                buttonSend.setVisibility(View.INVISIBLE);
                hideKeyboard();
            }
        });

        buttonClearS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding and re-showing the layout after clearCanvas leaves the panel open, ready
                // for a new signature.
                customCanvas.clearCanvas();
                signatureLayout.setVisibility(View.INVISIBLE);
                signatureLayout.setVisibility(View.VISIBLE);
            }
        });

        buttonCancelS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards the drawing and restores the form buttons without saving anything.
                customCanvas.clearCanvas();
                signatureLayout.setVisibility(View.INVISIBLE);
                buttonErrase.setVisibility(View.VISIBLE);
                buttonSend.setVisibility(View.VISIBLE);
            }
        });

        buttonSaveS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customCanvas.updateCanvas();
                String path=savepicture(customCanvas.mBitmap);
                buttonErrase.setVisibility(View.VISIBLE);
                buttonSend.setVisibility(View.VISIBLE);
                signatureLayout.setVisibility(View.INVISIBLE);
                // The panel is already closed and the form buttons restored at this point, so an
                // empty path from a failed file creation only skips storing and showing the
                // signature.
                if (path.isEmpty()) {
                    return;
                }
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor e = SP.edit();
                e.putString("formSignPath",path);
                e.commit();
                ivSI1.setImageBitmap(tools.escalarImagen(path));
                Log.i("Formulario Activity","Imagen guardada con exito");
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // When coming back from the camera, onActivityResult runs before onResume, so a photo path
        // it has just committed is displayed here.
        String formImagePath=SP.getString("formImagePath", "@drawable/ic_menu_gallery");
        if(!formImagePath.equals("@drawable/ic_menu_gallery"))ivII1.setImageBitmap(tools.escalarImagen(formImagePath));
        Log.i("Formulario", "La actividad se resumi\u00f3");
    }

    /**
     * Sends an image-capture intent only when some app can handle it, with EXTRA_OUTPUT pointing
     * at a new file so the camera writes the full image there rather than returning a thumbnail;
     * if the file cannot be created a toast is shown and no camera is started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getApplication().getBaseContext(), "No se pudo crear el archivo de la foto", Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                // with this authority is declared and its paths cover the file; the content URI
                // lets the camera app write into this app's storage.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Writes the bitmap to a new PNG named Firma- plus a yyyyMMdd_HHmmss timestamp and the digits
     * File.createTempFile adds, in the app's external pictures directory, and returns its absolute
     * path. It returns an empty string if the file cannot be created; a failed write is only
     * logged and the path is still returned.
     */
    private String savepicture(Bitmap imageToSave){

        String photoPath = "";
        File photoFile = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "Firma-" + timeStamp;
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".png",         /* suffix */
                    storageDir      /* directory */
            );
            photoFile=image;
            photoPath = image.getAbsolutePath();
        } catch (IOException e) {
            Log.d("Formulario Activity", "Error creating file: " + e.getMessage());
        }

        if (photoFile != null) {
            try (FileOutputStream fos = new FileOutputStream(photoFile)) {

                // PNG is lossless, so the quality value 90 has no effect.
                imageToSave.compress(Bitmap.CompressFormat.PNG, 90, fos);

            }
            catch (FileNotFoundException e) {
                Log.d("Formulario Activity", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("Formulario Activity", "Error accessing file: " + e.getMessage());
            }
        }
        return photoPath;
    }

    /**
     * Uses the same naming scheme as savepicture but with the prefix Contrato- and a .jpg suffix;
     * the file stays empty until the camera writes into it, and an IOException propagates to
     * dispatchTakePictureIntent.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Contrato-" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoPath = image.getAbsolutePath();

        Log.i("Formulario","La direccion de la imagen es: "+mCurrentPhotoPath);

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a taken photo replaces the contract photo; onResume then shows it
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor e = SP.edit();
            e.putString("formImagePath",mCurrentPhotoPath);
            e.commit();
        }
    }

    void hideKeyboard() {
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        View view = CargarActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
