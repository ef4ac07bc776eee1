/*
 * Uses the per-user database from DbHelper to cache page responses for offline viewing and to hold
 * card interactions made offline until they are synced. open() must run before any other database
 * call, because it creates the DbHelper and sets readDatabase and writeDatabase, which every query
 * and write uses. createEntry trims the page cache to maxCount rows and then inserts or updates a
 * row keyed by url, method and payload; getOfflineEntry reads the compressed data back. Card
 * interaction rows move through status numbers: added on insert, unsynced once their request data
 * is set, then whatever status a caller writes after syncing.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.util.Utils;

/**
 * Database helper for offline POST/GET pages table and offline card interaction table
 *
 */
public class OfflineDbHelper {

    /**
     * Used as the LIMIT of the pruning subquery: with 305 page rows, the 300 most recently
     * modified ids are kept and the other 5 are deleted.
     */
    int maxCount = 300; // Maximum number of cached pages kept for offline viewing
    private static final String OFFLINE_TABLE_NAME = "table_offline";
    private static final String OFFLINE_KEY_URL = "url";
    private static final String OFFLINE_KEY_METHOD = "method";
    private static final String OFFLINE_KEY_PAYLOAD = "payload";
    private static final String OFFLINE_KEY_JSON_DATA = "json_data";
    private static final String OFFLINE_KEY_CREATED_DATE = "created_date";
    private static final String OFFLINE_KEY_MODIFIED_DATE = "modified_date";
    private static final String OFFLINE_KEY_ID = "id";
    private static final String OFFLINE_CARD_INTERACTION_TABLE_NAME = "table_card_interaction_offline_table";
    private static final String OFFLINE_CARD_INTERACTION_KEY_ID = "id";
    private static final String OFFLINE_CARD_INTERACTION_KEY_CARDID = "cardId";
    private static final String OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE = "card_value";
    private static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD = "offline_interaction_method";
    private static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL = "offline_interaction_url";
    private static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA = "offline_interaction_send_data";
    private static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS = "sync_status";
    private static final String OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE = "created_date";
    private static final String OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE = "modified_date";
    /**
     * These status numbers are instance fields with setters. Changing one affects only later
     * writes and queries through this instance, not rows already stored.
     */
    private int syncStatusCardInteractionAdded = 0;// Row inserted but not added to offline actions
    private int syncStatusCardInteractionUnSynced = 1;// Row inserted, offline actions changed but not synced
    private int syncStatusCardInteractionSynced = 2;// Row inserted, offline actions changed and synced
    private DbHelper dbHelper;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;
    private final Context ourContext;


    public OfflineDbHelper(Context c) {
        ourContext = c;
    }

    public int getSyncStatusCardInteractionAdded() {
        return syncStatusCardInteractionAdded;
    }

    public void setSyncStatusCardInteractionAdded(int syncStatusCardInteractionAdded) {
        this.syncStatusCardInteractionAdded = syncStatusCardInteractionAdded;
    }

    public int getSyncStatusCardInteractionUnSynced() {
        return syncStatusCardInteractionUnSynced;
    }

    public void setSyncStatusCardInteractionUnSynced(int syncStatusCardInteractionUnSynced) {
        this.syncStatusCardInteractionUnSynced = syncStatusCardInteractionUnSynced;
    }

    public int getSyncStatusCardInteractionSynced() {
        return syncStatusCardInteractionSynced;
    }

    public void setSyncStatusCardInteractionSynced(int syncStatusCardInteractionSynced) {
        this.syncStatusCardInteractionSynced = syncStatusCardInteractionSynced;
    }

    /**
     * open writableDB and readableDB
     *
     * @return this helper
     * @throws SQLException
     */
    public OfflineDbHelper open() throws SQLException {
        // A new DbHelper is built on each call, so the database file follows whatever user name
        // Utils.getUsername returns at that moment.
        dbHelper = new DbHelper(ourContext);
        writeDatabase = dbHelper.getWritableDatabase();
        readDatabase = dbHelper.getReadableDatabase();
        return this;
    }

