/*
 * Prints a text snapshot of the main screen and asserts nothing. It starts a TrackerServer on the
 * sample data, points the HTTP proxy at it, sets up MainActivity and lets the main looper run for
 * a while. It then reads the navigation drawer header, the three status buttons with their
 * background colours, the selected state, and every activity the main screen started.
 */
package com.talvaza.mvtracker;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import server.TrackerServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone would: the tracking-server stand-in first, then the manifest's
 * LAUNCHER activity, and prints what its screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TrackerServer server = new TrackerServer(Paths.get("stubs/server/data.txt"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // About two seconds of looper idles (100 × 20 ms), so answers from network threads can
        // reach the screen before it is read.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        TextView header = (TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.textUserName);
        TextView headerID = (TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.textUserID);
        System.out.println("== " + main.getTitle());
        // The ID text may span several lines; newlines become bars so it prints on one line.
        System.out.println("drawer header: " + header.getText() + " | " + headerID.getText().toString().replace("\n", " | "));
        for (int id : new int[]{R.id.buttonEnableGPS, R.id.buttonCallDet, R.id.buttonSendState}) {
            Button b = main.findViewById(id);
            String colour = b.getBackground() instanceof ColorDrawable
                    ? String.format(" (#%06X)", ((ColorDrawable) b.getBackground()).getColor() & 0xFFFFFF) : "";
            System.out.println("button: " + b.getText() + colour);
        }
        System.out.println("state: " + ((Spinner) main.findViewById(R.id.stateSelection)).getSelectedItem());
        Intent next;
        // Drains the queue of started activities, printing each in the order it was started.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            System.out.println("opened: " + next.getComponent().getShortClassName());
        }
        server.stop();
    }
}
