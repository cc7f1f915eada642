/*
 * Shows the tracker's status screen. On creation it reads the stored identity, schedule and last
 * fix from default shared preferences and renders the weekly reporting schedule. It then makes the
 * repeating AlarmManager broadcast to AlarmReceiver and CallDetectService match the stored "auto"
 * flag, and saves the result as "isRunning". A background thread re-reads the preferences every
 * second and pushes the values into the views on the UI thread for as long as the static
 * visibility flag stays true. onPause clears that flag, which ends the loop, and onResume starts
 * it again. The GPS button opens popSignIn, whose successful login flips "auto", and the address
 * label opens Maps2Activity.
 */
package com.talvaza.mvtracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/*
    Activity interfaz, muestra informes y última ubicación registrada
    Botón GPS para iniciar el envío de registros
*/


public class StatusActivity extends AppCompatActivity {
    /**
     * Assigned only when onCreate has to start or cancel the alarm; both stay null when the saved
     * state already matches the wanted one.
     */
    AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    int syncFreq=0,versionCode;
    String strUserName="NA",strUser="NA",strAccount="NA",strDispID="NA";
    String filePath = "@drawable/cuentashadow",dir,dateGPS,dates, versionMsgGPS="1.4",versionName;
    TextView textViewBattery, textViewDatesSelect, textReport, textViewlastGPSDate, textViewOdom,textViewLatlon,textViewAccuracy,textViewSpeed,textViewAltitude,textViewDireccion,textViewSentData,textViewWaitingData;
    Button buttonEnableGPS,buttonSendState;
    ImageView mImageUser;
    RadioButton radioButtonStatus;
    boolean auto;
    int startup=0;
    int battery = 999;
    boolean isRunningGPS= false;
    float odom,lat,lon,accuracy,altitude,vel,theta;
    /**
     * Static, so every instance of this activity shares it and the refresh thread reads it; it
     * starts true and only activityResumed and activityPaused change it.
     */
    private static boolean activityVisible=true;
    /**
     * Counts refresh ticks; its parity drives the blinking status radio button.
     */
    int contador=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = SP.edit();
        strUserName = SP.getString("userName", "NA");//Nombre
        strDispID = SP.getString("dispID", "NA");//Identificacion del dispositivo
        strAccount = SP.getString("account", "NA");//Cuenta
        strUser = SP.getString("user", "NA");//Nombre de usuario
        syncFreq = SP.getInt("syncFreqGPS", 0);