    /**
     * Close database objects
     */
    public void close() {
        readDatabase.close();
        writeDatabase.close();
        dbHelper.close();
    }


    /**
     * Insertion or updation of data from WebView Object into offline db
     *
     * @param url
     * @param method
     * @param payload
     * @param jsonData
     * @return inserted row id or number of updated rows, 0 on error
     */
    public long createEntry(String url, String method, String payload, String jsonData) {
        // Any exception thrown inside this block is caught below and turned into a return value of
        // 0.
        try {
            // first delete the oldest entries beyond the limit
            deleteOldLessFrequentOfflineEntries(OFFLINE_TABLE_NAME);
            // Pruning runs before the new row is added, so right after an insert the table can
            // hold maxCount + 1 rows until the next call trims it again.
            long returnVal;
            // check if entry already exists, if does then only update
            if (checkEntryAlreadyExists(OFFLINE_TABLE_NAME, url, method, payload, null) <= 0) {

                // interested columns, but there is no need to insert all
                ContentValues newTaskValues = new ContentValues();
                // The existence check found no row, so a new one is inserted.
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
                newTaskValues.put(OFFLINE_KEY_URL, url);
                newTaskValues.put(OFFLINE_KEY_METHOD, method);
                newTaskValues.put(OFFLINE_KEY_PAYLOAD, payload);
                // The page data goes through Utils.gzip into the BLOB column; getOfflineEntry
                // reverses it with Utils.ungzip.
                newTaskValues.put(OFFLINE_KEY_JSON_DATA, Utils.gzip(jsonData));
                // The yyyy-MM-dd HH:mm:ss format puts larger units first, so sorting these
                // strings, as the pruning query does, gives time order. Both dates come from one
                // Date, so they start out equal.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date now = new Date();
                newTaskValues.put(OFFLINE_KEY_CREATED_DATE, simpleDateFormat.format(now));
                newTaskValues.put(OFFLINE_KEY_MODIFIED_DATE, simpleDateFormat.format(now));
                returnVal = writeDatabase.insert(OFFLINE_TABLE_NAME, null, newTaskValues);
                Log.e("TwigMe", "Offline page row insert id=" + returnVal);
                return returnVal;

            } else {
                // else it does exists, so we just update column apart from values in the method above
                ContentValues newTaskValues = new ContentValues();
                // On an existing row only the data and modified date change. The created date
                // keeps the time of the first insert, and the fresh modified date moves the row to
                // the front of the pruning order.
                newTaskValues.put(OFFLINE_KEY_JSON_DATA, Utils.gzip(jsonData));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date now = new Date();
                newTaskValues.put(OFFLINE_KEY_MODIFIED_DATE, simpleDateFormat.format(now));
                // The where clause mirrors checkEntryAlreadyExists. GET rows match on url and
                // method alone, so every GET row with that url is updated whatever its payload;
                // other methods must also match the payload. COLLATE NOCASE makes every comparison
                // case-insensitive. The return value is the number of rows updated.
                if (method.equalsIgnoreCase("GET")) {
                    returnVal = writeDatabase.update(OFFLINE_TABLE_NAME, newTaskValues,
                            OFFLINE_KEY_URL + "=? COLLATE NOCASE and " + OFFLINE_KEY_METHOD + "=? COLLATE NOCASE", new String[]{url, method});
                } else {
                    returnVal = writeDatabase.update(OFFLINE_TABLE_NAME, newTaskValues,
                            OFFLINE_KEY_URL + "=? COLLATE NOCASE and " + OFFLINE_KEY_METHOD + "=? COLLATE NOCASE and " + OFFLINE_KEY_PAYLOAD + "=? COLLATE NOCASE ",
                            new String[]{url, method, payload});
                }
                Log.e("TwigMe", "Offline page updated rows=" + returnVal);
                return returnVal;
            }
        } catch (Exception e) {
            // A return of 0 here looks the same as an update that matched no rows.
            return 0;
        }
    }


