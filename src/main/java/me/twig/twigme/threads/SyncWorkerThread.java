/*
 * Runs SyncDataModel requests on a HandlerThread's looper, one at a time in queue order and off
 * the caller's thread. The order of calls must be start(), then prepareHandler(), then queueTask.
 * Each task calls TwigmeAPI.fetchSynchronously and posts the outcome to the response handler. The
 * callback then runs on that handler's thread with the task's what code.
 */
package me.twig.twigme.threads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.SyncDataModel;

/**
 * Runs queued requests one after another on its own thread and hands each result to the
 * callback on the response handler's thread.
 */
public class SyncWorkerThread extends HandlerThread {

    public interface Callback {
        void onDataSyncSuccess(int what, TwigmeAPI.CallResult callResult);

        void onDataSyncFailure(int what, TwigmeAPI.CallResult callResult);
    }

    private final Context context;
    private final Handler responseHandler;
    private final Callback callback;
    /**
     * Null until prepareHandler runs, so calling queueTask before then throws a
     * NullPointerException.
     */
    private Handler workerHandler;

    public SyncWorkerThread(Context context, Handler responseHandler, Callback callback) {
        super("SyncWorkerThread");
        this.context = context;
        this.responseHandler = responseHandler;
        this.callback = callback;
    }

    /**
     * Must follow start(): binds the worker handler to this thread's looper.
     */
    public void prepareHandler() {
        workerHandler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                final int what = msg.what;
                // The cast assumes that every message reaching this handler was sent by queueTask.
                SyncDataModel model = (SyncDataModel) msg.obj;
                // Blocks this worker thread until the call finishes, which is why the next queued
                // task waits.
                final TwigmeAPI.CallResult result = new TwigmeAPI().fetchSynchronously(context, model.getId(), model.getUrl(),
                        model.getMethod(), model.getJsonData(), true, null, false);
                responseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result is the only failure signal here, so the failure callback
                        // always receives null rather than a result carrying a message.
                        if (result != null) {
                            callback.onDataSyncSuccess(what, result);
                        } else {
                            callback.onDataSyncFailure(what, null);
                        }
                    }
                });
                return true;
            }
        });
    }

    public void queueTask(int what, SyncDataModel model) {
        // obtainMessage takes a pooled Message that carries what and the model to the worker's
        // queue.
        workerHandler.obtainMessage(what, model).sendToTarget();
    }
}
