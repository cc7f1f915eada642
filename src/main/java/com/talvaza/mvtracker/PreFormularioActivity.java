/*
 * Shows one work order, read from a "_#_"-separated string in the default SharedPreferences, as
 * rows of widgets built at runtime. It also lets the user take up to three photos and draw a
 * signature, then sends the answers to a server as one GET request. onCreate parses the string and
 * calls setQuery once per row, which stores each row's checkbox, text field and spinner in arrays
 * indexed by row. getQuery reads those arrays back as string triples that enviarForm turns into
 * URL parameters queued on Volley. Photo and signature paths live in the preferences under fixed
 * keys, where a placeholder string means none. The camera flow records the target file and key
 * before launch, onActivityResult stores the path, and onResume displays it.
 */
package com.talvaza.mvtracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreFormularioActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Request code given to startActivityForResult in dispatchTakePictureIntent and matched in
     * onActivityResult to tell a camera result from any other.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    Button buttonSend, buttonErrase, buttonSB1, buttonClearS, buttonCancelS, buttonSaveS, buttonEdit;
    LinearLayout signatureLayout, formLayout, signLayout;
    TextView tvStatusForm;
    ProgressBar progressSend;
    private CanvasView customCanvas;
    ImageView ivSI1;
    LinearLayout linearLayout;


    /**
     * Raw work-order string from the "preFormData" preference; onCreate splits it on "_#_" and
     * builds rows only when it yields more than 55 fields.
     */
    String preFormData = "";
    /**
     * Per-row widget arrays, indexed by the idQuery passed to setQuery (rows 0 to 20 are used out
     * of 25 slots). A slot stays null when its row has no such widget, and getQuery relies on that
     * null to return its "-1" or "empty" defaults.
     */
    LinearLayout[] queryLayout = new LinearLayout[25];
    LinearLayout[] queryTLayout = new LinearLayout[25];
    CheckBox[] checkBoxFA = new CheckBox[25]; // Check
    TextView[] tvFT = new TextView[25]; // Texto
    EditText[] etF = new EditText[25]; // Editable text
    TextView[] tvFD = new TextView[25]; // Descripción
    Spinner[] spinnerF = new Spinner[25];
    /**
     * Three photo slots; index 0, 1 and 2 pair with the preference keys preFormImagePath1,
     * preFormImagePath2 and preFormImagePath3 in the button listeners and in onResume.
     */
    TextView[] tvIT = {null, null, null}; // TituloCaptura
    TextView[] tvID = {null, null, null}; // DescripcionCaptur
    Button[] buttonCapImg = {null, null, null};
    ImageView[] imageViewImg = {null, null, null};

    String cuenta = "";
    String personalID = "";
    String logisticaID = "";
    int estado = 0;
    /**
     * Read once from preferences in onCreate and sent as-is by enviarForm, so a position saved
     * later while this screen is open is not picked up.
     */
    float lat, lon;
    String urlImgV="";
    String urlImgC="";
    String urlImgF="";
    String consulta = "";
    /**
     * Set together by createImageFile just before the camera starts, and read by onActivityResult
     * to store the new file's path under the slot's preference key.
     */
    String mCurrentPhotoPath = "";
    String mCurrentPhotoPref = "";
    /**
     * Created on the first send and reused for every later send from this screen.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_formulario);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvIT[0] = (TextView) findViewById(R.id.textViewIT1);
        tvIT[1] = (TextView) findViewById(R.id.textViewIT2);
        tvIT[2] = (TextView) findViewById(R.id.textViewIT3);
        tvID[0] = (TextView) findViewById(R.id.textViewID1);
        tvID[1] = (TextView) findViewById(R.id.textViewID2);
        tvID[2] = (TextView) findViewById(R.id.textViewID3);
        buttonCapImg[0] = (Button) findViewById(R.id.buttonIB1);
        buttonCapImg[1] = (Button) findViewById(R.id.buttonIB2);
        buttonCapImg[2] = (Button) findViewById(R.id.buttonIB3);
        imageViewImg[0] = (ImageView) findViewById(R.id.imageViewII1);
        imageViewImg[1] = (ImageView) findViewById(R.id.imageViewII2);
        imageViewImg[2] = (ImageView) findViewById(R.id.imageViewII3);
        buttonSend = (Button) findViewById(R.id.buttonSend);
        buttonErrase = (Button) findViewById(R.id.buttonErrase);
        buttonSB1 = (Button) findViewById(R.id.buttonSB1);
        buttonClearS = (Button) findViewById(R.id.buttonClearS);
        buttonCancelS = (Button) findViewById(R.id.buttonCancelS);
        buttonSaveS = (Button) findViewById(R.id.buttonSaveS);
        formLayout = (LinearLayout) findViewById(R.id.formLayout);
        signLayout = (LinearLayout) findViewById(R.id.signLayout);
        signatureLayout = (LinearLayout) findViewById(R.id.signatureLayout);
        tvStatusForm = (TextView) findViewById(R.id.textViewStatusForm);
        // A height of zero collapses the status text so it takes no space in the layout.
        tvStatusForm.setHeight(0);
        progressSend = (ProgressBar) findViewById(R.id.progressBar3);
        customCanvas = (CanvasView) findViewById(R.id.signature_canvas);
        ivSI1 = (ImageView) findViewById(R.id.imageViewSI1);

        // The progress bar shows only while a send is in flight, and the signature panel shows
        // only after buttonSB1 is pressed.
        progressSend.setVisibility(View.INVISIBLE);
        signatureLayout.setVisibility(View.INVISIBLE);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preFormData = SP.getString("preFormData", "");
        personalID = SP.getString("dispID", "");
        cuenta = SP.getString("account", "");
        lat = SP.getFloat("lat", 0F);
        lon = SP.getFloat("lon", 0F);
        // The placeholder defaults act as "no file yet" markers; they are only compared as strings
        // below and never loaded as drawables, so the image views keep their layout images.
        String preFormImagePath1 = SP.getString("preFormImagePath1", "@drawable/ic_menu_gallery");
        String preFormImagePath2 = SP.getString("preFormImagePath2", "@drawable/ic_menu_gallery");
        String preFormImagePath3 = SP.getString("preFormImagePath3", "@drawable/ic_menu_gallery");
        String formSignPath = SP.getString("formSignPath", "@drawable/ic_menu_edit");

        if (!formSignPath.equals("@drawable/ic_menu_edit")) {
            ivSI1.setImageBitmap(tools.escalarImagen(formSignPath));
        }

        if (!preFormImagePath1.equals("@drawable/ic_menu_gallery")) {
            imageViewImg[0].setImageBitmap(tools.escalarImagen(preFormImagePath1));
        }
        if (!preFormImagePath2.equals("@drawable/ic_menu_gallery")) {
            imageViewImg[1].setImageBitmap(tools.escalarImagen(preFormImagePath2));
        }
        if (!preFormImagePath3.equals("@drawable/ic_menu_gallery")) {
            imageViewImg[2].setImageBitmap(tools.escalarImagen(preFormImagePath3));
        }

        // String.split drops trailing empty strings, so a record whose last fields are empty
        // yields fewer elements than fields written and can fail the length check below.
        final String[] preFDs = preFormData.split("_#_");

        // setQuery appends every row to this layout, so it has to be assigned before the first
        // setQuery call, and the call order below is the on-screen order of the rows.
        linearLayout = (LinearLayout) findViewById(R.id.formLayout);

        // Indices up to 55 are read below, so at least 56 fields are needed; with fewer, no rows
        // are built and getQuery returns only defaults, so enviarForm sends "-1" and "empty"
        // values.
        if(preFDs.length>55) {
            this.setTitle(preFDs[5]);
            // Field 0 becomes the id parameter of the send request.
            logisticaID = preFDs[0];
            this.setQuery(0, "FOLIO",null, preFDs[1], false, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(1, "FOLIO CORPORATIVO",null, preFDs[2], false, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.stateFgeneral_array ));
            // Row 2 has no text field; its spinner starts at the position given by field 3, which
            // must be an integer string because setQuery passes it to Integer.valueOf.
            this.setQuery(2, "ESTADO",null, null, false, null,preFDs[3], adapter);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(3, "NOMBRE DEL CLIENTE",null, preFDs[6], false, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(4, "DIRECCIÓN DEL CLIENTE",null, preFDs[7], false, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            // This row is built non-editable, but setFocusable(false) still lets it receive
            // clicks, which the map listener below depends on.
            this.setQuery(5, "COORDENADAS - MAPA","Seleccionar para ir a mapas", preFDs[8], false, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            // etF[5] exists only if field 8 is non-null and does not contain "empty". Otherwise
            // setQuery leaves it null and there is no row to tap.
            if (etF[5] != null) etF[5].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("PreFormularioActivity","Se va a mapas");
                    Intent mapIntent = new Intent(PreFormularioActivity.this,
                            MapClientActivity.class);
                    startActivity(mapIntent);

                }
            });
            ArrayAdapter<String> adapterns = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, getResources().getStringArray( R.array.stateFT_array ));
            // Row 6 always starts on position 1 of its own array rather than on a value from the
            // record.
            this.setQuery(6, "TIPO DE VISITA",null, null, false, null, "1", adapterns);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(7, "TELEFONO DEL CLIENTE","Ingrese el teléfono que se instalará",preFDs[9], false, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(8, "FECHA DE CREACIÓN","(asignación)", preFDs[12], false, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(9, "FECHA DE FINALIZACIÓN"," (Liquidación) Se optiene de forma automática", preFDs[11], false, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(10, "OBSERVACIONES", "Ingrese las observaciones",preFDs[14], true, null, null);  // title, description, actual value, editble text (true or false), checkbox, spinner
            // Rows 11 to 20 take their parts from four blocks of ten fields: the title at 16+k,
            // the checkbox at 26+k, the spinner at 36+k and the text at 46+k, for k from 0 to 9.
            // For example, row 13 (k = 2) uses fields 18, 28, 38 and 48.
            this.setQuery(11, preFDs[16],null, preFDs[46], true, preFDs[26], preFDs[36]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(12, preFDs[17],null, preFDs[47], true, preFDs[27], preFDs[37]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(13, preFDs[18],null, preFDs[48], true, preFDs[28], preFDs[38]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(14, preFDs[19],null, preFDs[49], true, preFDs[29], preFDs[39]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(15, preFDs[20],null, preFDs[50], true, preFDs[30], preFDs[40]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(16, preFDs[21],null, preFDs[51], true, preFDs[31], preFDs[41]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(17, preFDs[22],null, preFDs[52], true, preFDs[32], preFDs[42]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(18, preFDs[23],null, preFDs[53], true, preFDs[33], preFDs[43]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(19, preFDs[24],null, preFDs[54], true, preFDs[34], preFDs[44]);  // title, description, actual value, editble text (true or false), checkbox, spinner
            this.setQuery(20, preFDs[25],null, preFDs[55], true, preFDs[35], preFDs[45]);  // title, description, actual value, editble text (true or false), checkbox, spinner

            // These labels are set only when the record was long enough; otherwise the photo views
            // keep their layout text.
            tvIT[0].setText("Foto de la casa");
            tvID[0].setText("Foto de la casa en donde se realizó la instalación");
            tvIT[1].setText("Foto de la instalación");
            tvID[1].setText("Foto de la instalación o roseta que se instaló");
            tvIT[2].setText("Foto del router");
            tvID[2].setText("Foto del router que se le dejó al cliente");

        }

        Log.i("PreFormularioActivity","Longitud de preFDs:"+preFDs.length);

        // Each capture button passes its slot's preference key, which is carried through
        // createImageFile to onActivityResult so the new photo lands in the matching slot.
        buttonCapImg[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PreFormularioActivity","Captura imagen 1");
                dispatchTakePictureIntent("preFormImagePath1");
            }
        });

        buttonCapImg[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PreFormularioActivity","Captura imagen 2");
                dispatchTakePictureIntent("preFormImagePath2");
            }
        });

        buttonCapImg[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PreFormularioActivity","Captura imagen 3");
                dispatchTakePictureIntent("preFormImagePath3");
            }
        });

        buttonErrase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// En este botón se borran las imágenes y la firma guardadas y se reinicia el formulario
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editorSP = SP.edit();
                // Writing the placeholders back makes onCreate and onResume treat all three photos
                // and the signature as absent. onResume only sets bitmaps for real paths and never
                // clears one, so the screen is restarted rather than updated in place. preFormData
                // is not touched, so the rows come back from the stored record, and unsent edits
                // are lost.
                editorSP.putString("preFormImagePath1", "@drawable/ic_menu_gallery");
                editorSP.putString("preFormImagePath2", "@drawable/ic_menu_gallery");
                editorSP.putString("preFormImagePath3", "@drawable/ic_menu_gallery");
                editorSP.putString("formSignPath", "@drawable/ic_menu_edit");
                editorSP.commit();
                // A fresh instance of this screen is started so that it rebuilds from the reset
                // preferences, in place of this one.
                startActivity(new Intent(PreFormularioActivity.this,
                        PreFormularioActivity.class));
                finish();

            }
        });

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarForm();
            }
        });

        buttonSB1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // While the signature panel is open, Erase and Send are hidden so neither can run
                // until the signature is saved or cancelled.
                signatureLayout.setVisibility(View.VISIBLE);
                buttonErrase.setVisibility(View.INVISIBLE);
                buttonSend.setVisibility(View.INVISIBLE);
                hideKeyboard();
            }
        });

        buttonClearS.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The panel stays open after clearing so the user can draw again.
                customCanvas.clearCanvas();
                signatureLayout.setVisibility(View.INVISIBLE);
                signatureLayout.setVisibility(View.VISIBLE);
            }
        });

        buttonCancelS.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancelling discards the strokes and restores Erase and Send without touching the
                // stored signature.
                customCanvas.clearCanvas();
                signatureLayout.setVisibility(View.INVISIBLE);
                buttonErrase.setVisibility(View.VISIBLE);
                buttonSend.setVisibility(View.VISIBLE);
            }
        });

        buttonSaveS.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                customCanvas.updateCanvas();
                // If the file could not be created, path is "" and the stored signature stays.
                String path = savepicture(customCanvas.mBitmap);
                // The buttons and panel are restored before the empty-path check, so the screen
                // leaves signature mode even when saving failed.
                buttonErrase.setVisibility(View.VISIBLE);
                buttonSend.setVisibility(View.VISIBLE);
                signatureLayout.setVisibility(View.INVISIBLE);
                if (path.isEmpty()) {
                    return;
                }

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editorSP = SP.edit();
                editorSP.putString("formSignPath",path);
                editorSP.commit();

                // Shows the saved signature at once; onResume reloads it from the same preference
                // on later returns.
                ivSI1.setImageBitmap(tools.escalarImagen(path));

                Log.i("Formulario Activity","Imagen guardada con exito");
            }
        });

    }

    /**
     * Maps a spinner position to a background colour: 0 green, 1 yellow, 2 orange, 3 red, and any
     * other value grey. For example, position 4, the fifth entry in setQuery's fixed list, gives
     * grey.
     */
    int SelectColor(int selection)
    {
        int col = Color.rgb(127, 127, 127); // Gris
        if(selection==0) {
            col = Color.rgb(0, 179, 60); // Verde
        }
        if(selection==1) {
            col = Color.rgb(230, 230, 0); // Amarillo
        }
        if (selection==2) {
            col = Color.rgb(255, 153, 0); // Naranja
        }
        if(selection==3) {
            col = Color.rgb(230, 0, 0); // Rojo
        }
        return col;
    }

    /**
     * Runs for every spinner that setQuery registers, and recolours only that spinner according to
     * the chosen position.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // The spinner id is read in hex from the view's description string
        String[] temp = parent.toString().split("#");
        // For a description ending in "#b}", temp[1] is "b}" and temp1 becomes "b". The loop below
        // matches it at i = 11, because String.format("%x", 11) is "b", and that equals the id
        // setQuery gave with setId(11).
        String temp1 = temp[1].replace("}", "");

        Log.i("PreFormularioActivity","Nombre del spinner: "+temp1);

        // Only ids 0 to 24 can match; if none does, no colour changes.
        for (int i = 0; i < 25; i++) {
            if (temp1.equalsIgnoreCase(String.format("%x",i))) {
                if (spinnerF[i] != null) {
                    spinnerF[i].setBackgroundColor(SelectColor(pos));
                }
                break;
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Builds one GET URL from the identifiers, the stored position and the current widget values,
     * then queues it on Volley. Parameters p1 to p10 correspond to rows 11 to 20.
     */
    void enviarForm()
    {
        Log.i("PreFormularioActivity", "Inicia secuencia de envio");

        consulta = "http://tracking.example/apiLogSave?";
        consulta = consulta+"cuenta="+encodeParam(cuenta)+"&";
        consulta = consulta+"personalID="+encodeParam(personalID)+"&";
        consulta = consulta+"id="+encodeParam(logisticaID)+"&";
        // The spinner position of row 2, or "-1" when that row was never built.
        consulta = consulta+"estado="+getQuery(2)[2]+"&";
        consulta = consulta+"lon="+lon+"&";
        consulta = consulta+"lat="+lat+"&";
        // Checkbox states of rows 11 to 20 as "1", "0", or "-1" when the row has no checkbox;
        // these contain only digits and a minus sign, so they are not encoded.
        consulta = consulta+"p1b="+getQuery(11)[0]+"&";
        consulta = consulta+"p2b="+getQuery(12)[0]+"&";
        consulta = consulta+"p3b="+getQuery(13)[0]+"&";
        consulta = consulta+"p4b="+getQuery(14)[0]+"&";
        consulta = consulta+"p5b="+getQuery(15)[0]+"&";
        consulta = consulta+"p6b="+getQuery(16)[0]+"&";
        consulta = consulta+"p7b="+getQuery(17)[0]+"&";
        consulta = consulta+"p8b="+getQuery(18)[0]+"&";
        consulta = consulta+"p9b="+getQuery(19)[0]+"&";
        consulta = consulta+"p10b="+getQuery(20)[0]+"&";
        // Spinner positions of rows 11 to 20, or "-1" where the row has no spinner.
        consulta = consulta+"p1c="+getQuery(11)[2]+"&";
        consulta = consulta+"p2c="+getQuery(12)[2]+"&";
        consulta = consulta+"p3c="+getQuery(13)[2]+"&";
        consulta = consulta+"p4c="+getQuery(14)[2]+"&";
        consulta = consulta+"p5c="+getQuery(15)[2]+"&";
        consulta = consulta+"p6c="+getQuery(16)[2]+"&";
        consulta = consulta+"p7c="+getQuery(17)[2]+"&";
        consulta = consulta+"p8c="+getQuery(18)[2]+"&";
        consulta = consulta+"p9c="+getQuery(19)[2]+"&";
        consulta = consulta+"p10c="+getQuery(20)[2]+"&";
        // The text of row 10 and of rows 11 to 20, with leading spaces removed and then
        // percent-encoded. A row without a text field sends the word "empty".
        consulta = consulta+"notas="+encodeParam(cleanSpaces0(getQuery(10)[1]))+"&";
        consulta = consulta+"p1nota="+encodeParam(cleanSpaces0(getQuery(11)[1]))+"&";
        consulta = consulta+"p2nota="+encodeParam(cleanSpaces0(getQuery(12)[1]))+"&";
        consulta = consulta+"p3nota="+encodeParam(cleanSpaces0(getQuery(13)[1]))+"&";
        consulta = consulta+"p4nota="+encodeParam(cleanSpaces0(getQuery(14)[1]))+"&";
        consulta = consulta+"p5nota="+encodeParam(cleanSpaces0(getQuery(15)[1]))+"&";
        consulta = consulta+"p6nota="+encodeParam(cleanSpaces0(getQuery(16)[1]))+"&";
        consulta = consulta+"p7nota="+encodeParam(cleanSpaces0(getQuery(17)[1]))+"&";
        consulta = consulta+"p8nota="+encodeParam(cleanSpaces0(getQuery(18)[1]))+"&";
        consulta = consulta+"p9nota="+encodeParam(cleanSpaces0(getQuery(19)[1]))+"&";
        consulta = consulta+"p10nota="+encodeParam(cleanSpaces0(getQuery(20)[1]))+"&";

        consulta = consulta.replace(" ", "%20");
        consulta = tools.latinToUnicode(consulta);

        Log.i("PreFormularioActivity", "Consulta: "+consulta);

        // Send stays disabled until one of the two listeners below runs, so a second request
        // cannot be queued while one is pending.
        progressSend.setVisibility(View.VISIBLE);
        buttonSend.setEnabled(false);

        // One Volley queue serves every send of this screen.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
// Request a string response from the provided URL.

        StringRequest stringRequest = new StringRequest(Request.Method.GET, consulta,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is not read; any successful reply counts as sent.
                        Log.i("Ingreso2---->", "hay respuesta de la pagina");
                        progressSend.setVisibility(View.INVISIBLE);
                        buttonSend.setEnabled(true);
                        Toast.makeText(getApplication().getBaseContext(), "Enviado", Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On error the form keeps its values, so the user can press Send again.
                progressSend.setVisibility(View.INVISIBLE);
                buttonSend.setEnabled(true);
                Toast.makeText(getApplication().getBaseContext(), "ERROR", Toast.LENGTH_LONG).show();
            }
        });
