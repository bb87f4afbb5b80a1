/*
 * exportGeneralLogs sets inProgress and starts the service with the file name, detail flag,
 * profile id and run id in the intent. onHandleIntent passes these to the sent-messages table's
 * exportSentLogs together with an ExportProgressListener. That listener relays progress and the
 * result to whichever screen is registered at that moment. inProgress is raised before the intent
 * is queued, so a screen that asks isInProgress right away sees it. It is cleared when the export
 * reports its result or returns, even by exception.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

/**
 * Exports the sent-messages log (the summary of runs, or the details of one run) to a CSV file on
 * the IntentService worker thread. Progress and the result go to the single static UI listener.
 */
public class ExportLogsIntentService extends IntentService {
    protected static final String TAG = "ExportLogsIntentService";

    /**
     * Intents with any other action are ignored by onHandleIntent.
     */
    private static final String ACTION_EXPORT_LOGS = "export_logs";

    /**
     * Extra keys that carry exportGeneralLogs's parameters to the worker.
     */
    private static final String FILE_NAME = "file_name";
    private static final String IS_DETAIL = "is_detail";
    private static final String PROFILE_ID = "profile_id";
    private static final String RUN_ID = "run_id";

    /**
     * Static so a screen can register before the service starts and reattach after a pause.
     */
    private static ProgressListener uiProgressListener;
    /**
     * Written by the calling thread and by the worker: true from exportGeneralLogs until the
     * export finishes.
     */
    private static boolean inProgress = false;

    public ExportLogsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing and leaves inProgress as it is.
        if (intent != null && ACTION_EXPORT_LOGS.equals(intent.getAction())) {
            if (Log.IS_LOG)
                Log.i(TAG, "onHandleIntent export");
            inProgress = true;
            try {
                DbHandler.getInstance(getApplicationContext()).getSendingMessagesTbl().exportSentLogs(
                        intent.getStringExtra(FILE_NAME), intent.getBooleanExtra(IS_DETAIL, false),
                        intent.getLongExtra(PROFILE_ID, -1), intent.getIntExtra(RUN_ID, -1),
                        new ExportProgressListener());
            } finally {
                // Cleared here too, so an export that throws or never calls onFinish does not stay
                // in progress.
                inProgress = false;
            }
        }
    }

    public static void exportGeneralLogs(Context context, String fileName, boolean isDetail, long profileId, int runId) {
        if (Log.IS_LOG)
            Log.i(TAG, "exportGeneralLogs fileName=" + fileName + " isDetail=" + isDetail
                    + " profileId=" + profileId + " runId=" + runId);
        // Set before startService, so the flag is already up while the intent waits in the queue.
        inProgress = true;
        Intent intent = new Intent(context, ExportLogsIntentService.class);
        intent.setAction(ACTION_EXPORT_LOGS);
        intent.putExtra(FILE_NAME, fileName);
        intent.putExtra(IS_DETAIL, isDetail);
        intent.putExtra(PROFILE_ID, profileId);
        intent.putExtra(RUN_ID, runId);
        context.startService(intent);
    }

    /**
     * Replaces any listener already registered.
     */
    public static void addUiProgressListener(ProgressListener listener) {
        uiProgressListener = listener;
    }

    /**
     * Later progress and the result are dropped, but the export itself goes on.
     */
    public static void removeUiProgressListener() {
        uiProgressListener = null;
    }

    public static boolean isInProgress() {
        return inProgress;
    }

    /**
     * Forwards the export's progress and result to the registered screen, if there is one. The
     * export is no longer in progress once it reports its result.
     */
    private class ExportProgressListener implements ProgressListener {

        @Override
        public void onProgress(int persent) {
            if (uiProgressListener != null) {
                uiProgressListener.onProgress(persent);
            }
        }

        @Override
        public void onFinish(int code, String msg) {
            // Cleared before forwarding, so the screen sees isInProgress as false inside its own
            // onFinish.
            inProgress = false;
            if (uiProgressListener != null) {
                uiProgressListener.onFinish(code, msg);
            }
        }
    }
}
