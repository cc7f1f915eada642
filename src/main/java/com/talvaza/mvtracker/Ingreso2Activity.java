/*
 * Signs a user in by checking three fields (account, user, password) locally, sending them as an
 * HTTP GET through Volley, and scanning the reply text for a name. The keyboard action on each
 * field validates that field and moves focus forward. The action on the last field starts the same
 * ingreso() path that the button uses. While a request is pending, the progress view shows and the
 * button is disabled. The response and error callbacks then write the outcome to the status text,
 * and a recognised reply opens Settings2Activity.
 */
package com.talvaza.mvtracker;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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

public class Ingreso2Activity extends AppCompatActivity {


    Button buttonLogin;
    EditText editTextAccount, editTextUser, editTextPass;


    /**
     * Holds the last query URL built by ingreso(), including the encoded password; it is set just
     * before a request is queued.
     */
    String consulta;
    /**
     * Created lazily on the first valid attempt and reused afterwards, so repeated attempts share
     * one queue.
     */
    private RequestQueue mRequestQueue;
    View progress;

    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingreso2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Recuperar datos del Login
        editTextAccount = (EditText) findViewById(R.id.loginAccount);
        editTextUser = (EditText) findViewById(R.id.loginUser);
        editTextPass = (EditText) findViewById(R.id.loginPass);
        buttonLogin = (Button) findViewById(R.id.loginLogin);
        progress = findViewById(R.id.progressBar);
        //ocultar barra de progreso
        progress.setVisibility(View.INVISIBLE);
        status = (TextView) findViewById(R.id.textStatus);

        editTextAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {            //  Crear escuchador en el caja de texto de cuenta
            @Override  // al pulsar la acción del teclado, valida la cuenta y pasa al usuario
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.i("Ingreso2---->", "Seleccionó cuenta");
                editTextAccount.setError(null);  // limpia el error
                String cuenta = editTextAccount.getText().toString();
                if (TextUtils.isEmpty(cuenta)) {
                    editTextAccount.setError("Debe ingresar una cuenta");
                    editTextAccount.requestFocus();
                } else {
                    editTextUser.requestFocus();
                }
                // Returning true consumes the keyboard action whatever its actionId, so focus
                // stays where this listener put it.
                return true;
            }
        });
        editTextUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {            //  Crear escuchador en el caja de texto de usuario
            @Override  // al pulsar la acción del teclado, valida el usuario y pasa a la contraseña
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.i("Ingreso2---->", "Seleccionó usuario");
                editTextUser.setError(null);  // limpia el error
                String user = editTextUser.getText().toString();
                if (TextUtils.isEmpty(user)) {
                    editTextUser.setError("Debe ingresar un usuario");
                    editTextUser.requestFocus();
                } else {
                    editTextPass.requestFocus();
                }
                return true;
            }
        });
        editTextPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {            //  Crear escuchador en el caja de texto de contraseña
            @Override  // al pulsar la acción del teclado, valida la contraseña e inicia el ingreso
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.i("Ingreso2---->", "Seleccionó contraseña");
                editTextPass.setError(null);  // limpia el error
                String password = editTextPass.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    editTextPass.setError("Debe ingresar una contraseña");
                    editTextPass.requestFocus();
                } else if (password.length() < 3) {
                    editTextPass.setError("Contraseña muy corta");
                    editTextPass.requestFocus();
                } else {
                    // Hiding the keyboard first uses the window token of the password field, which
                    // still has focus.
                    hideKeyboard();
                    ingreso();
                }

                return true;
            }
        });
        buttonLogin.setOnClickListener(new View.OnClickListener() {             //Crea escuchador en el boton de ingreso
            @Override
            public void onClick(View v) {
                // The button bypasses the per-field listeners; ingreso() repeats the validation,
                // so pressing it with empty fields only marks errors.
                hideKeyboard();
                ingreso();
            }
        });

    }


    /**
     * Validates all three fields, then builds and queues the query; if any field is empty it marks
     * errors instead of sending. It is called from the button and from the password field's
     * keyboard action.
     */
    void ingreso() {
        Log.i("Ingreso2---->", "Inicia secuencia de ingreso");
        String account = editTextAccount.getText().toString();
        String user = editTextUser.getText().toString();
        String password = editTextPass.getText().toString();
        // All three fields must be non-empty before the length rule is checked.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
            if (password.length() < 3) {
                editTextPass.setError("Contraseña muy corta");
                editTextPass.requestFocus();
            }else {
                // Each value goes through Uri.encode so characters such as & or = in a field
                // cannot split the query into extra parameters; for example "a&b" becomes "a%26b".
                consulta = "https://gps.tracker.example/apiAnd?cuenta=" + Uri.encode(account) + "&usuario=" + Uri.encode(user) + "&pass=" + Uri.encode(password) + "&disp=android";
                // The logged copy replaces the encoded password with asterisks, so the password
                // itself does not reach the log.
                Log.i("Ingreso2---->", "La consulta es:" + consulta.replace("&pass=" + Uri.encode(password), "&pass=***"));
                // Progress shows and the button stays disabled until a callback runs, which blocks
                // a second submission from the button meanwhile.
                progress.setVisibility(View.VISIBLE);
                buttonLogin.setEnabled(false);
                if (mRequestQueue == null) {
                    mRequestQueue = Volley.newRequestQueue(this);
                }
                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, consulta,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                String nombre;

                                Log.i("Ingreso2---->", "hay respuesta de la pagina");
                                // Parsing is done by splitting strings, not by a JSON parser. For
                                // a reply ending in {"n":"abc"}, cad1[1] is n":"abc"}.
                                final String[] cad1 = response.split("\\{\"");   //0:encabezado,1: Nombre":resto,.....
                                // A reply counts as a login only if it has a {" opener, a closing
                                // "} after it, and a ":" pair before that close; any other reply
                                // falls to the incorrect-data branch.
                                if (cad1.length > 1 && cad1[1].contains("\"}") && cad1[1].split("\"\\}")[0].contains("\":\"")) {
                                    // Limit -1 keeps the trailing empty piece, so for n":"abc"}
                                    // cad2 is [n":"abc, ""] and its length is 2.
                                    final String[] cad2 = cad1[1].split("\"\\}", -1); //0:Nombre":resto,1: resto....
                                    if (cad2.length > 1) {
                                        // Splitting n":"abc gives [n, abc], so nombre is abc; the
                                        // check above guarantees that cad3 has at least two items.
                                        final String[] cad3 = cad2[0].split("\":\"");
                                        nombre = cad3[1];

                                        status.setTextColor(Color.rgb(0, 200, 0));
                                        status.setText("Bienvenido " + nombre);
                                        status.setVisibility(View.VISIBLE);
                                        progress.setVisibility(View.INVISIBLE);
                                        buttonLogin.setEnabled(true);
                                        settings();
                                    }
                                } else {
                                    status.setTextColor(Color.rgb(200, 0, 0));
                                    status.setText("Los datos son incorrectos");
                                    status.setVisibility(View.VISIBLE);
                                    progress.setVisibility(View.INVISIBLE);
                                    buttonLogin.setEnabled(true);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        status.setTextColor(Color.rgb(200, 0, 0));
                        status.setText("Error: No hay conexión a internet");
                        status.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                        buttonLogin.setEnabled(true);
                    }
                });

                // Volley performs the request off the main thread and delivers both listeners back
                // on it, so they can update views directly.
                mRequestQueue.add(stringRequest);
                Log.i("Ingreso2---->", "Cadena agregada a la cola");


            }
        }
        else{
            // Checks run from password up to account, so every empty field gets its error and the
            // last requestFocus lands on the topmost empty field.
            if (TextUtils.isEmpty(password)) {  // Si el campo de la contraseña está vacio
                editTextPass.setError("Debe ingresar una contraseña");
                editTextPass.requestFocus();
            }

            if (TextUtils.isEmpty(user)) {  // Si el campo del usuario está vacio
                editTextUser.setError("Debe ingresar un usuario");
                editTextUser.requestFocus();
            }

            if (TextUtils.isEmpty(account)) {  // Si el campo de la cuenta está vacio
                editTextAccount.setError("Debe ingresar una cuenta");
                editTextAccount.requestFocus();
            }
        }
    }

    /**
     * Starts Settings2Activity on top of this one; this activity is not finished, so it stays in
     * the back stack.
     */
    private void settings(){
        Intent i = new Intent(this, Settings2Activity.class);
        startActivity(i);
    }
    /**
     * getCurrentFocus() returns null when no view holds focus; in that case there is no window
     * token and nothing is hidden.
     */
    void hideKeyboard() {
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
