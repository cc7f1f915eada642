package com.talvaza.mvtracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import server.TrackerServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as the phone and its user: the server stand-in, settings, waiting, reading the screen. */
final class Phone {
    /**
     * Only one server is kept, and starting another stops the previous one first.
     */
    private static TrackerServer server;

    private Phone() {
    }

    /** Starts the tracking-server stand-in on its own data and points the app at it, as a user's settings would. */
    static TrackerServer server() throws IOException {
        return server(Paths.get("stubs/server/data.txt"));
    }

    static TrackerServer server(Path data) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new TrackerServer(data, 0);
        // These JVM-wide proxy properties send the app's HTTP and HTTPS requests to the local
        // server whatever host the app names. They stay set for later tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.httpsPort()));
        try {
            // HTTPS connections use the server's socket factory so its handshake can complete. The
            // checked exception is wrapped so callers only declare IOException.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The app reads this as host:port with no scheme and sends its UDP reports there.
        prefs().edit().putString("serverURL", "127.0.0.1:" + server.udpPort()).commit();
        return server;
    }

    /** The stand-in answers every request with this body, as a server of another make might. */
    static void reply(String body) {
        server.answerWith(exchange -> {
            // The content length is the UTF-8 byte count, not the character count, so non-ASCII
            // bodies are sent whole.
            byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Stops the stand-in: the app then finds no server. */
    static void noServer() throws IOException {
        // A fresh server is started and then stopped, so the settings and proxies point at a port
        // nothing listens on.
        server().stop();
    }

    static Path data(String... lines) throws IOException {
        // Each call makes a new temporary file, which is never removed here.
        Path data = Files.createTempFile("tracker", ".txt");
        Files.write(data, java.util.Arrays.asList(lines));
        return data;
    }

    /** A questionnaire row's 56 fields, all "empty" until the test sets some. */
    static String[] questionnaire() {
        String[] fields = new String[56];
        java.util.Arrays.fill(fields, "empty");
        return fields;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Lets the main thread run until the condition holds: answers come from the network threads. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // This allows at most 500 rounds of 10 ms, about 5 s, then fails with "timed out". A
        // condition that already holds returns at once.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Click handlers may post work, so idling runs it before the test reads the screen.
        ShadowLooper.idleMainLooper();
    }

    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The map the activity drew on, from the stand-in. */
    static com.google.android.gms.maps.GoogleMap map(Activity activity) throws ReflectiveOperationException {
        // getDeclaredField sees only the activity's own class, so the private field must be named
        // mMap there.
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("mMap");
        field.setAccessible(true);
        return (com.google.android.gms.maps.GoogleMap) field.get(activity);
    }

    /** A user's drag of the marker with this title to a new place. */
    static void drag(Activity activity, String title, double lat, double lon) throws ReflectiveOperationException {
        com.google.android.gms.maps.GoogleMap map = map(activity);
        // Only onMarkerDragEnd is called, with a new marker at the target place; no start or drag
        // events are sent.
        java.lang.reflect.Field field = map.getClass().getDeclaredField("onMarkerDragListener");
        field.setAccessible(true);
        ((com.google.android.gms.maps.GoogleMap.OnMarkerDragListener) field.get(map)).onMarkerDragEnd(
                new com.google.android.gms.maps.model.Marker(new com.google.android.gms.maps.model.MarkerOptions()
                        .title(title).position(new com.google.android.gms.maps.model.LatLng(lat, lon))));
    }

    /** The next screen the activity started, by class name. */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so repeated calls walk through the started
        // screens and then return null.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
