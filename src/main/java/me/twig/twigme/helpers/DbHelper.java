/*
 * Defines the schema of a per-user SQLite database holding recent searches, recently visited tags,
 * notifications, cached offline pages and offline card interactions. The public constants name the
 * tables and columns, and OfflineDbHelper repeats several of them as its own private constants, so
 * the two sets must stay in step. SQLiteOpenHelper calls onCreate when the file is new and
 * onUpgrade when the stored version is below the version passed here. onUpgrade works from the old
 * version number: below 55 it adds the card interaction table, and for old versions 19 to 32 a
 * fall-through switch rebuilds or adds the notification and offline page tables.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

/**
 * Creates and upgrades the per-user database tables
 *
 */

public class DbHelper extends SQLiteOpenHelper {

    // Notifications table name
    public static final String NOTIFICATIONS_TABLE_NAME = "table_notifications";
    /**
     * Declared INTEGER PRIMARY KEY, so in SQLite it aliases the rowid and gets a value assigned
     * when an insert leaves it out.
     */
    public static final String NOTIFICATIONS_KEY_ID = "uid";
    public static final String NOTIFICATIONS_KEY_TITLE = "title";
    public static final String NOTIFICATIONS_KEY_MESSAGE = "message";
    public static final String NOTIFICATIONS_KEY_IMAGE_URL = "imgurl";
    public static final String NOTIFICATIONS_KEY_URL = "url";
    public static final String NOTIFICATIONS_KEY_METHOD = "method";
    public static final String NOTIFICATIONS_KEY_JSONDATA = "jsondata";
    public static final String NOTIFICATIONS_KEY_TIMESTAMP = "timestamp";
    /**
     * Created as INT DEFAULT 0, so a notification row inserted without this column starts at 0.
     */
    public static final String NOTIFICATIONS_KEY_READ = "read_flag";
    public static final String NOTIFICATIONS_KEY_BUSINESS_ID = "business_id";
    public static final String NOTIFICATIONS_KEY_CARD_ID = "card_id";
    public static final String NOTIFICATIONS_KEY_CARD_IMG_URL = "card_img_url";
    public static final String NOTIFICATIONS_KEY_INNER_DESCRIPTION = "inner_description";
    public static final String NOTIFICATIONS_KEY_GROUP_TITLE = "groupTitle";
    // Sync data is kept in a separate database, see SyncDataDatabaseHelper
    // Saved Offline webview
    public static final String OFFLINE_TABLE_NAME = "table_offline";
    /**
     * Autoincrement key of the offline page table; the pruning in OfflineDbHelper keeps or deletes
     * rows by this id.
     */
    public static final String OFFLINE_KEY_ID = "id";
    public static final String OFFLINE_KEY_BUSINESS_ID = "business_id";
    public static final String OFFLINE_KEY_URL = "url";
    public static final String OFFLINE_KEY_METHOD = "method";
    public static final String OFFLINE_KEY_PAYLOAD = "payload";
    public static final String OFFLINE_KEY_JSON_DATA = "json_data";
    public static final String OFFLINE_KEY_CREATED_DATE = "created_date";
    /**
     * OfflineDbHelper orders rows by this column when trimming the table to its newest entries. It
     * writes the value as yyyy-MM-dd HH:mm:ss text, so text order matches time order.
     */
    public static final String OFFLINE_KEY_MODIFIED_DATE = "modified_date";
    // Offline card interaction table
    public static final String OFFLINE_CARD_INTERACTION_TABLE_NAME = "table_card_interaction_offline_table";
    public static final String OFFLINE_CARD_INTERACTION_KEY_ID = "id";
    public static final String OFFLINE_CARD_INTERACTION_KEY_BUSINESS_ID = "business_id";
    public static final String OFFLINE_CARD_INTERACTION_KEY_CARDID = "cardId";
    public static final String OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE = "card_value";
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD = "offline_interaction_method";
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL = "offline_interaction_url";
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA = "offline_interaction_send_data";
    /**
     * Starts at 0 for a new row; OfflineDbHelper moves it between its added, unsynced and synced
     * numbers.
     */
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS = "sync_status";
    public static final String OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE = "created_date";
    public static final String OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE = "modified_date";
    /**
     * The query column is the primary key of this table, so each query text can appear in only one
     * row.
     */
    public static final String RECENTLY_SEARCHED_TABLE_NAME = "table_recently_searched_queries";
    public static final String RECENTLY_SEARCHED_QUERY = "query";
    public static final String RECENT_TIME = "time";
    public static final String RECENTLY_VISITED_TABLE_NAME = "table_recently_visited_tags";
    /**
     * Tag ids are the primary key, so each tag has at most one row here, paired with its time.
     */
    public static final String RECENTLY_VISITED_TAG_ID = "tagid";

