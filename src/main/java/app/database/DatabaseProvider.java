/*
 * Serves SQLite tables through the ContentProvider interface. A subclass must call init before
 * onCreate and before addUrisFromEnum, since both throw otherwise. Each enum constant added
 * becomes a table name and an uppercased URI path, and its matcher code is its index in tables.
 * query, insert, update and delete turn the URI into a table name through that index and run on a
 * writable database that getDatabase opens lazily through DatabaseOpenHelper; writes notify
 * observers of the URI. Raw SQL arrives either through the RAW_QUERY and RAW_SQL URIs in query, or
 * through call, which also drives transactions and closing.
 */
package app.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.util.ErrorLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

public abstract class DatabaseProvider extends ContentProvider {
    /**
     * Method names accepted by call; each is mapped to the matching code below before dispatch,
     * and any other name maps to -1 and does nothing.
     */
    private static final String METHOD_RAW_SQL = "METHOD_RAW_SQL";
    private static final String METHOD_TRANS_BEGIN = "METHOD_TRANS_BEGIN";
    private static final String METHOD_TRANS_SUCCESS = "METHOD_TRANS_SUCCESS";
    private static final String METHOD_TRANS_FINISH = "METHOD_TRANS_FINISH";
    private static final String METHOD_CLOSE = "METHOD_CLOSE";

    private static final int METHOD_CODE_RAW_SQL = 0;
    private static final int METHOD_CODE_TRANS_BEGIN = 1;
    private static final int METHOD_CODE_TRANS_SUCCESS = 2;
    private static final int METHOD_CODE_TRANS_FINISH = 3;
    private static final int METHOD_CODE_CLOSE = 4;

    /**
     * Table names in registration order; a name's index is also its UriMatcher code, which is how
     * getTableName resolves a match.
     */
    private final ArrayList<String> tables = new ArrayList<>();
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Held weakly, so once the connection has been cleared getDatabase opens it again through the
     * helper.
     */
    private WeakReference<SQLiteDatabase> dbRef;

    private Uri rawQueryUri;
    private Uri rawSqlUri;
    private Uri contentUri;

    /**
     * debugMode turns the main-thread warning into an exception; customOpen selects the helper
     * that copies the database from assets.
     */
    private boolean  initialized, debugMode, customOpen;
    /**
     * init appends the database name, so init with "notes" gives "RbDb_notes".
     */
    private String tag = "RbDb";
    private String authority, dbName, dbFileName, assetName;
    private int dbVersion, assetVersion;
    private DatabaseOpenHelper helper;

    /**
     * Runs only at log level 2 or above. Only query passes SQL text here (its sortOrder), so a
     * sort order containing "LIMIT 1" skips the check; every other caller passes null and is
     * always checked.
     */
    private void checkMainThread(String sql) {
        if (ErrorLogger.getLogLevel() >= 2) {
            // single-row queries are allowed on the main thread
            if (sql != null && sql.contains("LIMIT 1")) {
                return;
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                ErrorLogger.warn(tag, "DB ON MAIN THREAD");

                if (debugMode) throw new IllegalStateException("DB ON MAIN THREAD");
            }
        }
    }

    /**
     * Each close is wrapped on its own so a failure in the first still lets the second run;
     * clearing both fields makes the next getDatabase build a new helper and reopen.
     */
    private void closeDatabase() {
        try {
            if (helper != null) {
                helper.close();
            }
        } catch (Exception e) {
            // ignored
        }

        try {
            if (dbRef != null && dbRef.get() != null) {
                dbRef.get().close();
            }
        } catch (Exception e) {
            // ignored
        }

        helper = null;
        dbRef = null;
    }

    /**
     * The c.getCount() in the verbose log forces the cursor to run the query at once. Errors are
     * reported with the SQL and arguments, then rethrown to the caller.
     */
    private Cursor doRawQuery(String sql, String[] selectionArgs) {
        Cursor c;

        try {
            c = getDatabase().rawQuery(sql, selectionArgs);

            if (ErrorLogger.getLogLevel() >= 5) {
                ErrorLogger.verbose(tag, "RAW QUERY: sql=" + sql + "; selectionArgs=" + Arrays.toString(selectionArgs) + "; rows=" + c.getCount() + ";");
            }
        } catch (Exception e) {
            ErrorLogger.reportException(tag, "Exception in doRawQuery: sql=" + sql + "; selectionArgs=" + Arrays.toString(selectionArgs) + ";",  e, true);

            throw e;
        }

        return c;
    }

