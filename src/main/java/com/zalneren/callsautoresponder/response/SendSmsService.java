/*
 * Sends a queued auto-response as SMS on the service's worker thread. sendSms starts it with a
 * priority, a sending id and an optional sender number. In airplane mode the row is marked failed.
 * Otherwise send loads the row, profile and text, fills in tags and subscription text, picks an
 * SmsManager for the sender's SIM, waits for SmsMonitor to allow sending, and then sends single or
 * multipart. Results come back later through broadcast PendingIntents keyed by the sending id, and
 * one DbHandler fetched in onCreate serves every step.
 */
package com.zalneren.callsautoresponder.response;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.callreceiver.ResponseHadler;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionHandler;
import com.zalneren.callsautoresponder.data.TagHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.network.NetworkHandler;
import com.zalneren.utils.Log;
import com.zalneren.utils.PriorityIntentService;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one queued row from the sending-messages table as SMS and splits long text into a
 * multipart send. Every failure path writes updateMessageStatus(id, STATUS_ERROR,
 * MESSAGE_ERROR_SEND_FAILED) and then calls finishSending.
 */
public class SendSmsService extends PriorityIntentService {

    private static final String TAG = "SendSmsService";

	/**
	 * Extra keys written by sendSms and read back in onHandleIntent.
	 */
	private static final String SENDING_ID = "sending_id";
	private static final String FROM_NUMBER = "from_number";
	
	/**
	 * Broadcast actions of the sent and delivered intents; each carries "messageid", and per-part
	 * sent intents also carry "messagePartId".
	 */
	private static String ACTION_SMS_SENT = "SMS_SENT";
	private static String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
	
	public static final String SENDING_MESSAGE_ID = "messageId";
	public static final String TRANSACTION_TYPE   = "TransactionType";
	
	public static final String ACTION_SEND = "android.intent.action.ACTION_SEND_UMESSAGE";
	
	private Context _context;
	private DbHandler dbHandler;
	
    public SendSmsService() {
		super("SendSmsService");
	}

    @Override
    public void onCreate() {
    	super.onCreate();

    	if(Log.IS_LOG){
    		Log.i(TAG, "onCreate");
    	}

    	_context = getApplicationContext();

    	dbHandler = DbHandler.getInstance(_context);
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Falls back to -1 when the extra is missing; fromNumber may be null, which selects the
    	// default SmsManager.
    	long sendingId = intent.getLongExtra(SENDING_ID, -1);
    	String fromNumber = intent.getStringExtra(FROM_NUMBER);
    	
    	if(Log.IS_LOG){
    		Log.i(TAG, "onHandleIntent sendingId=" + sendingId + 
    				" fromNumber=" + fromNumber);
    	}
    	
    	if (NetworkHandler.isAirplaneMode(_context) == false) {
        	send(sendingId, fromNumber);
        } else {
        	// No send is tried in airplane mode; the row is closed as failed so it does not stay
        	// pending.
        	setErrorStatus(dbHandler, sendingId);
        }
    }
    