    /**
     * Delete all rows except the maxCount most recently modified ones
     */
    private void deleteOldLessFrequentOfflineEntries(String TABLE_NAME) {
        try {
            String subQuery;
            // The subquery selects the ids of the maxCount rows with the latest modified_date, and
            // every other row is deleted; with 250 rows nothing is removed. It names the columns
            // id and modified_date directly, and both offline tables have them.
            subQuery = "SELECT id FROM " + TABLE_NAME + " order by modified_date desc limit " + maxCount;
            long numberOfDeletedRows = writeDatabase.delete(TABLE_NAME, OFFLINE_KEY_ID + " not in ( " + subQuery + " )", new String[]{});
            Log.e("TwigMe", "Number of deleted entries=" + numberOfDeletedRows + " from table=" + TABLE_NAME);
        } catch (Exception ex) {
            // Errors are printed and not rethrown, so createEntry carries on even when pruning
            // fails.
            ex.printStackTrace();
        }
    }

    /**
     * Count matching rows in the offline pages table (by url, method and, for non-GET, payload)
     * or in the card interaction table (by card id)
     *
     * @return number of matching rows
     */
    public long checkEntryAlreadyExists(String TABLE_NAME, String url, String method, String payload, String cardId) {
        // Stays null for a table name that matches neither branch, and the method then returns 0.
        Cursor mCursor = null;
        if (TABLE_NAME.equals(OFFLINE_TABLE_NAME)) {
            // For GET the payload is not part of the key, so GET rows with the same url and method
            // count as one entry whatever payload they carry.
            if (method.equalsIgnoreCase("GET")) {
                mCursor = readDatabase.rawQuery("select count(*) from " + TABLE_NAME + " where " + OFFLINE_KEY_URL + "=? COLLATE NOCASE and " + OFFLINE_KEY_METHOD + "=? COLLATE NOCASE ", new String[]{url, method});
            } else {
                mCursor = readDatabase.rawQuery("select count(*) from " + TABLE_NAME + " where " + OFFLINE_KEY_URL + "=? COLLATE NOCASE and " + OFFLINE_KEY_METHOD + "=? COLLATE NOCASE and " + OFFLINE_KEY_PAYLOAD + "=? COLLATE NOCASE", new String[]{url, method, payload});
            }
        } else if (TABLE_NAME.equals(OFFLINE_CARD_INTERACTION_TABLE_NAME)) {
            mCursor = readDatabase.rawQuery("select count(*) from " + TABLE_NAME + " where " + OFFLINE_CARD_INTERACTION_KEY_CARDID + "=? COLLATE NOCASE ", new String[]{cardId});
        }
        int numRows = 0;
        if (mCursor != null) {
            // count(*) always returns exactly one row, so column 0 of the first row holds the
            // answer.
            mCursor.moveToFirst();
            numRows = mCursor.getInt(0);
            mCursor.close();
        }
        return numRows;
    }