    /**
     * Executes a statement that returns no rows; like doRawQuery it reports a failure and then
     * rethrows it.
     */
    private void doRawSql(String sql) {
        try {
            if (ErrorLogger.getLogLevel() >= 5) {
                ErrorLogger.verbose(tag, "RAW SQL: sql= " + sql);
            }

            getDatabase().execSQL(sql);
        } catch (Exception e) {
            ErrorLogger.reportException(tag, "Exception in doRawSql: sql=" + sql + ";", e,true);

            throw e;
        }
    }

    /**
     * On a new helper, getWritableDatabase creates or upgrades the file, which runs
     * DatabaseOpenHelper's numbered SQL migrations before the first data call proceeds.
     */
    private SQLiteDatabase getDatabase() {
        SQLiteDatabase db = dbRef != null ? dbRef.get() : null;

        if (db == null) {
            if (helper == null) {
                helper = createHelper();
            }

            db = helper.getWritableDatabase();

            dbRef = new WeakReference<>(db);
        }

        return db;
    }

    /**
     * With customOpen the helper opens through AssetDatabaseContext, which copies assetName to the
     * database path when no file exists there yet; otherwise the schema comes only from the
     * numbered SQL files.
     */
    private DatabaseOpenHelper createHelper() {
        if (customOpen) {
            return new DatabaseOpenHelper(getContext(), dbFileName, dbName, dbVersion, assetName, assetVersion);
        }

        return new DatabaseOpenHelper(getContext(), dbFileName, dbName, dbVersion);
    }

