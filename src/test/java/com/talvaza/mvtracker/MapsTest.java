package com.talvaza.mvtracker;

import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import static com.talvaza.mvtracker.Phone.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /** What the stand-in map was told since the last clear. */
    private static List<String> drawn() {
        // Every map call is logged under the "GoogleMap" tag. Only the messages after the last
        // "clear" count, so each redraw starts a fresh list; with no "clear" yet, lastIndexOf
        // gives -1 and the whole log is returned.
        List<String> all = ShadowLog.getLogsForTag("GoogleMap").stream().map(l -> l.msg).collect(Collectors.toList());
        return all.subList(all.lastIndexOf("clear") + 1, all.size());
    }

    /**
     * This matches on a prefix because logged coordinates carry float rounding: 19.41 appears as
     * 19.40999984741211.
     */
    private static boolean drew(String start) {
        return drawn().stream().anyMatch(m -> m.startsWith(start));
    }

    /** The user opens a bound's picker, picks a day and an hour, and selects. */
    private static void pick(Maps2Activity maps, int bound, LocalDate day, int hour) {
        // DatePicker months run 0 to 11, hence getMonthValue() - 1. The minute is forced to 0 so
        // the bound falls on the hour.
        click(maps, bound);
        ((DatePicker) maps.findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((TimePicker) maps.findViewById(R.id.timePicker)).setCurrentHour(hour);
        ((TimePicker) maps.findViewById(R.id.timePicker)).setCurrentMinute(0);
        // Selecting applies the bound. click also idles the main looper, so the redraw and any
        // toast are in place for the assertions.
        click(maps, R.id.buttonSelect);
    }

    @Test
    public void routeMapDrawsTheDaysRouteNewestMarkerAndGeofences() throws Exception {
        // Rows are lat_lon_date time_label after an empty first line. Yesterday's two rows fall
        // outside the first range, so only today's two are drawn at first.
        String today = LocalDate.now().toString();
        String yesterday = LocalDate.now().minusDays(1).toString();
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gps1.txt").toPath(), List.of("",
                "19.3_-99.3_" + yesterday + " 08:00:00_Inicio",
                "19.35_-99.35_" + yesterday + " 09:00:00_Ayer",
                "19.4_-99.1_" + today + " 00:00:00_Casa",
                "19.41_-99.12_" + today + " 10:00:00_Centro"));
        // Fences are separated by ';' and read as id_name_description_type_points. A circle is
        // center#radius, and a poli lists vertices joined by '#'.
        prefs().edit().putString("geofences", "0_Casa_Mi casa_circle_19.4,-99.1#100;1_Obra_Lote_poli_19.4,-99.1#19.41,-99.1#19.4,-99.09").commit();
        Maps2Activity maps = Robolectric.buildActivity(Maps2Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The polyline starts at the newest row (10:00 at 19.41,-99.12), and the marker sits on
        // that same row.
        assertTrue(drawn().toString(), drew("polyline of 2 points [lat/lng: (19.40999984741211,-99.12000274658203), lat/lng: (19.399999618530273,"));
        assertTrue(drew("marker Fecha: " + today + " 10:00:00 at lat/lng: (19.40999984741211"));
        assertTrue(drew("circle at lat/lng: (19.399999618530273,-99.0999984741211) radius 100.0"));
        assertTrue(drew("polygon of 3 points"));

        click(maps, R.id.buttonZoomIn);
        // After one zoom-in, the last map call must be a camera move ending at zoom 3.0.
        assertTrue(drawn().get(drawn().size() - 1).endsWith("zoom 3.0"));

        // An end bound of today at 00:00 is refused with the range toast.
        pick(maps, R.id.editTextDateB, LocalDate.now(), 0);
        assertEquals("Rango incorrecto de fechas", ShadowToast.getTextOfLatestToast());

        // A start bound of 11:00 is after the newest row (10:00), so the range is accepted but
        // holds nothing to draw.
        pick(maps, R.id.editTextDateA, LocalDate.now(), 11);
        assertEquals(today + " 11:00:00", text(maps, R.id.editTextDateA));
        assertEquals("No hay coordenadas a mostrar en este rango", ShadowToast.getTextOfLatestToast());

        // A start bound of yesterday 08:00 takes in all four rows.
        pick(maps, R.id.editTextDateA, LocalDate.now().minusDays(1), 8);
        assertTrue(drew("polyline of 4 points"));
    }

    @Test
    public void routeMapButtonsBeforeTheMapIsReady() {
        // create() alone leaves the map unready, so the buttons below must neither touch the map
        // nor fail.
        Maps2Activity maps = Robolectric.buildActivity(Maps2Activity.class).create().get();
        maps.findViewById(R.id.buttonZoomIn).performClick();
        maps.findViewById(R.id.buttonUpdate).performClick();
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").isEmpty());
        ShadowLooper.idleMainLooper();
        // Once the looper runs and the map is ready, nothing saved in this test means the first
        // draw only clears.
        assertEquals(List.of("clear"), ShadowLog.getLogsForTag("GoogleMap").stream().map(l -> l.msg).collect(Collectors.toList()));
    }

    @Test
    public void historyMapShowsTheSlotsAndTheCurrentPosition() throws Exception {
        android.content.SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < 20; i++) {
            // There are twenty slots, lat0..lat19, each at 19 + i/100; slot 19 is 19.19, logged as
            // 19.190000534057617.
            editor.putFloat("lat" + i, 19 + i / 100f).putFloat("lon" + i, -99f);
        }
        editor.putInt("currentPos", 3).putFloat("lat", 19.03f).putFloat("lon", -99f).putString("dir", "Calle Roble 12").commit();
        Robolectric.buildActivity(MapsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // 21 is 19 slot markers (slot 3 is skipped as the current position), plus the
        // current-position marker, plus one camera move.
        assertEquals(21, drawn().size());
        assertFalse(drew("marker pos3 "));
        assertTrue(drew("marker pos19 at lat/lng: (19.190000534057617,-99.0)"));
        assertTrue(drew("marker Posición actual: Calle Roble 12 at lat/lng: (19.030000686645508,-99.0)"));
        assertTrue(drew("camera lat/lng: (19.030000686645508,-99.0) zoom 11.0"));
    }

    @Test
    public void clientMapShowsPositionAndDestination() throws Exception {
        // Field 0 and field 4 make the title "17 Calle Roble 12". Field 8 is the destination as
        // "lat,lon". Fields are joined with "_#_".
        String[] fields = questionnaire();
        fields[0] = "17";
        fields[4] = "Calle Roble 12";
        fields[5] = "Instalación de internet";
        fields[8] = "19.4326,-99.1332";
        prefs().edit().putFloat("lat", 19.5f).putFloat("lon", -99.25f).putString("dir", "Oficina")
                .putString("preFormData", String.join("_#_", fields)).commit();
        MapClientActivity map = Robolectric.buildActivity(MapClientActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(drew("marker Posición actual at lat/lng: (19.5,-99.25)"));
        assertTrue(drew("marker Destino: Calle Roble 12 at lat/lng: (19.43260002136230"));
        assertTrue(drew("camera lat/lng: (19.43260002136230"));
        assertEquals("17 Calle Roble 12", map.getTitle());
    }
}
