/*
 * Shows the questionnaires assigned to the account and device stored in preferences, fetched as an
 * HTML page with Volley and rebuilt on each pull-to-refresh. The response is cut down to the text
 * inside a single tbody, each cell starting with {" is turned into an array of fields, and each
 * array becomes a striped, tappable TextView. A tap stores the fields joined by _#_ under
 * preFormData and opens PreFormularioActivity. When field 15 names a .jpg or .png, the image is
 * first downloaded by DownloadImageTask and saved with savepicture.
 */
package com.talvaza.mvtracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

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
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CuestionariosActivity extends AppCompatActivity {

    ScrollView sv;
    LinearLayout ll;
    /**
     * GET URL built once in onCreate from the account and dispID preferences, each defaulting to
     * NA.
     */
    String consulta;
    ProgressBar progressBarLoading;
    /**
     * Scratch buffer rebuilt for every entry; its value is copied into a final local before the
     * click listener is made, because the listener runs after later entries have overwritten it.
     */
    String preFormData="";
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created on the first refresh and reused by later ones.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuestionarios);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBarLoading=findViewById(R.id.progressBarLoadingCuest);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sv = (ScrollView) findViewById(R.id.scrollView4);
        // Entries are added to this vertical layout, which is the ScrollView's single child.
        ll=new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String account=SP.getString("account", "NA");
        String userID=SP.getString("dispID", "NA");

        consulta="http://api.tracker.example/apiLog?cuenta=";
        consulta+=account+"&usuarioID=";
        consulta+=userID;
        Log.i("CuestionariosActivity","La consuta es: "+consulta);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshContent();
                    }
                }
        );
        // Loads the list once at start; later loads come from the swipe gesture.
        refreshContent();
    }

    private void refreshContent(){
        // Old entries are removed before the request is sent, so a failed reload leaves only the
        // error message.
        ll.removeAllViews();
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, consulta,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("CuestionariosActivity", "La consulta fue exitosa");
                        progressBarLoading.setVisibility(View.INVISIBLE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Exactly one <tbody> must appear; none or several give another piece
                        // count and the no-questionnaires message. String.split drops trailing
                        // empty pieces, so a page ending right after <tbody> also counts as empty.
                        String[] resp = response.split("<tbody>");
                        if (resp.length == 2) {
                            String[] resp1 = resp[1].split("</tbody>");

                            // If </tbody> is missing or nothing follows it, the split gives one
                            // piece and the list is left blank.
                            if (resp1.length==2) {
                                resp1[0] = resp1[0].replace("\n","");
                                resp1[0] = resp1[0].replace("<tr>","");
                                resp1[0] = resp1[0].replace("</tr>","");
                                Log.i("CuestionariosActivity", "Respuesta: " + resp1[0]);

                                // Splits on the regex >\{" so every piece after the first begins
                                // with the first key of one cell's object; piece 0 is the text
                                // before the first cell and is skipped.
                                String[] cuest = resp1[0].split(">\\{\"");
                                for(int i=1;i<cuest.length;i++){
                                    // Turns the object's closing into one more separator and
                                    // appends FIN, so a cell <td>{"k":"v"}</td> becomes
                                    // k":"v":"FIN":" before tools.unicodeToLatin; splitting that
                                    // text on ":" gives k, v and FIN, with the trailing empty
                                    // piece dropped.
                                    cuest[i] = cuest[i].replace("\"}</td>", "\":\"");
                                    // The target is the two-character escape backslash-n, not a
                                    // real newline.
                                    cuest[i] = cuest[i].replace("\\n", " ");
                                    cuest[i] += "FIN\":\"";
                                    Log.i("CuestionariosActivity", "Cuestionarios: " + cuest[i]);
                                    cuest[i] = tools.unicodeToLatin(cuest[i]);
                                    final String[] cuest1 = cuest[i].split("\":\"");
                                    preFormData="";
                                    for(int j=0;j<cuest1.length;j++) {
                                        // Quotes are stripped from each field in place, so the
                                        // display code below also sees unquoted values; every
                                        // field, including the last, is followed by _#_, and
                                        // backslashes are removed from the joined text afterwards.
                                        cuest1[j]=cuest1[j].replace("\"","");
                                        preFormData+=cuest1[j]+"_#_";
                                    }
                                    preFormData=preFormData.replace("\\","");
                                    Log.i("CuestionariosActivity", "Cuestionarios Separados Long:" + cuest1.length+" Datos: "+preFormData);
                                    int j=i;

                                    try{
                                        final TextView textCuestionarioN = new TextView(CuestionariosActivity.this);
                                        String[] arraySpinner = getResources().getStringArray(R.array.stateFgeneral_array);
                                        // A missing field or a non-numeric or out-of-range state
                                        // index throws before the row is added, and the catch
                                        // below then shows the entry as damaged.
                                        String valueState=arraySpinner[Integer.parseInt(cuest1[3])];
                                        String text1=  "<br>"+cuest1[5]+"<br>"+             //NOMBRE DEL CUESTIONARIO <br>
                                                "Cliente: "+cuest1[6]+"<br>"+           //Cliente <br>
                                                "Folio: "+cuest1[1]+"<br>"+             //Id de orden de servicio  <br>
                                                "Estado interno: ";
                                        // tools.SetColorText receives the state name and its
                                        // index, and its result is appended as HTML after the
                                        // Estado interno label.
                                        textCuestionarioN.setText(Html.fromHtml(""+text1+tools.SetColorText(valueState,Integer.parseInt(cuest1[3]))+"<br>"));
                                        textCuestionarioN.setTextSize(25);
                                        textCuestionarioN.setPadding(0,15,0,15);
                                        // (j/2)*2 equals j only for even j, so rows 2, 4 and so on
                                        // get the darker grey 200 and rows 1, 3 and so on the
                                        // lighter 230.
                                        if((j/2)*2==j)textCuestionarioN.setBackgroundColor(Color.rgb(200,200,200));
                                        else textCuestionarioN.setBackgroundColor(Color.rgb(230,230,230));
                                        ll.addView(textCuestionarioN);
                                        final String pfd=preFormData;
                                        final String im1=cuest1[15].replace("\\","");
                                        textCuestionarioN.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                progressBarLoading.setVisibility(View.VISIBLE);
                                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                                SharedPreferences.Editor e = SP.edit();
                                                e.putString("preFormData",pfd);
                                                e.commit();
                                                Log.i("CuestionariosActivity", "Liga:"+im1);
                                                // Only links containing .jpg or .png are downloaded,
                                                // and the next screen is then opened from
                                                // DownloadImageTask.onPostExecute; otherwise it
                                                // opens at once with only preFormData stored.
                                                if(im1.contains(".jpg")||im1.contains(".png")){
                                                    new DownloadImageTask("preFormImagePath1").execute(im1);
                                                }
                                                else{
                                                    startActivity(new Intent(CuestionariosActivity.this,PreFormularioActivity.class));
                                                }
                                            }
                                        });
                                    }
                                    catch(Exception e){
                                        TextView textCuestionarioN = new TextView(CuestionariosActivity.this);
                                        // Entries with more than five fields are named by field 5
                                        // and identified by field 0; shorter ones get a generic
                                        // message.
                                        if(cuest1.length>5) textCuestionarioN.setText("\nCuestionario \""+cuest1[5]+"\" con ID interno "+cuest1[0]+" da\u00f1ado\n");
                                        else textCuestionarioN.setText("\nCuestionario no reconocible da\u00f1ado\n");
                                        textCuestionarioN.setTextSize(25);
                                        textCuestionarioN.setPadding(0,15,0,15);
                                        if((j/2)*2==j)textCuestionarioN.setBackgroundColor(Color.rgb(200,200,200));
                                        else textCuestionarioN.setBackgroundColor(Color.rgb(230,230,230));
                                        ll.addView(textCuestionarioN);
                                    }
                                }
                            }

                        } else {
                            TextView textCuestionarioN = new TextView(CuestionariosActivity.this);
                            textCuestionarioN.setText("No hay cuestionarios asignados");
                            textCuestionarioN.setTextSize(30);
                            textCuestionarioN.setPadding(0, 15, 0, 15);
                            ll.addView(textCuestionarioN);
                            progressBarLoading.setVisibility(View.INVISIBLE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure, including an HTTP error status, is reported to the user as
                // a missing internet connection.
                Log.i("CuestionariosActivity","La respuesta de la consulta est\u00e1 vacia");
                TextView textCuestionarioN = new TextView(CuestionariosActivity.this);
                textCuestionarioN.setText("No hay conexi\u00f3n a internet");
                textCuestionarioN.setTextSize(30);
                textCuestionarioN.setPadding(0,15,0,15);
                ll.addView(textCuestionarioN);
                progressBarLoading.setVisibility(View.INVISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
        );
        // Volley delivers both listeners on the main thread, so they can change views directly.
        queue.add(stringRequest);
    }

    /**
     * Downloads one image off the main thread, then on the main thread saves it and stores its
     * path under the preference key given to the constructor, and opens PreFormularioActivity
     * whether or not the download worked.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        String pathPreference;
        public DownloadImageTask(String s) {
            pathPreference=s;
        }
        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // Any exception, such as a malformed URL or a network failure, leaves the result null;
            // BitmapFactory.decodeStream also returns null for data it cannot decode.
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download or file leaves the stored image as it was
            String path = result == null ? "" : savepicture(result);
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor e = SP.edit();
            if (!path.isEmpty()) e.putString(pathPreference,path);
            e.commit();
            Log.i("Formulario Activity","Imagen guardada con exito");
            startActivity(new Intent(CuestionariosActivity.this,PreFormularioActivity.class));
        }
    }

    /**
     * Writes the bitmap to a new PNG named Imagen- plus a yyyyMMdd_HHmmss timestamp in the app's
     * external pictures directory and returns its absolute path; it returns an empty string if the
     * file cannot be created, and a failed write is only logged.
     */
    private String savepicture(Bitmap imageToSave){

        String photoPath = "";
        File photoFile = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "Imagen-" + timeStamp;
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

}
