/*
 * On each alarm tick, counts the saved sync rows; with none left, it cancels
 * SyncDataAlarmReceiver's alarm and stops. Otherwise, when online, it sends every unsynced URL row
 * to the server and deletes each row whose call succeeds.
 */
package me.twig.twigme.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.SyncDataDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;
import me.twig.twigme.util.Utils;

/**
 *
 * This services queries the database table for unsynced URLs and
 * sends them to the server if it can.
 *
 */

public class SyncDataService extends IntentService {

    private Context context;
    private SyncDataDatabaseHelper syncDataDatabaseHelper;
    public SyncDataService() {
        super(SyncDataService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();
        try {
            syncDataDatabaseHelper = new SyncDataDatabaseHelper(context);
            syncDataDatabaseHelper.open();
            long numberOfRows = syncDataDatabaseHelper.getNumberOfSyncEntries();
            syncDataDatabaseHelper.close();
            // The wake lock is released here because this return skips the release at the end of
            // the method.
            if (numberOfRows == 0) {
                //Cancel the alarm after the offline database is empty
                new SyncDataAlarmReceiver().cancelAlarm(getApplicationContext());
                SyncDataAlarmReceiver.completeWakefulIntent(intent);
                stopSelf();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When offline, rows stay in the table and the alarm stays set for the next tick.
        if (Utils.isInternetAvailable(getApplicationContext())) {
            SyncDataFromDB();
        }

        SyncDataAlarmReceiver.completeWakefulIntent(intent);
    }

    private void SyncDataFromDB() {
        try {
            syncDataDatabaseHelper = new SyncDataDatabaseHelper(context);
            syncDataDatabaseHelper.open();
            ArrayList<SyncDataModel> urlsArr = syncDataDatabaseHelper.getUnsyncedUrls();
            syncDataDatabaseHelper.close();

            for (SyncDataModel data: urlsArr) {
                long id = data.getId();
                // Each row's id is passed with the call and read back from the result in success,
                // which deletes that row. On failure, the row stays for a later tick.
                TwigmeAPI.fetch(context, id, data.getUrl(), data.getMethod(), data.getJsonData(), true, null, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {
                        long id = result.getId();
                        // The shared helper field is reassigned inside the callback, and each
                        // callback opens and closes its own instance.
                        syncDataDatabaseHelper = new SyncDataDatabaseHelper(context);
                        syncDataDatabaseHelper.open();
                        syncDataDatabaseHelper.deleteEntrySyncUrl(id);
                        syncDataDatabaseHelper.close();
                    }
                    @Override
                    public void failure(TwigmeAPI.CallResult result) {
                        Log.e("TwigMe", "Failed to sync data. Message="+result.getResponseText());
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
