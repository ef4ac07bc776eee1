/*
 * Keeps a queue of GET/POST requests waiting to be synced in its own database file,
 * database_sync_data, whose name does not include a user name, unlike DbHelper's. open() builds
 * the nested DbHelper and must run before the other methods, which read or write table_sync_data
 * through readDatabase and writeDatabase. Rows are added with a sync status and read back in
 * creation order while that status is 0. They are then updated or deleted by their uid.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.util.Utils;

/**
 * Database helper class to handle a separate database for offline GET/POST requests sync data
 *
 */

public class SyncDataDatabaseHelper {
    /**
     * INTEGER PRIMARY KEY, so SQLite assigns it when createEntrySyncUrl leaves it out; the update
     * and delete methods find rows by it.
     */
    public static final String KEY_ID = "uid";
    public static final String KEY_METHOD = "method";
    public static final String KEY_SYNC_STATUS = "sync_status";   // To store sync status of the row
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_JSONDATA = "jsondata";
    public static final String KEY_URL = "url";
    public static final String KEY_UPDATED_AT = "updated_at";
    private static final String DATABASE_SYNC_DATA = "database_sync_data";
    private static final String TABLE_SYNC_DATA = "table_sync_data";
    private SQLiteDatabase writeDatabase;


    private SQLiteDatabase readDatabase;
    private DbHelper ourHelper;

    private final Context ourContext;


    public SyncDataDatabaseHelper(Context c) {

        ourContext = c;
    }

    /**
     * Open SQLiteDatabases
     * @return this helper
     * @throws SQLException
     */
    public SyncDataDatabaseHelper open() throws SQLException {
        ourHelper = new DbHelper(ourContext);
        writeDatabase = ourHelper.getWritableDatabase();
        readDatabase = ourHelper.getReadableDatabase();
        return this;
    }

    /**
     * Close Databases after operations
     */
    public void close() {
        // Closing the SQLiteOpenHelper closes the database it opened, which both database fields
        // came from.
        ourHelper.close();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Store GET/POST urls which are not synced yet

    public long createEntrySyncUrl(String url, String method, String jsonData, long cTime, long uTime, int syncStatus) {
        // The times are stored exactly as given; updateEntrySyncUrl later writes updated_at in
        // epoch seconds.
        ContentValues newTaskValues = new ContentValues();

        newTaskValues.put(KEY_URL, url);
        newTaskValues.put(KEY_METHOD, method);
        newTaskValues.put(KEY_JSONDATA, jsonData);
        newTaskValues.put(KEY_CREATED_AT, cTime);
        newTaskValues.put(KEY_UPDATED_AT, uTime);
        newTaskValues.put(KEY_SYNC_STATUS, syncStatus);
        // Returns the new row id, or -1 when the insert fails.
        return writeDatabase.insert(TABLE_SYNC_DATA, null, newTaskValues);
    }


    public long getNumberOfSyncEntries() {
        String[] dataColumnsRead = {
                KEY_ID,
        };

        // Counts every row whatever its sync status by reading the uid of each one.
        Cursor c = readDatabase.query(TABLE_SYNC_DATA, dataColumnsRead, null, null, null, null, null);
        try {
            if (c != null && c.getCount() > 0) {
                return c.getCount();
            }
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    public long updateEntrySyncUrl(long id, int syncStatus) {
        // Epoch seconds, not milliseconds: 5123 ms becomes 5.
        long currentTime = System.currentTimeMillis() / 1000;
        ContentValues newTaskValues = new ContentValues();
        newTaskValues.put(KEY_UPDATED_AT, currentTime);
        newTaskValues.put(KEY_SYNC_STATUS, syncStatus);
        return writeDatabase.update(TABLE_SYNC_DATA, newTaskValues, KEY_ID + "=" + id, null);
    }

    public long deleteEntrySyncUrl(long id) {
        return writeDatabase.delete(TABLE_SYNC_DATA, KEY_ID + "=" + id, null);
    }

    public ArrayList<SyncDataModel> getUnsyncedUrls() {
        ArrayList<SyncDataModel> syncDataList = new ArrayList<>();
        String[] dataColumnsRead = {
                KEY_ID,
                KEY_URL,
                KEY_METHOD,
                KEY_JSONDATA,
                KEY_CREATED_AT,
                KEY_UPDATED_AT,
                KEY_SYNC_STATUS
        };

        String sortOrder = KEY_CREATED_AT + " ASC";

        // Only rows with status 0 are returned, oldest created_at first. Any other status written
        // by updateEntrySyncUrl drops a row out of this list.
        Cursor c = readDatabase.query(TABLE_SYNC_DATA, dataColumnsRead, KEY_SYNC_STATUS + "=" + 0, null, null, null, sortOrder);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {

                // Columns are read by position, so these indexes must follow the order of
                // dataColumnsRead.
                int id = c.getInt(0);
                String url = c.getString(1);
                String method = c.getString(2);
                String jsonData = c.getString(3);
                long createdDate = c.getLong(4);
                long modDate = c.getLong(5);
                int status = c.getInt(6);

                SyncDataModel syncData = new SyncDataModel();
                syncData.setId(id);
                syncData.setUrl(url);
                syncData.setMethod(method);
                syncData.setJsonData(jsonData);
                syncData.setCreated_at(createdDate);
                syncData.setUpdated_at(modDate);
                syncData.setStatus(status);

                syncDataList.add(syncData);

                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return syncDataList;
    }


    /// Databasehelper class to handle create or upgrade easily
    private static class DbHelper extends SQLiteOpenHelper {

        /**
         * Inside this class the name DbHelper means this nested helper, not the package's per-user
         * DbHelper. The version is the app version code, so each higher code calls onUpgrade,
         * which does nothing and leaves the table as it was created.
         */
        public DbHelper(Context context) {
            super(context, DATABASE_SYNC_DATA, null, Utils.getVersionCode(context));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A plain CREATE TABLE is enough because onCreate runs only when the database file is
            // new.
            String CREATE_SYNC_URL_TABLE = "CREATE TABLE " + TABLE_SYNC_DATA
                    + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                    + KEY_URL + " VARCHAR(4096), "
                    + KEY_METHOD + " VARCHAR(256), "
                    + KEY_JSONDATA + " TEXT, "
                    + KEY_CREATED_AT + " BIGINT,  "
                    + KEY_UPDATED_AT + " BIGINT, "
                    + KEY_SYNC_STATUS + " INT"
                    + ");";
            db.execSQL(CREATE_SYNC_URL_TABLE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
