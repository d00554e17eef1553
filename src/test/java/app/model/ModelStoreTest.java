/*
 * Runs ModelStore against the siddur content provider under Robolectric. A first save inserts a
 * row and gives the model an id, and a second save of the same model updates that row. A keyed
 * save that falls back to an insert and fails leaves the id unchanged. readAll reads every
 * misheberach row through BaseModel.listFromCursor. The last test checks that CursorReader returns
 * the given default for a null column.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.siddurlib.model.Misheberach;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {
    private List<Misheberach> readAll(Context context) {
        // Sorting by _id keeps the rows in a fixed order for the assertions.
        Cursor cursor = context.getContentResolver().query(DbUris.misheberach.getUri(), null, null, null, "_id");
        List<Misheberach> list = BaseModel.listFromCursor(Misheberach.class, cursor);
        cursor.close();
        return list;
    }

    @Test
    public void savesAModelIntoTheSiddurDatabaseAndReadsItBack() {
        Context context = RuntimeEnvironment.getApplication();
        // a device creates the provider on start; Robolectric does it on first use
        Robolectric.setupContentProvider(DB_SiddurLib.class);
        ModelStore store = new ModelStore(DbUris.misheberach.getUri());

        Misheberach name = new Misheberach();
        name.firstName = "Moshe";
        name.motherName = "Sarah";
        name.gender = "M";
        store.save(context, name);
        assertNotNull(name.getId());

        // The second save carries the id set by the first, so it must update that row rather than
        // add one; the single row checked below proves it.
        name.firstName = "Moshe Chaim";
        name.gender = "F";
        store.save(context, name);

        List<Misheberach> rows = readAll(context);
        assertEquals(1, rows.size());
        // The row read back must keep the id the first save assigned.
        assertEquals(name.getId(), rows.get(0).localId);
        assertEquals("Moshe Chaim", rows.get(0).firstName);
        assertEquals("Sarah", rows.get(0).motherName);
        assertEquals("F", rows.get(0).gender);
    }

    @Test
    public void aFailedInsertLeavesTheIdAsItWas() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DB_SiddurLib.class);
        ModelStore store = new ModelStore(DbUris.misheberach.getUri());
        Misheberach name = new Misheberach();
        name.firstName = "Moshe";
        store.save(context, name);
        Integer id = name.getId();

        // no row has this GUID, so the store inserts: the row's _id is taken already
        store.saveWithKey(context, name, "GUID", "no-such-guid");

        assertEquals(id, name.getId());
        assertEquals(1, readAll(context).size());
    }

    @Test
    public void aNullColumnReadsAsMissing() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"elevation"});
        cursor.addRow(new Object[]{null});
        cursor.moveToFirst();

        // The stored value is null, so 5.0 can come only from the default; the delta of 0 makes
        // the comparison exact.
        assertEquals(5.0, new CursorReader(cursor, null).getDouble("elevation", 5.0), 0);
    }
}
