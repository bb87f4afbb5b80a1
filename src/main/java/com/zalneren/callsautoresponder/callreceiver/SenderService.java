/*
 * Runs auto-reply sending and resending as queued background work: the static helpers put an
 * action string and extras into an Intent and start the service, and onHandleIntent branches on
 * that action. IntentService hands each Intent to onHandleIntent one at a time on a worker thread,
 * after onCreate has set up the database and notification singletons. A send creates outgoing rows
 * for the profile's current status message, passes them to ResponseHadler and shows a
 * notification. A resend first marks failed rows in the database, refreshes the sent list, then
 * asks ResponseHadler to send them again.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class SenderService extends IntentService {

	protected static final String TAG = "SenderService";

    protected static final String ACTION_SEND = "send";
    protected static final String ACTION_RESEND = "resend";
    protected static final String ACTION_RESEND_ONE = "resend_one";

    /**
     * These are set once in init from onCreate, so they are ready before any intent is handled.
     */
    private Context _context;
    private DbHandler _dbHandler;
    private NotificationHandler notificationHandler;

    public SenderService(String name) {
        super(name);
    }

    public SenderService() {
        super(TAG);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	init();
    }

    private void init() {
    	_context = getApplicationContext();
        _dbHandler = DbHandler.getInstance(_context);
        notificationHandler = NotificationHandler.getInstance(_context);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (Log.IS_LOG) Log.i(TAG, "onHandleIntent : " + action);

        if (ACTION_SEND.equals(action)) {
            // "profile_id" is read as an int here but as a long in the resend branch, matching the
            // int put by startSending and the long put by the profile-wide resendErrorMessages; a
            // missing extra reads as -1.
            int profileId = intent.getIntExtra("profile_id", -1);
            String fromNumber = intent.getStringExtra("from_number");

            if (Log.IS_LOG) Log.i(TAG, "profileId profileId=" + profileId);

            Profile pr = _dbHandler.getProfile(profileId,false);

            // A null profile, status or message ends the request with nothing stored, sent or
            // shown.
            if (pr != null) {
                Status st = pr.getStatus();
                if (st != null) {
                    Message msg = st.getMessage();
                    // When the status holds no loaded Message, it is looked up by the status's
                    // message id instead.
                    if (msg == null) {
                        msg = _dbHandler.getMessagesTbl().getMessageById(st.getMsgId());
                    }

                    if (msg != null) {
                        // The same list object goes to createSendingMessages and then to
                        // sendResponse, so whatever the first call adds is what the second
                        // receives; the same value 3 is passed to both calls.
                        ArrayList<Long> senderMessagedIds = new ArrayList<Long>();
                        _dbHandler.createSendingMessages(pr.getId(), pr.getRunId(), st.getId(), st.getType(), st.getName(), msg.getId(), 3, senderMessagedIds);

                        ResponseHadler.sendResponse(_context, 3, msg.getType(), senderMessagedIds, fromNumber);

                        notificationHandler.showSenderNotification(st.getName());
                    }
                }
            }
        } else if (ACTION_RESEND.equals(action)) {
            long profileId = intent.getLongExtra("profile_id", -1);
            int runId = intent.getIntExtra("run_id", -1);
            String fromNumber = intent.getStringExtra("from_number");

            //resend sent messages from DB
            _dbHandler.setResendErrorMessages(profileId, runId);
            // The database is updated before the screen refresh and the resend, so the list
            // already reflects the changed rows when sending starts.
            SentList.refreshScreen();
            ResponseHadler.resend(_context, profileId, runId, fromNumber);
        } else if (ACTION_RESEND_ONE.equals(action)) {
            int sentId = intent.getIntExtra("sent_id", -1);
            String fromNumber = intent.getStringExtra("from_number");

            //resend sent messages from DB
            _dbHandler.setResendErrorMessages(sentId);
            SentList.refreshScreen();
            ResponseHadler.resend(_context, sentId, fromNumber);
        }
    }

    /**
     * The calling number travels as "from_number", and each branch forwards it to ResponseHadler
     * unchanged.
     */
    public static void startSending(Context context, int profileId, long time, String fromNumber) {
        if (Log.IS_LOG) Log.i(TAG, "startSending profile " + profileId);
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("from_number", fromNumber);
        intent.putExtra("time", time);

        context.startService(intent);
    }

    public static void resendErrorMessages(Context context, long profileId, int runId, String fromNumber) {
        if (Log.IS_LOG) Log.i(TAG, "resendErrorMessages profile " + profileId);
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_RESEND);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("run_id", runId);
        intent.putExtra("from_number", fromNumber);

        context.startService(intent);
    }

    /**
     * Resends a single stored row, picked by sentId, rather than a whole profile run.
     */
    public static void resendErrorMessages(Context context, int sentId, String fromNumber) {
        if (Log.IS_LOG) Log.i(TAG, "resendErrorMessages sentId " + sentId);
        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_RESEND_ONE);
        intent.putExtra("sent_id", sentId);
        intent.putExtra("from_number", fromNumber);

        context.startService(intent);
    }
}