	/**
	 * A row is sent only when its status is STATUS_INSERTED. A missing row or any other status returns without
	 * touching the table; a row whose profile is gone is marked failed. After a send attempt the
	 * thread sleeps getSmsSentInterval() (3000 ms) to space out queued sends. The early returns
	 * skip that pause.
	 */
	protected void send(long sendingId, String fromNumber) {
		if(Log.IS_LOG){
			Log.i(TAG, "sendSms sendingId=" + sendingId +
					" fromNumber=" + fromNumber +
					" start.");
		}

		SendingMmsMessage sendingMsgObj = dbHandler.getSendingMessagesTbl().getSendingMmsMessageById(sendingId);
		if (sendingMsgObj != null && sendingMsgObj.getStatus() == SendingMmsMessage.STATUS_INSERTED) {
			if(Log.IS_LOG){
				Log.i(TAG, "sendSms " + sendingMsgObj.toString());
			}

			String phoneNum = sendingMsgObj.getPhoneNumber();

			Profile profile = dbHandler.getProfile(sendingMsgObj.getProfileId(), false);
			if (profile == null) {
				if (Log.IS_LOG) {
					Log.i(TAG, "sendSms NULL profile. Return.");
				}
				setErrorStatus(dbHandler, sendingId);
				return;
			}

			Status status = profile.getStatus();

			// Text is loaded through the row's message id, then tags and subscription text are
			// filled in for this phone number and profile status.
			Message textMessage = dbHandler.getMessagesTbl().getMessageById(sendingMsgObj.getMessageId());
			String messageText = textMessage.getMessageText();

			//Insert TAGS
			messageText = TagHandler.insertTags(_context, messageText, phoneNum);

			//Subscription
			messageText = SubscriptionHandler.insertSubscription(_context, status, messageText);

			SmsManager smsManager = getSmsManager(fromNumber);

			// divideMessage splits the text by the per-part limit; a list of one element means a
			// plain single SMS.
			ArrayList<String> msgs = smsManager.divideMessage(messageText);

			if (msgs != null) {

				//Check if Sms sending is allowed by System or other
				int count = 0;
				// count is post-incremented, so at most MAX_CHECK_COUNT checks run: with 10 checks
				// and 5000 ms sleeps that is about 50 s. After that the send goes ahead even if
				// check still says no.
				while((count++) < SmsMonitor.MAX_CHECK_COUNT && SmsMonitor.check(_context) == false){
					if (Log.IS_LOG) {
						Log.i(TAG, "count=" + count + " check=" + false);
					}
					try {
						Thread.sleep(SmsMonitor.WAIT_ALLOW_SMS_TIME);
					} catch (InterruptedException e) {
						// An interrupted sleep just goes to the next check and still uses up one
						// of the attempts.
						continue;
					}
				}

				// Zero or one part goes here, so an empty list is also sent as one text.
				if (msgs.size() <= 1) {
					try {		        	
						// Single-part sends get a sent intent only; no delivery report is
						// requested.
						PendingIntent sentPI = createPendingIntent(_context, sendingId);

						if(Log.IS_LOG){
							Log.i(TAG, "Send sendingId=" + sendingId + 
									" text=" + messageText + 
									" to phoneNum=" + phoneNum);
						}

						smsManager.sendTextMessage(phoneNum, null, messageText, sentPI, null);
					} catch (Exception e) {
						//Error
						if(Log.IS_LOG){
							Log.e(TAG, "Error send SMS : " + e.getMessage(), e);
						}

						// The table takes an int id, so the long sending id is narrowed.
						dbHandler.getSendingMessagesTbl().updateMessageStatus((int) sendingId, 
								SendingMmsMessage.STATUS_ERROR, 
								SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
						
						// Unlike setErrorStatus, this passes the row object read before the status
						// update instead of reading it again.
						ResponseHadler.finishSending(_context, sendingMsgObj);
					}

				} else {
					//Long sms. Send Multi
					try {
						if(Log.IS_LOG){
							Log.i(TAG, "Send multipart sms");
						}
						sendMultipartSms(_context, phoneNum, smsManager, dbHandler, msgs, sendingId);
					} catch (Exception e) {
						//Error
						if(Log.IS_LOG){
							Log.e(TAG, "Error send multipart SMS : " + e.getMessage(), e);
						}

						dbHandler.getSendingMessagesTbl().updateMessageStatus((int) sendingId, 
								SendingMmsMessage.STATUS_ERROR, 
								SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
						
						ResponseHadler.finishSending(_context, sendingMsgObj);
					}
				}
			} else {
				if (Log.IS_LOG) {
					Log.i(TAG, "NULL sms. Return.");
				}

				// Returns with no status change and no pause between sends.
				return;
			}
		} else {
			if(Log.IS_LOG){
				Log.i(TAG, "Sending message " + 
						"sendingId=" + sendingId + 
						" status=" + (sendingMsgObj != null ? String.valueOf(sendingMsgObj.getStatus()) : "null") + 
						" not inserted. Don't send.");
			}
			return;
		}

		try {
			Thread.sleep(SmsMonitor.getSmsSentInterval());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(Log.IS_LOG){
			Log.i(TAG, "sendSms sendingId=" + sendingId +
					" stop.");
		}
	}
    
	@SuppressLint("NewApi")
	private SmsManager getSmsManager(String fromNumber){
		if(Log.IS_LOG){
			Log.i(TAG, 
					"getSmsManager fromNumber=" + fromNumber + 
					" API=" + Build.VERSION.SDK_INT);
		}
		
		// The SIM is chosen by number only on API 22+, where SubscriptionManager exists, and only
		// when a sender number is given; otherwise the default SIM sends.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && TextUtils.isEmpty(fromNumber) == false ? 
				getSmsManagerByPhoneNumber(fromNumber) : 
				SmsManager.getDefault();
	}
	

	/*
	 * subscriptionId - Subscription ID for Message sending
	 * */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private SmsManager getSmsManagerByPhoneNumber(String fromNumber){   
		int subscriptionId = getSubscriptionId(fromNumber);

		// A negative id means no active SIM matched, so the default manager is used.
		return subscriptionId < 0 ? SmsManager.getDefault() : 
	           SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
	} 
    
    /*
     * Get subscription id for Phone Number
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private int getSubscriptionId(String fromNumber) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(getApplicationContext());
            // The list can be null, for example with no active SIM, and that is handled as no
            // match.
            List<SubscriptionInfo>subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

            if (subscriptionInfoList == null) {
            	return -1;
            }

            int subscriptionId;
            for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
            	subscriptionId = subscriptionInfo.getSubscriptionId();
            	
            	if (Log.IS_LOG) {
                    Log.i(TAG, "subscriptionId=" + subscriptionId); 
                }
            	
            	// This is an exact string match, so a number stored with a country prefix won't
            	// match one without it, and an empty SIM number never matches.
            	if (fromNumber.equals(subscriptionInfo.getNumber())) {
            		if (Log.IS_LOG) {
                        Log.i(TAG, "getSubscriptionId found subscriptionId=" + subscriptionId + 
                        		" for number=" + fromNumber); 
                    }
            		
            		return subscriptionId;
            	}
            }

            return -1;
    }
    
    
    private static PendingIntent createPendingIntent(Context context, long sendingId){
		Intent sentIntent = new Intent(ACTION_SMS_SENT);
    	sentIntent.putExtra("messageid", sendingId);
        
        // The request code is the hash of the decimal id string, so each sending id gets its own
        // PendingIntent. FLAG_ONE_SHOT lets it fire only once.
        return PendingIntent.getBroadcast(context, 
        		String.valueOf(sendingId).hashCode(), 
        		sentIntent,
        		PendingIntent.FLAG_ONE_SHOT);
	}
    
    
    /**
     * Marks the row failed and then reads it again, so finishSending gets the row with its error
     * status.
     */
    private void setErrorStatus(DbHandler dbHandler, long sendingId){
    	if (Log.IS_LOG) {
            Log.i(TAG, "setErrorStatus  sendingId=" + sendingId); 
        }
    	
    	//Set error on message
		dbHandler.getSendingMessagesTbl().updateMessageStatus((int) sendingId, 
				SendingMmsMessage.STATUS_ERROR,
				SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
		
		SendingMmsMessage sendingMsgObj = dbHandler.getSendingMessagesTbl().getSendingMmsMessageById(sendingId);
		ResponseHadler.finishSending(_context, sendingMsgObj);
    }
	
    
    private void sendMultipartSms(Context context, String phoneNo, SmsManager smsManager, 
    		DbHandler dbHandler, ArrayList<String> msgs, long sendingId){
    	if(Log.IS_LOG){
    		Log.i(TAG, "sendMultipartSms phoneNo=" + phoneNo + " sendingId=" + sendingId);
    	}
    	
    	ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();
        
        PendingIntent sentPI;
        
        // The delivered intent carries only the id, not the part index.
        Intent deliveredIntent = new Intent(ACTION_SMS_DELIVERED);
        deliveredIntent.putExtra("messageid", sendingId);
        
        // The same delivered PendingIntent is added for every part. Its request code comes from the
        // id string, so each sending id gets its own PendingIntent with its own messageid.
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, String.valueOf(sendingId).hashCode(),
        		deliveredIntent, 0); 
                
        for(int i = 0; i < msgs.size(); i++){
        	// Each part's request code comes from "<id>_<i>", so for id 42 part 1 it is
        	// "42_1".hashCode(), which keeps it apart from the other parts and from the
        	// single-part "42".
        	sentPI = createMutipartPendingIntent(context, sendingId, i);
        	
            // Position i must match the part order in msgs, because SmsManager pairs the lists by
            // index.
            sentPendingIntents.add(i, sentPI);
            deliveredPendingIntents.add(i, deliveredPI);
        }
        
        // The part count is stored before the send call, so it is already in the table when any
        // part's sent broadcast arrives.
        dbHandler.getSendingMessagesTbl().updateMultipartParts((int) sendingId, msgs.size());
        
        smsManager.sendMultipartTextMessage(phoneNo, null, msgs, sentPendingIntents, deliveredPendingIntents);
    }
    
    
    private PendingIntent createMutipartPendingIntent(Context context, long sendingId, int i){
    	if(Log.IS_LOG){
    		Log.i(TAG, "createMutipartPendingIntent sendingId=" + sendingId + " i=" + i);
    	}
    	
    	Intent sentIntent = new Intent(ACTION_SMS_SENT);
        sentIntent.putExtra("messageid", sendingId);
        sentIntent.putExtra("messagePartId", i);
        
        return PendingIntent.getBroadcast(context, 
        		(sendingId + "_" + i).hashCode(),
        		sentIntent, 
        		PendingIntent.FLAG_ONE_SHOT);
    }
    
    
    /**
     * Entry point for callers: it queues one sending id and, when the number is non-empty, the
     * sender's own number for choosing the SIM.
     */
    public static void sendSms(Context context, int priority, long sendingId, String fromNumber) {
		if(Log.IS_LOG){
			Log.i(TAG, "sendSms priority=" + priority 
					+ " sendingId=" + sendingId 
					+ " fromNumber=" + fromNumber);
		}
		
		Intent intent = new Intent(context, SendSmsService.class);
		intent.putExtra("priority", priority);
		intent.putExtra(SENDING_ID, sendingId);
		intent.putExtra(FROM_NUMBER, fromNumber);
		
		context.startService(intent);
	}
}
