/*
 * Checks that opening a database whose version has no migration script throws SQLException and
 * leaves the version stored in the file at 0, so a failed upgrade is not recorded as done.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {
    @Test
    public void aMissingMigrationFailsTheOpenAndKeepsTheVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // the assets hold siddurlib_1.sql to siddurlib_3.sql only
        DatabaseOpenHelper helper = new DatabaseOpenHelper(context, "migrations.db", "siddurlib", 4);

        assertThrows(SQLException.class, helper::getWritableDatabase);

        // Opened read-only straight from the file, without the helper, to see which version was
        // committed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("migrations.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, db.getVersion());
        db.close();
    }
}
