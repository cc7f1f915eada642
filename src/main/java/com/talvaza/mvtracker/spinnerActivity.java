package com.talvaza.mvtracker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/*
    Escuchador del selector de estado de la pantalla principal: avisa el estado elegido
*/
public class spinnerActivity implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Android also calls this for the initial selection when the spinner is first laid out, so
        // that shows a toast too.
        Toast.makeText(parent.getContext(), "Estado: " + parent.getItemAtPosition(pos), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
