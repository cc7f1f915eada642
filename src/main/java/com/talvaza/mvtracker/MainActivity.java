/*
 * Main screen of the tracker: onCreate loads the account, device, user name, image path, sync
 * frequency and the "auto"/"isRunning" flags from default SharedPreferences, fills the drawer
 * header, and then starts or stops the repeating alarm and the call-detect service so they match
 * "auto". It writes the resulting running state back and fires two asynchronous Volley GETs, one
 * for the version and one for the user image. The send-state button builds a GET query from the
 * last position values other code keeps in the same preferences. The user image comes either from
 * the gallery picker (onActivityResult) or from DownloadImageTask, which saves a PNG and records
 * its path and source URL. execWithThread sends one UDP datagram on a new thread and counts
 * successful sends in "dataSent".
 */
package com.talvaza.mvtracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    String versionMsgGPS = "1.4";
    /**
     * Read from "syncFreqGPS" and turned into the alarm interval by tools.freqToMillis; 0 is the
     * value when nothing is stored.
     */
    int syncFreq = 0;
    String strUserName = "NA";
    String strUser="NA";
    String strAccount = "NA";
    String strDispID = "NA";
    int startup = 0;
    String filePath = "@drawable/cuentashadow";
    /**
     * Mirrors the "isRunning" preference; onCreate compares it with auto to decide whether to
     * start or cancel the alarm and service, then stores it again.
     */
    boolean isRunningGPS = false;
    boolean enableCallDet = false;
    ImageView imageViewUser;
    TextView textviewUser;
    ProgressBar progressBarImg;
    ImageView mImageUser;

    Button buttonEnCallDet;
    Button buttonEnableGPS;
    int versionCode;
    String versionName;
    private static boolean activityVisible = true;
    Button buttonSendState;
    boolean auto = false;
    AlarmManager alarmManager;
    /**
     * Built from the same AlarmReceiver intent with request code 0 both when setting and when
     * cancelling, so cancel matches the alarm set on an earlier start.
     */
    private PendingIntent pendingIntent;
    private Spinner spinner1;
    TextView textReport;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        try {
            // versionName is what consultarVersion compares with the server's version string; if
            // the lookup throws, both fields keep their default values.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (Exception e1) {
        }
        activityVisible = true;
        setContentView( R.layout.activity_main );
        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        // Both methods look up the spinner; addListenerOnButton also finds the report text and
        // send button used by its click handler.
        addListenerOnButton();
        addListenerOnSpinnerItemSelection();


        // The defaults here are empty strings, so after these reads the "NA" field initialisers
        // only remain when preferences are never read.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = SP.edit();
        filePath = SP.getString("imagePath", "@drawable/cuentashadow");
        strUserName = SP.getString("userName","");
        strDispID = SP.getString("dispID","");
        strAccount = SP.getString("account","");
        strUser = SP.getString("user","");
        syncFreq = SP.getInt("syncFreqGPS",0);
        startup = SP.getInt("startup",0);
        auto = SP.getBoolean("auto", false);
        isRunningGPS = SP.getBoolean("isRunning", false);
        enableCallDet = SP.getBoolean("enableCallDet", false);
        imageViewUser = ( ImageView ) findViewById(R.id.imageViewUser);
        textviewUser=( TextView ) findViewById(R.id.textViewUser);
        progressBarImg = ( ProgressBar ) findViewById(R.id.progressBarImg);
        DrawerLayout drawer = ( DrawerLayout ) findViewById( R.id.drawer_layout );
        // The toggle links the drawer to the toolbar's navigation button; syncState makes the
        // indicator match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close );
        drawer.setDrawerListener( toggle );
        toggle.syncState();

        NavigationView navigationView = ( NavigationView ) findViewById( R.id.nav_view );
        navigationView.setNavigationItemSelectedListener( this );
        // The header is inflated at runtime, so its views must be found through header rather than
        // through the activity.
        View header = navigationView.inflateHeaderView(R.layout.nav_header_main);
        TextView mUserName = (TextView) header.findViewById(R.id.textUserName);
        mUserName.setText(strUserName);
        TextView mUserID = (TextView) header.findViewById(R.id.textUserID);
        mUserID.setText(strAccount+" - "+strUser+"\n"+strDispID);
        mImageUser = (ImageView) header.findViewById(R.id.imageUser);
        // The comparison ignores case; the same file is scaled twice, once for the drawer header
        // image and once for the main screen image.
        if(!filePath.equalsIgnoreCase("@drawable/cuentashadow"))  {
            mImageUser.setImageBitmap( tools.escalarImagen( filePath ) );
            imageViewUser.setImageBitmap( tools.escalarImagen( filePath ) );
        }
        textviewUser.setText( strUserName);
        //Click de la imagen lateral
        mImageUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chooser for any image; the result arrives in onActivityResult, which
                // only checks resultCode, so the request code 1 is not used to tell results apart.
                Intent intent = new Intent();
                intent.setType( "image/*" );
                intent.setAction( Intent.ACTION_GET_CONTENT);
                int PICK_IMAGE=1;
                startActivityForResult( Intent.createChooser( intent, "Seleciona foto" ), PICK_IMAGE );
            }
        });

        // Inicializar Botones
        buttonEnCallDet = ( Button ) findViewById( R.id.buttonCallDet );
        buttonEnableGPS = ( Button ) findViewById( R.id.buttonEnableGPS );


        //***** SERVICIOS ******//
        Intent intent = new Intent( MainActivity.this, CallDetectService.class ); //servicio GPS y llamadas


        //************ Inicializar botones**************//
        if(enableCallDet) {
            buttonEnCallDet.setText("LLAMADAS");
            buttonEnCallDet.setBackgroundColor(0xff14a839);
        }else {
            buttonEnCallDet.setText("LLAMADAS");
            buttonEnCallDet.setBackgroundColor(0xffdc3e3e);
        }
        // Four cases of stored running state against auto. Example: isRunning false and auto true,
        // so the alarm's first trigger is now (the current elapsedRealtime), it repeats every
        // freqToMillis(syncFreq) ms, the service starts and the flag becomes true. With isRunning
        // true and auto false, the alarm is cancelled and the service stopped. Matching states
        // only log.
        if(!isRunningGPS && auto) {
            //iniciar servicio de callDetect y GPS
            Intent myIntent = new Intent(this , AlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
            alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME alarms do not wake a sleeping device; they are delivered when it
            // next wakes.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), tools.freqToMillis(syncFreq), pendingIntent);
            Log.i("Principal---->", "Alarma iniciada cada: "+tools.freqToMillis(syncFreq)+"ms");
            startService(intent);
            isRunningGPS = true;
        } //----->desactivar servicios
        else if(isRunningGPS && !auto) {
            Intent myIntent = new Intent(this , AlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
            alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            stopService(intent);
            Log.i("Principal---->", "Alarma DETENIDA");
            isRunningGPS = false;
        }
        else if(isRunningGPS && auto) {
            Log.i("Principal---->", "Alarma YA INICIADA");
        }
        else if(!isRunningGPS && !auto){
            Log.i("Principal---->", "Nada que hacer con la alarma");
        }

        // **** GUARDAR CAMBIOS ****//
        editor.putBoolean("enableCallDet", enableCallDet);
        editor.putBoolean("isRunning", isRunningGPS);
        editor.commit();



        if(auto) {
            buttonEnableGPS.setBackgroundColor(0xff14a839);
            buttonEnableGPS.setText("GPS");
        } else {
            buttonEnableGPS.setBackgroundColor(0xffdc3e3e);
            buttonEnableGPS.setText("GPS");
        }

        //***** revisar si hay nueva version****//
        //***** revisar si cambió la imagen
        consultarVersion();
        consultarImgUser();
    }


    /**
     * Creates a uniquely named file ("Imagen-" plus a timestamp plus the random part added by
     * createTempFile) in the app's external Pictures directory and writes the bitmap as PNG.
     * Returns the absolute path, or "" when the file could not be created; if only the write
     * fails, the path of the created file is still returned. PNG is lossless, so the quality
     * argument 90 has no effect.
     */
    private String savepicture(Bitmap imageToSave){
        String photoPath="";
        File file = null;
        try {
            String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() );
            String imageFileName = "Imagen-" + timeStamp;
            File storageDir = this.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
            File image = File.createTempFile( imageFileName, ".png", storageDir );
            file = image;
            photoPath = image.getAbsolutePath();
        }catch (IOException r){
            Log.d( "Formulario Activity", "Error creating file: " + r.getMessage() );
        }
        if (file != null) {
            try (FileOutputStream fos = new FileOutputStream( file )) {
                imageToSave.compress( Bitmap.CompressFormat.PNG, 90, fos );
            } catch (FileNotFoundException e) {
                Log.d( "Formulario Activity", "File not found: " + e.getMessage() );
            } catch (IOException e) {
                Log.d( "Formulario Activity", "Error accessing file: " + e.getMessage() );
            }
        }

        return photoPath;
    }



    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent imageReturnedIntent ) {
        super.onActivityResult( requestCode, resultCode, imageReturnedIntent );

        // Only resultCode is tested, so a cancelled picker leaves everything unchanged and any
        // successful result is treated as an image pick.
        if (resultCode == RESULT_OK) {
            Uri selectedImage = imageReturnedIntent.getData();
            // The MediaStore DATA column holds a filesystem path; a provider without it yields
            // column index -1, which the next lines turn into a null path and an early return.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query( selectedImage,
                    filePathColumn, null, null, null );
            // no answer, no row or no file path: nothing picked
            if (cursor == null) {
                return;
            }

            int columnIndex = cursor.getColumnIndex( filePathColumn[0] );
            String filePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString( columnIndex ) : null;
            cursor.close();
            if (filePath == null) {
                return;
            }

            // The picked image is shown only in the drawer header right away; the stored path
            // makes onCreate show it in both views on the next start.
            mImageUser.setImageBitmap( tools.escalarImagen( filePath ) );
            setDataImage( filePath );


        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // add items into spinner dynamically
    public void addListenerOnSpinnerItemSelection(){
        spinner1 = (Spinner) findViewById(R.id.stateSelection);

        spinner1.setOnItemSelectedListener(new spinnerActivity());
    }

    // listener de botones
    public void addListenerOnButton() {

        spinner1 = (Spinner) findViewById(R.id.stateSelection);
        textReport=(TextView) findViewById(R.id.textReport);
        buttonSendState = (Button) findViewById(R.id.buttonSendState);
        buttonSendState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Echoes the chosen state on screen before the same text is sent as the "est"
                // parameter.
                textReport.setText(String.valueOf(spinner1.getSelectedItem()));

                // Everything is read fresh from preferences at click time, so the query carries
                // the latest values written elsewhere; missing values go out as their defaults,
                // e.g. bat=999 or vel=-1.0.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String IPPuerto = SP.getString("serverURL", "NA");
                int typeDispID = SP.getInt("typeDispID", 0);
                String strDispID = SP.getString("dispID", "NA");
                String strAccount = SP.getString("account", "NA");
                String strUser = SP.getString("user", "NA");
                float latS = SP.getFloat("lat", 0F);
                float lonS = SP.getFloat("lon", 0F);
                Float altitude = SP.getFloat("altitude", -1F);
                Float odom = SP.getFloat("odom", -1F);
                Float accuracy = SP.getFloat("accuracy", -1F);
                Float vel= SP.getFloat("vel", -1F);
                Float theta = SP.getFloat("theta", -1F);
                String dir = SP.getString("dir", "-");
                String dateGPS = SP.getString("dateGPS", "-");
                int bat = SP.getInt("bat", 999);

                // Account, device and state are URL-encoded; the floats are appended via string
                // concatenation, e.g. -1.0 when unknown. The next line takes characters 11 to 18
                // of dateGPS as the time and 0 to 9 as the date.
                String consulta = "http://api.tracker.example/apiURL?cuenta="+Uri.encode(strAccount)+"&disp="+Uri.encode(strDispID)+"&est="+Uri.encode(String.valueOf(spinner1.getSelectedItem()))+"&vel="+vel;
                // before the first GPS fix there is no date: "-" for both
                consulta += "&odo="+odom+"&bat="+bat+"&hora="+(dateGPS.length() < 19 ? "-" : dateGPS.substring( 11, 19 ))+"&fecha="+(dateGPS.length() < 19 ? "-" : dateGPS.substring( 0, 10 ));;
                consulta += "&lat="+latS+"&lon="+lonS+"&alt="+altitude+"&exa="+accuracy+"&dir="+Uri.encode(tools.removeAccents(dir))+"&controlAuto=0";
                // Replaces any space left in the parts that were not encoded, such as the time or
                // date slices, since Uri.encode already handled the others.
                consulta = consulta.replace(" ", "%20");
                // The response body is ignored; success and failure are only logged.
                requestURL_GPS(consulta);

                Log.i("MainActivity", "Consulta:"+consulta);
            }});
    }

    private void requestURL_GPS(String request) {
        // A new request queue is created on every call rather than shared with consultarVersion or
        // consultarImgUser.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, request,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // recibir respuesta de la consulta
                        Log.i("MainActivity", "La consulta fue exitosa");
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("MainActivity", "La respuesta de la consulta está vacia NO hay interent");

            }
        });
        // Agregar petición a la cola
        queue.add(stringRequest);
    }

    /**
     * Static, so it touches no activity fields, only the given context's preferences. serverIP is
     * expected as "host:port". Example: "h:9000" sends to h on port 9000; "h:abc" or a value
     * without a colon throws during parsing, so the built-in host is used and the port keeps its
     * initial value.
     */
    public static void execWithThread(final Context context, final String messageStr, final String serverIP) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket s = null;
                int server_port = 8477;
                try {
                    String server_ip;
                    try {
                        String[] server = serverIP.split( ":" );
                        server_ip = server[0];
                        server_port = Integer.parseInt( server[1] );
                    } catch (Exception u) {
                        server_ip = "203.0.113.11";
                    }
                    // Get the internet address of the specified host
                    s = new DatagramSocket();
                    InetAddress serverAddress = InetAddress.getByName( server_ip );

                    // Initialize a datagram packet with data and address
                    int msg_length = messageStr.length();
                    byte[] message = messageStr.getBytes();
                    DatagramPacket p = new DatagramPacket( message, msg_length,
                            serverAddress, server_port );

                    // Send the packet through the socket, close it.
                    s.send( p );
                    s.close();
                    // The counter only grows after send succeeds; an IOException, including an
                    // unresolvable host, skips it.
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences( context );
                    int dataSent = SP.getInt( "dataSent", 0 );
                    dataSent += 1;
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putInt( "dataSent", dataSent );
                    editor.commit();
                    Log.i( "AlarmService---->", "dataSent " + dataSent );
                    Log.i( "AlarmService---->", "Dato UDP enviado a " + server_ip + ":" + server_port );
                } catch (IOException e) {
                    if (s != null) s.close();
                    Log.i( "AlarmService---->", "ERROR al enviar dato UDP" );
                }
            }
        } );
        thread.start();
    }

    /**
     * Only "imagePath" changes; "imageUrl" keeps the last downloaded URL, so consultarImgUser
     * still compares against that and will not re-download the same server image.
     */
    void setDataImage(String imagePath) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = SP.edit();
        editor.putString( "imagePath", imagePath );
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = ( DrawerLayout ) findViewById( R.id.drawer_layout );
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen( GravityCompat.START )) {
            drawer.closeDrawer( GravityCompat.START );
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.main, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        if (item.getItemId() == R.id.action_settings) {
            // The settings item opens the help screen; the call still falls through to super,
            // whose return value is returned.
            help();
        }

        return super.onOptionsItemSelected( item );
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected( MenuItem item ) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_maps) {
            startActivity( new Intent( this, Maps2Activity.class ) );
        } else if (id == R.id.nav_manage) {

            startActivity( new Intent( this, Ingreso2Activity.class ) );

        } else if (id == R.id.nav_status) {
            startActivity( new Intent( this, StatusActivity.class ) );
        } else if (id == R.id.nav_cuestionarios) {
            startActivity( new Intent( this, CuestionariosActivity.class ) );
        } else if (id == R.id.nav_cargar) {
            startActivity( new Intent( this, CuestionariosCargaActivity.class ) );
        } else if (id == R.id.nav_chat) {

        } else if (id == R.id.nav_about) {
            startActivity( new Intent( this, AcercaDe.class ) );

        } else if (id == R.id.nav_help) {
            startActivity( new Intent( this, help.class ) );

        } else if (id == R.id.nav_license) {
            startActivity( new Intent( this, LicenseActivity.class ) );

        } else if (id == R.id.nav_exit) {
            exit();
        }

        // The drawer is closed after every item, including the chat item, which does nothing else.
        DrawerLayout drawer = ( DrawerLayout ) findViewById( R.id.drawer_layout );
        drawer.closeDrawer( GravityCompat.START );
        return true;
    }

    private void help() {
        Intent i = new Intent( this, help.class );
        startActivity( i );
    }

    private void exit() {
        // Ends the whole process instead of finishing the activity.
        System.exit( 0 );
    }

    /**
     * The response is split after the first {" and cut at the next "}, then split on ":" and the
     * third piece is taken as the version name. Example: [{"a":"x","b":"1.5"}] gives the pieces a,
     * x","b and 1.5, so name is 1.5. When it differs from versionName, it is stored as
     * "newVersion" and popUpdate is opened. Network errors are ignored.
     */
    void consultarVersion() {
        String consulta = "http://api.tracker.example/carDispMV?id=1&pass=PASSWORD_PLACEHOLDER";
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest stringRequest = new StringRequest( com.android.volley.Request.Method.GET, consulta,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse( String response ) {
                        String[] cad1 = response.split( "\\{\"" );
                        if (cad1.length > 1) {
                            String[] cad2 = cad1[1].split( "\"\\}" );
                            if (cad2.length > 1) {
                                String[] cad3 = cad2[0].split( "\":\"" );
                                String name = cad3[2];


                                if (!versionName.equals( name )) {
                                    // guardar valores en el SP
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    SharedPreferences.Editor editor = SP.edit();
                                    editor.putString( "newVersion", name );
                                    editor.commit();

                                    Intent i = new Intent(MainActivity.this, popUpdate.class);
                                    startActivity(i);
                                }

                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError error ) {
                    }
                }
        );
        queue.add( stringRequest );
    }
    /**
     * Account and device ID are appended without encoding. The response text after "center">{ up
     * to the next } has its quotes and backslashes removed, so "img\/a.png" becomes img/a.png. A
     * download only starts when that value contains .jpg or .png and differs from the stored
     * "imageUrl".
     */
    void consultarImgUser(){
        String consulta="http://api.tracker.example/apImg?cuenta=";
        consulta+=strAccount+"&usuarioID="+strDispID;
        Log.i("MainActivity", "Consulta de imagen:"+consulta);
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest stringRequest = new StringRequest( com.android.volley.Request.Method.GET, consulta,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse( String response ) {
                        String[] cad1 = response.split( "\"center\">\\{" );
                        if (cad1.length > 1) {
                            String[] cad2 = cad1[1].split( "\\}" );
                            if (cad2.length > 1) {
                                cad2[0]=cad2[0].replace("\"", "");
                                String url=cad2[0].replace("\\", "");
                                Log.i("MainActivity", "liga de imagen:"+url);
                                if(url.contains(".jpg") || url.contains(".png")){

                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    String imagenUrl= SP.getString("imageUrl", "");
                                    if(!imagenUrl.equals(url)) {
                                        Log.i("MainActivity", "Actualizando la imagen");
                                        new DownloadImageTask( imageViewUser, progressBarImg ).execute( url );
                                    }else{
                                        Log.i("MainActivity", "la imagen está actualizada");
                                    }

                                }else
                                    Log.i("MainActivity", "La liga no contiene imagen");
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError error ) {
                    }
                }
        );
        queue.add( stringRequest );
    }
    /**
     * The constructor runs on the caller's thread and shows the progress bar. doInBackground
     * fetches and decodes the URL off the main thread, and onPostExecute updates both image views.
     * urldisplay keeps the URL so it can be stored as "imageUrl" after a successful save.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        ProgressBar bmProgress;
        String urldisplay;
        public DownloadImageTask(ImageView bmImage, ProgressBar bmProgress) {
            this.bmImage = bmImage;
            this.bmProgress = bmProgress;
            bmProgress.setVisibility(View.VISIBLE);
        }

        /**
         * Returns null when opening or decoding fails; onPostExecute relies on that to skip
         * saving.
         */
        protected Bitmap doInBackground(String... urls) {
             urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // descarga fallida: no hay imagen que guardar
            if (result == null) {
                bmProgress.setVisibility(View.INVISIBLE);
                return;
            }
            // The PNG is written on the main thread; the saved copy lets onCreate show the image
            // on later starts without downloading it.
            String path=savepicture(result);
            bmProgress.setVisibility(View.INVISIBLE);
            // Both the main view passed in and the drawer header image get the same scaled bitmap.
            bmImage.setImageBitmap( tools.escalarImagenFromImg( result ) );
            mImageUser.setImageBitmap( tools.escalarImagenFromImg( result ) );
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = SP.edit();
            // no file made: shown, but neither stored nor marked as fetched
            if (!path.isEmpty()) {
                editor.putString( "imagePath", path );
                editor.putString( "imageUrl", urldisplay );
            }
            editor.commit();
        }
    }

}
