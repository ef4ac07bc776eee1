/*
 * Robolectric tests of the two alarm-driven sync paths. CardInteractionSyncAlarmReceiver starts
 * SyncCardInteractionService, which sends stored card interactions; SyncDataAlarmReceiver starts
 * SyncDataService, which replays requests saved by SyncDataDatabaseHelper. Each test stores rows,
 * sets one alarm and fires it through the shadow AlarmManager, then runs the service the receiver
 * asked to start. It then waits for the server's recorded requests and the local tables to change.
 * The helpers open a new database helper on every call and close it afterwards, so each read sees
 * what the service has committed.
 */
package me.twig.twigme.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import me.twig.twigme.StubServerTest;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.SyncDataDatabaseHelper;
import me.twig.twigme.receivers.CardInteractionSyncAlarmReceiver;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;

@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest extends StubServerTest {

    private static final String RECORDS = Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/records/";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's AlarmManager: setAlarm calls register here, and fireAlarm
     * sends the pending intent.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /**
     * Fires the scheduled alarm; the receiver starts the service, which then runs its work.
     */
    private void fireAlarmAndRunService(Class<? extends android.app.IntentService> serviceClass) throws Exception {
        // Fires the next scheduled alarm; each test sets exactly one beforehand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> true);
        // Robolectric records started services instead of running them, so the service is built
        // and started by hand with the same intent.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
    }

    private List<?> unsyncedInteractions() {
        OfflineDbHelper offline = new OfflineDbHelper(context).open();
        List<?> rows = offline.getUnSyncDataOfCardInteractionTable();
        offline.close();
        return rows;
    }

    private void storeInteraction(String data) {
        OfflineDbHelper offline = new OfflineDbHelper(context).open();
        // Creates the entry and then attaches its request; both steps are needed before the row
        // counts as unsynced.
        offline.createOfflineCardInteractionEntry("demo", "card-7", "done", null, null, null);
        offline.setOfflineCardInteractionData("card-7", RECORDS + "interactions", "POST", data);
        offline.close();
    }

    @Test
    public void cardInteractionUploadsItsLocalFileFirstThenIsSentAndDeleted() throws Exception {
        // A real file in the cache directory, given by a file: URI and flagged media_local, which
        // the service must upload before it sends the interaction.
        File photo = new File(context.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        JSONObject file = new JSONObject().put("media", photo.toURI().toString()).put("media_type", "image")
                .put("media_ext", "jpg").put("media_size", "10").put("media_local", true);
        // This upload element goes into the photos field as a JSON string and names the endpoint
        // and method to use for the upload.
        JSONObject element = new JSONObject().put("upload_file_element_has_offline_upload_files", true)
                .put("upload_file_element_with_offline_upload_files", new JSONArray().put(file))
                .put("upload_url", Constants.URL_HOST + "/v17/demo/uploads").put("upload_url_method", "POST");
        storeInteraction(new JSONObject().put("comment", "Shelves ready").put("photos", element.toString()).toString());

        new CardInteractionSyncAlarmReceiver().setAlarm(context, 15);
        fireAlarmAndRunService(SyncCardInteractionService.class);
        waitFor(() -> server.records("interactions").size() == 1);

        Map<String, Object> sent = server.records("interactions").get(0);
        assertEquals("Shelves ready", sent.get("comment"));
        // The service has turned photos into a JSON array of file entries, and media is now the
        // server URL of upload 1 instead of the local URI.
        String fileUrl = new JSONArray((String) sent.get("photos")).getJSONObject(0).getString("media");
        assertEquals(Constants.URL_HOST + "/files/1.jpg", fileUrl);
        // The uploaded bytes were written as 1.jpg, the first upload name, under
        // target/stub-uploads.
        assertEquals("jpeg bytes", new String(Files.readAllBytes(new File("target/stub-uploads/1.jpg").toPath()), StandardCharsets.UTF_8));
        // After the send, the interaction leaves the unsynced list.
        waitFor(() -> unsyncedInteractions().isEmpty());
    }

    @Test
    public void withoutAConnectionTheInteractionsStayAndNothingIsSent() throws Exception {
        storeInteraction("{\"comment\":\"offline\"}");
        // A null active network makes the service see no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new CardInteractionSyncAlarmReceiver().setAlarm(context, 15);
        fireAlarmAndRunService(SyncCardInteractionService.class);
        // Nothing can be awaited here, so a fixed sleep gives the service time to act before the
        // checks.
        Thread.sleep(500);

        assertEquals(1, unsyncedInteractions().size());
        assertTrue(server.requests().isEmpty());
        // The alarm stays scheduled, so a later run can try again.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void storedRequestsAreSentAndDeletedAndARefusedOneStays() throws Exception {
        SyncDataDatabaseHelper store = new SyncDataDatabaseHelper(context).open();
        // All three rows post to the same url, and the middle body is not JSON.
        store.createEntrySyncUrl(RECORDS + "visits", "POST", "{\"store\":\"Andheri\"}", 1, 1, 0);
        store.createEntrySyncUrl(RECORDS + "visits", "POST", "not json", 2, 2, 0);
        store.createEntrySyncUrl(RECORDS + "visits", "POST", "{\"store\":\"Saket\"}", 3, 3, 0);
        store.close();

        new SyncDataAlarmReceiver().setAlarm(context, 5);
        fireAlarmAndRunService(SyncDataService.class);
        // Done when all three requests have reached the server and one row is left: the server
        // refuses the non-JSON body, so that row stays.
        waitFor(() -> {
            SyncDataDatabaseHelper check = new SyncDataDatabaseHelper(context).open();
            long left = check.getNumberOfSyncEntries();
            check.close();
            return left == 1 && server.requests().size() == 3;
        });

        // Only the two JSON bodies were stored as records.
        assertEquals(2, server.records("visits").size());
        SyncDataDatabaseHelper check = new SyncDataDatabaseHelper(context).open();
        assertEquals("not json", check.getUnsyncedUrls().get(0).getJsonData());
        check.close();
    }

    @Test
    public void anEmptyStoreCancelsTheAlarmAndReleasesTheWakeLock() throws Exception {
        // With no stored rows there is nothing to send, and the wait ends once the alarm is
        // cancelled and the latest wake lock is released.
        new SyncDataAlarmReceiver().setAlarm(context, 5);
        fireAlarmAndRunService(SyncDataService.class);
        waitFor(() -> alarms.getScheduledAlarms().isEmpty() && !ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