    /**
     * Returns the cached page data for url and method, also matching the payload when asked
     *
     * @return ungzipped data or null if not found
     */
    public String getOfflineEntry(String url, String method, String payload, boolean matchCondition) {

        if (payload != null)
            payload = Utils.removeNotRequiredFieldFromPayload(payload);

        Cursor mCursor;

        // The payload is compared only when matchCondition is true and a payload is given;
        // otherwise any row with this url and method matches, whatever its payload.
        if (matchCondition && payload != null) {
            mCursor = readDatabase.rawQuery("select * from " + OFFLINE_TABLE_NAME + " where " + OFFLINE_KEY_URL + "=? COLLATE NOCASE and " + OFFLINE_KEY_METHOD + "=? COLLATE NOCASE and " + OFFLINE_KEY_PAYLOAD + "=? COLLATE NOCASE", new String[]{url, method, payload});
        } else {
            mCursor = readDatabase.rawQuery("select * from " + OFFLINE_TABLE_NAME + " where " + OFFLINE_KEY_URL + "=? COLLATE NOCASE and " + OFFLINE_KEY_METHOD + "=?  COLLATE NOCASE", new String[]{url, method});
        }
        try {
            if (mCursor != null && mCursor.getCount() > 0) {
                // When several rows match, only the first one the cursor returns is used.
                mCursor.moveToFirst();
                 byte[] jsonData = mCursor.getBlob(mCursor.getColumnIndex(OFFLINE_KEY_JSON_DATA));
                // Decompresses the BLOB written by createEntry. An exception here is printed, and
                // the method then returns null.
                return  Utils.ungzip(jsonData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally block closes the cursor on every path, including the early return of the
            // data.
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return null;
    }

    /**
     * Inserts a new card interaction row with the card id, the card value, the added status and
     * equal created and modified dates. The url, method and send data columns are left unset here
     * and filled later by setOfflineCardInteractionData. Returns the row id from insert, or 0 if
     * an exception is thrown.
     */
    public long createOfflineCardInteractionEntry(String businessId, String cardId, String ccVal, String interactionUrl,
                                                  String interactionMethod, String data) {
        try {
            // interested columns, but there is no need to insert all
            ContentValues newTaskValues = new ContentValues();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_CARDID, cardId);
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE, ccVal);
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS, syncStatusCardInteractionAdded);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date now = new Date();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE, simpleDateFormat.format(now));
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE, simpleDateFormat.format(now));
            // The insert does not check for an existing row with the same card id;
            // checkEntryAlreadyExists, called with the card interaction table name, counts such
            // rows.
            long returnVal = writeDatabase.insert(OFFLINE_CARD_INTERACTION_TABLE_NAME, null, newTaskValues);
            Log.e("TwigMe", "Offline interaction row insert id=" + returnVal);
            return returnVal;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Changes only the card value and modified date of every row whose card id matches
     * case-insensitively, and returns how many rows changed. Sync status and request data keep
     * their values, and 0 is returned on an exception.
     */
    public long updateOfflineCardInteractionEntry(String businessId, String cardId, String ccVal, String interactionUrl,
                                                  String interactionMethod, String data) {
        try {
            long returnVal;
            // if card is already there, we just update the card value
            ContentValues newTaskValues = new ContentValues();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE, ccVal);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date now = new Date();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE, simpleDateFormat.format(now));
            returnVal = writeDatabase.update(OFFLINE_CARD_INTERACTION_TABLE_NAME, newTaskValues,
                    OFFLINE_CARD_INTERACTION_KEY_CARDID + "=? COLLATE NOCASE ", new String[]{cardId});
            return returnVal;
        } catch (Exception e) {
            return 0;
        }
    }

    public long deleteCardInteractionEntry(long interactionRowId) {
        try {
            // The row id is a long, so concatenating it into the where clause gives a plain
            // number. The result is the count of deleted rows, 0 or 1 because id is the primary
            // key.
            return writeDatabase.delete(OFFLINE_CARD_INTERACTION_TABLE_NAME, OFFLINE_CARD_INTERACTION_KEY_ID + "=" + interactionRowId, new String[]{});
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    // for card interaction offline
    public long setOfflineCardInteractionData(String cardId, String interactionUrl,
                                              String interactionMethod, String data) {
        // Stores the request to replay for a card and sets its status to unsynced, the status
        // getUnSyncDataOfCardInteractionTable selects. Every row whose card id matches
        // case-insensitively is updated. Returns the count of changed rows, or 0 if none matched
        // or an exception was thrown.
        try {
            // if card is already there, we just update the interactions data
            ContentValues newTaskValues = new ContentValues();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL, interactionUrl);
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD, interactionMethod);
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA, data);
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS, syncStatusCardInteractionUnSynced);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date now = new Date();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE, simpleDateFormat.format(now));
            return writeDatabase.update(OFFLINE_CARD_INTERACTION_TABLE_NAME, newTaskValues,
                    OFFLINE_CARD_INTERACTION_KEY_CARDID + "=? COLLATE NOCASE ", new String[]{cardId});
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the sync status of the first row whose card id matches case-insensitively, or -1
     * when no row matches or the query throws.
     */
    public int getSyncStatusOfCardInteractionEntry(String businessId, String cardId) {
        int syncStatus = -1;
        try {
            Cursor mCursor = readDatabase.rawQuery("select * from " + OFFLINE_CARD_INTERACTION_TABLE_NAME + " where " +
                    OFFLINE_CARD_INTERACTION_KEY_CARDID + "=? COLLATE NOCASE ", new String[]{cardId});
            if (mCursor != null && mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                syncStatus = mCursor.getInt(mCursor.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS));
            }
            mCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return syncStatus;
    }

    /**
     * CHECK FOR UN SYNCED THINGS
     */
    public ArrayList<SyncDataModel> getUnSyncDataOfCardInteractionTable() {
        // Builds one SyncDataModel for each card interaction row whose status equals the current
        // unsynced number, oldest first; an empty list means nothing is waiting.
        ArrayList<SyncDataModel> syncDataList = new ArrayList<>();

        String[] dataColumnsRead = {
                OFFLINE_CARD_INTERACTION_KEY_ID,
                OFFLINE_CARD_INTERACTION_KEY_CARDID,
                OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL,
                OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD,
                OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA,
                OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS,
                OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE,
                OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE
        };

        // created_date is yyyy-MM-dd HH:mm:ss text, so an ascending text sort returns rows in the
        // order they were created.
        String sortOrder = OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE + " ASC";

        // The status number comes from getSyncStatusCardInteractionUnSynced, so a value changed
        // through its setter changes which rows are returned.
        Cursor c = readDatabase.query(OFFLINE_CARD_INTERACTION_TABLE_NAME, dataColumnsRead, OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS + "=" + getSyncStatusCardInteractionUnSynced(), null, null, null, sortOrder);
        // Same pattern and default locale as the writes, so parse reads back the text that format
        // produced.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                SyncDataModel syncData;
                int id = c.getInt(c.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_ID));
                String cardId = c.getString(c.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_CARDID));
                String interactionUrl = c.getString(c.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL));
                String interactionMethod = c.getString(c.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD));
                String interactionData = c.getString(c.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA));
                int sync_status = c.getInt(c.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS));
                // The dates are stored as "yyyy-MM-dd HH:mm:ss" text; they are read back as epoch
                // milliseconds.
                long createdDate = simpleDateFormat.parse(c.getString(c.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE)), new ParsePosition(0)).getTime();
                long modDate = simpleDateFormat.parse(c.getString(c.getColumnIndex(OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE)), new ParsePosition(0)).getTime();

                syncData = new SyncDataModel();
                syncData.setId(id);
                syncData.setCardId(cardId);
                syncData.setUrl(interactionUrl);
                syncData.setMethod(interactionMethod);
                syncData.setJsonData(interactionData);
                syncData.setStatus(sync_status);
                syncData.setCreated_at(createdDate);
                syncData.setUpdated_at(modDate);
                syncDataList.add(syncData);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return syncDataList;
    }


    /**
     * Writes any status number, with a fresh modified date, to the row with this primary key.
     * Passing getSyncStatusCardInteractionSynced takes the row out of
     * getUnSyncDataOfCardInteractionTable. Returns the count of changed rows, or 0 on an
     * exception.
     */
    public long setSyncStatusOfOfflineCardInteraction(long id, int syncStatus) {
        try {
            ContentValues newTaskValues = new ContentValues();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS, syncStatus);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date now = new Date();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE, simpleDateFormat.format(now));
            return writeDatabase.update(OFFLINE_CARD_INTERACTION_TABLE_NAME, newTaskValues,
                    OFFLINE_CARD_INTERACTION_KEY_ID + "=" + id, new String[]{});
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Replaces only the stored send data of the row with this id and refreshes its modified date.
     * Unlike setOfflineCardInteractionData, it leaves the sync status unchanged.
     */
    public long setOfflineInteractionSendDataOfOfflineCardInteraction(long id, String interactionData) {
        try {
            ContentValues newTaskValues = new ContentValues();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA, interactionData);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date now = new Date();
            newTaskValues.put(OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE, simpleDateFormat.format(now));
            return writeDatabase.update(OFFLINE_CARD_INTERACTION_TABLE_NAME, newTaskValues,
                    OFFLINE_CARD_INTERACTION_KEY_ID + "=" + id, new String[]{});
        } catch (Exception e) {
            return 0;
        }
    }

}
