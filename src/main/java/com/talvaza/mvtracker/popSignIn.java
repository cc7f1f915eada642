/*
 * Shows a sign-in dialog sized to part of the screen, checks that account, user and password are
 * filled in, and sends them as a GET query to the tracking server through a Volley queue. A reply
 * containing a quoted key-value pair counts as success. The greeting then shows the value, the
 * stored "auto" flag in default shared preferences is flipped, and StatusActivity is started,
 * which starts or stops tracking to match. Any other reply, or a request error, shows a message
 * and re-enables the button. The dialog finishes itself whenever it is paused.
 */
package com.talvaza.mvtracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class popSignIn extends Activity {
    EditText editTextAccount,editTextUser,editTextPass;
    /**
     * Holds the last request URL with the password inside it; only a masked copy is logged.
     */
    String consulta;
    Button buttonLogin;
    TextView status;
    View progress;
    /**
     * Created on the first submission and reused for later attempts in the same window.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_window_sign_in);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The window takes 80% of the screen width and 60% of its height, e.g. 864 by 1152 pixels
        // on a 1080 by 1920 display.
        getWindow().setLayout((int) (width*0.8), (int) (height*0.6));

        editTextAccount=(EditText) findViewById(R.id.loginAccount);
        editTextUser=(EditText) findViewById(R.id.loginUser);
        editTextPass=(EditText) findViewById(R.id.loginPass);
        buttonLogin=(Button) findViewById(R.id.loginLogin);
        progress=findViewById(R.id.progressBar);
        progress.setVisibility(View.INVISIBLE);
        status=(TextView) findViewById(R.id.textStatus);

        // Keyboard actions move focus from account to user to password, and each step stops with
        // an error if its field is empty; returning true marks the action as handled.
        editTextAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Log.i("Ingreso2---->","Seleccionó cuenta");
                // Reset errors.
                editTextAccount.setError(null);

                String cuenta=editTextAccount.getText().toString();

                if (TextUtils.isEmpty(cuenta)) {
                    editTextAccount.setError("Debe ingresar una cuenta");
                    editTextAccount.requestFocus();
                }else {
                    editTextUser.requestFocus();
                }

                return true;
            }
        });

        editTextUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Log.i("Ingreso2---->","Seleccionó usuario");
                // Reset errors.
                editTextUser.setError(null);

                String user=editTextUser.getText().toString();

                if (TextUtils.isEmpty(user)) {
                    editTextUser.setError("Debe ingresar un usuario");
                    editTextUser.requestFocus();
                }else {
                    editTextPass.requestFocus();
                }

                return true;
            }
        });

        editTextPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Log.i("Ingreso2---->","Seleccionó contraseña");
                editTextPass.setError(null);

                String password = editTextPass.getText().toString();

                // The keyboard path also rejects passwords shorter than three characters before it
                // submits; the button path goes straight to ingreso.
                if (TextUtils.isEmpty(password)) {
                    editTextPass.setError("Debe ingresar una contraseña");
                    editTextPass.requestFocus();
                }else if( password.length()< 3 ){
                    editTextPass.setError("Contraseña muy corta");
                    editTextPass.requestFocus();
                }else {
                    hideKeyboard();
                    ingreso();
                }
                return true;
            }
        });
        // The button submits directly; ingreso repeats the empty-field checks.
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                ingreso();

            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause closes the dialog as soon as StatusActivity or anything else covers
        // it, so each tap of the GPS button opens a fresh instance.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the query with each value percent-encoded by Uri.encode, so characters such as & or
     * spaces cannot break the parameter list. The button stays disabled while the request is
     * pending, and both listeners re-enable it. Volley calls both listeners on the main thread, so
     * they may update views directly.
     */
    void ingreso(){
        Log.i("Ingreso2---->","Inicia secuencia de ingreso");
        String account = editTextAccount.getText().toString();
        String user = editTextUser.getText().toString();
        String password = editTextPass.getText().toString();

        if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)){
            consulta="https://api.tracking-provider.example/apiAnd?cuenta="+ Uri.encode(account) +"&usuario="+ Uri.encode(user) +"&pass="+ Uri.encode(password) +"&disp=android";
            // La contraseña no se escribe en el log
            Log.i("Ingreso2---->", "La consulta es:"+consulta.replace("&pass="+ Uri.encode(password), "&pass=***"));
            progress.setVisibility(View.VISIBLE);
            buttonLogin.setEnabled(false);

            // Instantiate the RequestQueue once for this window.
            if (queue == null) {
                queue = Volley.newRequestQueue(this);
            }

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, consulta,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Ingreso2---->","hay respuesta de la pagina");
                            // Success is judged by text patterns, not by parsing JSON: the part
                            // after the first {" must contain "}, and the text before that must
                            // contain ":". For {"k":"v"}, cad1[1] is k":"v"}, cutting at "} gives
                            // k":"v", and splitting at ":" gives the name v.
                            String cad1[]=response.split("\\{\"");
                            if(cad1.length>1 && cad1[1].contains("\"}") && cad1[1].split("\"\\}")[0].contains("\":\"")) {
                                // The -1 limit keeps a trailing empty piece, so when the text ends
                                // right after "} the array still has two elements and this branch
                                // runs.
                                String cad2[] = cad1[1].split("\"\\}", -1);
                                if (cad2.length > 1) {
                                    String cad3[] = cad2[0].split("\":\"");
                                    String name = cad3[1];
                                    status.setTextColor(Color.rgb(0, 200, 0));
                                    status.setText("Bienvenido "+name);
                                    progress.setVisibility(View.INVISIBLE);
                                    buttonLogin.setEnabled(true);
                                    // Flipping auto before StatusActivity starts lets its onCreate
                                    // see the new value and start or cancel the alarm to match.
                                    changeStatusGPS();
                                    startActivity(new Intent(popSignIn.this, StatusActivity.class));
                                }
                            }else{
                                status.setTextColor(Color.rgb(200, 0, 0));
                                status.setText("Los datos son incorrectos");
                                progress.setVisibility(View.INVISIBLE);
                                buttonLogin.setEnabled(true);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    status.setTextColor(Color.rgb(200, 0, 0));
                    status.setText("Error: Intente de nuevo");
                    progress.setVisibility(View.INVISIBLE);
                    buttonLogin.setEnabled(true);
                }
            });

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
            Log.i("Ingreso2---->","Cadena agregada a la cola");

        }else {
            // The account is checked last, so its field ends up with focus when both fields are
            // empty.
            if (TextUtils.isEmpty(user)) {
                editTextUser.setError("Debe ingresar un usuario");
                editTextUser.requestFocus();
            }
            if (TextUtils.isEmpty(account)) {
                editTextAccount.setError("Debe ingresar una cuenta");
                editTextAccount.requestFocus();
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view it does nothing.
     */
    void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Inverts the stored auto flag, so a missing flag (read as false) becomes true, and commits
     * synchronously before StatusActivity reads it.
     */
    void changeStatusGPS() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = SP.edit();
        boolean auto = SP.getBoolean("auto", false);
        if(auto==true) {
            auto = false;
        }else{
            auto = true;
        }
        editor.putBoolean("auto", auto);
        editor.commit();
    }
}
