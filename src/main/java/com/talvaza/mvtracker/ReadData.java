/*
 * Declares an empty list-based activity with no behavior of its own.
 */
package com.talvaza.mvtracker;

import android.app.ListActivity;

public class ReadData extends ListActivity {

}
