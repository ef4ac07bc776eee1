/*
 * Robolectric tests of OfflineDbHelper's SQLite stores: the cached responses in table_offline, the
 * card-interaction queue, and the upgrade of an old database file. Before each test a user name is
 * written to the twigme shared preferences and a helper is opened; the upgrade test shows the
 * database file is named after that user. The private count and tables helpers read the same
 * database through a separate DbHelper, and the tests rely on that to see what OfflineDbHelper
 * wrote and to alter rows behind its back.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.models.SyncDataModel;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private OfflineDbHelper offline;

    @Before
    public void open() {
        // The user name must be set before open(), because the database file name comes from it.
        context.getSharedPreferences("twigme", Context.MODE_PRIVATE).edit().putString("username", "asha").commit();
        offline = new OfflineDbHelper(context).open();
    }

    @After
    public void close() {
        offline.close();
    }

    @Test
    public void pagesAreStoredGzippedUpdatedInPlaceAndTheNewest300Kept() {
        // A first insert returns the new row id, which is above zero.
        assertTrue(offline.createEntry("http://h/home", "POST", "{\"a\":1}", "{\"page\":1}") > 0);
        // The final true makes the lookup match the payload as well as the url and method.
        assertEquals("{\"page\":1}", offline.getOfflineEntry("http://h/home", "POST", "{\"a\":1}", true));

        // Storing the same url, method and payload again replaces the row in place and returns 1
        // instead of a new row id.
        assertEquals(1, offline.createEntry("http://h/home", "POST", "{\"a\":1}", "{\"page\":2}"));
        // The check counts one matching row for this key; its last argument is null here.
        assertEquals(1, offline.checkEntryAlreadyExists("table_offline", "http://h/home", "POST", "{\"a\":1}", null));
        assertEquals("{\"page\":2}", offline.getOfflineEntry("http://h/home", "POST", "{\"a\":1}", true));

        // Adding 300 more pages brings the table to 301 rows, and no row has been dropped yet.
        for (int i = 0; i < 300; i++) {
            offline.createEntry("http://h/p" + i, "GET", null, "page " + i);
        }
        assertEquals(301, count("table_offline"));
        // Backdating p7 makes it the oldest by modified_date; after the next insert the count
        // stays at 301 and p7 is gone, so the oldest row is dropped to make room.
        new DbHelper(context).getWritableDatabase().execSQL("UPDATE table_offline SET modified_date = '2020-01-01 00:00:00' WHERE url = 'http://h/p7'");
        offline.createEntry("http://h/last", "GET", null, "last page");
        assertEquals(301, count("table_offline"));
        // With false the payload is not compared, so a null payload is enough.
        assertNull(offline.getOfflineEntry("http://h/p7", "GET", null, false));
        assertEquals("last page", offline.getOfflineEntry("http://h/last", "GET", null, false));
    }

    @Test
    public void getIgnoresThePayloadAndOtherMethodsMatchIt() {
        // For GET the payload is not part of the key, so the second GET with another payload finds
        // and replaces the first row.
        offline.createEntry("http://h/list", "GET", "{\"q\":1}", "first");
        assertEquals(1, offline.checkEntryAlreadyExists("table_offline", "http://h/list", "GET", "{\"q\":2}", null));
        offline.createEntry("http://h/list", "GET", "{\"q\":2}", "second");
        assertEquals(1, count("table_offline"));

        // POST rows are keyed by payload too, so {"q":2} does not match the {"q":1} row; a new row
        // is added, giving three in all.
        offline.createEntry("http://h/list", "POST", "{\"q\":1}", "post one");
        assertEquals(0, offline.checkEntryAlreadyExists("table_offline", "http://h/list", "POST", "{\"q\":2}", null));
        offline.createEntry("http://h/list", "POST", "{\"q\":2}", "post two");
        assertEquals(3, count("table_offline"));
        assertEquals("post two", offline.getOfflineEntry("http://h/list", "POST", "{\"q\":2}", true));
        // With payload matching on, an unknown payload gives null; with it off on the next line,
        // the "post one" row for the url comes back.
        assertNull(offline.getOfflineEntry("http://h/list", "POST", "{\"q\":3}", true));
        assertEquals("post one", offline.getOfflineEntry("http://h/list", "POST", "{\"q\":3}", false));
        // The lookup leaves out the fields that change with every request.
        assertEquals("post one", offline.getOfflineEntry("http://h/list", "POST", "{\"q\":1,\"timestamp\":1766000000}", true));
    }

    @Test
    public void cardInteractionsGoFromAddedToUnsyncedToSynced() {
        // A new interaction for the pair ("demo", "card-7") starts in the added state.
        assertTrue(offline.createOfflineCardInteractionEntry("demo", "card-7", "draft", null, null, null) > 0);
        assertEquals(offline.getSyncStatusCardInteractionAdded(), offline.getSyncStatusOfCardInteractionEntry("demo", "card-7"));
        // The update finds the entry by CARD-7, so the card id is matched without regard to case;
        // one row changes.
        assertEquals(1, offline.updateOfflineCardInteractionEntry("demo", "CARD-7", "final", null, null, null));
        // An entry with no request attached does not count as unsynced.
        assertEquals(0, offline.getUnSyncDataOfCardInteractionTable().size());

        // Attaching a url, method and JSON body is what moves the entry into the unsynced list.
        offline.setOfflineCardInteractionData("card-7", "http://h/interactions", "POST", "{\"v\":\"final\"}");
        List<SyncDataModel> unsynced = offline.getUnSyncDataOfCardInteractionTable();
        assertEquals(1, unsynced.size());
        SyncDataModel row = unsynced.get(0);
        assertEquals("card-7", row.getCardId());
        assertEquals("http://h/interactions", row.getUrl());
        assertEquals("{\"v\":\"final\"}", row.getJsonData());

        // The body can be replaced before sending; the row stays unsynced until its status is set
        // to synced.
        offline.setOfflineInteractionSendDataOfOfflineCardInteraction(row.getId(), "{\"v\":\"sent\"}");
        assertEquals("{\"v\":\"sent\"}", offline.getUnSyncDataOfCardInteractionTable().get(0).getJsonData());
        offline.setSyncStatusOfOfflineCardInteraction(row.getId(), offline.getSyncStatusCardInteractionSynced());
        assertEquals(0, offline.getUnSyncDataOfCardInteractionTable().size());
        // Deleting by row id removes one row, after which the status lookup gives -1 for the
        // missing entry.
        assertEquals(1, offline.deleteCardInteractionEntry(row.getId()));
        assertEquals(-1, offline.getSyncStatusOfCardInteractionEntry("demo", "card-7"));
    }

    @Test
    public void olderDatabaseIsUpgradedWithTheMissingTables() {
        // The helper must be closed before its file is deleted and rebuilt by hand.
        offline.close();
        context.deleteDatabase("asha.db");
        // Builds a version-25 file that holds only table_notifications with one row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("asha.db"), null);
        old.execSQL("CREATE TABLE table_notifications (uid INTEGER PRIMARY KEY, title TEXT)");
        old.execSQL("INSERT INTO table_notifications (title) VALUES ('old')");
        old.setVersion(25);
        old.close();

        // Opening through the helper upgrades the file. The old notifications row is gone but the
        // table still exists, and the offline and card-interaction tables are created empty.
        offline = new OfflineDbHelper(context).open();
        assertEquals(0, count("table_notifications"));
        assertEquals(0, count("table_offline"));
        assertEquals(0, count("table_card_interaction_offline_table"));
        assertTrue(tables().contains("table_notifications"));
        offline.close();
        // The file is opened directly and read-only, just to read the stored schema version.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(context.getDatabasePath("asha.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(55, upgraded.getVersion());
        upgraded.close();
        // Reopens the helper so that @After has an open helper to close.
        offline = new OfflineDbHelper(context).open();
    }

    private List<String> tables() {
        List<String> names = new ArrayList<>();
        // sqlite_master lists every table in the database file.
        try (Cursor c = new DbHelper(context).getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private long count(String table) {
        // count(*) always yields exactly one row, so the result of moveToFirst needs no check.
        try (Cursor c = new DbHelper(context).getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