    /**
     * The file is named from Utils.getUsername plus .db, so each user name gets its own database
     * file. The schema version is Utils.getVersionCode, so an existing file is passed to onUpgrade
     * whenever that code is higher than the stored version.
     */
    public DbHelper(Context context) {
        super(context, Utils.getUsername(context) + ".db", null, Utils.getVersionCode(context));
    }


    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Recent Search Queries table
        // Need query and date time
        String CREATE_CARD_SEARCH_TABLE = "CREATE TABLE IF NOT EXISTS " + RECENTLY_SEARCHED_TABLE_NAME
                + " (" + RECENTLY_SEARCHED_QUERY + " VARCHAR(256) PRIMARY KEY, "
                + RECENT_TIME + " DATETIME " + ");";
        // For saving recently visited tag ids
        String CREATE_TAG_VISIT_TABLE = "CREATE TABLE IF NOT EXISTS " + RECENTLY_VISITED_TABLE_NAME
                + " (" + RECENTLY_VISITED_TAG_ID + " VARCHAR(32) PRIMARY KEY, "
                + RECENT_TIME + " DATETIME " + ");";

        // Same column list as the notifications table rebuilt in onUpgrade for old versions 19 to
        // 28; a column added here has to be added there too.
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS_TABLE_NAME
                + " (" + NOTIFICATIONS_KEY_ID + " INTEGER PRIMARY KEY, " + " "
                + NOTIFICATIONS_KEY_BUSINESS_ID + " TEXT, " + " "
                + NOTIFICATIONS_KEY_CARD_ID + " TEXT, " + " "
                + NOTIFICATIONS_KEY_CARD_IMG_URL + " TEXT, " + " "
                + NOTIFICATIONS_KEY_GROUP_TITLE + " TEXT, " + " "
                + NOTIFICATIONS_KEY_TITLE + " TEXT, " + " "
                + NOTIFICATIONS_KEY_MESSAGE + " TEXT, " + " "
                + NOTIFICATIONS_KEY_INNER_DESCRIPTION + " TEXT, "
                + NOTIFICATIONS_KEY_IMAGE_URL + " TEXT, " + " "
                + NOTIFICATIONS_KEY_URL + " TEXT, " + " "
                + NOTIFICATIONS_KEY_METHOD + " TEXT, " + " "
                + NOTIFICATIONS_KEY_JSONDATA + " TEXT, " + " "
                + NOTIFICATIONS_KEY_TIMESTAMP + " DATETIME, " + " "
                + NOTIFICATIONS_KEY_READ + " INT DEFAULT 0"
                + ");";

        // Offline table to be complete. Can save standard GET and POST request url and
        // data to be sent.
        String CREATE_OFFLINE_TABLE = "CREATE TABLE IF NOT EXISTS " + OFFLINE_TABLE_NAME
                + " (" + OFFLINE_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + " "
                + OFFLINE_KEY_BUSINESS_ID + " TEXT, " + " "
                + OFFLINE_KEY_URL + " TEXT, " + " "
                + OFFLINE_KEY_METHOD + " TEXT, " + " "
                + OFFLINE_KEY_PAYLOAD + " TEXT, " + " "
                + OFFLINE_KEY_JSON_DATA + " BLOB, " + " "
                + OFFLINE_KEY_CREATED_DATE + " DATETIME, " + " "
                + OFFLINE_KEY_MODIFIED_DATE + " DATETIME "
                + ");";

