/*
 * Shows the saved locations in a drag-and-drop list loaded through LocationLoaderHelper. The user
 * can pick one, reorder them or, when add/edit is allowed, select editable rows to edit or delete.
 * A tap either hands the record to a target fragment implementing OnLocationSelectedListener or
 * makes it the module's current location, then navigates back. A long press starts an action mode
 * whose selection is kept as row IDs in mSelectedIds; the adapter highlights those rows and the
 * action menu acts on them. Dropping a dragged row writes the new order back to
 * rb_location.sort_order in one raw SQL statement.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import app.loader.LoaderHelper;
import app.loader.LocationLoaderHelper;
import app.model.BaseModel;
import app.model.ModelStore;
import app.util.DateFormats;
import app.util.DialogUtils;
import app.util.ErrorLogger;

import com.zenrirex.app.managed.CustomManagedFragment.TransitionFlags;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.widget.DragCursorAdapter;
import com.zenrirex.widget.DragNDropListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LocationListFragment
    extends
        BaseSiddurFragment
    implements
        LoaderHelper.CursorCallback {

    /**
     * Both flags travel as fragment arguments. includeAutomatic is forwarded to the loader in
     * onRestoreFragment, and allowAddEdit gates the add menu and long-press selection.
     */
    public static LocationListFragment newInstance(boolean allowAddEdit, boolean includeAutomatic) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_KEY_ALLOW_ADD_EDIT_LOCATION, allowAddEdit);
        args.putBoolean(ARG_KEY_INCLUDE_AUTOMATIC, includeAutomatic);
        LocationListFragment f = new LocationListFragment();
        f.setArguments(args);
        return f;
    }

    private static final String ARG_KEY_ALLOW_ADD_EDIT_LOCATION = "ARG_KEY_ALLOW_ADD_EDIT_LOCATION";
    private static final String ARG_KEY_INCLUDE_AUTOMATIC = "ARG_KEY_INCLUDE_AUTOMATIC";

    /**
     * Cursor adapter whose getPositions() maps each displayed position to a cursor position; that
     * mapping changes as rows are dragged.
     */
    private LocationAdapter mAdapter;
    private LoaderHelper presenter;
    private boolean mAllowAddEdit;
    private TextView mNoResultsView;
    private ProgressBar mProgressBar;
    private DragNDropListView mListView;
    /**
     * Non-null while selection mode is active. Item clicks and back navigation both branch on it.
     */
    private ActionMode mActionMode;
    /**
     * Row IDs of the selected records. They are Integer objects, so remove(rowId) removes by value
     * rather than by index.
     */
    private ArrayList<Integer> mSelectedIds;

    @Override
    public void navigateBack() {
        if (mActionMode != null) {
            mActionMode.finish();
        } else {
            super.navigateBack();
        }
    }

    @Override
    protected void onRestoreFragment(Bundle savedInstanceState, TransitionFlags flags) {
        super.onRestoreFragment(savedInstanceState, flags);

        setTracking(true, "Locations");

        // The loader helper and the selection list are recreated on every restore. The listeners
        // and the adapter are created only when flags.reused is false.
        presenter = new LocationLoaderHelper();

        mListView = findViewById(R.id.siddurlib_dragListView1);
        mProgressBar = findViewById(R.id.siddurlib_progress_list);
        mNoResultsView = findViewById(R.id.siddurlib_tv_noResults);

        mSelectedIds = new ArrayList<>();

        if (!flags.reused) {

            // Without the argument, add and edit default to allowed.
            if (getArguments() != null && getArguments().containsKey(ARG_KEY_ALLOW_ADD_EDIT_LOCATION)) {
                mAllowAddEdit = getArguments().getBoolean(ARG_KEY_ALLOW_ADD_EDIT_LOCATION);
            } else {
                mAllowAddEdit = true;
            }

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Click positions count header rows, so they are shifted before being mapped
                    // through getPositions() to a cursor row.
                    position -= mListView.getHeaderViewsCount();

                    LocationRecord r = mAdapter.getItem(mAdapter.getPositions()[position]);
                    Integer rowId = r.rowId;

                    // In selection mode a tap toggles the row, and rows with canEdit false are
                    // ignored. An emptied selection ends the mode; otherwise invalidate() reruns
                    // onPrepareActionMode so the edit item tracks the count.
                    if (mActionMode != null) {
                        if (!r.canEdit) return;
                        if (mSelectedIds.contains(rowId)) {
                            mSelectedIds.remove(rowId);
                        } else {
                            mSelectedIds.add(rowId);
                        }
                        if (mSelectedIds.size() == 0) {
                            mActionMode.finish();
                        } else {
                            mActionMode.invalidate();
                        }
                        // Redraws the rows so the selection overlay updates.
                        mAdapter.notifyDataSetInvalidated();
                    } else {
                        // remember position
                        presenter.savePosition(activity, position);
                        // With a listener target, the record goes back to it, and an automatic row
                        // is replaced first by a fresh record from getModule().newLocation().
                        // Without one, the row becomes the module's current location.
                        if (getTargetFragment() != null && getTargetFragment() instanceof OnLocationSelectedListener) {
                            if (r.isAuto) {
                                r = getModule().newLocation();
                            }
                            ((OnLocationSelectedListener) getTargetFragment()).onLocationSelected(r);
                        } else {
                            getModule().setLocationId(rowId);
                        }

                        navigateBack();
                    }
                }
            });

            if (mAllowAddEdit) {
                mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                        position -= mListView.getHeaderViewsCount();
                        // A long press on a header row does nothing.
                        if (position < 0) return false;

                        if (mActionMode != null) {
                            return false;
                        } else if (!mAdapter.getItem(mAdapter.getPositions()[position]).canEdit) {
                            return false;

                        } else {

                            // Starts a new selection holding just this row. startSupportActionMode
                            // then calls onCreateActionMode, which shows the edit/delete menu.
                            mSelectedIds = new ArrayList<>();
                            mSelectedIds.add(mAdapter.getItem(mAdapter.getPositions()[position]).rowId);
                            mAdapter.notifyDataSetInvalidated();
                            mActionMode = activity.startSupportActionMode(actionModeCallback);
                            return true;
                        }

                    }
                });

            }

            // Binds the cursor's name column to the row's text view. The handle id tells the
            // adapter which view starts a drag.
            String[] fromArray = new String[]{"name"};
            int[] toArray = new int[]{R.id.siddurlib_textView1};
            mAdapter = new LocationAdapter(activity, R.layout.item_drag_list_location, null, fromArray, toArray, R.id.siddurlib_handle);

            mListView.setDragNDropAdapter(mAdapter);
            mListView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
                @Override
                public void onItemMoved(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
                    // Redraws during the drag; the order is written only on drop.
                    mAdapter.notifyDataSetInvalidated();
                }

                @Override
                public void onItemDragStarted(DragNDropListView parent, View view, int position, long id) {

                }

                @Override
                public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {

                    // Each displayed index i becomes the sort_order of the row at cursor position
                    // oldPositions[i], all in one UPDATE with a CASE per row. Rows with ids 7, 3
                    // and 9 shown in that order give UPDATE rb_location SET sort_order = CASE WHEN
                    // _id=7 THEN 0 WHEN _id=3 THEN 1 WHEN _id=9 THEN 2 END.
                    int[] oldPositions = mAdapter.getPositions();

                    String sql = "UPDATE rb_location SET sort_order = CASE ";
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        int pos = oldPositions[i];
                        LocationRecord entry = mAdapter.getItem(pos);
                        entry.sortOrder = i;
                        sql += String.format(Locale.US, "WHEN _id=%d THEN %d ", entry.rowId, entry.sortOrder);
                    }
                    sql += "END";

                    // Runs through the raw SQL URI, then announces the change on the rb_location
                    // URI so observers reload.
                    activity.getContentResolver().query(DB_SiddurLib.getInstance().getRawSqlUri(), null, sql, null, null);
                    activity.getContentResolver().notifyChange(DbUris.rb_location.getUri(), null);

                }
            });
        }

        // The progress bar shows until onResult delivers the cursor.
        mListView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mNoResultsView.setVisibility(View.GONE);

        Bundle args = new Bundle();
        // The include-automatic argument goes to the loader under the loader's own key.
        args.putBoolean("ARG_KEY_INCLUDE_AUTO", getArguments().getBoolean(ARG_KEY_INCLUDE_AUTOMATIC));

        // This fragment is the callback, so results arrive in onResult and resets in
        // onLoaderReset.
        presenter.load(this, args, this);

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, rootContainer, false);
    }

    @Override
    public void onResult(Loader<Cursor> loader, Cursor cursor) {

        mListView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mNoResultsView.setVisibility(View.GONE);
        // swapCursor replaces the adapter's data; onLoaderReset swaps in null to drop it.
        mAdapter.swapCursor(cursor);
        mListView.setFastScrollEnabled(true);

    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.locations);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mAllowAddEdit) {
            inflater.inflate(R.menu.menu_with_add, menu);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            transitionForwardToClass(FindLocationFragment.class, null);
            return true;
        } else {
        return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setTargetFragment (Fragment fragment, int requestCode){
        // A null fragment also fails instanceof, so clearing the target throws as well.
        if (!(fragment instanceof OnLocationSelectedListener)) {
            throw new IllegalArgumentException("Must implement listener interface");
        }
        super.setTargetFragment(fragment, requestCode);

    }

    @NonNull
    @Override
    public String getTrackingName() {
        return "SiddurLib - Locations";
    }


    /**
     * Implemented by target fragments that want the picked record handed to them instead of set on
     * the module.
     */
    public interface OnLocationSelectedListener {
        void onLocationSelected(LocationRecord result);
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Edit is visible only with exactly one selected row (see onPrepareActionMode), so the
            // first selected id is the one to edit. The loop scans rows in cursor order for its
            // record.
            if (item.getItemId() == R.id.menu_edit) {

                LocationRecord r = null;
                int selectedId = mSelectedIds.get(0);

                for (int i=0; i<mAdapter.getCount(); i++) {
                    r = mAdapter.getItem(i);
                    if (r.rowId.equals(selectedId)) break;
                }

                if (r != null) {
                    Bundle args = new Bundle();
                    args.putBundle("loc", r.toBundle());
                    transitionForwardToClass(EditLocationFragment.class, args);
                }
                mode.finish();
                return true;

            } else if (item.getItemId() == R.id.menu_delete) {


                // Deletion is a soft delete. Each selected record is flagged isDeleted, stamped
                // and saved back through ModelStore rather than removed.
                for (int i=0; i<mAdapter.getCount(); i++) {
                    LocationRecord rec = mAdapter.getItem(i);
                    if (mSelectedIds.contains(rec.rowId)) {

                        // mark as deleted
                        rec.isDeleted = true;
                        rec.dateModified = DateFormats.dateTime.format(new Date());
                        new ModelStore(DbUris.rb_location.getUri()).save(activity, rec);

                    }
                }
                // Resets the module's current location id to 0 after a delete.
                getModule().setLocationId(0);
                mode.finish();
                return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_edit_delete, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the mode ends, including after edit, delete or back. It clears the
            // selection and redraws, and nulling mActionMode returns taps to normal picking.
            mSelectedIds = new ArrayList<>();
            mAdapter.notifyDataSetInvalidated();
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            MenuItem edit = menu.findItem(R.id.menu_edit);

            // Edit is shown only when exactly one row is selected.
            if (mSelectedIds.size() == 1) {
                edit.setVisible(true);
            } else {
                edit.setVisible(false);
            }

            return true;
        }
    };

    /**
     * Reads records straight from the cursor. Callers pass cursor positions, so display positions
     * must go through getPositions() first.
     */
    private class LocationAdapter extends DragCursorAdapter {

        public LocationAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int dragHandleId) {
            super(context, layout, c, from, to, dragHandleId);
        }

        @Override
        public LocationRecord getItem(int position) {
            // Moves the shared cursor, so each call changes its position, and the record is built
            // from the row it lands on.
            mCursor.moveToPosition(position);
            return BaseModel.fromCursor(LocationRecord.class, mCursor);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView != null && convertView.getVisibility() == View.INVISIBLE) {
                ErrorLogger.log("invisible: " + position);
            }

            View v = super.getView(position, convertView, parent);
            TextView text = v.findViewById(R.id.siddurlib_textView1);
            ImageView icon = v.findViewById(R.id.siddurlib_iv_icon);
            ImageView dragHandle = v.findViewById(R.id.siddurlib_handle);

            // Maps the display position to its cursor row before reading the record.
            int[] positions = getPositions();
            LocationRecord r = getItem(positions[position]);
            // Automatic rows show a fixed label in place of the bound name, plus an icon tinted to
            // the text color.
            if (r.isAuto) {
                text.setText(R.string.automatic);
                icon.setVisibility(View.VISIBLE);
                DialogUtils.tint(activity, icon, text.getCurrentTextColor());
            } else {
                icon.setVisibility(View.GONE);
            }

            // The overlay marks rows whose id is in mSelectedIds. It is set in both directions
            // because row views are recycled.
            if (mSelectedIds.contains(getItem(positions[position]).rowId)) {
                v.findViewById(R.id.siddurlib_iv_selectedOverlay).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.siddurlib_iv_selectedOverlay).setVisibility(View.GONE);
            }

            // The drag handle is tinted to match the row's text color.
            DialogUtils.tint(activity, dragHandle, text.getCurrentTextColor());

            return v;
        }
    }
}
