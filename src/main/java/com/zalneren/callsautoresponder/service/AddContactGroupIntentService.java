/*
 * Runs contact jobs on the IntentService worker thread: copying a group's contacts into a status
 * list, adding lookup keys to a status list, adding raw contacts to a group, importing a file into
 * a group, and exporting a group. The static helpers build an Intent with an action and extras and
 * start the service. onHandleIntent dispatches on the action to ContactsHandler or the DbHandler
 * contact lists table, passing listener wrappers. Progress and results reach the screens through
 * static listener fields that the screens register and clear. currentType records the running job
 * for getProcessType, and the import job also posts a notification.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.GroupContactsActivity;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class AddContactGroupIntentService extends IntentService {
    protected static final String TAG = "AddContactGroupIntentService";

    /**
     * Values held in currentType and returned by getProcessType; TYPE_NONE means no job is
     * running.
     */
    public static final int TYPE_NONE = 1; 
    public static final int TYPE_LOAD_CONTACTS = 2; 
    public static final int TYPE_ADD_CONTACTS_TO_STATUS_LIST = 3; 
    public static final int TYPE_ADD_RAW_CONTACTS_TO_GROUP = 4;
    public static final int TYPE_IMPORT_CONTACTS_TO_GROUP = 5;
    public static final int TYPE_EXPORT_GROUP_CONTACTS = 6;

    /**
     * onHandleIntent routes each intent by these action strings; the keys below name the extras
     * each helper puts.
     */
    private static final String ACTION_ADD_RAW_CONTACTS_TO_GROUP = "add_contacts_to_group";
    private static final String ACTION_IMPORT_CONTACTS_TO_GROUP = "import_contacts_to_group";
    private static final String ACTION_ADD_CONTACTS_TO_STATUS_LIST = "add_contacts_to_status_list";
    private static final String ACTION_LOAD_CONTACTS = "load_contacts";
    private static final String ACTION_EXPORT_GROUP_CONTACTS = "export_group_contacts";

    private static final String STATUS_ID = "status_id";
    private static final String LIST_TYPE = "list_type";
    private static final String RAW_CONTACTS_IDS = "raw_contact_ids";
    private static final String GROUP_ID = "group_id";
    private static final String GROUP_NAME = "group_name";
    private static final String CONTACTS_LOOKUPS = "contacts_lookups";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String FILE_URI = "file_uri";
    /**
     * Every post uses this one id, so each notify replaces the same notification and
     * removeNotification can cancel it.
     */
    private static final int notifId = 111;
    
    private NotificationManager notificatioMngr;
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Static so screens can register listeners without a reference to the service. There is one
     * slot of each kind, so registering a new listener replaces the old one.
     */
    private static ProgressListener uiProgressListener;
    private static ProcessListener uiProcessListener;
    /**
     * Static so getProcessType can be read from anywhere while a job runs on the worker thread.
     */
    private static int currentType = TYPE_NONE;
    private Context mContext;
    private DbHandler dbHelper;
    private ContactsHandler contactsHandler;

    public AddContactGroupIntentService() {
        super(TAG);
    }

    public AddContactGroupIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        dbHelper = DbHandler.getInstance(mContext);
        contactsHandler = ContactsHandler.getInstance(mContext);
        notificatioMngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // One builder is reused for the service's lifetime. stopNotification only changes the text
        // and the bar, keeping the title, icon and tap intent that showNotification set.
        notificationBuilder =  new NotificationCompat.Builder(mContext);

    }
    
    private void showNotification(String title, String message, boolean isProgress,
            long groupId, String groupName, String accountName) {
        notificationBuilder.setContentTitle(title)
        .setContentText(message).setSmallIcon(R.drawable.ic_notification);
        Intent resultIntent = new Intent(this, GroupContactsActivity.class);
        resultIntent.putExtra("groupId", groupId);
        resultIntent.putExtra("groupName", groupName);
        resultIntent.putExtra("accountName", accountName);
        // A tap opens GroupContactsActivity in a fresh task, with the group taken from the extras.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, the extras of an existing matching
        // PendingIntent are replaced, so the notification opens the group of the latest job.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        
        //SHOW PROGRESS
        if(isProgress) { 
            // isProgress is true in this branch, so the bar is determinate at 0 of 100. The import
            // job passes false and gets the indeterminate bar below.
            notificationBuilder.setProgress(100, isProgress ? 0 : 100, false);
        } else {
            notificationBuilder.setProgress(0,0,true);
        }
        
        // Tapping the notification removes it as well as opening the group screen.
        notificationBuilder.setAutoCancel(true);
        //Builds the notification and issues it.
        notificatioMngr.notify(notifId, notificationBuilder.build());        
    }
    
    /**
     * Must follow showNotification, since it reuses that call's title, icon and intent and only
     * swaps the text. setProgress(0,0,false) removes the bar.
     */
    private void stopNotification(String completeText) {
        notificationBuilder
            .setContentText(completeText)
            .setProgress(0,0,false);
        //Builds the notification and issues it.
        notificatioMngr.notify(notifId, notificationBuilder.build());     
    }    

    /**
     * Static so a screen can clear the notification whether or not the service is running.
     */
    public static final void removeNotification(Context context) {
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifId);        
    }    

    /**
     * Does nothing when no screen has registered a progress listener.
     */
    private void notifyUiProgressListener(int persent) {
        if(uiProgressListener != null) {
            uiProgressListener.onProgress(persent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // The group id defaults to 0 when absent. The name extras are null for actions whose
            // helper did not put them; insertContactsToStatusList puts neither.
            long groupId = intent.getLongExtra(GROUP_ID, 0);
            String groupName = intent.getStringExtra(GROUP_NAME);
            String accountName = intent.getStringExtra(ACCOUNT_NAME);
            
            if (Log.IS_LOG)
                Log.i(TAG, "onHandleIntent action : " + action);

            if (ACTION_LOAD_CONTACTS.equals(action)) {
                currentType = TYPE_LOAD_CONTACTS;
                int statusId = intent.getIntExtra(STATUS_ID, 0);
                int listType = intent.getIntExtra(LIST_TYPE, 0);
                // Overall progress is split into phases. Reading the group reports into 0–30 and
                // inserting reports into 40–100, so inner 50% shows as 15 in the first phase and
                // 40 + 60*50/100 = 70 in the second.
                ArrayList<String[]> contactsOfGroup = contactsHandler.getContactsOfCroup(groupId, new LoadProgressListener(0,30));
                dbHelper.getContactListsTbl().insertContactsToList(
                        mContext, statusId, listType, contactsOfGroup, new LoadProgressListener(40,100));

                // Once the insert returns, completion reaches the UI listener with code 1 and a
                // null message.
                if (uiProgressListener != null) {
                    uiProgressListener.onFinish(1, null);
                }

            } else if (ACTION_ADD_CONTACTS_TO_STATUS_LIST.equals(action)) {
                currentType = TYPE_ADD_CONTACTS_TO_STATUS_LIST;
                int statusId = intent.getIntExtra(STATUS_ID, 0);
                int listType = intent.getIntExtra(LIST_TYPE, 0);
                String[] contactsLookups = intent.getStringArrayExtra(CONTACTS_LOOKUPS);
                // This job only inserts, so its progress starts at 40. For example, inner 0% shows
                // as 40.
                dbHelper.getContactListsTbl().insertContactsToList(
                        statusId, listType, contactsLookups, new LoadProgressListener(40,100));

                if (uiProgressListener != null) {
                    uiProgressListener.onFinish(1, null);
                }

            } else if (ACTION_ADD_RAW_CONTACTS_TO_GROUP.equals(action)) {
                currentType = TYPE_ADD_RAW_CONTACTS_TO_GROUP;
                String[] rawContactsIds = intent.getStringArrayExtra(RAW_CONTACTS_IDS);
                // Adding raw contacts maps its progress onto 10–100, so inner 50% shows as 10 +
                // 90*50/100 = 55.
                ContactsHandler.getInstance(mContext).addContactsToGroup(groupId, rawContactsIds, new LoadProgressListener(10,100));

                if(uiProgressListener != null) {
                    uiProgressListener.onFinish(1, null);
                }
            } else if (ACTION_IMPORT_CONTACTS_TO_GROUP.equals(action)) {
                currentType = TYPE_IMPORT_CONTACTS_TO_GROUP;
                String fileUriStr = intent.getStringExtra(FILE_URI);
                
                String title = mContext.getResources().getString(R.string.import_csv_title);
                String msg = mContext.getResources().getString(R.string.import_csv_message);
                // The notification goes up with an indeterminate bar before the import starts, and
                // its text is swapped for the completion message after the import returns. Results
                // go through the process listener, not the progress listener.
                showNotification(title, msg, false, groupId, groupName, accountName);
                ContactsHandler.getInstance(mContext).importContactsFromFileToGroup(accountName, groupId, fileUriStr, new LoadProcessListener());
                msg = mContext.getResources().getString(R.string.import_complete);
                stopNotification(msg);
            } else if (ACTION_EXPORT_GROUP_CONTACTS.equals(action)) {
                currentType = TYPE_EXPORT_GROUP_CONTACTS;
                // No onFinish is sent here, so the UI hears only what exportGroupContacts reports
                // through the wrapper.
                ContactsHandler.getInstance(mContext).exportGroupContacts(groupId, groupName, new LoadProgressListener(10,100));

            }
            // Reset after every intent, including ones whose action matched none of the branches.
            currentType = TYPE_NONE;
        }
    }
    
    //add array of contacts by lookup key to a status list
    public static void insertContactsToStatusList(Context context, int status_id, int list_type, String[] contactsLookups) {
        // A null or empty array does not start the service; the call only logs.
        if(contactsLookups != null && contactsLookups.length != 0) {
            if (Log.IS_LOG)
                Log.i(TAG,  "insertContactsToStatusList status_id=" + status_id + 
                        " list_type=" + list_type + " contactsIds length=" + contactsLookups.length);
            
            Intent intent = new Intent(context, AddContactGroupIntentService.class);
            intent.setAction(ACTION_ADD_CONTACTS_TO_STATUS_LIST);
            intent.putExtra(STATUS_ID, status_id);
            intent.putExtra(LIST_TYPE, list_type);
            intent.putExtra(CONTACTS_LOOKUPS, contactsLookups);
            
            context.startService(intent);
        } else {
            if (Log.IS_LOG)
                Log.i(TAG,  "insertContactsToStatusList for EMPTY contacts list. Return.");
        }

    }
    
    /**
     * Starts the raw-contacts-to-group job. As with the status list helper, a null or empty id
     * array only logs.
     */
    public static void loadContactsToGroup(Context context, long group_id, String groupName, String accountName, String[] rawContactsIds) {
        if(rawContactsIds != null && rawContactsIds.length != 0) {
            if (Log.IS_LOG)
                Log.i(TAG,  "loadContactsToGroup group_id=" + group_id +  
                        " contactsIds length=" + rawContactsIds.length);
            
            Intent intent = new Intent(context, AddContactGroupIntentService.class);
            intent.setAction(ACTION_ADD_RAW_CONTACTS_TO_GROUP);
            intent.putExtra(GROUP_ID, group_id);
            intent.putExtra(GROUP_NAME, groupName);
            intent.putExtra(ACCOUNT_NAME, accountName);
            intent.putExtra(RAW_CONTACTS_IDS, rawContactsIds);
            context.startService(intent);
            
        } else {
            if (Log.IS_LOG)
                Log.i(TAG,  "loadContactsToGroup for EMPTY contacts list. Return.");
        }
    }       

    
    /**
     * Starts the job that copies a group's contacts into a status list. There is no empty check,
     * because the contacts are read inside the job.
     */
    public static void loadContactsFromGroup(Context context, long group_id, 
            String groupName, String accountName, int status_id, int list_type) {
        if (Log.IS_LOG)
            Log.i(TAG,  "loadContactsFromGroup status_id=" + status_id + " list_type=" + list_type);
        
        Intent intent = new Intent(context, AddContactGroupIntentService.class);
        intent.setAction(ACTION_LOAD_CONTACTS);
        intent.putExtra(GROUP_ID, group_id);
        intent.putExtra(GROUP_NAME, groupName);
        intent.putExtra(STATUS_ID, status_id);
        intent.putExtra(LIST_TYPE, list_type);
        intent.putExtra(ACCOUNT_NAME, accountName);
        context.startService(intent);
    }       

    /**
     * fileUri must be non-null, since toString() is called on it for the extra. The handler
     * receives it back as a string.
     */
    public static void importContactsToGroup(Context context, String accountName, long group_id, String groupName, Uri fileUri) {
        if (Log.IS_LOG)
            Log.i(TAG,  "importContactsToGroup group_id=" + group_id  + " fileUri=" + fileUri.toString());
        
        Intent intent = new Intent(context, AddContactGroupIntentService.class);
        intent.setAction(ACTION_IMPORT_CONTACTS_TO_GROUP);
        intent.putExtra(ACCOUNT_NAME, accountName);
        intent.putExtra(GROUP_ID, group_id);
        intent.putExtra(GROUP_NAME, groupName);
        intent.putExtra(FILE_URI, fileUri.toString());
        context.startService(intent);
    }

    /**
     * Starts the export job for the group. The account name is put as an extra even though the
     * export branch does not read it.
     */
    public static void exportGroupContacts(Context context, long group_id, String groupName, String accountName) {
        if (Log.IS_LOG)
            Log.i(TAG,  "exportGroupContacts group_id=" + group_id);
        Intent intent = new Intent(context, AddContactGroupIntentService.class);
        intent.setAction(ACTION_EXPORT_GROUP_CONTACTS);
        intent.putExtra(GROUP_ID, group_id);
        intent.putExtra(GROUP_NAME, groupName);
        intent.putExtra(ACCOUNT_NAME, accountName);
        context.startService(intent);
    }

    /**
     * Maps the 0–100 progress of one phase onto the range [start, end] of the whole job. It is an
     * inner class so it can reach the service's notifyUiProgressListener.
     */
    public class LoadProgressListener implements ProgressListener {
        
        int mStart = 0;
        int mEnd = 100;
        int processPercent = 100;

        LoadProgressListener(int start, int end) {
            mStart = start;
            mEnd = end;
            // Width of the phase; for example (40, 100) gives 60.
            processPercent = mEnd - mStart;
            if (Log.IS_LOG)
                Log.i(TAG,  "LoadProgressListener mStart=" + mStart + " mEnd=" + mEnd 
                        + " processPercent=" + processPercent);
        }

        @Override
        public void onProgress(int persent) {
            // Multiplying before dividing keeps integer precision. For (40, 100) and persent 25:
            // 60*25 = 1500, /100 = 15, +40 = 55.
            final int fullProcessPersent = mStart + processPercent * persent / 100;
            if (Log.IS_LOG)
                Log.i(TAG,  "ProgressListener onProgress persent=" + persent + " fullProcessPersent=" + fullProcessPersent);
            notifyUiProgressListener(fullProcessPersent);
        }

        @Override
        public void onFinish(int errorCode, String msg) {
            if (uiProgressListener != null) {
                uiProgressListener.onFinish(errorCode, msg);
            }
        }
    }

    
    /**
     * Forwards the import handler's result lists and error codes unchanged to the registered UI
     * process listener, if any.
     */
    public class LoadProcessListener implements ProcessListener {

        @Override
        public void onFinish(int sucess, ArrayList<Integer> badData, ArrayList<Integer> duplicate, ArrayList<Integer> error) {
            if(uiProcessListener != null) {
                uiProcessListener.onFinish(sucess, badData, duplicate, error);
            }
        }

        @Override
        public void onError(int errorCode) {
            if(uiProcessListener != null) {
                uiProcessListener.onError(errorCode);
            }            
        }        
    }

    /**
     * Replaces any listener registered before; onDestroy also clears it.
     */
    public static void addUiProgressListener(ProgressListener listener) {
        if (Log.IS_LOG)
            Log.i(TAG,  "addUiProgressListener listener=" + listener);
        uiProgressListener = listener;
    }
    
    public static void removeUiProgressListener() {
        if (Log.IS_LOG)
            Log.i(TAG,  "removeUiProgressListener");
        uiProgressListener = null;
    }

    /**
     * Same single-slot replacement as the progress listener, but for import results.
     */
    public static void addUiProcessListener(ProcessListener listener) {
        if (Log.IS_LOG)
            Log.i(TAG,  "addUiProcessListener listener=" + listener);
        uiProcessListener = listener;
    }
    
    public static void removeUiProcessListener() {
        if (Log.IS_LOG)
            Log.i(TAG,  "removeUiProcessListener");
        uiProcessListener = null;
    }

    /**
     * Returns one of the TYPE_ constants, TYPE_NONE between jobs.
     */
    public static int getProcessType() {
        return currentType;
    }
    
    @Override
    public void onDestroy() {
        
        // Both listeners are cleared when the service stops after its queue empties, so a screen
        // must register again before the next job.
        uiProgressListener = null;
        uiProcessListener = null;
        
        super.onDestroy();
    }

}
