/*
 * Robolectric tests for MapFencesActivity. The activity reads fenceEditState, of the form "new,N",
 * "edit,N", "view,N" or "delete,N", together with the geofences string from preferences, and saves
 * changes back into that string. Each fence is index_name_description_type_geometry, and fences
 * are joined by ";". A circle's geometry is "lat,lon#radius", and a polygon's is its "lat,lon"
 * points joined by "#". Map drawing is checked through GoogleMap log lines, and drag() moves the
 * handle named p1, p2 or Radio.
 */
package com.talvaza.mvtracker;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.talvaza.mvtracker.Phone.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * A circle, a three-point polygon and a second circle, indexed 0 to 2.
     */
    private static final String FENCES = "0_Casa_Mi casa_circle_19.4,-99.1#100;1_Obra_Lote norte_poli_19.4,-99.1#19.41,-99.1#19.4,-99.09;"
            + "2_Bodega_Zona sur_circle_19.3,-99.2#250";

    private MapFencesActivity open(String state, String geofences) {
        // The current position 19.4,-99.1 is stored as well. idleMainLooper lets queued map setup
        // finish before the test acts.
        prefs().edit().putString("fenceEditState", state).putString("geofences", geofences).putFloat("lat", 19.4f).putFloat("lon", -99.1f).commit();
        MapFencesActivity fences = Robolectric.buildActivity(MapFencesActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return fences;
    }

    private void name(MapFencesActivity fences, String name, String description) {
        ((EditText) fences.findViewById(R.id.editTextName)).setText(name);
        ((EditText) fences.findViewById(R.id.editTextDesc)).setText(description);
    }

    @Test
    public void newPolygonIsDrawnEditedAndSaved() throws Exception {
        MapFencesActivity fences = open("new,3", FENCES);
        assertEquals("Nueva geocerca 3", fences.getTitle());
        ((Spinner) fences.findViewById(R.id.spinnerFenceType)).setSelection(1);
        ShadowLooper.idleMainLooper();
        click(fences, R.id.buttonAdd);
        click(fences, R.id.buttonRemove);
        click(fences, R.id.buttonRemove);
        assertEquals("No se pueden remover mas puntos", ShadowToast.getTextOfLatestToast());
        drag(fences, "p1", 19.41, -99.08);
        // "Obra" is long enough, but the two-character description is not, so nothing is saved.
        name(fences, "Obra", "ab");
        click(fences, R.id.buttonSave);
        assertEquals("Debe ingresar un nombre y descripción de al menos 3 caracteres", ShadowToast.getTextOfLatestToast());

        name(fences, "Obra nueva", "Lote sur");
        click(fences, R.id.buttonSave);
        String saved = prefs().getString("geofences", "");
        // The new fence is appended after the existing ones, indexed by the number in the state,
        // 3.
        assertTrue(saved, saved.startsWith(FENCES + ";3_Obra nueva_Lote sur_poli_"));
        // Geometry follows the last underscore. p1 is the second point, index 1, and carries the
        // dragged position.
        String[] points = saved.substring(saved.lastIndexOf('_') + 1).split("#");
        assertEquals(3, points.length);
        assertEquals("19.41,-99.08", points[1]);
        assertEquals(Settings2Activity.class.getName(), next(fences));
    }

    @Test
    public void newCircleTakesItsRadiusFromTheDraggedHandle() throws Exception {
        MapFencesActivity fences = open("new,0", "");
        // A new circle starts with a 100 m radius.
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").stream().anyMatch(l -> l.msg.contains("radius 100.0")));
        // Moving the radius handle 250 m north, converted to degrees by tools.distanceToLat, sets
        // the radius. The saved value must be within 2 m of 250.
        drag(fences, "Radio", 19.4 + tools.distanceToLat(250), -99.1);
        // Underscores and semicolons in the name and description become spaces because both are
        // separators in the stored string, so "Casa_1" is saved as "Casa 1".
        name(fences, "Casa_1", "Mi;casa");
        click(fences, R.id.buttonSave);
        String saved = prefs().getString("geofences", "");
        // The centre is the stored float position written as a double, so 19.4f prints as
        // 19.399999618530273.
        assertTrue(saved, saved.startsWith("0_Casa 1_Mi casa_circle_19.399999618530273,-99.0999984741211#"));
        assertEquals(250, Float.parseFloat(saved.substring(saved.indexOf('#') + 1)), 2);
    }

    @Test
    public void editReplacesOnlyItsFence() throws Exception {
        MapFencesActivity fences = open("edit,1", FENCES);
        assertEquals("Obra", ((EditText) fences.findViewById(R.id.editTextName)).getText().toString());
        // Only fence 1 is rewritten. Its untouched points come back at float precision, while
        // fences 0 and 2 keep their original text.
        drag(fences, "p2", 19.39, -99.09);
        name(fences, "Obra grande", "Lote norte");
        click(fences, R.id.buttonSave);
        assertEquals("0_Casa_Mi casa_circle_19.4,-99.1#100;1_Obra grande_Lote norte_poli_19.399999618530273,-99.0999984741211#"
                + "19.40999984741211,-99.0999984741211#19.39,-99.09;2_Bodega_Zona sur_circle_19.3,-99.2#250", prefs().getString("geofences", ""));
    }

    @Test
    public void viewShowsTheFenceWithoutControls() {
        // View mode fills the fields, hides Save and draws the circle with its stored 250 m
        // radius.
        MapFencesActivity fences = open("view,2", FENCES);
        assertEquals("Visualizar geocerca 2", fences.getTitle());
        assertEquals("Bodega", ((EditText) fences.findViewById(R.id.editTextName)).getText().toString());
        assertEquals(View.INVISIBLE, fences.findViewById(R.id.buttonSave).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").stream().anyMatch(l -> l.msg.contains("radius 250.0")));
    }

    @Test
    public void deleteRenumbersTheRest() {
        MapFencesActivity fences = open("delete,0", FENCES);
        // Deleting fence 0 shifts every later index down by one.
        click(fences, R.id.buttonDelete);
        assertEquals("0_Obra_Lote norte_poli_19.4,-99.1#19.41,-99.1#19.4,-99.09;1_Bodega_Zona sur_circle_19.3,-99.2#250",
                prefs().getString("geofences", ""));
        assertEquals(Settings2Activity.class.getName(), next(fences));

        // Twelve fences, indexed 0 to 11, test two-digit indices. After index 0 is deleted, the
        // last becomes 10_Cerca11. Deleting index 10 then leaves 9_Cerca10 at the end.
        StringBuilder twelve = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            twelve.append(i == 0 ? "" : ";").append(i).append("_Cerca").append(i).append("_Zona_circle_19.4,-99.1#100");
        }
        click(open("delete,0", twelve.toString()), R.id.buttonDelete);
        String kept = prefs().getString("geofences", "");
        assertTrue(kept, kept.endsWith(";10_Cerca11_Zona_circle_19.4,-99.1#100"));
        click(open("delete,10", kept), R.id.buttonDelete);
        assertTrue(prefs().getString("geofences", ""), prefs().getString("geofences", "").endsWith(";9_Cerca10_Zona_circle_19.4,-99.1#100"));
    }

    @Test
    public void newFenceWaitsForTheMap() {
        prefs().edit().putString("fenceEditState", "new,0").putString("geofences", "").commit();
        org.robolectric.android.controller.ActivityController<MapFencesActivity> controller = Robolectric.buildActivity(MapFencesActivity.class).create();
        // The type is selected before the activity starts, as position 0, the circle. The 100 m
        // circle must still be drawn once the activity becomes visible.
        controller.get().onItemSelected(controller.get().findViewById(R.id.spinnerFenceType), null, 0, 0);
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").stream().anyMatch(l -> l.msg.contains("radius 100.0")));
    }
}
