/*
 * Shows and edits the tracker's settings, which live in the app's default SharedPreferences.
 * onCreate reads every key and fills the spinners, text fields, day checkboxes and the two 24-hour
 * time pickers. It also adds one row per stored geofence, plus an add row, to the geofence layout.
 * Spinner changes update typeDispID, syncFreq and startup through onItemSelected. The save button,
 * wired in save_QR, writes the fields back with commit and then calls reload so a fresh instance
 * rereads them. Geofence icons do no editing here: each one stores an action and a fence index
 * under "fenceEditState" and opens MapFencesActivity.
 */
package com.talvaza.mvtracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

/**
 * Serves as the item listener for all three spinners; onItemSelected tells them apart by resource
 * name rather than by reference.
 */
public class Settings2Activity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    public EditText editTextUserName;
    public EditText editTextdispID;
    public EditText editTextAccount;
    public EditText editTextUser;
    public EditText editTextServer;
    public EditText editTextOdom;
    private Spinner spinnerSelectType;
    private Spinner spinnerSyncFreqGPS;
    private Spinner spinnerStartup;
    private Button buttonSave;
    private Button buttonQR;
    TextView textViewDatesSelect;
    CheckBox checkBoxD0;
    CheckBox checkBoxD1;
    CheckBox checkBoxD2;
    CheckBox checkBoxD3;
    CheckBox checkBoxD4;
    CheckBox checkBoxD5;
    CheckBox checkBoxD6;
    TimePicker timePickerA;
    TimePicker timePickerB;
    TextView textViewGeofences;
    /**
     * onCreate replaces these initial values with the stored ones or with its own fallbacks ("NA",
     * 0), so on a first run the screen shows those fallbacks and not the values written here.
     */
    String strUserName = "Tr";
    String strDispID = "dispid";
    String strAccount = "cuenta";
    String strUser = "usuario";
    int typeDispID = 0;
    int syncFreq = 0;
    String serverIP = "0.0.0.0";
    String serverPort = "8470";
    float odom = 0;
    int startup = 0;
    /**
     * Schedule string made of "day,HH:MM-HH:MM" entries joined by ";". Day 0 is Lunes and 6 is
     * Domingo. Saving writes the same time window for every checked day.
     */
    String dates;
    LinearLayout linearLayout;
    /**
     * Per-fence views are indexed by the fence id taken from the stored string, so ids must fall
     * within 0..9. newFence reuses these same arrays for the add row at index nextFence.
     */
    LinearLayout[] fenceLayout = new LinearLayout[10];
    LinearLayout[] fenceTLayout = new LinearLayout[10];
    /**
     * Stored as ";"-separated entries of the form "id_title_description_type_fence". It is read
     * here but never written by this activity.
     */
    String geofences;
    TextView[] tvFT = new TextView[10];
    ImageView[] ivEdit = new ImageView[10];
    ImageView[] ivDelete = new ImageView[10];
    ImageView[] ivView = new ImageView[10];
    TextView[] tvFD = new TextView[10];
    ImageView ivNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar only returns this toolbar's bar because setSupportActionBar ran
        // first; called earlier, it would give null here.
        ab.setDisplayHomeAsUpEnabled(true);

        // Spinners selectors de valores multiples
        spinnerSelectType = (Spinner) findViewById(R.id.spinnerSelectType);
        spinnerSyncFreqGPS = (Spinner) findViewById(R.id.spinnerSyncFreqGPS);
        spinnerStartup = (Spinner) findViewById(R.id.spinnerStartup);
        // Campos de datos string
        editTextUserName = (EditText) findViewById(R.id.editTextUserName);
        editTextdispID = (EditText) findViewById(R.id.editTextDispID);
        editTextAccount = (EditText) findViewById(R.id.editTextAccount);
        editTextUser = (EditText) findViewById(R.id.editTextUser);
        editTextServer = (EditText) findViewById(R.id.editTextServer);
        editTextOdom = (EditText) findViewById(R.id.editTextOdom);
        // Botones
        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonQR = (Button) findViewById(R.id.buttonQR);
        // Etiqueta y controles de dias
        textViewDatesSelect = (TextView) findViewById(R.id.textViewDatesSelect);
        checkBoxD0 = (CheckBox) findViewById(R.id.checkBoxD0);
        checkBoxD1 = (CheckBox) findViewById(R.id.checkBoxD1);
        checkBoxD2 = (CheckBox) findViewById(R.id.checkBoxD2);
        checkBoxD3 = (CheckBox) findViewById(R.id.checkBoxD3);
        checkBoxD4 = (CheckBox) findViewById(R.id.checkBoxD4);
        checkBoxD5 = (CheckBox) findViewById(R.id.checkBoxD5);
        checkBoxD6 = (CheckBox) findViewById(R.id.checkBoxD6);
        timePickerA = (TimePicker) findViewById(R.id.timePickerA);
        timePickerB = (TimePicker) findViewById(R.id.timePickerB);
        // geofences
        textViewGeofences = (TextView) findViewById(R.id.textViewGeofences);

        // leer preferencias guardadas
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Each getString, getInt or getFloat default applies only when the key has never been
        // saved.
        strUserName = SP.getString("userName", "NA");
        strDispID = SP.getString("dispID", "NA");
        strAccount = SP.getString("account", "NA");
        strUser = SP.getString("user", "NA");
        typeDispID = SP.getInt("typeDispID", 0);
        serverIP = SP.getString("serverURL", "NA");
        syncFreq = SP.getInt("syncFreqGPS", 0);
        odom = SP.getFloat("odom", 0);
        startup = SP.getInt("startup", 0);
        // A missing key means every day from 00:00 to 23:59. An empty string is different: save
        // stores it when no day is checked, and it leads to the "no day selected" branch below.
        dates = SP.getString("dates", "0,00:00-23:59;1,00:00-23:59;2,00:00-23:59;3,00:00-23:59;4,00:00-23:59;5,00:00-23:59;6,00:00-23:59");
        geofences = SP.getString("geofences","");


        // Cargar datos en pantalla
        spinnerSelectType.setSelection(typeDispID);
        spinnerSyncFreqGPS.setSelection(syncFreq);
        spinnerStartup.setSelection(startup);

        editTextUserName.setText(strUserName);
        editTextdispID.setText(strDispID);
        editTextAccount.setText(strAccount);
        editTextUser.setText(strUser);
        editTextServer.setText(serverIP);
        editTextOdom.setText(String.valueOf(odom));

        // All days start unchecked, and only days present in the schedule string get checked
        // below.
        checkBoxD0.setChecked(false);
        checkBoxD1.setChecked(false);
        checkBoxD2.setChecked(false);
        checkBoxD3.setChecked(false);
        checkBoxD4.setChecked(false);
        checkBoxD5.setChecked(false);
        checkBoxD6.setChecked(false);

        timePickerA.setIs24HourView(true);
        timePickerB.setIs24HourView(true);

        String textDates = "";
        Log.i("Fechas: ","Longitud de dates: "+dates.length());
        if (dates.length()>0) {
            // Example: "2,08:30-17:00" splits into day "2" and time ["08:30","17:00"]. That gives
            // tA = ["08","30"] and tB = ["17","00"], so the pickers show 8:30 and 17:00, Miercoles
            // is checked, and the label gains "Miercoles de 08:30 a 17:00".
            String temp1[] = dates.split(";");
            for (int i = 0; i < temp1.length; i++) {
                // Skips empty or one-character pieces, which can't hold a day and a time range.
                if (temp1[i].length()>1) {
                    String temp2[] = temp1[i].split(",");
                    String time[] = temp2[1].split("-");
                    Log.i("Fechas: ", "Dia: " + temp2[0] + " de " + time[0] + " a " + time[1]);
                    String tA[] = time[0].split(":");
                    String tB[] = time[1].split(":");
                    // There is only one pair of pickers, so each entry overwrites them and the
                    // last parsed entry's window is what stays on screen.
                    timePickerA.setCurrentHour(Integer.parseInt(tA[0]));
                    timePickerA.setCurrentMinute(Integer.parseInt(tA[1]));
                    timePickerB.setCurrentHour(Integer.parseInt(tB[0]));
                    timePickerB.setCurrentMinute(Integer.parseInt(tB[1]));
                    // Day digits map to labels and checkboxes in order from 0 = Lunes to 6 =
                    // Domingo. Any other digit is skipped without a label.
                    if (temp2[0].equals("0")) {
                        textDates += "Lunes      \t de " + time[0] + " a " + time[1] + "\n";
                        checkBoxD0.setChecked(true);
                    } else if (temp2[0].equals("1")) {
                        textDates += "Martes    \t de " + time[0] + " a " + time[1] + "\n";
                        checkBoxD1.setChecked(true);
                    } else if (temp2[0].equals("2")) {
                        textDates += "Miercoles \t de " + time[0] + " a " + time[1] + "\n";
                        checkBoxD2.setChecked(true);
                    } else if (temp2[0].equals("3")) {
                        textDates += "Jueves    \t de " + time[0] + " a " + time[1] + "\n";
                        checkBoxD3.setChecked(true);
                    } else if (temp2[0].equals("4")) {
                        textDates += "Viernes   \t de " + time[0] + " a " + time[1] + "\n";
                        checkBoxD4.setChecked(true);
                    } else if (temp2[0].equals("5")) {
                        textDates += "Sabado    \t de " + time[0] + " a " + time[1] + "\n";
                        checkBoxD5.setChecked(true);
                    } else if (temp2[0].equals("6")) {
                        textDates += "Domingo  \t de " + time[0] + " a " + time[1] + "\n";
                        checkBoxD6.setChecked(true);
                    }
                }
            }
        }else{
            // An empty string means it was saved with no day checked, so the pickers fall back to
            // the full-day window 00:00-23:59.
            textDates = "Ningún día se ha seleccionado, no se reportaran datos";
            timePickerA.setCurrentHour(00);
            timePickerA.setCurrentMinute(00);
            timePickerB.setCurrentHour(23);
            timePickerB.setCurrentMinute(59);

        }
        textViewDatesSelect.setText(textDates);

        // Geofence rows are appended to this layout in the order they appear in the stored string.
        linearLayout = (LinearLayout) findViewById(R.id.geofenceLayout);


        String textGeofences = "";
        Log.i("Geocercas: ","Longitud de geofences: "+geofences.length());
        int nextFence = 0;
        if(geofences.length()>0) {

            // Example: "2_A_B_poli_P" splits on "_" into id 2, title "A", description "B", type
            // "poli" and fence "P", then calls setFence(2,"A","B","polilinea","P").
            String[] temp1 = geofences.split(";");
            for (int i = 0; i < temp1.length; i++) {
                if (temp1[i].length()>1){
                    String[] temp2 = temp1[i].split("_");
                    // Only the type words "poli" and "circle" (in any case) build a row. Entries
                    // with any other type are skipped.
                    if (temp2[3].equalsIgnoreCase("poli")) {
                        setFence(Integer.parseInt(temp2[0]),temp2[1],temp2[2],"polilinea",temp2[4]);
                    }
                    if (temp2[3].equalsIgnoreCase("circle")) {
                        setFence(Integer.parseInt(temp2[0]),temp2[1],temp2[2],"circular",temp2[4]);
                    }
                }
            }
            // Counts every ";" segment, including any skipped as too short or of an unknown type.
            // This count becomes the index of the add row.
            nextFence = temp1.length;
        } else {
            textGeofences = "Ninguna geocerca configurada";
        }

        // The add row appears only while fewer than five segments are stored.
        if (nextFence < 5){
            newFence(nextFence);
        }

        // When fences exist the label keeps the empty string, and only the rows added above show
        // them.
        textViewGeofences.setText(textGeofences);

        // Configuración de contexto para los controles
        spinnerSelectType.setOnItemSelectedListener(this);
        spinnerSyncFreqGPS.setOnItemSelectedListener(this);
        spinnerStartup.setOnItemSelectedListener(this);

        // Se define el evento de guardar al botón
        save_QR();
    }

    // Controlador del click en opciones de spinners
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Gets the spinner's resource name from the text of parent.toString(): it takes what
        // follows "app:id/" and drops the closing "}". For example, text ending in
        // "app:id/spinnerStartup}" yields "spinnerStartup". If the text has no "app:id/", the
        // selection is ignored.
        String[] temp = parent.toString().split("app:id/");
        if (temp.length > 1) {
            String temp1 = temp[1].replace("}", "");
            if (temp1.equals("spinnerSelectType")) {
                typeDispID = pos;
                // Position 0 fills the ID from the phone and locks the ID, account and user
                // fields. Position 1 unlocks only the ID, and position 2 unlocks only account and
                // user.
                if (pos == 0) {
                    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                    // TelephonyManager.getDeviceId requires the READ_PHONE_STATE permission to be
                    // granted.
                    editTextdispID.setText(telephonyManager.getDeviceId());
                    editTextdispID.setEnabled(false);
                    editTextAccount.setEnabled(false);
                    editTextUser.setEnabled(false);
                } else if (pos == 1) {
                    editTextdispID.setEnabled(true);
                    editTextAccount.setEnabled(false);
                    editTextUser.setEnabled(false);
                } else if (pos == 2) {
                    editTextdispID.setEnabled(false);
                    editTextAccount.setEnabled(true);
                    editTextUser.setEnabled(true);
                }
            } else if (temp1.equals("spinnerSyncFreqGPS")) {
                syncFreq = pos;
            } else if (temp1.equals("spinnerStartup")) {
                startup = pos;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    // Rutina que guarda los datos ingresados en preferencias y muestra cuadro de texto con los cambios
    public void save_QR (){
        // Reads every field and picker, rebuilds the schedule string, writes all keys in one
        // editor and shows them in a toast. Geofences are left as stored.
        buttonSave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = SP.edit();
                strUserName = editTextUserName.getText().toString();
                strDispID = editTextdispID.getText().toString();
                strAccount = editTextAccount.getText().toString();
                strUser= editTextUser.getText().toString();
                serverIP = editTextServer.getText().toString();
                // An empty or non-numeric odometer field keeps the odometer as it was.
                try {
                    odom = Float.parseFloat(editTextOdom.getText().toString());
                } catch (NumberFormatException e) {
                    Log.i("Settings2Activity", "Odometro no valido: " + editTextOdom.getText());
                }
                // One shared window from A to B is applied to each checked day.
                int hourA = timePickerA.getCurrentHour();
                int minuteA = timePickerA.getCurrentMinute();
                int hourB = timePickerB.getCurrentHour();
                int minuteB = timePickerB.getCurrentMinute();
                dates = "";
                // Example: with Lunes and Jueves checked and a window of 8:30 to 17:00, dates
                // becomes "0,<08>:<30>-<17>:<00>;3,...;", where each part is formatted by
                // tools.dateIntToStr. The loader in onCreate needs each part to parse with
                // Integer.parseInt. With nothing checked the string stays empty.
                if (checkBoxD0.isChecked()) dates += "0,"+ tools.dateIntToStr(hourA)+":"+tools.dateIntToStr(minuteA)+"-"+tools.dateIntToStr(hourB)+":"+tools.dateIntToStr(minuteB)+";";
                if (checkBoxD1.isChecked()) dates += "1,"+ tools.dateIntToStr(hourA)+":"+tools.dateIntToStr(minuteA)+"-"+tools.dateIntToStr(hourB)+":"+tools.dateIntToStr(minuteB)+";";
                if (checkBoxD2.isChecked()) dates += "2,"+ tools.dateIntToStr(hourA)+":"+tools.dateIntToStr(minuteA)+"-"+tools.dateIntToStr(hourB)+":"+tools.dateIntToStr(minuteB)+";";
                if (checkBoxD3.isChecked()) dates += "3,"+ tools.dateIntToStr(hourA)+":"+tools.dateIntToStr(minuteA)+"-"+tools.dateIntToStr(hourB)+":"+tools.dateIntToStr(minuteB)+";";
                if (checkBoxD4.isChecked()) dates += "4,"+ tools.dateIntToStr(hourA)+":"+tools.dateIntToStr(minuteA)+"-"+tools.dateIntToStr(hourB)+":"+tools.dateIntToStr(minuteB)+";";
                if (checkBoxD5.isChecked()) dates += "5,"+ tools.dateIntToStr(hourA)+":"+tools.dateIntToStr(minuteA)+"-"+tools.dateIntToStr(hourB)+":"+tools.dateIntToStr(minuteB)+";";
                if (checkBoxD6.isChecked()) dates += "6,"+ tools.dateIntToStr(hourA)+":"+tools.dateIntToStr(minuteA)+"-"+tools.dateIntToStr(hourB)+":"+tools.dateIntToStr(minuteB)+";";
                editor.putString("userName", strUserName);
                editor.putString("dispID", strDispID);
                editor.putString("account", strAccount);
                editor.putString("user", strUser);
                // typeDispID, syncFreq and startup hold the latest spinner positions that
                // onItemSelected recorded, not values read from the views here.
                editor.putInt("typeDispID",typeDispID);
                editor.putString("serverURL",serverIP);
                editor.putInt("syncFreqGPS", syncFreq);
                editor.putFloat("odom", odom);
                editor.putInt("startup", startup);
                editor.putString("dates", dates);
                // commit writes synchronously, so the values are stored before reload starts the
                // new instance that rereads them.
                editor.commit();
                // The toast shows the values just saved, including the raw spinner positions and
                // the schedule string.
                String text = "nombre: " + strUserName + "\ntipo Disp: " + typeDispID + "\nDisp: " + strDispID + "\ncuenta: " + strAccount + "\nusuario: " + strUser + "\nservidor: " + serverIP + "\nfrecuencia: " + syncFreq + "\nodometro: " + odom + "\nauto: " + startup + "\ndias: " + dates;
                Toast.makeText(getApplication().getBaseContext(), "Guardado\n" + text, Toast.LENGTH_SHORT).show();
                // Relaunching starts a new copy of this activity in place of the current one,
                // rereading the saved preferences to refresh the day summary.
                reload();
            }
        });
        buttonQR.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                reader();
            }
        });
    }

    // Recarga el objeto actual
    void reload(){
        // The new instance runs onCreate again, and finish removes the current one, so only the
        // refreshed screen stays on the back stack.
        Intent intent = new Intent(Settings2Activity.this, Settings2Activity.class);
        startActivity(intent);
        finish();
    }

    // Abre lector de QR
    void reader(){
        // The settings screen is not finished, so it stays beneath the QR reader.
        Intent intent = new Intent(Settings2Activity.this, QRreader.class);
        startActivity(intent);
    }

    /**
     * Builds a vertical block for fence idFence: a horizontal strip with view, edit and delete
     * icons followed by the "id: title" text, then a small description line. Every view is stored
     * at index idFence in the arrays.
     */
    void setFence(final int idFence,String title,String description,String type, String fence) {
        int color;
        fenceLayout[idFence] = new LinearLayout(this);
        fenceLayout[idFence].setOrientation(LinearLayout.VERTICAL);
        fenceLayout[idFence].setPadding(0, 0, 0, 20);
        // Integer division tests whether the id is even. For 3, 3/2*2 = 2 ≠ 3, so 3 is odd and
        // gets the lighter 240 gray; even ids get 220. Adjacent ids therefore alternate shades.
        if (idFence / 2 * 2 == idFence) {
            color = Color.rgb(220, 220, 220);
        } else {
            color = Color.rgb(240, 240, 240);
        }
        fenceLayout[idFence].setBackgroundColor(color);
        // Blocks are added to the layout in the order they are read from the stored string, not in
        // id order.
        linearLayout.addView(fenceLayout[idFence]);

            fenceTLayout[idFence] = new LinearLayout(this);
            fenceTLayout[idFence].setOrientation(LinearLayout.HORIZONTAL);
            fenceLayout[idFence].addView(fenceTLayout[idFence]);

            ivView[idFence] = new ImageView(this);
            ivView[idFence].setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_view));
            fenceTLayout[idFence].addView(ivView[idFence]);
            // The view, edit and delete icons differ only in the action word written as
            // "action,id" to "fenceEditState". commit stores it before MapFencesActivity starts.
            ivView[idFence].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("fenceEditState", "view," + idFence);

                    editor.commit();
                    Intent intent = new Intent(Settings2Activity.this, MapFencesActivity.class);
                    startActivity(intent);
                }
            });


            ivEdit[idFence] = new ImageView(this);
            ivEdit[idFence].setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_edit));
            fenceTLayout[idFence].addView(ivEdit[idFence]);
            ivEdit[idFence].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("fenceEditState", "edit," + idFence);
                    editor.commit();
                    Intent intent = new Intent(Settings2Activity.this, MapFencesActivity.class);
                    startActivity(intent);
                }
            });

            ivDelete[idFence] = new ImageView(this);
            ivDelete[idFence].setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_delete));
            fenceTLayout[idFence].addView(ivDelete[idFence]);
            ivDelete[idFence].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("fenceEditState", "delete," + idFence);
                    editor.commit();
                    Intent intent = new Intent(Settings2Activity.this, MapFencesActivity.class);
                    startActivity(intent);
                }
            });

            tvFT[idFence] = new TextView(this);
            // The title is prefixed with the id, so "A" for fence 2 shows as "2: A".
            tvFT[idFence].setText(idFence + ": " + title);
            tvFT[idFence].setTextColor(Color.rgb(0, 0, 0));
            tvFT[idFence].setTextSize(25);
            fenceTLayout[idFence].addView(tvFT[idFence]);


            tvFD[idFence] = new TextView(this);
            // The description line is filled only when the description is longer than one
            // character. It then adds the type label and the raw fence string.
            if (description.length()>1) tvFD[idFence].setText(description + " Tipo:" + type + " Cerca:" + fence);
            else tvFD[idFence].setText("");
            tvFD[idFence].setTextSize(12);
            fenceLayout[idFence].addView(tvFD[idFence]);

    }
    /**
     * Builds the add row at index idFence, using the same alternating shade as setFence. ivNew
     * holds only the most recent add icon.
     */
    void newFence(final int idFence){
        int color;
        fenceLayout[idFence] = new LinearLayout(this);
        fenceLayout[idFence].setOrientation(LinearLayout.HORIZONTAL);
        fenceLayout[idFence].setPadding(0,0,0,20);
        if ((idFence/2*2)==idFence) color=Color.rgb(220,220,220);
        else color=Color.rgb(240,240,240);
        fenceLayout[idFence].setBackgroundColor(color);
        linearLayout.addView(fenceLayout[idFence]);

        ivNew = new ImageView(this);
        ivNew.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_add));
        fenceLayout[idFence].addView(ivNew);
        ivNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = SP.edit();
                // Writes "new,idFence" so that MapFencesActivity receives the index the new fence
                // should take.
                editor.putString("fenceEditState", "new,"+idFence);
                editor.commit();
                Intent intent = new Intent(Settings2Activity.this, MapFencesActivity.class);
                startActivity(intent);
            }
        });
        tvFT[idFence] = new TextView(this);
        // The label shows the index the new fence will take, for example "Agregar geozona 3" when
        // three segments are stored.
        tvFT[idFence].setText("Agregar geozona " + idFence);
        tvFT[idFence].setTextColor(Color.rgb(0,0,0));
        tvFT[idFence].setTextSize(25);
        fenceLayout[idFence].addView(tvFT[idFence]);

    }

}
