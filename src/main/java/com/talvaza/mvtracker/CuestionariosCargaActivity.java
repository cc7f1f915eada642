/*
 * Records form 0 as the selected form in preferences and opens CargarActivity right away, which
 * reads FormSelected in its onCreate to choose its titles.
 */
package com.talvaza.mvtracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class CuestionariosCargaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuestionarios_carga);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor e = SP.edit();
        e.putInt("FormSelected", 0);
        // commit writes synchronously, so the value is stored before CargarActivity reads it.
        e.commit();
        startActivity(new Intent(CuestionariosCargaActivity.this, CargarActivity.class));
    }

}
