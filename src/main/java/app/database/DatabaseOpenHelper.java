package app.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.CursorUtils;
import app.util.ErrorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Takes care of opening and creating the database, running the
 * numbered SQL files from assets as migrations
 */
class DatabaseOpenHelper extends SQLiteOpenHelper {
    private final String dbNamePrefix;
    private final int version;
    private Context context;

    /*
     * (application context)
     * (database filename)
     * (database description)
     * (database version)
     *
     * create an instance of the database open helper
     */
    DatabaseOpenHelper(Context context, String filename, String description, int version) {
        super(context, filename, null, version);

        this.dbNamePrefix = description;
        this.version = version;
        this.context = context;
    }

    /*
     * (context)
     * (sqlite database connection)
     * (name of sql file to execute)
     *
     * opens the sql file and executes it on the database; a missing file or a failed
     * statement is thrown, so SQLiteOpenHelper rolls the migration back and keeps the version
     */
    private void executeSqlFile(Context context, SQLiteDatabase db, String filename) {
        ErrorLogger.debug("RbDbSQLiteOpenHelper", "Executing SQL file: " + filename);

        BufferedReader reader = null;

        try {
            InputStream inputStream = context.getAssets().open(filename);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;

            while ((line = reader.readLine()) != null) {
                boolean executeLine = true;

                try {
                    while (!line.trim().endsWith(";")) {
                        if (line.contains("--")) {
                            // drop the comment, keeping the statement before it
                            line = line.substring(0, line.indexOf("--")).trim();

                            if (line.endsWith(";")) {
                                break;
                            }
                        }

                        String nextLine = reader.readLine();

                        if (nextLine == null) {
                            // blank or comment lines after the last statement hold nothing to run
                            executeLine = !line.trim().isEmpty();
                            break;
                        }

                        line = line + " " + nextLine;
                    }

                    if (executeLine) {
                        ErrorLogger.debug("RbDbSQLiteOpenHelper", "Executing SQL: " + line);

                        db.execSQL(line);
                    }
                } catch(SQLException e) {
                    e.printStackTrace();

                    ErrorLogger.error("RbDbSQLiteOpenHelper", "SQLException", e);

                    throw e;
                }
            }
        } catch (IOException e) {
            ErrorLogger.error("RbDbSQLiteOpenHelper", "IOException", e);

            e.printStackTrace();

            throw new SQLException("Could not read " + filename, e);
        } finally {
            CursorUtils.closeQuietly(reader);
        }
    }

    /*
     * (writable instance to the databse)
     * (the current version of the database)
     *
     * Called recursively until the database version matches the correct version
     */
    private void runMigrations(SQLiteDatabase db, int targetVersion) {
        String filename = "sql/" + dbNamePrefix + "_" + Integer.toString(targetVersion) + ".sql";

        executeSqlFile(context, db, filename);

        // check if we should continue to run more migrations
        if(targetVersion < version){
            // start next migration
            runMigrations(db, targetVersion + 1);
        }
    }

    /*
     * (writable instance to the databse)
     *
     * Create the the database version 1 and run migrations if needed
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        runMigrations(db, 1);
    }

    /*
     * (writable instance to the databse)
     * (the current version number)
     * (the future version number)
     *
     * Run database migrations
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        runMigrations(db, oldVersion + 1);
    }

    /**
     * Opens the database through an AssetDatabaseContext, which copies
     * the database file from assets first if it doesn't exist
     **/
    DatabaseOpenHelper(Context context, String filename, String description, int version,
                       String assetName, int assetVersion) {
        super(
            new AssetDatabaseContext(context, assetName, assetVersion),
            filename,
            null,
            version);
        this.dbNamePrefix = description;
        this.version = version;
        this.context = context;
    }
}