        //Inicializamos y obtenemos parametros por defecto
        startup = SP.getInt("startup", 0); //ID del tipo de inicio que tendrá el GPS
        auto = SP.getBoolean("auto", false); //Se autoiniciará el GPS?
        isRunningGPS = SP.getBoolean("isRunning", false);
        lat = SP.getFloat("lat", 0); //Latitud inicial
        lon = SP.getFloat("lon", 0); //Longitud inicial
        // The -1 defaults here last only until the refresh loop's first tick, which reads the same
        // keys with a default of 0.
        odom = SP.getFloat("odom", -1);
        accuracy = SP.getFloat("accuracy", -1);
        vel=SP.getFloat("vel", -1);
        theta = SP.getFloat("theta", -1);
        altitude = SP.getFloat("altitude", -1);
        dateGPS=SP.getString("dateGPS","-");
        // The default schedule covers days 0 to 6, all day; the format is day,HH:MM-HH:MM entries
        // joined by semicolons.
        dates = SP.getString("dates","0,00:00-23:59;1,00:00-23:59;2,00:00-23:59;3,00:00-23:59;4,00:00-23:59;5,00:00-23:59;6,00:00-23:59");
        //Obtener nombre de las etiquetas dibujadas
        textViewOdom = (TextView) findViewById(R.id.textValueOdometer);
        textViewLatlon = (TextView) findViewById(R.id.textValueLatLon);
        textViewlastGPSDate = (TextView) findViewById(R.id.textValueLastGPSFix);
        textViewAccuracy = (TextView) findViewById(R.id.textValueAccuracy);
        textViewSpeed = (TextView) findViewById(R.id.textValueSpeed);
        textViewAltitude = (TextView) findViewById(R.id.textValueAlt);
        textViewDireccion = (TextView) findViewById(R.id.textViewDir);
        textViewDatesSelect = (TextView) findViewById(R.id.textViewDatesSelect);
        textReport = (TextView) findViewById(R.id.textReport);
        textViewBattery = (TextView) findViewById(R.id.textViewBattery);
        textViewWaitingData = (TextView) findViewById(R.id.textViewWaitingData);
        textViewSentData = (TextView) findViewById(R.id.textViewSentData);
        radioButtonStatus = (RadioButton) findViewById(R.id.radioButton);
        //Preparamos los días y horarios
        String tempDate = "";
        // Each entry is split on the comma into a day code and a range, and the range is split on
        // the dash. For "0,00:00-23:59" this gives day "0" and times "00:00" and "23:59", shown as
        // the Lunes line "de 00:00 a 23:59". Entries of one character or less are skipped, and
        // codes outside 0 to 6 add nothing.
        if(dates.length()>0){
            String[] temp1 = dates.split(";");
            for (int i=0;i<temp1.length;i++){
                if(temp1[i].length()>1) {
                    String[] temp2 = temp1[i].split(",");
                    String[] time = temp2[1].split("-");

                    if (temp2[0].equals("0")) {
                        tempDate += "Lunes      \t de " + time[0] + " a " + time[1] + "\n";
                    } else if (temp2[0].equals("1")) {
                        tempDate += "Martes    \t de " + time[0] + " a " + time[1] + "\n";
                    } else if (temp2[0].equals("2")) {
                        tempDate += "Miercoles \t de " + time[0] + " a " + time[1] + "\n";
                    } else if (temp2[0].equals("3")) {
                        tempDate += "Jueves    \t de " + time[0] + " a " + time[1] + "\n";
                    } else if (temp2[0].equals("4")) {
                        tempDate += "Viernes   \t de " + time[0] + " a " + time[1] + "\n";
                    } else if (temp2[0].equals("5")) {
                        tempDate += "Sabado    \t de " + time[0] + " a " + time[1] + "\n";
                    } else if (temp2[0].equals("6")) {
                        tempDate += "Domingo  \t de " + time[0] + " a " + time[1] + "\n";
                    }
                }
            }
        }else{tempDate="Ningún día se ha seleccionado, no se reportaran datos";}

        textViewDatesSelect.setText(tempDate);
        buttonEnableGPS = (Button) findViewById(R.id.buttonEnableGPS);

