/*
 * Started service that polls a tracking URL every 20 seconds and broadcasts each response locally.
 * onStartCommand reads the URL, method and JSON body from the intent and replaces any previous
 * SyncWorkerThread. It then queues one request at once and starts a self-repeating Handler loop.
 * The worker thread reports back through the Callback methods, and each success is rebroadcast as
 * REQUEST_LOCATION_RECEIVED with the body under jsondata. onDestroy stops the loop and the thread.
 */
package me.twig.twigme.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.threads.SyncWorkerThread;

public class LTTrackLocationService extends Service implements SyncWorkerThread.Callback {

    /**
     * Poll period in milliseconds: 20000 gives 20 seconds between requests.
     */
    private final int SYNC_INTERVAL = 20000;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    LocalBroadcastManager broadcastManager;
    @Override
    public void onCreate() {
        Log.e("TwigMe", "LTTrackLocationService onCreate");
        initializeLocationManager();

        // Get an instance of this broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e("TwigMe", "LTTrackLocationService onStartCommand");
        trackUrl = intent.getStringExtra("track_url");
        trackUrlMethod = intent.getStringExtra("track_url_method");
        trackUrlJsonData = intent.getStringExtra("track_url_jsondata");
        // A second start replaces the running worker thread and poll loop.
        if (receiveLocationWorkerThread != null) {
            receiveLocationWorkerThread.quit();
        }
        // Drops any runnable left from an earlier start, so only one poll loop runs.
        mHandler.removeCallbacksAndMessages(null);
        receiveLocationWorkerThread = new SyncWorkerThread(getApplicationContext(), new Handler(), this);
        receiveLocationWorkerThread.start();
        // Called after start and before receiveLocationData queues the first task.
        receiveLocationWorkerThread.prepareHandler();
        receiveLocationData();
        scheduleReceiveLocation();
        return Service.START_NOT_STICKY;
    }

    Handler mHandler = new Handler();
    String trackUrl, trackUrlMethod, trackUrlJsonData;
    public void scheduleReceiveLocation() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                receiveLocationData();
                // The runnable re-posts itself, so polling continues until onDestroy removes the
                // handler's callbacks.
                mHandler.postDelayed(this, SYNC_INTERVAL);
            }
        }, SYNC_INTERVAL);
    }

    private SyncWorkerThread receiveLocationWorkerThread;
    private void receiveLocationData() {
        // Task code 3 is the value that onDataSyncSuccess matches to forward the response. The
        // model carries the URL, method and body from the latest start.
        receiveLocationWorkerThread.queueTask(3, new SyncDataModel(trackUrl, trackUrlMethod, trackUrlJsonData));
    }

    @Override
    public void onDataSyncSuccess(int what, TwigmeAPI.CallResult callResult) {
        switch (what) {
            case 3:
                sendResult(callResult.getResponseText());
                break;
            default:
        }
    }

    /**
     * Failures are ignored; the next poll sends the same request again.
     */
    @Override
    public void onDataSyncFailure(int what, TwigmeAPI.CallResult callResult) {

    }

    public LTTrackLocationService() {}

    @Override
    public void onDestroy() {
        Log.e("TwigMe", "LTTrackLocationService onDestroy");
        // Stops the poll loop and the worker thread created in onStartCommand.
        mHandler.removeCallbacksAndMessages(null);
        receiveLocationWorkerThread.quit();
        super.onDestroy();
    }

    private void initializeLocationManager() {
        Log.e("TwigMe", "LTTrackLocationService initializeLocationManager");
    }

    public void sendResult(String jsonData) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        Intent intent = new Intent("me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_RECEIVED");
        intent.putExtra("jsondata", jsonData);
        broadcastManager.sendBroadcast(intent);
    }
}
