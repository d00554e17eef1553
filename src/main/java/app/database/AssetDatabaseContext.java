package app.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import app.util.CursorUtils;
import app.util.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class copies a database file from assets to the database path
 * when no database file exists there yet
 */
public class AssetDatabaseContext extends ContextWrapper {
	private final String assetName;

	/*
	 * (asset name)
	 *
	 * Create a new AssetDatabaseContext
	 */
	public AssetDatabaseContext(Context context, String assetName, int version) {
		super(context);

		this.assetName = assetName;
	}

	/*
	 * (source stream)
	 * (destination stream)
	 *
	 * Copies from one stream to the other
	 */
	private void copyStream(InputStream source, OutputStream destination) throws IOException {
		byte[] buffer = new byte[1024];
		int count;

		while ((count = source.read(buffer)) > 0) {
			destination.write(buffer, 0, count);
		}
	}

	/*
	 * (name of database to open)
	 * (mode of database to open)
	 * (factory provider)
	 * (handler for any errors when opening database)
	 *
	 * Helper function that is used by the SQLiteHelper and used by the system when trying
	 * to open a database. We are overriding this to copy the database file from assets to
	 * the new location
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {

		// get the path to the database
		File databaseFile = super.getDatabasePath(name);

		if (!databaseFile.exists()) {
			InputStream input = null;
			OutputStream output = null;

			try {
				// create the directory to the path
				if (!databaseFile.getParentFile().exists()) {
					databaseFile.getParentFile().mkdirs();
				}

				// open the file for reading
				input = getAssets().open(assetName);

				// write to the destination
				output = new FileOutputStream(databaseFile);

				// stream
				copyStream(input, output);

				// done copying
				output.flush();
				output.close();
				input.close();
			} catch (IOException e) {
				ErrorLogger.logException(e);

				// remove a partial copy, so that a later open copies again
				databaseFile.delete();
			} finally {
				CursorUtils.closeQuietly(input);
				CursorUtils.closeQuietly(output);
			}
		}

		return super.openOrCreateDatabase(name, mode, factory);
	}
}
