/*
 * Hands an MMS send request for a queued sending id to another service class, whose name comes
 * from the send_service_class string resource. sendMms starts this service with a priority and the
 * id. onHandleIntent then builds an ACTION_SEND intent that carries the id under messageId and the
 * send-request transaction type, and starts the resolved class. The class is looked up by name
 * once, in onCreate, and reused for every intent.
 */
package com.zalneren.callsautoresponder.response;

import android.content.Context;
import android.content.Intent;

import com.google.android.mms.pdu.PduHeaders;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;
import com.zalneren.utils.PriorityIntentService;

public class SendMmsService extends PriorityIntentService {

	private static final String TAG = "SendMmsService";

	/**
	 * Private key shared only by sendMms, which writes it, and onHandleIntent, which reads it.
	 */
	private static final String SENDING_ID = "sending_id";
	
	public static final String SENDING_MESSAGE_ID = "messageId";
	public static final String TRANSACTION_TYPE   = "TransactionType";
	
	public static final String ACTION_SEND = "android.intent.action.ACTION_SEND_UMESSAGE";	
	
	private Context _context;
	
	private Class sendMmsClass;
	
	public SendMmsService() {
		super("SendMmsService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if(Log.IS_LOG){
	        Log.i(TAG, "onCreate");
		}
		
		_context = getApplicationContext();
		
		String className = _context.getString(R.string.send_service_class);
		try {
			sendMmsClass = Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			if (Log.IS_LOG) {
				Log.e(TAG, "SendMmsService CTOR ClassNotFoundException exception : " + cnfe.getMessage(), cnfe);
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Falls back to -1 when the extra is absent, and that value is forwarded as is.
		long sendingId = intent.getLongExtra(SENDING_ID, -1);
		
		try {
			Intent sendMMSIntent = new Intent(_context, sendMmsClass);
			sendMMSIntent.putExtra(SENDING_MESSAGE_ID, sendingId);
			// MMS send request transaction type
			sendMMSIntent.putExtra(TRANSACTION_TYPE, PduHeaders.MESSAGE_TYPE_SEND_REQ);
			sendMMSIntent.setAction(ACTION_SEND);
			
			if (Log.IS_LOG) {
				Log.i(TAG, "sendMmsToMmsc. Staring MMS TransactionService for Message  " + sendingId);
			}
			
			_context.startService(sendMMSIntent);
			
		} catch (Exception e) {
			if(Log.IS_LOG){
				Log.e(TAG, "onHandleIntent exception : " + e.getMessage(), e);
			}
		}
	}
	
	public static void sendMms(Context context, int priority, long sendingId) {
		if(Log.IS_LOG){
			Log.i(TAG, "sendMms priority=" + priority + 
					" sendingId=" + sendingId);
		}
		
		Intent intent = new Intent(context, SendMmsService.class);
		// Plain "priority" literal here, not a constant of this class.
		intent.putExtra("priority", priority);
		intent.putExtra(SENDING_ID, sendingId);
		
		context.startService(intent);
	}
}
