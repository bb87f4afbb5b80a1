/*
 * Wraps the platform's outgoing-SMS rate check so the sender can wait before sending. On API 16
 * and up, check asks the SmsUsageMonitor class whether the calling app may send one more
 * single-part message. It answers true on older APIs and whenever it can't get an answer.
 * getMaxAllowed reads the global max-count setting, getSmsSentInterval gives the pause after each
 * send, and the constants set how often and how long SendSmsService retries the check.
 */
package com.zalneren.callsautoresponder.response;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import com.android.internal.telephony.SmsUsageMonitor;
import com.zalneren.utils.Log;

public class SmsMonitor {

	private static final String TAG = "SmsMonitor";
	
	//These define the interval between sending sms message.
	public static final int DEFAULT_SEND_SMS_MSG_INTERVAL = 3000;
	
	/**
	 * One minute in milliseconds.
	 */
	public static final int DEFAULT_SMS_CHECK_PERIOD = 1 * 60 * 1000;
	
	public static final int DEFAULT_SMS_MAX_COUNT = 30;
	
	/**
	 * Together with WAIT_ALLOW_SMS_TIME this caps the wait in SendSmsService at 10 checks of 5000
	 * ms each, about 50 s.
	 */
	public static final int MAX_CHECK_COUNT = 10;
	
	public static final int WAIT_ALLOW_SMS_TIME = 5000;
	
    /**
     * Each check asks about room for exactly one part, even for a multipart message.
     */
    private static final int SINGLE_PART_SMS = 1;

	
	public static int getMaxAllowed(Context context){
        // Returns -1 when the global setting is absent.
        int maxAllowed = Settings.Global.getInt(context.getContentResolver(),
                "sms_outgoing_check_max_count",
                -1);
        
		if(Log.IS_LOG){
			Log.i(TAG, "maxAllowed=" + maxAllowed);
		}
        
        return maxAllowed;
	}
	
	public static int getSmsSentInterval(){
		return DEFAULT_SEND_SMS_MSG_INTERVAL;
	}
	
	
	
	public static boolean check(Context context){
		boolean check;
		
	    // Before API 14 there is no sliding window limit, so sending is always allowed.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        // No sliding window limit before API 14.
	    	if(Log.IS_LOG){
	    		Log.i(TAG, "API < 14 no monitor.");
	    	}
	        check = true;
	    } else {
	    	if(Log.IS_LOG){
	    		Log.i(TAG, "Check to see if an application is allowed to send new SMS messages.");
	    	}
	    	
	        try{
	        	PackageManager pm = context.getPackageManager();
	        	
	        	//SmsUsageMonitor introduced in 16-th API
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	        		check = true;
	        	} else {
		        	SmsUsageMonitor mUsageMonitor = new SmsUsageMonitor(context);
		        	
		        	if (Log.IS_LOG) {
		    			Log.i(TAG, "mUsageMonitor=" + mUsageMonitor);
		    		}
		        	
		    		// Outside a binder transaction the calling uid is the app's own, so the first
		    		// package name is one of this app's packages.
		    		String[] packageNames = pm.getPackagesForUid(Binder.getCallingUid());
		            if (packageNames == null || packageNames.length == 0) {
		                Log.e(TAG, "Can't get calling app package name: refusing to send SMS");
		                
		                return true;
		            }
		            
		            if (Log.IS_LOG) {
		            	Log.i(TAG, "getPackageInfo packageName=" + packageNames[0]);
		            }
		            
		            // Only the package name of the result is used; the signatures it fetches are
		            // not read.
		            PackageInfo appInfo = pm.getPackageInfo(packageNames[0], PackageManager.GET_SIGNATURES);
		            
	                check = mUsageMonitor.check(appInfo.packageName, SINGLE_PART_SMS);
	                
	                if (Log.IS_LOG) {
	        			Log.i(TAG, "Native SmsUsageMonitor return check=" + check);
	        		}
	                
	                return check;
	        	}
	        }catch (Throwable e){
	        	if (Log.IS_LOG) {
	                Log.e(TAG, "Can't get calling app package info: refusing to send SMS");
	            }
	            return true;
	        }
	    }
	    
		// Reached only from the API below 14 and API 14–15 branches; the API 16+ path returns from
		// inside the try.
		return check;
	}
	
}
