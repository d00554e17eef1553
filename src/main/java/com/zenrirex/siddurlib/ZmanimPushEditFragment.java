/*
 * Edits one zmanim push reminder: where it applies, which zman, which weekdays and how many
 * minutes before or after. On restore it builds state first (day names, offset labels, the item
 * from the "item" argument bundle or a default, and the location from the item or the module's
 * current location), then binds views, and updateViews refreshes them when the location changes.
 * Weekdays are kept in item.days as a comma-separated list of indexes 0 to 6 into dayNames. Save
 * and delete call SiddurApi asynchronously behind the host's loading state, then navigate back on
 * a non-empty response or pass the response to the host otherwise.
 */
package com.zenrirex.siddurlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.model.BaseModel;
import app.model.ModelStore;
import app.util.CountryUtils;
import app.util.DialogUtils;
import app.util.ErrorLogger;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.siddurlib.model.ZmanimPush;
import com.zenrirex.siddurlib.sync.SiddurApi;
import com.zenrirex.siddurlib.sync.SiddurApiRequest.AccountResponse;
import com.zenrirex.web.ApiRequest.ResponseCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ZmanimPushEditFragment extends BaseSiddurFragment implements LocationListFragment.OnLocationSelectedListener {

    private TextView locationText;
    private LinearLayout needsLocationLayout;
    private Spinner zmanimSpinner;
    private TextView daysText;
    private Spinner minsBeforeSpinner;
    /**
     * The reminder being edited; a null id means it has not been saved yet, which selects create
     * over update and hides the delete menu.
     */
    private ZmanimPush item;
    private LocationRecord location;
    /**
     * Spinner labels that line up index for index with OFFSET_MINUTES.
     */
    private String[] minsBeforeLabels;

    /**
     * Offsets in minutes relative to the zman, negative meaning before; the offset spinner's
     * position indexes this array directly.
     */
    private static final Integer[] OFFSET_MINUTES = new Integer[]{-30, -15, -5, 0, 5, 15, 30};
    /**
     * Index i is Calendar.DAY_OF_WEEK i+1, so index 0 is Sunday; these indexes are what item.days
     * stores.
     */
    private String[] dayNames;

    private void findViews() {
        locationText = findViewById(R.id.siddurlib_tv_location);
        needsLocationLayout = findViewById(R.id.layNeedsLocation);
        zmanimSpinner = findViewById(R.id.siddurlib_spinner_zmanim);
        daysText = findViewById(R.id.siddurlib_tv_days);
        minsBeforeSpinner = findViewById(R.id.siddurlib_spinner_mins_before);
    }

    /**
     * Formats each of Calendar.SUNDAY (1) through SATURDAY (7) with pattern "EEE", giving short
     * names in the default locale, such as "Sun" through "Sat" in English.
     */
    private void loadDayNames() {
        List<String> days = new ArrayList<>(7);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();

        for(int i = 1; i <=7; i++){
            calendar.set(Calendar.DAY_OF_WEEK, i);
            days.add(dateFormat.format(calendar.getTime()));
        }

        dayNames = new String[7];
        dayNames = days.toArray(dayNames);
    }

    /**
     * Only reachable from the delete menu, which is inflated only when item.id is non-null.
     */
    private void deletePush() {
        getFragmentHost().setLoading(true);
        SiddurApi.deleteZmanimPush(activity, item.id, new ResponseCallback<AccountResponse>() {
            @Override
            public void onResult(AccountResponse result) {
                getFragmentHost().setLoading(false);
                if (result == null || result.isEmpty()) {
                    getFragmentHost().handleResult(result);
                } else {
                    DialogUtils.showAlert(activity, -1, R.string.zmanim_push_deleted, R.string.dialog_ok);
                    navigateBack();
                }
            }
        });
    }

    /**
     * Prefers a stored location whose GUID matches the reminder. Otherwise it builds a manual,
     * non-auto record from the place name and coordinates saved on the reminder, with a null guid
     * when locationGuid is null or not positive.
     */
    private LocationRecord toLocation(ZmanimPush zpush) {
        LocationRecord l = null;
        if (zpush.locationGuid != null && zpush.locationGuid > 0)
            l = new ModelStore(DbUris.rb_location.getUri()).findFirst(LocationRecord.class, activity, "GUID", Integer.toString(zpush.locationGuid));
        if (l == null) {
            l = new LocationRecord();
            l.guid = zpush.locationGuid != null && zpush.locationGuid > 0 ? Integer.toString(zpush.locationGuid) : null;
            l.placeName = zpush.placeName;
            l.longitude = zpush.longitude;
            l.latitude = zpush.latitude;
            l.isAuto = false;
            l.altitude = zpush.altitude;

        }

        return l;
    }

    public static ZmanimPushEditFragment newInstance() {
        return new ZmanimPushEditFragment();
    }

    /**
     * Requires a location with coordinates. The offset comes from the spinner position, and the
     * zman comes from the spinner's selected ZmanItem.
     */
    private void savePush() {
        if (location == null || !location.hasCoordinates()) {
            DialogUtils.showAlert(activity, -1, R.string.please_select_location, R.string.dialog_ok);
            return;
        }

        ZmanimFragment.ZmanItem z = (ZmanimFragment.ZmanItem) zmanimSpinner.getSelectedItem();
        Integer offsetMinutes = OFFSET_MINUTES[minsBeforeSpinner.getSelectedItemPosition()];
        if (z == null || offsetMinutes == null) {
            DialogUtils.showAlert(activity, -1, R.string.unknown_error, R.string.dialog_ok);
            return;
        }

        getFragmentHost().setLoading(true);
        ResponseCallback<AccountResponse> callback = new ResponseCallback<AccountResponse>() {
            @Override
            public void onResult(AccountResponse result) {
                getFragmentHost().setLoading(false);
                if (result == null || result.isEmpty()) {
                    getFragmentHost().handleResult(result);
                } else {
                    Toast.makeText(activity, R.string.zmanim_push_saved, Toast.LENGTH_LONG).show();
                    navigateBack();
                }
            }
        };

        // Short US-English zone name, chosen as daylight or standard by the current date; for
        // example, America/New_York gives "EDT" in summer and "EST" in winter. It stays null when
        // the location has no zone id or the lookup fails.
        String tzName = null;
        if(location.timeZoneId != null){
            try {
                TimeZone tz = TimeZone.getTimeZone(location.timeZoneId);
                tzName = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT, Locale.US);
            }catch (Exception ex){
                ErrorLogger.log(ex);
            }
        }

        // A saved item, one with an id, is updated in place; otherwise a new reminder is created
        // with the same fields.
        if (item.id != null) {
            // update existing item:
            SiddurApi.updateZmanimPush(
                    activity,
                    item.id,
                    z.key,
                    location.guid,
                    location.latitude,
                    location.longitude,
                    location.altitude,
                    location.placeName,
                    z.key, z.name, offsetMinutes, tzName, item.days, false, callback);
        } else {
            // Save new item:
            SiddurApi.newZmanimPush(
                    activity,
                    z.key,
                    location.guid,
                    location.latitude,
                    location.longitude,
                    location.altitude,
                    location.placeName,
                    z.key, z.name, offsetMinutes, tzName, item.days, callback);
        }
    }

    /**
     * Initial checks come from item.days. Cancel leaves item.days untouched, and only OK writes
     * the new selection back.
     */
    private void showDaysDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.days);
        builder.setMultiChoiceItems(dayNames, getSelectedDays(), new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Count how many were checked:
                AlertDialog ad = (AlertDialog)dialog;
                // The array can hold false entries for positions that were unchecked, so true
                // values are counted instead of using its size.
                SparseBooleanArray arr = ad.getListView().getCheckedItemPositions();
                int count = 0;
                for(int i = 0; i < arr.size(); i++)
                    if(arr.valueAt(i))
                        ++count;

                // If nothing is checked, force this item back:
                if(count == 0)
                    ad.getListView().setItemChecked(which, true);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // Rebuilds item.days from the checked positions in index order; for example, checking
        // Monday and Wednesday gives "1,3", shown as "Mon, Wed".
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog ad = (AlertDialog)dialog;
                SparseBooleanArray arr = ad.getListView().getCheckedItemPositions();
                List<String> days = new ArrayList<>();
                for(int i = 0; i < dayNames.length; i++)
                    if(arr.get(i))
                        days.add(Integer.toString(i));

                item.days = CountryUtils.join(days, ",");
                daysText.setText(formatDays(item.days));
            }
        });
        builder.create().show();
    }

    /**
     * The layout named needsLocation holds the fields that depend on a location, so it is shown
     * only once the location has coordinates. Without coordinates the prompt to tap is shown
     * instead.
     */
    private void updateViews() {
        if (location == null || !location.hasCoordinates()) {
            needsLocationLayout.setVisibility(View.GONE);
            locationText.setText(R.string.tap_to_select);
        } else {
            needsLocationLayout.setVisibility(View.VISIBLE);
            locationText.setText(location.placeName);
            daysText.setText(formatDays(item.days));

            // The zman list is recalculated for today at this location, so entries change with the
            // location.
            List<ZmanimFragment.ZmanItem> values = ZmanimFragment.getZmanim(activity, new Date(), location, false);
            zmanimSpinner.setAdapter(new ArrayAdapter(activity, R.layout.item_simple_spinner, values));

            // Restores the saved zman by key; if none matches, the spinner keeps the adapter's
            // first entry.
            if(item.zmanKey != null)
                for(int i = 0; i < values.size(); i++)
                    if(CountryUtils.areEqual(values.get(i).key, item.zmanKey)){
                        zmanimSpinner.setSelection(i);
                        break;
                    }
        }
    }

    /**
     * State setup is skipped when flags.animated is set, and view binding is skipped when
     * flags.reused is set. An item that already exists is never replaced from the arguments.
     */
    @Override
    protected void onRestoreFragment(Bundle savedInstanceState, TransitionFlags flags) {
        super.onRestoreFragment(savedInstanceState, flags);

        setTracking(true, "Edit ZmanimPush");

        if (!flags.animated) {
            loadDayNames();

            // Non-positive values use the "before" string and positive values the "after" string,
            // both with the absolute value; for example, -15 gives before with 15, 0 gives before
            // with 0, and 30 gives after with 30.
            minsBeforeLabels = new String[OFFSET_MINUTES.length];
            for (int i = 0; i < OFFSET_MINUTES.length; i++) {
                int value = OFFSET_MINUTES[i];
                int id = value <= 0 ? R.string.x_minutes_before : R.string.x_minutes_after;
                minsBeforeLabels[i] = String.format(activity.getString(id), Math.abs(value));
            }

            if (item == null && getArguments() != null && getArguments().containsKey("item")) {
                item = BaseModel.fromBundle(ZmanimPush.class, getArguments().getBundle("item"));
                location = toLocation(item);
            }

            if(item == null) {
                // A new reminder defaults to all days, at the zman itself:
                item = new ZmanimPush();
                // A new reminder defaults to all seven day indexes at offset 0.
                item.days = "0,1,2,3,4,5,6";
                item.offsetMinutes = 0;
            }

            // Used only when neither the arguments nor an existing state supplied a location.
            if (location == null)
                location = getModule().getCurrentLocation();
        }

        if (!flags.reused) {
            findViews();

            // Setup listeners:
            ViewClickListener listener = new ViewClickListener();
            locationText.setOnClickListener(listener);
            daysText.setOnClickListener(listener);

            // Setup offset spinner:
            minsBeforeSpinner.setAdapter(new ArrayAdapter(activity, R.layout.item_simple_spinner, minsBeforeLabels));

            if (item != null) {
                // If item.offsetMinutes is not one of OFFSET_MINUTES, no selection is set here.
                for (int i = 0; i < OFFSET_MINUTES.length; i++) {
                    if (CountryUtils.areEqual(OFFSET_MINUTES[i], item.offsetMinutes)) {
                        minsBeforeSpinner.setSelection(i);
                        break;
                    }
                }
            }

            updateViews();
        }
    }

    @Override public View createContentView(LayoutInflater inflater, ViewGroup contentContainer, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zmanim_push_edit, contentContainer, false);
    }

    /**
     * Called back by LocationListFragment through setTargetFragment. A location without
     * coordinates is still kept, so updateViews hides the fields and savePush refuses to save
     * until another location is chosen.
     */
    @Override public void onLocationSelected(LocationRecord location) {
        this.location = location;
        if (!location.hasCoordinates()) {
            DialogUtils.showAlert(activity, -1, R.string.no_location_found, R.string.dialog_ok);
        }
        updateViews();
    }

    private class ViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.siddurlib_tv_location) {
                // Show the location picker:
                LocationListFragment list = LocationListFragment.newInstance(true, true);
                // The list reports the chosen location back through this target fragment.
                list.setTargetFragment(ZmanimPushEditFragment.this, 0);
                transitionForward(list);
            } else if (id == R.id.siddurlib_tv_days) {
                showDaysDialog();
            }
        }
    }

    /**
     * Uses a substring test on item.days, which works because every index is a single digit from 0
     * to 6.
     */
    public boolean[] getSelectedDays(){

        boolean[] checked = new boolean[dayNames.length];
        for(int i = 0; i < dayNames.length; i++){
            checked[i] = item.days.contains(Integer.toString(i));
        }

        return checked;
    }

    /**
     * Output follows day-index order, not string order; for example, "3,1" gives "Mon, Wed" in
     * English.
     */
    public String formatDays(String daysString){
        List<String> days = new ArrayList<>();
        for(int i = 0; i < dayNames.length; i++)
            if(daysString.contains(Integer.toString(i)))
                days.add(dayNames[i]);

        return CountryUtils.join(days, ", ");
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.edit_reminder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Delete is offered only for reminders that already exist on the server.
        if (item != null && item.id != null)
            inflater.inflate(R.menu.menu_with_done_delete, menu);
        else
            inflater.inflate(R.menu.menu_with_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items still fall through to the base handler, so the module also sees them.
        if (item.getItemId() == R.id.menu_done) {
            savePush();
        } else if (item.getItemId() == R.id.menu_delete) {
            deletePush();
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull @Override public String getTrackingName() {
        return "SiddurLib - Edit ZmanimPush";
    }
}
