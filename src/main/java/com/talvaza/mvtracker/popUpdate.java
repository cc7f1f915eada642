/*
 * Shows an update dialog comparing the installed version name with the "newVersion" string saved
 * in default shared preferences, and opens a browser download of the matching package when the
 * link is tapped.
 */
package com.talvaza.mvtracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

public class popUpdate extends Activity {
    TextView textViewVersion,link;
    int versionCode;
    String versionName, newVersionName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_window_update);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode= pInfo.versionCode;

        } catch (Exception e){}

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to "0.0" when no newer version has been stored.
        newVersionName = SP.getString("newVersion", "0.0");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        getWindow().setLayout((int) (width*0.8), (int) (height*0.6));
        link = (TextView) findViewById(R.id.textViewWeb);
        textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        textViewVersion.setText("De " + versionName + " a " + newVersionName);

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file name is built from the stored version, so "1.5" requests
                // MVTrackerv1.5.apk; the browser handles the download.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.tracking-provider.example/app/MVTrackerv" + newVersionName + ".apk")));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Like the sign-in dialog, this one closes as soon as it loses the foreground, including
        // when the browser opens.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