        // This one service intent is used below both to start and to stop CallDetectService.
        Intent intent = new Intent(this, CallDetectService.class);
        // isRunningGPS is the last saved state and auto is the wanted one, and only the two
        // mismatched cases act. Starting schedules a repeating broadcast whose first firing is
        // now, with the interval from tools.freqToMillis(syncFreq) in milliseconds.
        // ELAPSED_REALTIME does not wake the device to deliver it.
        if (!isRunningGPS && auto) { //Si está en OFF pero El GPS es ON, lo inicializamos
            Intent myIntent = new Intent(this , AlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
            alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), tools.freqToMillis(syncFreq), pendingIntent);
            Log.i("Principal---->","Alarma iniciada cada: "+tools.freqToMillis(syncFreq)+"ms");
            startService(intent);
            isRunningGPS = true;

        } else if (isRunningGPS && !auto) {//Si es ON pero GPS es OFF, entonces la apagamos
            // A PendingIntent rebuilt with the same request code and an equal intent matches the
            // one scheduled earlier, which is what lets cancel remove that alarm.
            Intent myIntent = new Intent(this , AlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
            alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            stopService(intent);
            Log.i("Principal---->","Alarma DETENIDA");
            isRunningGPS = false;
        } else if (isRunningGPS&& auto) {
            Log.i("Principal---->","Alarma YA INICIADA");
        }else if (!isRunningGPS&& !auto) {
            Log.i("Principal---->","Nada que hacer con la alarma");
        }
        // commit writes synchronously, so the next onCreate compares against this value, for
        // example after popSignIn flips auto and opens this screen again.
        editor.putBoolean("isRunning", isRunningGPS);
        editor.commit();
        // The button is green with the ON label when auto is set and red with OFF otherwise; both
        // labels show the interval text from tools.freqToTime.
        if(auto){
            buttonEnableGPS.setBackgroundColor(0xFF14A839);
            buttonEnableGPS.setText(" ");
            buttonEnableGPS.setText("GPS ENCENDIDO\n("+tools.freqToTime(syncFreq)+")");
        }else{
            buttonEnableGPS.setBackgroundColor(0xFFDC3E3E);
            buttonEnableGPS.setText(" ");
            buttonEnableGPS.setText("GPS APAGADO\n("+tools.freqToTime(syncFreq)+")");
        }
        buttonEnableGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(StatusActivity.this, popSignIn.class));
            }
        });
        textViewDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(StatusActivity.this, Maps2Activity.class));
            }
        });

        //Mostramos el botón de regreso en la barra superior
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The flag is set before the loop starts so that its first visibility check passes; the
        // onResume that follows then sees the flag true and starts no second thread.
        activityResumed();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the refresh loop ends when the screen is paused: start it again
        if (!isActivityVisible()) {
            activityResumed();
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
    }
    /*
* Indica si la actividad está en primer plano o no
*
* @return Falso si la app está en 2do plano, Verdadero si la app está corriendo en 1er plano
*/
    public static boolean isActivityVisible() {
        return activityVisible;
    }
    /*
     * activityResumed() : Cambiamos nuestra variable a TRUE cuando la app es puesta en
     * primer plano
     */
    public static void activityResumed() {
        activityVisible = true;
    }
    /*
     * activityPaused() : Cambiamos nuestra variable a FALSE cuando la app es puesta en 2do plano
     */
    public static void activityPaused() {
        activityVisible = false;
    }
    /**
     * Starts one background thread that, while the activity is visible, posts a UI update and then
     * sleeps one second. Views may only be touched on the main thread, so every preference read
     * and setText call sits inside runOnUiThread; the worker thread only counts ticks and checks
     * the flag. The loop ends when activityPaused clears the flag, or on interruption, which is
     * only logged.
     */
    public void refresh() {
        // mensaje para verificar el hilo
        Log.i("StatusActivity", "Iniciando hilo");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mensaje para verificar en el método run()
                Log.i("StatusActivity", "Antes del try");
                // mientras la actividad esté visible
                try {
                    while (isActivityVisible()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                startup = SP.getInt("startup", 0); //ID del tipo de inicio que tendrá el GPS
                                auto = SP.getBoolean("auto", false); //Se autoiniciará el GPS?
                                lat = SP.getFloat("lat", 0); //Latitud inicial
                                lon = SP.getFloat("lon", 0); //Longitud inicial
                                odom = SP.getFloat("odom", 0);
                                accuracy = SP.getFloat("accuracy", 0);
                                vel=SP.getFloat("vel", 0);
                                theta = SP.getFloat("theta", 0);
                                altitude = SP.getFloat("altitude", 0);
                                dir = SP.getString("dir", "Dirección");
                                dateGPS=SP.getString("dateGPS","No hay datos");
                                // Battery defaults to 100 here, while the field holds 999 until
                                // the first tick.
                                battery = SP.getInt("bat", 100);
                                int dataSent = SP.getInt("dataSent", 0);
                                textViewlastGPSDate.setText(dateGPS);
                                textViewLatlon.setText(lat+" , "+lon);
                                textViewOdom.setText(odom + " km");
                                textViewAccuracy.setText(accuracy + " metros");
                                textViewSpeed.setText(vel+" km/h a "+theta+"°");
                                textViewAltitude.setText(altitude + " msnm");
                                textViewDireccion.setText(dir);
                                textViewBattery.setText(String.valueOf(battery) + "%");
                                // The waiting count always shows 0; only the sent count comes from
                                // preferences.
                                textViewWaitingData.setText("0");
                                textViewSentData.setText(String.valueOf(dataSent));
                                // Integer division makes this true only for even counts: 4/2*2 is
                                // 4 and 5/2*2 is also 4. So the button is checked on even ticks
                                // and unchecked on odd ones, blinking once per second.
                                radioButtonStatus.setChecked(contador / 2 * 2 == contador);
                                // The report label shows the local time of this tick, not the time
                                // of the last fix.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                String date = dateFormat.format(Calendar.getInstance().getTime());
                                textReport.setTextColor(Color.rgb(39,178,76));
                                textReport.setText(date);
                            }
                        });
                        contador++;
                        Thread.sleep(1000);//Esperamos
                    }
                    Log.i("StatusActivity", "Fin del While");
                } catch (InterruptedException e) {
                    // Si hubo un error, lo mostramos
                    Log.i("StatusActivity", "Fallo" + e.toString());
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the back button cannot leave this screen; every
        // other key goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Se ignora el botón atrás
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
