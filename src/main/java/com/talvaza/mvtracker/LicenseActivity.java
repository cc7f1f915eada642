/*
 * Shows the installed app's version name and version code, read from the PackageInfo for its own
 * package, in two text views under a toolbar with an up arrow.
 */
package com.talvaza.mvtracker;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class LicenseActivity extends AppCompatActivity {

    TextView textVersionName, textVersionCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.textVersionName = (TextView) this.findViewById(R.id.textViewVersionName);
        this.textVersionCode = (TextView) this.findViewById(R.id.textViewVersionCode);
        // Obteniendo el objeto PackageInfo
        try{
            // Flags 0 requests no extra package details; only the version fields are read.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int code = pInfo.versionCode;

            this.textVersionCode.setText("Código de versión: "+code);
            this.textVersionName.setText("Versión: "+version);
        } catch (Exception e) {


        }


    }
}
