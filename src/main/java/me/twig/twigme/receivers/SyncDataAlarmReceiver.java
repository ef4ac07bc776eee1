/*
 * Runs the same repeating wake-up alarm scheme as CardInteractionSyncAlarmReceiver, here driving
 * SyncDataService. It has its own request code, so the two alarms are set and cancelled
 * independently.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.services.SyncDataService;

public class SyncDataAlarmReceiver extends WakefulBroadcastReceiver {

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the card interaction receiver, this starts the service on every tick without
        // checking whether it is already running. IntentService queues the extra intents and
        // handles them one at a time.
        Intent service = new Intent(context, SyncDataService.class);
        startWakefulService(context, service);
    }

    private final static int SYNC_DATA_SERVICE_UID = 1194913;
    private final static long REPEAT_TIME = 1000 * 60; // 1 minute
    public void setAlarm(Context context, int time) {
        // time is in minutes; for example 5 gives 300000 ms. REPEAT_TIME is a long, which keeps
        // large values from overflowing int.
        long TIME = time * REPEAT_TIME;
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncDataAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long startTime = SystemClock.elapsedRealtime() + 3000;
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, TIME, alarmIntent);
    }

    public void cancelAlarm(Context context) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncDataAlarmReceiver.class);
        // Flags 0 here still match the PendingIntent made in setAlarm, because matching uses the
        // intent and the request code, not the flags.
        alarmIntent = PendingIntent.getBroadcast(context, SYNC_DATA_SERVICE_UID, intent, 0);
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
