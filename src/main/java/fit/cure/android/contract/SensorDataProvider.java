/*
 * Serves SensorDataContract's table through a content provider backed by one SQLite database. The
 * open helper is made in onCreate and opens the database file only on the first query or insert.
 * The uri argument is never read, so every uri reaches the same table, and updates and deletes
 * always throw.
 */
package fit.cure.android.contract;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** Keeps the rows of SensorDataContract in one SQLite table. */
public class SensorDataProvider extends ContentProvider {

    private static final String DATABASE_NAME = "sensordata.db";
    private static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file. getReadableDatabase or getWritableDatabase
        // does that, and the first of them creates the table.
        mHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id autoincrements, so rows keep their insert order. Both data columns are NOT
                // NULL, so an insert missing either one fails.
                db.execSQL("CREATE TABLE " + SensorDataContract.TABLE_NAME + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + SensorDataContract.CURTIME + " INTEGER NOT NULL, "
                        + SensorDataContract.NUMBER_EVENTS + " INTEGER NOT NULL)");
            }

            // Runs only when DATABASE_VERSION is raised, and as written it changes nothing.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // projection, selection, selectionArgs and sortOrder pass straight to SQLite, with no
        // grouping or having.
        return mHelper.getReadableDatabase().query(SensorDataContract.TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(SensorDataContract.TABLE_NAME, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(SensorDataContract.BASE_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Readings are not updated");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Readings are not deleted");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