// Add the request to the RequestQueue.
        queue.add(stringRequest);
        Log.i("PreFormularioActivity","Cadena agregada a la cola");
    }

    /**
     * Uri.encode percent-encodes everything except letters, digits and "_-!.~'()*", so a space
     * becomes "%20" and "&" becomes "%26" and cannot split the query string.
     */
    private String encodeParam(String value)
    {
        return Uri.encode(tools.latinToUnicode(value));
    }

    int boolToInt(boolean in)
    {
        int out=0;
        if (in)
        {
            out=1;
        }
        return out;
    }

    /**
     * Starts the camera for one photo slot. If no camera app resolves the intent, nothing happens;
     * if the file cannot be created, only a toast is shown.
     */
    private void dispatchTakePictureIntent(String prefPath) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(prefPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getApplication().getBaseContext(), "No se pudo crear el archivo de la foto", Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority has to match a FileProvider declared in the app manifest;
                // otherwise getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);
                // The camera writes the full image into this file, so onActivityResult needs only
                // the stored path and does not read the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Creates an empty JPEG file for the camera and records its path and preference key for
     * onActivityResult.
     */
    private File createImageFile(String prefPath) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Imagen-" + timeStamp;
        // getExternalFilesDir returns an app-specific folder, or null when shared storage is
        // unavailable, in which case createTempFile falls back to the default temporary directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between the prefix and suffix, so two photos
        // taken in the same second still get separate files.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // The file path goes in the preferences under prefPath once the camera has taken it
        mCurrentPhotoPath = image.getAbsolutePath();
        // A second capture started before the first returns would overwrite both fields, so a
        // result is always stored under the most recent key.
        mCurrentPhotoPref = prefPath;
        Log.i("PreFormulario", "La direccion de la imagen es: " + mCurrentPhotoPath);

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture keeps the photo that the slot had.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editorSP = SP.edit();
            // onResume, which runs next, reads it and shows the new photo.
            editorSP.putString(mCurrentPhotoPref, mCurrentPhotoPath);
            editorSP.commit();
        }
    }

    /**
     * This reloads the three photos and the signature each time the screen returns to the front,
     * the camera's new photo among them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String path1 = SP.getString("preFormImagePath1", "@drawable/ic_menu_gallery");
        String path2 = SP.getString("preFormImagePath2", "@drawable/ic_menu_gallery");
        String path3 = SP.getString("preFormImagePath3", "@drawable/ic_menu_gallery");
        String pathS = SP.getString("formSignPath", "@drawable/ic_menu_edit");

        if (!path1.equals("@drawable/ic_menu_gallery")) {
            imageViewImg[0].setImageBitmap(tools.escalarImagen(path1));
        }

        if (!path2.equals("@drawable/ic_menu_gallery")) {
            imageViewImg[1].setImageBitmap(tools.escalarImagen(path2));
        }

        if (!path3.equals("@drawable/ic_menu_gallery")) {
            imageViewImg[2].setImageBitmap(tools.escalarImagen(path3));
        }

        if (!pathS.equals("@drawable/ic_menu_edit")) {
            ivSI1.setImageBitmap(tools.escalarImagen(pathS));
        }

        Log.i("PreFormulario", "La actividad se resumió");
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    void hideKeyboard()
    {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * This returns the absolute path of the written file, or "" when the file could not be
     * created. The bitmap is written as PNG into a ".png" file. The quality value 90 has no
     * effect for PNG.
     */
    private String savepicture(Bitmap imageToSave)
    {
        // photoPath is set as soon as the file exists, before writing, so if the write then fails
        // the path of a possibly empty file is still returned.
        String photoPath = "";
        File photoFile = null;
        // Make a name to save the image
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "Firma-" + timeStamp;
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(imageFileName, ".png", storageDir);
            photoFile = image;
            photoPath = image.getAbsolutePath();

        } catch (IOException ex) {
            // Error occurred while creating the File
            Log.d("Formulario Activity", "Error creating file: " + ex.getMessage());
        }
        if (photoFile != null) {
            // try-with-resources closes the stream whether compress succeeds or throws.
            try (FileOutputStream fos = new FileOutputStream(photoFile))
            {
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
     * Removes leading spaces but keeps trailing ones. For example, "  hola " becomes "hola ", and
     * "   " becomes "". A one-character string is returned unchanged, so " " stays " ". A null
     * input would throw at length().
     */
    String cleanSpaces0(String in)
    {
        String out = in;
        if(out.length()>1)
        {
            while (out.startsWith( " " ))
            {
                out = out.substring( 1 );
            }
        }
        return out;
    }

    /**
     * Builds one row and appends it to linearLayout, storing its widgets at index idQuery of the
     * row arrays, so idQuery must be below 25. A title that is null or contains "empty" leaves the
     * row an empty band. Each part whose argument is null, "-1" or contains "empty" is skipped,
     * and its array slot is left null.
     */
    void setQuery(int idQuery, String title, String description, String actualText, boolean editableT, String showCheckbox, String actualSpinner)
    {
        queryLayout[idQuery] = new LinearLayout(this);
        queryLayout[idQuery].setOrientation( LinearLayout.VERTICAL );
        queryLayout[idQuery].setPadding(0,0,0,20);
        int color;
        // Integer division makes this an even test: 4/2*2 is 4, so row 4 is the darker grey, while
        // 5/2*2 is 4, not 5, so row 5 is the lighter grey.
        if(idQuery/2*2 == idQuery)
        {
            color = Color.rgb(220,220,220);
        }
        else
        {
            color = Color.rgb(240,240,240); // Fondo gris
        }
        queryLayout[idQuery].setBackgroundColor(color);  // Color del fondo
        // The row container is added even when the title check below fails, so a skipped row still
        // shows as a 20-pixel coloured band.
        linearLayout.addView(queryLayout[idQuery]);

        queryTLayout[idQuery] = new LinearLayout( this );
        queryTLayout[idQuery].setOrientation( LinearLayout.HORIZONTAL );
        queryLayout[idQuery].addView( queryTLayout[idQuery] );

        // contains() matches anywhere in the title, so any title with "empty" inside it hides the
        // whole row.
        if(title!= null && !title.contains( "empty" ))
        {
            // showCheckbox must be an integer string or parseInt throws NumberFormatException; "1"
            // starts checked and any other number, such as "0", starts unchecked.
            if (showCheckbox != null && !showCheckbox.equalsIgnoreCase( "-1" ))
            {
                checkBoxFA[idQuery] = new CheckBox( this );
                checkBoxFA[idQuery].setChecked( Integer.parseInt( showCheckbox )==1 );
                checkBoxFA[idQuery].setText( "" );
                queryTLayout[idQuery].addView( checkBoxFA[idQuery] );
            }

            // Se agrega el titulo de la pregunta
            tvFT[idQuery] = new TextView( this );
            tvFT[idQuery].setText( title );
            tvFT[idQuery].setTextColor(Color.rgb( 0, 0, 0 ));
            tvFT[idQuery].setTextSize( 25 );
            queryTLayout[idQuery].addView( tvFT[idQuery] );

            // Se agrega la descripcion de la pregunta (si es que se tiene)
            if (description != null)
            {
                tvFD[idQuery] = new TextView(this);
                // A description of one character, or an empty one, shows as a blank line that
                // still takes space in the row.
                if (description.length()>1)
                {
                    tvFD[idQuery].setText( description );
                }
                else
                {
                    tvFD[idQuery].setText("");
                }
                tvFD[idQuery].setTextSize( 12 );
                queryLayout[idQuery].addView( tvFD[idQuery] );
            }

            // Agregar el texto de la pregunta (si es que se habilita)
            if (actualText != null && !actualText.contains( "empty" ))
            {
                etF[idQuery] = new EditText( this );
                etF[idQuery].setHint( "Escribe aquí el " + title );
                etF[idQuery].setTextColor( getResources().getColor( R.color.colorPrimary ) );
                etF[idQuery].setText( actualText );
                // Non-editable fields refuse focus, so they cannot be typed into but still report
                // clicks.
                if (!editableT) {
                    etF[idQuery].setFocusable( false );
                }
                queryLayout[idQuery].addView( etF[idQuery] );
            }

            if(actualSpinner != null && !actualSpinner.equalsIgnoreCase( "-1" ))
            {
                spinnerF[idQuery] = new Spinner( this );
                // The view id equals the row index so that onItemSelected can recover the row from
                // the spinner's description.
                spinnerF[idQuery].setId(idQuery);
                String[] arraySpinner = new String[] {
                        "Estado 1", "Estado 2", "Estado 3", "Estado 4", "Estado 5"
                };
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, arraySpinner );
                spinnerF[idQuery].setAdapter( adapter );
                // actualSpinner must parse as an integer; with this fixed list it should be
                // between 0 and 4.
                spinnerF[idQuery].setSelection(Integer.valueOf(actualSpinner));
                spinnerF[idQuery].setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                spinnerF[idQuery].setBackgroundColor( getResources().getColor( R.color.colorPrimary ) );
                queryLayout[idQuery].addView( spinnerF[idQuery] );
                // The listener is attached after the first selection is set.
                spinnerF[idQuery].setOnItemSelectedListener( this );
            }

        }
    }

    /**
     * Same as the seven-argument version, except that the spinner uses the caller's adapter
     * instead of the fixed five-entry list; onCreate uses it for rows 2 and 6.
     */
    void setQuery(int idQuery, String title, String description, String actualText, boolean editableT, String showCheckbox, String actualSpinner, ArrayAdapter<String> adapter)
    {
        queryLayout[idQuery] = new LinearLayout(this);
        queryLayout[idQuery].setOrientation( LinearLayout.VERTICAL );
        queryLayout[idQuery].setPadding(0,0,0,20);
        int color;
        if(idQuery/2*2 == idQuery)
        {
            color = Color.rgb(220,220,220);
        }
        else
        {
            color = Color.rgb(240,240,240); // Fondo gris
        }
        queryLayout[idQuery].setBackgroundColor(color);  // Color del fondo
        linearLayout.addView(queryLayout[idQuery]);

        queryTLayout[idQuery] = new LinearLayout( this );
        queryTLayout[idQuery].setOrientation( LinearLayout.HORIZONTAL );
        queryLayout[idQuery].addView( queryTLayout[idQuery] );

        if(title!= null && !title.contains( "empty" ))
        {
            if (showCheckbox != null && !showCheckbox.equalsIgnoreCase( "-1" ))
            {
                checkBoxFA[idQuery] = new CheckBox( this );
                checkBoxFA[idQuery].setChecked( Integer.parseInt( showCheckbox )==1 );
                checkBoxFA[idQuery].setText( "" );
                queryTLayout[idQuery].addView( checkBoxFA[idQuery] );
            }

            // Se agrega el titulo de la pregunta
            tvFT[idQuery] = new TextView( this );
            tvFT[idQuery].setText( title );
            tvFT[idQuery].setTextColor(Color.rgb( 0, 0, 0 ));
            tvFT[idQuery].setTextSize( 25 );
            queryTLayout[idQuery].addView( tvFT[idQuery] );

            // Se agrega la descripcion de la pregunta (si es que se tiene)
            if (description != null)
            {
                tvFD[idQuery] = new TextView(this);
                if (description.length()>1)
                {
                    tvFD[idQuery].setText( description );
                }
                else
                {
                    tvFD[idQuery].setText("");
                }
                tvFD[idQuery].setTextSize( 12 );
                queryLayout[idQuery].addView( tvFD[idQuery] );
            }

            // Agregar el texto de la pregunta (si es que se habilita)
            if (actualText != null && !actualText.contains( "empty" ))
            {
                etF[idQuery] = new EditText( this );
                etF[idQuery].setHint( "Escribe aquí el " + title );
                etF[idQuery].setTextColor( getResources().getColor( R.color.colorPrimary ) );
                etF[idQuery].setText( actualText );
                if (!editableT) {
                    etF[idQuery].setFocusable( false );
                }
                queryLayout[idQuery].addView( etF[idQuery] );
            }

            if(actualSpinner != null && !actualSpinner.equalsIgnoreCase( "-1" ))
            {
                spinnerF[idQuery] = new Spinner( this );
                spinnerF[idQuery].setId(idQuery);
                spinnerF[idQuery].setAdapter( adapter );
                spinnerF[idQuery].setSelection(Integer.valueOf(actualSpinner));
                spinnerF[idQuery].setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                spinnerF[idQuery].setBackgroundColor( getResources().getColor( R.color.colorPrimary ) );
                queryLayout[idQuery].addView( spinnerF[idQuery] );
                spinnerF[idQuery].setOnItemSelectedListener( this );
            }

        }
    }

    /**
     * Returns {checkbox, text, spinner} for a row: "1" or "0" (or "-1" with no checkbox), the
     * field's current text (or "empty"), and the selected position as a string (or "-1"). For
     * example, a checked row with no text field and its spinner on the third entry gives {"1",
     * "empty", "2"}.
     */
    String[] getQuery(int idQuery)
    {
        String[] query = {"-1", "empty", "-1"};
        if(checkBoxFA[idQuery] != null)
        {
            query[0] = boolToStr(checkBoxFA[idQuery].isChecked());
        }
        else
        {
            query[0] = "-1";
        }

        if(etF[idQuery]!=null)
        {
            query[1] = etF[idQuery].getText().toString();
        }
        else
        {
            query[1] = "empty";
        }

        if(spinnerF[idQuery]!=null)
        {
            query[2] = String.valueOf(spinnerF[idQuery].getSelectedItemPosition());
        }
        else
        {
            query[2] = "-1";
        }

        return query;
    }

    /**
     * Encodes a checkbox state as "1" or "0", the form getQuery and enviarForm send.
     */
    String boolToStr(boolean in)
    {
        String out = "0";
        if(in)
        {
            out = "1";
        }
        return out;
    }
}
