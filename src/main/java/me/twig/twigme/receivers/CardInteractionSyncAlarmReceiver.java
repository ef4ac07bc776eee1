/*
 * Schedules, cancels and handles a repeating wake-up alarm that starts SyncCardInteractionService
 * under a wake lock. setAlarm and cancelAlarm build the same broadcast PendingIntent from this
 * class and one request code, so cancelAlarm finds the alarm that setAlarm made. Each alarm
 * broadcast then arrives at onReceive.
 */
package me.twig.twigme.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import me.twig.twigme.logger.Log;
import me.twig.twigme.services.SyncCardInteractionService;
import me.twig.twigme.util.Utils;

public class CardInteractionSyncAlarmReceiver extends WakefulBroadcastReceiver {

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts the service only when Utils.isServiceRunning reports that it is not running;
        // otherwise the tick is only logged.
        if (!Utils.isServiceRunning(context, SyncCardInteractionService.class)) {
            Intent service = new Intent(context, SyncCardInteractionService.class);
            startWakefulService(context, service);
        } else {
            Log.e("TwigMe", "Service is already running so not starting service");
        }
    }

    /**
     * Request code of the alarm PendingIntent; set and cancel must use the same value for the two
     * to match.
     */
    private final static int CARD_INTERACTION_SYNC_SERVICE_UID = 1194813;
    private final static long REPEAT_TIME = 1000 * 60; // 1 minute
    public void setAlarm(Context context, int time) {
        // time is in minutes. REPEAT_TIME is a long, so the product cannot overflow int: 15
        // gives 900000 ms.
        long TIME = time * REPEAT_TIME;
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CardInteractionSyncAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and setting an alarm with the same
        // PendingIntent replaces the earlier one, so calling setAlarm again reschedules instead of
        // adding a second alarm.
        alarmIntent = PendingIntent.getBroadcast(context, CARD_INTERACTION_SYNC_SERVICE_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first alarm fires about 3 seconds after the call, on the elapsed-realtime clock,
        // which keeps counting during deep sleep.
        long startTime = SystemClock.elapsedRealtime() + 3000;
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, TIME, alarmIntent);
    }

    public void cancelAlarm(Context context) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CardInteractionSyncAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, CARD_INTERACTION_SYNC_SERVICE_UID, intent, 0);
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