    /**
     * Failures here are only logged, so a change that was already written still returns its
     * result.
     */
    private void notifyChange(Uri uri) {
        try {
            if (getContext() == null || getContext().getContentResolver() == null) {
                return;
            }

            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * UriMatcher.NO_MATCH (-1) and codes past the end both raise IllegalArgumentException, so
     * every CRUD method rejects an unregistered URI.
     */
    private String getTableName(int match) {
        if (match < 0 || match >= tables.size()) {
            throw new IllegalArgumentException("Unknown URI" + match);
        }

        return tables.get(match);
    }

    /**
     * Needs init because the matcher uses authority. Codes continue from the current list size, so
     * several enums can be added: with an empty list, an enum {NOTES, TAGS} gets codes 0 and 1 and
     * paths "NOTES" and "TAGS", while the stored table name keeps the constant's own case.
     */
    public <T extends Enum<T>> void addUrisFromEnum(Class<T> clazz) {
        if (!initialized) {
            throw new IllegalStateException("Init must be called before addUrisFromEnum");
        }

        for(T el: EnumSet.allOf(clazz)) {
            int i = tables.size();
            tables.add(el.name());
            uriMatcher.addURI(authority, el.name().toUpperCase(Locale.ENGLISH), i);
        }
    }

    /**
     * Always returns null. An empty method returns before logging, and unknown names lead to no
     * action. The transaction codes act on the shared connection, so a client sends TRANS_BEGIN,
     * then TRANS_SUCCESS if its work succeeded, then TRANS_FINISH; CLOSE drops both the connection
     * and the helper.
     */
    @Override
    public Bundle call(final @NonNull String method, String arg, Bundle extras) {

        checkMainThread(null);

        int methodCode;

        if (TextUtils.isEmpty(method)) {
            return null;
        }

        ErrorLogger.verbose(tag, "Call: " + method + " arg: " + arg);

        switch (method) {
            case METHOD_CLOSE:
                methodCode = METHOD_CODE_CLOSE;
                break;
            case METHOD_RAW_SQL:
                methodCode = METHOD_CODE_RAW_SQL;
                break;
            case METHOD_TRANS_BEGIN:
                methodCode = METHOD_CODE_TRANS_BEGIN;
                break;
            case METHOD_TRANS_SUCCESS:
                methodCode = METHOD_CODE_TRANS_SUCCESS;
                break;
            case METHOD_TRANS_FINISH:
                methodCode = METHOD_CODE_TRANS_FINISH;
                break;
            default:
                methodCode = -1;
                break;
        }

        switch (methodCode) {
            case METHOD_CODE_RAW_SQL:
                doRawSql(arg);
                break;
            case METHOD_CODE_TRANS_BEGIN:
                getDatabase().beginTransaction();
                break;
            case METHOD_CODE_TRANS_SUCCESS:
                getDatabase().setTransactionSuccessful();
                break;
            case METHOD_CODE_TRANS_FINISH:
                getDatabase().endTransaction();
                break;
            case METHOD_CODE_CLOSE:
                closeDatabase();
        }

        return null;
    }

    /**
     * Returns the count from SQLiteDatabase.delete and notifies observers of the URI even when no
     * row was deleted.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        checkMainThread(null);

        int match = uriMatcher.match(uri);

        SQLiteDatabase db = getDatabase();

        String tbl = getTableName(match);

        int rowsDeleted = db.delete(tbl, selection, selectionArgs);

        if (ErrorLogger.getLogLevel() >= 5) {
            ErrorLogger.verbose(tag, "DELETE: tbl=" + tbl + " selection=" + selection + " selectionArgs=" + Arrays.toString(selectionArgs) + " rowsDeleted=" + rowsDeleted);
        }

        notifyChange(uri);

        return rowsDeleted;
    }

    public void init(String authority, String database, int version, boolean debugMode) {
        if (TextUtils.isEmpty(authority) || TextUtils.isEmpty(database) || version < 1) {
            throw new IllegalArgumentException();
        }

        tag += "_" + database;
        this.authority = authority;
        this.dbName = database;
        this.dbVersion = version;
        this.debugMode = debugMode;
        this.dbFileName = database + ".db";
        this.contentUri = Uri.parse("content://" + authority);
        this.rawQueryUri = Uri.parse("content://" + authority + "/RAW_QUERY");
        this.rawSqlUri = Uri.parse("content://" + authority + "/RAW_SQL");
        this.initialized = true;
    }

    /**
     * insertOrThrow turns a failed insert into an exception, so failure is caught here instead of
     * arriving as a row id.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        checkMainThread(null);

        int match = uriMatcher.match(uri);

        long id = 0;

        SQLiteDatabase db = getDatabase();

        String tbl = getTableName(match);

        try {
            id = db.insertOrThrow(tbl, null, values);
        }
        catch (SQLException ex) {
            ex.printStackTrace();

            // no row was added: no change to notify, and null tells the caller
            return null;
        }

        if (ErrorLogger.getLogLevel() >= 5) {
            ErrorLogger.verbose(tag, "INSERT: tbl=" + tbl + " id=" + id);
        }

        notifyChange(uri);

        return Uri.parse(uri.toString() + "/" + id);
    }

    public Uri getRawSqlUri() {
        return rawSqlUri;
    }

    /**
     * Uppercases the path the same way addUrisFromEnum does, so getUri("notes") and
     * getUri("NOTES") give the same URI.
     */
    public Uri getUri(String path) {
        return Uri.parse(contentUri + "/" + path.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Only builds the helper; the database itself is opened on the first getDatabase call.
     */
    @Override
    public boolean onCreate() {
        if (!initialized) {
            throw new IllegalStateException("Init must be called before onCreate");
        }

        helper = createHelper();

        return true;
    }

    /**
     * The raw URIs are compared before matching because they are never added to uriMatcher, and
     * only this method handles them.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkMainThread(sortOrder);

        // For RAW_QUERY, selection holds the SQL and selectionArgs its bound values; projection
        // and sortOrder must be null.
        if (uri.equals(rawQueryUri)) {
            if (projection != null || sortOrder != null) throw new IllegalArgumentException();

            return doRawQuery(selection, selectionArgs);
        } else if (uri.equals(rawSqlUri)) {
            // RAW_SQL executes selection as a statement with no arguments and returns a null
            // cursor.
            if (projection != null || selectionArgs != null || sortOrder != null) throw new IllegalArgumentException();

            doRawSql(selection);

            return null;
        } else {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

            int match = uriMatcher.match(uri);

            String tbl = getTableName(match);

            queryBuilder.setTables(tbl);

            Cursor c = queryBuilder.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);

            if (ErrorLogger.getLogLevel() >= 5) {
                ErrorLogger.verbose(tag, "QUERY: tbl= " + tbl + " selection=" + selection + " selectionArgs=" + Arrays.toString(selectionArgs) + " projection=" + Arrays.toString(projection) + " sortOrder=" + sortOrder + " rows=" + c.getCount());
            }

            // The notification URI links this cursor to the notifyChange calls that writes make on
            // the same URI.
            if (getContext() != null && getContext().getContentResolver() != null) {
                c.setNotificationUri(getContext().getContentResolver(), uri);
            }

            return c;
        }
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkMainThread(null);

        int match = uriMatcher.match(uri);

        SQLiteDatabase db = getDatabase();

        String tbl = getTableName(match);

        int rowsAffected = 0;

        // With an empty selection the arguments are dropped and every row in the table is updated.
        if (TextUtils.isEmpty(selection)) {
            rowsAffected = db.update(tbl, values, selection, null);
        }
        else {
            rowsAffected = db.update(tbl, values, selection, selectionArgs);
        }

        // Observers are notified before logging and whether or not any row changed.
        notifyChange(uri);

        if (ErrorLogger.getLogLevel() >= 5) {
            ErrorLogger.verbose(tag, "UPDATE: tbl= " + tbl + " selection=" + selection + " selectionArgs=" + Arrays.toString(selectionArgs) + " rowsUpdated=" + rowsAffected);
        }

        return rowsAffected;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }
}