        // Offline card interactions with their sync status
        String CREATE_OFFLINE_CARD_INTERACTION_STORE_TABLE = "CREATE TABLE IF NOT EXISTS " + OFFLINE_CARD_INTERACTION_TABLE_NAME
                + " (" + OFFLINE_CARD_INTERACTION_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_BUSINESS_ID + " TEXT, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_CARDID + " TEXT, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE + " TEXT, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL + " TEXT, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD + " TEXT, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA + " BLOB, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS + " INT DEFAULT 0, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE + " DATETIME, " + " "
                + OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE + " DATETIME "
                + ");";

        // Every statement uses IF NOT EXISTS, so a table that is already present is left untouched
        // together with its rows.
        db.execSQL(CREATE_CARD_SEARCH_TABLE);
        db.execSQL(CREATE_TAG_VISIT_TABLE);
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
        db.execSQL(CREATE_OFFLINE_TABLE);
        db.execSQL(CREATE_OFFLINE_CARD_INTERACTION_STORE_TABLE);
    }

    // Upgrading Database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("TwigMe", "Upgrading database Old version=" + oldVersion + " New version=" + newVersion);
        // Every version below 55 gets the card interaction table. IF NOT EXISTS makes this a no-op
        // when the table is already there.
        if (oldVersion < 55) {
            String CREATE_OFFLINE_CARD_INTERACTION_STORE_TABLE = "CREATE TABLE IF NOT EXISTS " + OFFLINE_CARD_INTERACTION_TABLE_NAME
                    + " (" + OFFLINE_CARD_INTERACTION_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_BUSINESS_ID + " TEXT, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_CARDID + " TEXT, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE + " TEXT, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL + " TEXT, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD + " TEXT, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA + " BLOB, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS + " INT DEFAULT 0, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE + " DATETIME, " + " "
                    + OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE + " DATETIME "
                    + ");";
            // A failure here is printed and swallowed, so the switch below still runs and the
            // upgrade goes on.
            try {
                db.execSQL(CREATE_OFFLINE_CARD_INTERACTION_STORE_TABLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // No case before default has a break, so execution falls from the matching case through
        // every later one. Example: oldVersion 25 rebuilds notifications and then creates the
        // offline page table; oldVersion 30 only creates the offline page table; 40 or anything
        // below 19 reaches only default.
        switch (oldVersion) {
            // Drop and recreate the notifications table, then fall through to create the offline table
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                // Dropping first lets the next statement use a plain CREATE TABLE without failing
                // on an existing table; any notifications stored before are lost.
                db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE_NAME);
                db.execSQL("CREATE TABLE " + NOTIFICATIONS_TABLE_NAME + " ("
                        + NOTIFICATIONS_KEY_ID + " INTEGER PRIMARY KEY, " + " "
                        + NOTIFICATIONS_KEY_BUSINESS_ID + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_CARD_ID + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_CARD_IMG_URL + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_GROUP_TITLE + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_TITLE + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_MESSAGE + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_INNER_DESCRIPTION + " TEXT, "
                        + NOTIFICATIONS_KEY_IMAGE_URL + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_URL + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_METHOD + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_JSONDATA + " TEXT, " + " "
                        + NOTIFICATIONS_KEY_TIMESTAMP + " DATETIME, " + " "
                        + NOTIFICATIONS_KEY_READ + " INT DEFAULT 0"
                        + ");");
            // Reached directly for 29 to 32, or by falling through from 19 to 28, so every one of
            // those versions ends up with the offline page table.
            case 29:
            case 30:
            case 31:
            case 32:
                db.execSQL("CREATE TABLE IF NOT EXISTS " + OFFLINE_TABLE_NAME + " ("
                        + OFFLINE_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + " "
                        + OFFLINE_KEY_BUSINESS_ID + " TEXT, " + " "
                        + OFFLINE_KEY_URL + " TEXT, " + " "
                        + OFFLINE_KEY_METHOD + " TEXT, " + " "
                        + OFFLINE_KEY_PAYLOAD + " TEXT, " + " "
                        + OFFLINE_KEY_JSON_DATA + " BLOB, " + " "
                        + OFFLINE_KEY_CREATED_DATE + " DATETIME, " + " "
                        + OFFLINE_KEY_MODIFIED_DATE + " DATETIME "
                        + ");");
            // Ends the fall-through chain; versions outside 19 to 32 change nothing in this
            // switch.
            default:
                // No table is dropped for other versions
                break;
        }
    }
}
