/*
 * Checks the static helpers in tools directly, run under Robolectric because they take map classes
 * such as LatLng and PolygonOptions. The tests cover the sync-frequency tables, the weekly
 * schedule check, date comparisons, HTML colour tags, text conversions, bounding boxes and
 * metres-to-latitude conversion.
 */
package com.talvaza.mvtracker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void frequencyTableAndDefault() {
        // Positions 0 to 11 map to growing intervals. Position 12 and any unknown position such as
        // -1 fall to 6000000 ms, which freqToTime shows as 100 MINUTOS.
        assertEquals(5000, tools.freqToMillis(0));
        assertEquals(60000, tools.freqToMillis(4));
        assertEquals(3600000, tools.freqToMillis(11));
        assertEquals(6000000, tools.freqToMillis(12));
        assertEquals(6000000, tools.freqToMillis(-1));
        assertEquals("5 SEGUNDOS", tools.freqToTime(0));
        assertEquals("60 SEGUNDOS", tools.freqToTime(4));
        assertEquals("3 MINUTOS", tools.freqToTime(5));
        assertEquals("100 MINUTOS", tools.freqToTime(12));
        // Parses each label back to milliseconds: "3 MINUTOS" is 3 × 60 × 1000 = 180000, which
        // must equal freqToMillis(5). This keeps the two tables from drifting apart.
        for (int i = 0; i < 12; i++) {
            String time = tools.freqToTime(i);
            long seconds = Long.parseLong(time.split(" ")[0]) * (time.endsWith("MINUTOS") ? 60 : 1);
            assertEquals(tools.freqToMillis(i), seconds * 1000);
        }
    }

    @Test
    public void scheduleLeavesOutItsBoundsAndTheLastMatchingEntryDecides() {
        // Day index 0 is Monday and 6 is Sunday.
        assertTrue(tools.compararDia("Mon", "0"));
        assertTrue(tools.compararDia("Sun", "6"));
        assertFalse(tools.compararDia("Mon", "1"));
        assertTrue(tools.compararHora("08:05", "17:30", "08:06"));
        // Both ends of a range are excluded: from 08:05 to 17:30, only 08:06 through 17:29 count.
        assertFalse(tools.compararHora("08:05", "17:30", "08:05"));
        assertFalse(tools.compararHora("08:05", "17:30", "17:30"));
        assertTrue(tools.compararHora("08:05", "17:30", "17:29"));

        String week = "0,08:00-17:00;4,08:00-17:00;";
        assertTrue(tools.onTime("Mon,12:00", week));
        assertTrue(tools.onTime("Fri,08:01", week));
        assertFalse(tools.onTime("Tue,12:00", week));
        assertFalse(tools.onTime("Mon,18:00", week));
        // An empty schedule never reports.
        assertFalse(tools.onTime("Mon,12:00", ""));
        // There are two Monday entries. 12:00 falls inside the first but not the second, and the
        // result is false, so the last entry for the day decides.
        assertFalse(tools.onTime("Mon,12:00", "0,08:00-17:00;0,13:00-14:00"));
    }

    @Test
    public void dateRangeIsInclusiveOrderIsStrictAndBadDatesAreFalse() {
        // Both ends of a date range count as inside it.
        assertTrue(tools.compararEntreFechas("2026-12-01 00:00:00", "2026-12-01 00:00:00", "2026-12-01 23:59:59"));
        assertTrue(tools.compararEntreFechas("2026-12-01 00:00:00", "2026-12-01 23:59:59", "2026-12-01 23:59:59"));
        assertFalse(tools.compararEntreFechas("2026-12-01 00:00:00", "2026-12-02 00:00:00", "2026-12-01 23:59:59"));
        // A date that cannot be parsed yields false rather than an exception.
        assertFalse(tools.compararEntreFechas("2026-12-01 00:00:00", "ayer", "2026-12-01 23:59:59"));
        assertTrue(tools.compararAmayorB("2026-12-01 10:00:01", "2026-12-01 10:00:00"));
        // Equal times are not greater.
        assertFalse(tools.compararAmayorB("2026-12-01 10:00:00", "2026-12-01 10:00:00"));
        assertFalse(tools.compararAmayorB("mañana", "2026-12-01 10:00:00"));
    }

    @Test
    public void stateColoursForHtml() {
        // Each state code from 0 to 4 picks one fixed colour for an HTML font tag around the text.
        assertEquals("<font color='#00B33C'>Completado</font>", tools.SetColorText("Completado", 0));
        assertEquals("<font color='#969600'>x</font>", tools.SetColorText("x", 1));
        assertEquals("<font color='#FF9900'>x</font>", tools.SetColorText("x", 2));
        assertEquals("<font color='#E60000'>x</font>", tools.SetColorText("x", 3));
        assertEquals("<font color='#7F7F7F'>x</font>", tools.SetColorText("x", 4));
    }

    @Test
    public void textHelpers() {
        // Numbers below 10 get a leading zero. -1 is also below 10, so it becomes "0-1".
        assertEquals("07", tools.dateIntToStr(7));
        assertEquals("10", tools.dateIntToStr(10));
        assertEquals("0-1", tools.dateIntToStr(-1));
        // Accented letters and ñ lose their marks, in both lower and upper case.
        assertEquals("Instalacion en Pena, Cancun NINO", tools.removeAccents("Instalación en Peña, Cancún NIÑO"));
        String text = "Módem instalado en Peña, ÁREA ÚNICA";
        // Each non-ASCII letter becomes a backslash-u escape with four upper-case hex digits.
        // unicodeToLatin reverses this and also reads lower-case hex.
        assertEquals("M\\u00F3dem instalado en Pe\\u00F1a, \\u00C1REA \\u00DANICA", tools.latinToUnicode(text));
        assertEquals(text, tools.unicodeToLatin(tools.latinToUnicode(text)));
        assertEquals("Módem", tools.unicodeToLatin("M\\u00f3dem"));
    }

    @Test
    public void boundingBoxAndDistance() {
        PolygonOptions polygon = new PolygonOptions().add(new LatLng(19.4, -99.1)).add(new LatLng(19.5, -99.2)).add(new LatLng(19.3, -99.0));
        // The box has two corners: index 0 holds the smallest latitude and longitude, index 1 the
        // largest, even when they come from different points.
        LatLng[] box = tools.getMinMaxPosFromPolygon(polygon);
        assertEquals(19.3, box[0].latitude, 0);
        assertEquals(-99.2, box[0].longitude, 0);
        assertEquals(19.5, box[1].latitude, 0);
        assertEquals(-99.0, box[1].longitude, 0);
        PolylineOptions line = new PolylineOptions().add(new LatLng(1, 2));
        // A line with one point gives that point as both corners.
        assertEquals(1, tools.getMinMaxPosFromPolyline(line)[1].latitude, 0);
        // 1000 m is about 0.008983 degrees of latitude, that is, about 111.3 km per degree.
        assertEquals(0.008983, tools.distanceToLat(1000), 0.000001);
    }
}
