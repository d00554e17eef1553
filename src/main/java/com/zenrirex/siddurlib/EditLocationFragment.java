/*
 * Edits one saved location. The record arrives as a bundle under "loc" in the fragment arguments,
 * and its fields fill the form. The Done menu item copies the form back into the record, saves it
 * to the rb_location table and pops back to LocationListFragment. The time-zone spinner is backed
 * by the raw zone IDs from TimeZone.getAvailableIDs(), while its adapter shows each as a localized
 * long name and returns the ID when saving. The location field is the state shared between filling
 * the form and saving it.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import app.model.BaseModel;
import app.model.ModelStore;
import app.util.DateFormats;

import com.zenrirex.app.managed.CustomManagedFragment.TransitionFlags;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.DbUris;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EditLocationFragment
    extends
        BaseSiddurFragment {
    
    /**
     * Working copy rebuilt from the arguments on each restore. The Done handler writes the form
     * values into it and saves it, so its rowId and sortOrder carry over from the bundle.
     */
    private LocationRecord location;

    private EditText nameField;
    private CheckBox inIsraelCheckBox;
    private EditText latitudeField;
    private EditText longitudeField;
    private EditText elevationField;
    private EditText candleOffsetField;
    private Spinner timeZoneSpinner;

    private TimeZoneAdapter timeZoneAdapter;

    @Override
    protected void onRestoreFragment(Bundle savedInstanceState, TransitionFlags flags) {
        super.onRestoreFragment(savedInstanceState, flags);

        setTracking(true, "Edit Location");

        nameField = findViewById(R.id.siddurlib_editText_locName);
        inIsraelCheckBox = findViewById(R.id.siddurlib_switch_inIsrael);
        latitudeField = findViewById(R.id.siddurlib_editText_latitude);
        longitudeField = findViewById(R.id.siddurlib_editText_longitude);
        elevationField = findViewById(R.id.siddurlib_editText_elevation);
        candleOffsetField = findViewById(R.id.siddurlib_editText_candleOffset);
        timeZoneSpinner = findViewById(R.id.siddurlib_spinner_timeZone);

        // The arguments must hold a bundle under "loc". FindLocationFragment and
        // LocationListFragment both build it with LocationRecord.toBundle().
        location = BaseModel.fromBundle(LocationRecord.class, getArguments().getBundle("loc"));

        nameField.setText(location.placeName);
        latitudeField.setText(Double.toString(location.latitude));
        longitudeField.setText(Double.toString(location.longitude));
        elevationField.setText(Double.toString(location.altitude));
        candleOffsetField.setText(Integer.toString(location.candleLightingOffset));

        inIsraelCheckBox.setChecked(location.inIsrael);

        // The adapter's backing array holds zone IDs. ArrayAdapter.getPosition searches that
        // array, so the lookup below matches the stored ID even though getItem is overridden to
        // return display names.
        timeZoneAdapter = new TimeZoneAdapter(activity, android.R.layout.simple_spinner_dropdown_item, TimeZone.getAvailableIDs());
        timeZoneSpinner.setAdapter(timeZoneAdapter);

        timeZoneSpinner.setSelection(timeZoneAdapter.getPosition(location.timeZoneId));

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_location_edit, rootContainer, false);

    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.edit_location);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_with_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            
            location.placeName = nameField.getText().toString();
            
            // Each numeric field falls back to 0 when parsing throws. For example, an empty field
            // or "12,5" (Double.valueOf rejects the comma) saves as 0.0 instead of stopping the
            // save.
            try {
                location.latitude = Double.valueOf(latitudeField.getText().toString());
            } catch (Exception ex) {
                location.latitude = (double) 0;
            }

            try {
                location.longitude = Double.valueOf(longitudeField.getText().toString());
            } catch (Exception ex) {
                location.longitude = (double) 0;
            }

            try {
                location.altitude = Double.valueOf(elevationField.getText().toString());
            } catch (Exception ex) {
                location.altitude = (double) 0;
            }

            // Integer.valueOf rejects fractions, so a candle offset typed as "18.5" saves as 0.
            try {
                location.candleLightingOffset = Integer.valueOf(candleOffsetField.getText().toString());
            } catch (Exception ex) {
                location.candleLightingOffset = 0;
            }

            location.inIsrael = inIsraelCheckBox.isChecked();
            // Stores the raw zone ID at the selected position, not the display name the spinner
            // shows.
            location.timeZoneId = timeZoneAdapter.getTimeZoneId(timeZoneSpinner.getSelectedItemPosition());
            // Modification time is kept as text in the shared date-time format.
            location.dateModified = DateFormats.dateTime.format(new Date());

            new ModelStore(DbUris.rb_location.getUri()).save(activity, location);

            // A null sortOrder marks a record never placed in the list. After the save, raw SQL
            // puts it after the current last entry: with a highest sort_order of 4, it gets 5. If
            // every sort_order is NULL, SQL's max() is NULL and so is the sum.
            if (location.sortOrder == null) {

                String q= "UPDATE rb_location set sort_order = ((SELECT max(sort_order) FROM rb_location)+1) WHERE _id = " + Integer.toString(location.rowId);

                activity.getContentResolver().query(DB_SiddurLib.getInstance().getRawSqlUri(), null, q, null, null);
                // Announces the change on the rb_location URI so observers of that URI reload.
                activity.getContentResolver().notifyChange(DbUris.rb_location.getUri(), null);

            }

            // Makes the saved record the module's current location before leaving the screen.
            getModule().setLocationId(location.rowId);
            popBackTo(LocationListFragment.class);
        }

        return super.onOptionsItemSelected(item);
    }
    
    @NonNull
    @Override
    public String getTrackingName() {
        return "SiddurLib - Edit Location";
    }

    /**
     * Shows each zone ID as its long display name in the default locale, using the daylight name
     * when that zone is in daylight time right now. getTimeZoneId bypasses the override to return
     * the raw ID at a position.
     */
    private class TimeZoneAdapter
        extends
            ArrayAdapter<String> {

        public TimeZoneAdapter(Context context, int text1ViewResourceId, String[] objects) {
            super(context, text1ViewResourceId, objects);
        }

        @Override
        public String getItem(int position) {

            String tzId = super.getItem(position);

            TimeZone tz = TimeZone.getTimeZone(tzId);
            return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.LONG, Locale.getDefault());

        }
        
        public String getTimeZoneId(int position) {
            return super.getItem(position);
        }
    }
}
