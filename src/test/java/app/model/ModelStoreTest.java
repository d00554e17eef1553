package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;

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

        name.firstName = "Moshe Chaim";
        name.gender = "F";
        store.save(context, name);

        List<Misheberach> rows = readAll(context);
        assertEquals(1, rows.size());
        assertEquals(name.getId(), rows.get(0).localId);
        assertEquals("Moshe Chaim", rows.get(0).firstName);
        assertEquals("Sarah", rows.get(0).motherName);
        assertEquals("F", rows.get(0).gender);
    }
}
