/*
 * Runs as an IntentService that holds the autoresponder's state. It switches profiles on and off,
 * schedules their start and stop alarms, silences and restores ringer, notification volume and
 * vibration, and sends automatic replies to missed calls, ended calls, SMS and MMS. Static helpers
 * called from receivers and screens store a little state, drop repeated events through
 * isDuplicateAction, and start the service with an action. onHandleIntent then dispatches each
 * action on the service's single worker thread. The current responder profile, its settings and
 * the map of answered numbers are cached in fields and mirrored in SettingsHandler keys, so they
 * survive a restart.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.Time;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget;
import com.zalneren.callsautoresponder.widget.OneStatusWidget;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StatusHandler extends IntentService {

    private static final String TAG = "StatusHandler";

    /**
     * Result codes of activateResponseStatusProcess, which refreshProfile and runProfileRepeat
     * branch on. ACTIVATE_NOW means the profile was switched on immediately. ACTIVATE_IN_FEATURE
     * means a start alarm was set. ACTIVATE_IN_THE_PAST means both start and end lie before now.
     * ACTIVATE_TIME_NOT_FOUND means both times are zero or negative.
     */
    private static final int ACTIVATE_NOW = 0;
    private static final int ACTIVATE_IN_FEATURE = 1;
    private static final int ACTIVATE_IN_THE_PAST = 2;
    private static final int ACTIVATE_TIME_NOT_FOUND = -1;

    /**
     * Delimiters of the stored sent_resp_numbers string: each entry is phone, TIME_DELIM, send
     * time in milliseconds, then PHONE_DELIM, as in 123|5000;456|9000; which
     * resporeSentNumbersArray splits back into two map entries. TIME_DELIM is found with indexOf
     * rather than split, because split takes a regular expression and a bare | would be read as
     * alternation there.
     */
    public static final String TIME_DELIM = "|";
    public static final String PHONE_DELIM = ";";

    /**
     * Intent actions handled by onHandleIntent; the static helpers at the end of the class build
     * intents with these actions and the extras each branch reads, such as profile_id,
     * phone_number and message_text.
     */
    public static final String ACTION_INCREMENT_WIDGET = "com.zalneren.callsautoresponder.ACTION_INCREMENT_WIDGET";
    public static final String ACTION_ON_RING = "com.zalneren.callsautoresponder.ACTION_ON_RING";
    public static final String ACTION_ON_MISSED_CALL = "com.zalneren.callsautoresponder.ACTION_ON_MISSED_CALL";
    public static final String ACTION_ON_INCOMING_CALL_ENDED = "com.zalneren.callsautoresponder.ACTION_ON_INCOMING_CALL_ENDED";
    public static final String ACTION_ON_STOP_CALL = "com.zalneren.callsautoresponder.ACTION_ON_STOP_CALL";
    public static final String ACTION_ON_SMS = "com.zalneren.callsautoresponder.ACTION_ON_SMS";
    public static final String ACTION_ON_MMS = "com.zalneren.callsautoresponder.ACTION_ON_MMS";
    public static final String ACTION_DEFAULT_ON = "com.zalneren.callsautoresponder.ACTION_DEFAULT_ON";
    public static final String ACTION_ON = "com.zalneren.callsautoresponder.ACTION_ON";
    public static final String ACTION_RESEND_ONE = "com.zalneren.callsautoresponder.ACTION_RESEND_ONE";
    public static final String ACTION_RESEND = "com.zalneren.callsautoresponder.ACTION_RESEND";
    public static final String ACTION_REFRESH_ALL = "com.zalneren.callsautoresponder.ACTION_REFRESH_ALL";
    public static final String ACTION_REFRESH = "com.zalneren.callsautoresponder.ACTION_REFRESH";
    public static final String ACTION_DEFAULT_OFF = "com.zalneren.callsautoresponder.ACTION_DEFAULT_OFF";
    public static final String ACTION_OFF = "com.zalneren.callsautoresponder.ACTION_OFF";
    public static final String ACTION_FINISHED = "com.zalneren.callsautoresponder.ACTION_FINISHED";
    public static final String ACTION_UPDATE_SETTINGS = "com.zalneren.callsautoresponder.ACTION_UPDATE_SETTINGS";
    public static final String ACTION_SEND_TEST = "com.zalneren.callsautoresponder.ACTION_SEND_TEST";
    public static final String ACTION_UPDATE_PROFILE = "com.zalneren.callsautoresponder.ACTION_UPDATE_PROFILE";
    public static final String ACTION_UPDATE_PROFILE_BY_STATUS = "com.zalneren.callsautoresponder.ACTION_UPDATE_PROFILE_BY_STATUS";

    public static final String ACTION_ON_KEYWORD_SMS = "com.zalneren.callsautoresponder.ACTION_ON_KEYWORD_SMS";
    public static final String ACTION_STOP_WORKING_NO_RING_ACT = "com.zalneren.callsautoresponder.ACTION_STOP_WORKING_NOT_RING_ACT";

    private ContactsHandler contactsHandler;
    private DbHandler dbHandler;
    /**
     * Last reply time per international-format number, used by mustRespond for the onlyOnce and
     * onceInMin rules; every change is written back to the sent_resp_numbers setting, and
     * cleanCurrentProfile empties both the map and the setting.
     */
    private HashMap<String, Long> sentRespondNumbers;
    /**
     * Settings of the current responder profile, falling back to the shared settings row;
     * updateSettData replaces it and never leaves it null. Restore paths read it before it is
     * reloaded, so they undo what the previous profile applied.
     */
    private SettingsHandler.Data settData;
    /**
     * Id of the current responder profile, or -1 when none; kept in step with the
     * current_profile_id setting, which the static helpers read without needing a service
     * instance.
     */
    private int currentRespProfileId;
    private Profile currentRespProfile;
    private NotificationHandler notificationHandler;
    private Context _context;
    private VibrationControl vibrationControl;
    private RingerVolumeControl ringerVolumeControl;
    private HandlerThread thread;
    private static SettingsHandler settingsHandler;
    /**
     * Volumes and ringer mode reported by another app over the concurrent broadcast; -1 means
     * nothing was received, and activateStatusNow resets all three to -1 after using them.
     */
    private int concurrentRingerVolume = -1;
    private int concurrentNotifVolume = -1;
    private int concurrentRingerMode = -1;

    /**
     * Monitor that getConcurrentRingerNotifVolume waits on and that the ordered broadcast's result
     * receiver notifies when the answer arrives.
     */
    public static Object syncObj = new Object();

    /**
     * Last call or message event seen by isDuplicateAction; shared by all static event helpers
     * under the class lock and mirrored in the last_call_* settings.
     */
    private static State lastState;
    
    /**
     * Single optional listener that showToast reports to; a newer registration replaces the older
     * one.
     */
    private static ShowInfoInterface showInfoInterface;

    public StatusHandler() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Log.IS_LOG) {
        	Log.i(TAG, "StatusHandlerService onCreate");
        }

        _context = getApplicationContext();

        // This background thread is started here and quit in onDestroy; onHandleIntent itself runs
        // on the IntentService worker thread.
        thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        dbHandler = DbHandler.getInstance(_context);
        contactsHandler = ContactsHandler.getInstance(_context);
        notificationHandler = NotificationHandler.getInstance(_context);

        vibrationControl = VibrationControl.getInstance(_context);
        ringerVolumeControl = RingerVolumeControl.getInstance(_context);

        settingsHandler = SettingsHandler.getInstance(_context);

        // Order matters here: the answered-numbers map must exist before it is restored, and
        // loadCurrentStatus must set currentRespProfileId before updateSettData uses it to pick
        // the settings row. A restarted service thus resumes the stored responder with that
        // profile's own settings.
        sentRespondNumbers = new HashMap<String, Long>();
        resporeSentNumbersArray();

        loadCurrentStatus();
        updateSettData(currentRespProfileId);

    }

    /**
     * Rebuilds sentRespondNumbers from the sent_resp_numbers setting. An empty setting leaves the
     * map untouched; otherwise the map is cleared first. Entries with no TIME_DELIM after at least
     * one character are skipped. An entry whose time is not a valid long is logged and skipped, so
     * one bad entry does not lose the rest. For example, 123|abc;456|9000; restores only 456 with
     * time 9000.
     */
    public void resporeSentNumbersArray() {
        String numbers = settingsHandler.getStringFromSettings("sent_resp_numbers", "");
        if (Log.IS_LOG) {
        	Log.i(TAG, "Restore sent numbers : " + numbers);
        }
        if (!TextUtils.isEmpty(numbers)) {
            sentRespondNumbers.clear();
            String[] split = numbers.split(PHONE_DELIM);
            for (String next : split) {
                int delim = next.indexOf(TIME_DELIM);
                if (delim > 0) {
                    try {
                        String phone = next.substring(0, delim);
                        String time = next.substring(delim + 1);
                        Long longValue = Long.valueOf(time);
                        sentRespondNumbers.put(phone, longValue);
                    } catch (Exception e) {
                        if (Log.IS_LOG) {
                            Log.e(TAG, "Restore sent numbers error: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches one intent per call on the IntentService worker thread, so two intents are never
     * handled at the same time and they run in arrival order. A null intent or an unknown action
     * does nothing. currentTime is taken once and passed to the methods that accept a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action;

        if (intent == null) {
            return;
        }
        action = intent.getAction();
        final long currentTime = System.currentTimeMillis();

        if (Log.IS_LOG) {
        	Log.i(TAG, "StatusHandlerService onStartCommand action : " + action);
        }

        if (ACTION_DEFAULT_ON.equals(action)) {
            // proccess action
            int defaultProfileId = dbHandler.getProfilersTbl().getDefaultProfileId();
            dbHandler.getProfilersTbl().setActive(defaultProfileId, true);
            actionOn(defaultProfileId, currentTime);
            showToast(defaultProfileId, R.string.status_activated_and_run);
        } else if (ACTION_ON.equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            actionOn(profileId, currentTime);
            SetProfile.refreshScreen();
        } else if (ACTION_RESEND.equals(action)) {
            // profile_id is read as a long here because resendErrorMessages puts it as a long;
            // getIntExtra would return the default for a long extra.
            long profileId = intent.getLongExtra("profile_id", -1);
            int runId = intent.getIntExtra("run_id", -1);
            resend(profileId, runId);
        } else if (ACTION_RESEND_ONE.equals(action)) {
            int sent_id = intent.getIntExtra("sent_id", -1);
            long profileId = intent.getLongExtra("profile_id", -1);
            resendOne(sent_id, profileId);
        } else if (ACTION_REFRESH_ALL.equals(action)) {
            // When no type-1 profile started, the ringer and vibration are restored with the
            // settings cached for the previous profile.
            boolean gotActive = refreshAllProfiles(currentTime, false, -1);
            if (!gotActive) {
                restoreRingerAndVibration(_context, settData.needVibrateOff, settData.needSilent);
            }
            SetProfile.refreshScreen();
        } else if (ACTION_REFRESH.equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            // When the profile did not start now, other apps get the stop broadcast. If keywords
            // are enabled and no type-3 profile is still working, the notification volume silenced
            // for keywords is also restored.
            boolean started = refreshProfile(profileId, currentTime);
            if (!started) {
                sendStopProfileWorking(_context);

                if (UiConst.getHasKeywords(_context)) {
                    if (!dbHandler.getProfilersTbl().hasWorkingNow(3)) {
                        restoreSmsNotifitaction(_context);
                    }
                }
            }

            SetProfile.refreshScreen();
        } else if (ACTION_STOP_WORKING_NO_RING_ACT.equals(action)) {

            // Clears the current responder without calling restoreRingerAndVibration, so volumes
            // and vibration stay as they are.
            if (currentRespProfileId < 0) {
                if (Log.IS_LOG) {
                	Log.i(TAG, "NO Working profile. Return.");
                }
                return;
            }
            removeCurrentProfile();
            SetProfile.refreshScreen();
        } else if (ACTION_DEFAULT_OFF.equals(action)) {
            int defaultProfileId = dbHandler.getProfilersTbl().getDefaultProfileId();
            actionOff(defaultProfileId, currentTime);
            showToast(defaultProfileId, R.string.status_deactivated);
        }
        else if (ACTION_OFF.equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            actionOff(profileId, currentTime);
            SetProfile.refreshScreen();
        } else if (ACTION_FINISHED.equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            int profileType = intent.getIntExtra("status_type", -1);
            if (Log.IS_LOG) {
            	Log.i(TAG, "ACTION_FINISHED profileId=" + profileId + " profileType=" + profileType);
            }

            // When runProfileRepeat returns false, the profile is deactivated, which also cancels
            // its start and stop alarms. When it returns true and the profile is still the current
            // responder, it is only detached. Otherwise a type-2 profile just has its working flag
            // cleared.
            boolean repeat = runProfileRepeat(profileId);

            if (!repeat) {
                deactivateProfile(profileId, true);
            } else if (currentRespProfileId == profileId) {
                removeCurrentProfile();
            } else {
                if (profileType == 2) {
                    dbHandler.getProfilersTbl().setWorking(profileId, false);
                }
            }
            // The alarm dialog is shown only when the app allows alarms and the finished profile
            // has one. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
            // context.
            Profile profile = dbHandler.getProfile(profileId, false);
            if (profile != null) {
                if (UiConst.getCanSetAlarm(_context) && profile.getHasAlarm()) {
                    if (Log.IS_LOG) {
                    	Log.i(TAG, "need show Alarm");
                    }
                    Intent showAlarm = new Intent(_context, AlarmDialog.class);
                    showAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _context.startActivity(showAlarm);
                }
            }

            // After a type-1 profile ends, the other active responder profiles, excluding this
            // one, are refreshed. If none starts, ringer and vibration are restored and the stop
            // broadcast is sent.
            if (profileType == 1) {
                boolean gotActive = refreshAllProfiles(currentTime, true, profileId);
                if (!gotActive) {
                    restoreRingerAndVibration(_context, settData.needVibrateOff, settData.needSilent);
                    sendStopProfileWorking(_context);
                }
            }
            SetProfile.refreshScreen();
        } else if (ACTION_ON_RING.equals(action)) {
            String phoneNumber = intent.getStringExtra("phone_number");
            onRingAction(phoneNumber);
        } else if (ACTION_ON_MISSED_CALL.equals(action)) {
            String phoneNumber = intent.getStringExtra("phone_number");
            onMissedCallAction(phoneNumber);
        } else if (ACTION_ON_INCOMING_CALL_ENDED.equals(action)) {
            String phoneNumber = intent.getStringExtra("phone_number");
            onIncomingCallEndedAction(phoneNumber);
        }
        else if (ACTION_ON_STOP_CALL.equals(action)) {
            onStopCallAction();
        } else if(ACTION_ON_KEYWORD_SMS.equals(action)) {
            String phoneNumber = intent.getStringExtra("phone_number");
            String msgText = intent.getStringExtra("message_text");

            // While a type-3 profile is working, an SMS that matched no keyword or subscription
            // plays the notification sound itself when needSilentKeyword is set, because
            // activateStatusNow silenced the notification stream for keyword profiles.
            boolean hasWorking = dbHandler.getProfilersTbl().hasWorkingNow(3); 
            boolean hasKeywords = false;
            if(hasWorking) {
                hasKeywords = onKeywordSmsAction(phoneNumber, msgText);
                if(!hasKeywords && settData.needSilentKeyword) {
                    MediaService.startMediaPlayer(_context, AudioManager.STREAM_NOTIFICATION,
                            RingtoneManager.TYPE_NOTIFICATION, false);
                }
            } else {
                // Subscribe and unsubscribe keywords work with no keyword profile running.
                onKeywordSmsAction(phoneNumber, msgText);
            }
        }
        else if (ACTION_ON_SMS.equals(action)) {
            String phoneNumber = intent.getStringExtra("phone_number");
            String msgText = intent.getStringExtra("message_text");
            // Text-to-speech runs before and apart from the reply, so the message is read even
            // when onSmsAction returns early without responding.
            speechSms(phoneNumber, msgText);
            onSmsAction(phoneNumber);
        } else if (ACTION_ON_MMS.equals(action)) {
            String phoneNumber = intent.getStringExtra("phone_number");
            speechMms(phoneNumber);
            onSmsAction(phoneNumber);
        } else if (ACTION_UPDATE_SETTINGS.equals(action)) {
            // The extras carry the setting values in force before the change, so updateSettings
            // can undo what they applied; the key need_vibtare_off must match the one the static
            // updateSettings puts.
            boolean oldNeedSilent = intent.getBooleanExtra("need_silent", false);
            boolean oldNeedVibrateOff = intent.getBooleanExtra("need_vibtare_off", false);
            updateSettings(oldNeedSilent, oldNeedVibrateOff);
        } else if (ACTION_UPDATE_PROFILE.equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            // Only a change to the current responder reloads the cached profile; the other code
            // paths load profiles from the database each time they need one.
            if (profileId != -1 && currentRespProfileId == profileId) {
                currentRespProfile = dbHandler.getProfile(profileId, false);
            }
        }
        else if (ACTION_UPDATE_PROFILE_BY_STATUS.equals(action)) {
            int statusId = intent.getIntExtra("status_id", -1);
            updateProfileByStatusData(statusId);
        } else if (ACTION_INCREMENT_WIDGET.equals(action)) {
            long sendingMsgId = intent.getLongExtra("sending_msg_id", -1);
            incrementWidget(sendingMsgId);
        } else if (ACTION_SEND_TEST.equals(action)) {
            String phoneNumber = intent.getStringExtra("phone_number");
            int statusId = intent.getIntExtra("status_id", -1);
            sendTest(statusId, phoneNumber);
        }
    }

    /**
     * Replaces every literal %s in the string resource with the profile's status name and hands
     * the result to the registered listener. For example, a resource text "%s started" with status
     * Work gives "Work started". Without a listener the message is dropped.
     */
    private void showToast(int profileId, int resourceId) {
        Profile profile = dbHandler.getProfile(profileId, false);
        String defaultProfileName = profile.getStatus().getName();
        String showMessage = _context.getString(resourceId).replace("%s", defaultProfileName);
        if(showInfoInterface != null) {
            showInfoInterface.showInfo(showMessage);
        }
    }

    /**
     * Starts a profile unless it is missing or already the current responder, and refuses an
     * inactive one. The run id is incremented both in the database and on the loaded copy, so
     * sending rows created during this run carry the new id. Type-2 statuses go to
     * activateSenderStatusProcess and the default profile starts at once. All others go through
     * activateResponseStatusProcess with refreshed times.
     */
    private void actionOn(int profileId, long currentTime) {
        Profile profile = dbHandler.getProfile(profileId, true);
        if (profile != null && currentRespProfileId != profileId) {

            if (!profile.getIsActive()) {
                if (Log.IS_LOG) {
                	Log.i(TAG, "Profile " + profileId + " not active. Don't start.");
                }
                return;
            } 

            dbHandler.getProfilersTbl().incrementRunId(profile.getId());
            profile.setRunId(profile.getRunId() + 1);

            Status status = profile.getStatus();
            if (status.getType() == 2) {
                activateSenderStatusProcess(profile, currentTime);
                SetProfile.refreshScreen();
            } else
                if (profile != null && profile.getIsDefault())
            {
                activateStatusNow(profile);
            }
            else {
                activateResponseStatusProcess(profile, true);
            }

        } else {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Profile " + profileId + " is null. Or this profile already run. Don't start.");
            }
        }
    }

    /**
     * The profile and needResponderRefresh are captured before deactivateProfile. Deactivating the
     * current responder resets currentRespProfileId to -1, so a comparison made afterwards would
     * never match. Only switching off the current responder triggers a refresh of the remaining
     * responder profiles.
     */
    private void actionOff(int profileId, long currentTime) {
        boolean needResponderRefresh = false;
        Profile profile = dbHandler.getProfile(profileId, false);
        if (Log.IS_LOG) {
        	Log.i(TAG, "ACTION_OFF profileId=" + profileId);
        }

        if (profileId == currentRespProfileId) {
            needResponderRefresh = true;
        }
        deactivateProfile(profileId, true);
        if (needResponderRefresh) {
            boolean gotActive = refreshAllProfiles(currentTime, true, profileId);
            if (!gotActive) {
                restoreRingerAndVibration(_context, settData.needVibrateOff, settData.needSilent);
                sendStopProfileWorking(_context);
            }
        }

        // For type-2 profiles, messages of this run still pending are marked as errors; the run id
        // comes from the profile loaded before deactivation.
        if (profile != null && profile.getStatusType() == 2) {
            dbHandler.getSendingMessagesTbl()
            .setNotFinishedSentMessagesToError(profileId, profile.getRunId());
        }

        // Keyword notification silencing is undone only once no type-3 profile is working.
        if (profile != null && (profile.getStatusType() == 3)) {
            boolean hasWorkingNowSmsProfile = dbHandler.getProfilersTbl().hasWorkingNow(profile.getStatusType());
            if (!hasWorkingNowSmsProfile) {
                restoreSmsNotifitaction(_context);
            }
        }

    }

    /**
     * Sends one test reply. It creates a temporary profile dated today for the status, inserts it,
     * and queues a sending row for the given number with the status message. The reply-from number
     * comes from that profile's settings or else the shared settings. A missing status or message
     * ends the call before anything is written.
     */
    private void sendTest(int statusId, String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "sendTest statusId=" + statusId + " phoneNumber=" + phoneNumber);
        }
        Status status = dbHandler.getStatus(statusId, false);
        if(status == null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "sendTest status null. return.");
            }
            return;
        }
        Message sentMsg = status.getMessage();
        if(sentMsg == null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "sendTest sentMsg null. return.");
            }
            return;
        }

        // android.text.format.Time uses a zero-based month (0 is January), which is passed to
        // Utils.getDateString unchanged.
        Time startTime = new Time(Time.getCurrentTimezone());
        startTime.setToNow();
        Profile tmpProfile = new Profile();
        tmpProfile.setStatusType(status.getType());
        tmpProfile.setStartDate(Utils.getDateString(startTime.monthDay, startTime.month, startTime.year));
        tmpProfile.setStatus(status);
        tmpProfile.setIsTemporary(true);
        // createNewProfile returns the new row id; it is cast to int for the sending row and kept
        // as a long for the settings lookup.
        long profileId = dbHandler.getProfilersTbl().createNewProfile(_context, tmpProfile);
        
        long sendingId = dbHandler.getSendingMessagesTbl()
        .addForTestSending((int) profileId, tmpProfile.getRunId() , status.getType(), status.getName(), 
                null, status.getType(), phoneNumber, status.getMsgId());

        SettingsHandler.Data sData = getSettDataOrDefault(profileId);
        // The 1 passed to ResponseHadler.sendResponse matches the value used by the call and
        // keyword reply paths.
        ResponseHadler.sendResponse(_context, 1, sentMsg.getType(), sendingId, sData.replayFromNumber);
    }

    /**
     * Both resend paths only look up the reply-from number and hand the work to SenderService.
     * resend retries the failed messages of one profile run; resendOne retries one sending row by
     * id.
     */
    private void resend(long profileId, int runId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "resend profileId=" + profileId + " runId=" + runId);
        }
        SettingsHandler.Data sData = getSettDataOrDefault(profileId);
        SenderService.resendErrorMessages(_context, profileId, runId, sData.replayFromNumber);
    }

    private void resendOne(int sent_id, long profileId){
        if (Log.IS_LOG) {
        	Log.i(TAG, "resend sent_id=" + sent_id);
        }
        SettingsHandler.Data sData = getSettDataOrDefault(profileId);
        SenderService.resendErrorMessages(_context, sent_id, sData.replayFromNumber);
    }

    /**
     * Undoes the previous settings with the old flags, reloads settData for the current responder,
     * then reapplies. The -1 arguments make setRingerAndVibrationByProfile read and save the
     * volumes now in force. Example: old flags silent true and vibrateOff false, new flags both
     * false, first restore both stream volumes and then change nothing more.
     */
    private void updateSettings(boolean oldNeedSilent, boolean oldNeedVibrateOff) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "updateSettings oldNeedSilent=" + oldNeedSilent + " oldNeedVibrateOff=" + oldNeedVibrateOff);
        }

        restoreRingerAndVibration(_context, oldNeedVibrateOff, oldNeedSilent);
        updateSettData(currentRespProfileId);
        setRingerAndVibrationByProfile(-1, -1, -1);
    }

    /**
     * Resolves settings in three steps: the profile's own row, then the shared row, then a new
     * default Data. settData is therefore never null after this call.
     */
    private void updateSettData(int profileId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "updateSettData profileId=" + profileId);
        }
        settData = dbHandler.getSettingsTbl().getData(profileId);
        if (settData == null) {
            settData = dbHandler.getSettingsTbl().getData(DbHandler.SHARED_SETTINGS_PROFILE_ID);
            if (Log.IS_LOG) {
            	Log.i(TAG, "updateSettData for default profile.");
            }
        }
        if (settData == null) {
            settData = new SettingsHandler.Data();
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "settData=" + settData);
        }
    }

    /**
     * Reloads the cached current profile only when it uses the edited status; -1 means no status
     * id was given.
     */
    private void updateProfileByStatusData(int statusId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "update profile by status data");
        }
        if (statusId == -1) {
            return;
        }
        if (currentRespProfile != null && currentRespProfile.getStatusId() == statusId) {
            currentRespProfile = dbHandler.getProfile(currentRespProfile.getId(), false);
        }
    }

    /**
     * Counts a sent reply only when its sending row belongs to the current responder, so replies
     * of other profiles leave the widget counter unchanged.
     */
    private void incrementWidget(long sendingMsgId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "increment widget");
        }
        if (currentRespProfileId > -1) {
            int profileId = dbHandler.getProfileIdBySendingMessageId(sendingMsgId);
            if (profileId == currentRespProfileId) {
                incrementRespondCount(profileId);
                CallsAutoresponderWidget.updateWidget(_context);
            }
        }
    }
    /**
     * Re-evaluates every active responder profile except excludeProfileId and returns true when a
     * type-1 profile started now. If the current profile id is the same before and after the loop,
     * the respond counter read first is written back, undoing any reset by cleanCurrentProfile in
     * between. With responderOnly false, active type-2 profiles not yet working are also started
     * or scheduled.
     */
    private boolean refreshAllProfiles(long current, boolean responderOnly, int excludeProfileId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "refreshAllProfiles responderOnly=" + responderOnly + " excludeProfileId=" + excludeProfileId);
        }

        boolean started = false;
        int count = settingsHandler.getIntFromSettings("respond_counter", 0);
        int currentProfileIdbeforeRefresh = settingsHandler
        .getIntFromSettings("current_profile_id", -1);
        ArrayList<Profile> activeProfilers = dbHandler.getProfilersTbl()
        .getActiveResponderProfilers(excludeProfileId);
        for (Profile nextActive : activeProfilers) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "next active profile=" + nextActive.descString());
            }
            // A profile counts toward started only if its status is type 1; a type-3 profile that
            // starts now leaves started false.
            if (refreshProfile(nextActive.getId(), current) && (nextActive.getStatus().getType() == 1)) {
                started = true;
            }
        }
        int currentProfileIdafterRefresh = settingsHandler.getIntFromSettings(
                "current_profile_id", -1);
        if (currentProfileIdbeforeRefresh == currentProfileIdafterRefresh) {
            settingsHandler.saveInSettings("respond_counter", count, true);
        }

        if (!responderOnly) {
            long now = System.currentTimeMillis();
            ArrayList<Profile> activeSenderProfilers = dbHandler.getProfilersTbl()
            .getActiveNotWorkingYetSenderProfilers();
            for (Profile nextActive : activeSenderProfilers) {
                if (Log.IS_LOG) {
                	Log.i(TAG, "next active sender profile=" + nextActive.descString());
                }
                activateSenderStatusProcess(nextActive, now);
            }
        }

        // The notification is removed and shown again so that it names the profile that is now
        // current.
        if (started) {
            notificationHandler.removeResponderNotification();
            notificationHandler.showResponderNotification(currentRespProfile.getStatus()
                    .getName());
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "refreshAllProfiles end");
        }
        return started;
    }

    /**
     * Returns true only when the profile becomes active now: the default profile always counts as
     * started, type 2 never does, and others count only for ACTIVATE_NOW. A run wholly in the past
     * is rescheduled through runProfileRepeat or, failing that, deactivated; a profile with no
     * next time is deactivated. Example: start and end both an hour ago, with no repeat, gives
     * ACTIVATE_IN_THE_PAST, deactivation and false.
     */
    private boolean refreshProfile(int profileId, long current) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "refreshProfile profileId=" + profileId);
        }
        boolean started = true;
        Profile profile = dbHandler.getProfile(profileId, true);
        if (profile == null || !profile.isActive() || (profile.getStatus() == null)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Profile " + profileId + " not active or null. Don't refresh.");
            }
            return false;
        }

        if (profile.getIsDefault() && profile.isActive()) {
            activateStatusNow(profile);
        } else {
            Status status = profile.getStatus();
            if (status.getType() == 2) {
                activateSenderStatusProcess(profile, current);
                started = false;
            } else {
                int activateResult = activateResponseStatusProcess(profile, true);
                if (activateResult == ACTIVATE_IN_THE_PAST) {
                    boolean repeat = runProfileRepeat(profileId);
                    if (!repeat) {
                        deactivateProfile(profileId, true);
                    }
                } else if (activateResult == ACTIVATE_TIME_NOT_FOUND) {
                    deactivateProfile(profileId, true);
                }
                if (ACTIVATE_NOW != activateResult) {
                    started = false;
                }
            }
        }
        return started;
    }

    /**
     * Clears the active flag. It then either detaches the current responder, which also clears its
     * working flag and stored state, or clears the working flag directly. With interraptAlarm set,
     * the profile's start and stop alarms are cancelled too.
     */
    private void deactivateProfile(int profileId, boolean interraptAlarm) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "deactivateProfile profileId=" + profileId + " currentRespProfileId="
                    + currentRespProfileId + " interraptAlarm=" + interraptAlarm);
        }
        dbHandler.getProfilersTbl().setActive(profileId, false);
        if (currentRespProfileId == profileId) {
            removeCurrentProfile();
            if (Log.IS_LOG) {
            	Log.i(TAG, "currentRespProfileId == profileId");
            }
        } else {
            dbHandler.getProfilersTbl().setWorking(profileId, false);
        }
        if (interraptAlarm) {
            interraptAlarmManager(_context, profileId);
        }
    }

    @Override
    public void onDestroy() {
        if (Log.IS_LOG) {
        	Log.i(TAG, "StatusHandlerService onDestroy");
        }
        // The background thread started in onCreate is stopped before the service is torn down.
        thread.quit();
        super.onDestroy();
    }

    /**
     * A start time that is now or already past marks the profile working and starts sending at
     * once. A future start only schedules a type-2 alarm for that time with turn_on true. Example:
     * a start 30 minutes ahead sets an alarm; a start 5 minutes ago starts SenderService with that
     * original start time.
     */
    public void activateSenderStatusProcess(Profile profile, long now) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "activateSenderStatusProcess id=" + profile.getId() + " "
                    + profile.getStatus().getName());
        }
        long time = profile.getStartTimeMillis();
        if (Log.IS_LOG) {
        	Log.i(TAG, "activate time=" + new Date(time).toString());
        }
        if (Utils.isNow(time, now) || time < now) {
            dbHandler.getProfilersTbl().setWorking(profile.getId(), true);
            SettingsHandler.Data sData = getSettDataOrDefault(profile.getId());
            SenderService.startSending(_context, profile.getId(), time, sData.replayFromNumber);
        } else if (time > now) {
            setAlarmManager(profile.getId(), 2, true, time);
            return;
        }
    }

    /**
     * Decides from a start and end time whether a profile starts now, later or not at all, and
     * schedules alarms to match. With refreshTime set, senderType 2 takes the next run from
     * Utils.getProfileNextRunTime and senderType 1 keeps the stored times. Otherwise the stored
     * times are used as given, which runProfileRepeat relies on after it sets them.
     */
    public int activateResponseStatusProcess(Profile profile, boolean refreshTime) {
        if (profile == null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "activateResponseStatusProcess for NULL profile.");
            }
            return ACTIVATE_TIME_NOT_FOUND;
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "activateResponseStatusProcess " + profile.descString() + " refreshTime="
                    + refreshTime);
        }

        int result;
        long now = System.currentTimeMillis();
        long[] startEndTimes;
        startEndTimes = new long[2];
        startEndTimes[0] = profile.getStartTimeMillis();
        startEndTimes[1] = profile.getEndTimeMillis();

        if (refreshTime) {
            if (profile.getSenderType() == 2) {
                startEndTimes = Utils.getProfileNextRunTime(profile, now);
            } else if (profile.getSenderType() == 1) {
                startEndTimes = new long[2];
                startEndTimes[0] = profile.getStartTimeMillis();
                startEndTimes[1] = profile.getEndTimeMillis();
            }
        }

        if (Log.IS_LOG) {
        	Log.i(TAG, "activateStatusProcess after fixed time " + profile.descString());
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "activateStatusProcess startEndTimes: start=" + startEndTimes[0] + " end="
                    + startEndTimes[1]);
        }

        // Both times zero or negative mean no run was found. Example with now at 1000: start 500
        // and end 800 is in the past. Start 2000 is in the future unless Utils.isNow treats it as
        // now. Start 500 and end 1500 starts now.
        if (startEndTimes[0] <= 0 && startEndTimes[1] <= 0) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "No found next run time.");
            }
            result = ACTIVATE_TIME_NOT_FOUND;
        } else if (startEndTimes[0] < now && startEndTimes[1] < now) {
            result = ACTIVATE_IN_THE_PAST;
        } else {
            if (startEndTimes[0] >= now && !Utils.isNow(startEndTimes[0], now)) {
                result = ACTIVATE_IN_FEATURE;
                // If this profile is the working current responder but its next start is later, it
                // is detached and the ringer restored before the start alarm is set.
                if (profile.isWorkingNow() && currentRespProfileId == profile.getId()) {
                    removeCurrentProfile();
                    restoreRingerAndVibration(_context,
                            settData.needVibrateOff, settData.needSilent);
                }
                setAlarmManager(profile.getId(), profile.getStatus().getType(), true,
                        startEndTimes[0]);
            } else {
                result = ACTIVATE_NOW;

                if (profile.getStatus().getType() == 1
                        || profile.getStatus().getType() == 3) {
                    activateStatusNow(profile);
                } else if (profile.getStatus().getType() == 2 
                        || profile.getStatus().getType() == 4) {
                    activateSenderStatusProcess(profile, now);
                }
            }
            // Type 1 and 3 statuses get a stop alarm at the end time whenever the run is neither
            // past nor missing, including a future start, so the run ends on its own.
            // setAlarmManager ignores a negative end time.
            if (profile.getStatus().getType() == 1
                    || profile.getStatus().getType() == 3) {
                setAlarmManager(profile.getId(), 1, false,
                        startEndTimes[1]);
            }
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "activateStatusProcess result=" + result);
        }
        return result;
    }

    /**
     * Only profiles with a repeat or day-based repeat are rescheduled. The next run is searched
     * from UiConst.MIN_TO_MILISEC after now and stored on the profile; for type 2 the start is
     * also saved to the database. Any result other than ACTIVATE_TIME_NOT_FOUND counts as
     * rescheduled, including ACTIVATE_IN_THE_PAST.
     */
    public boolean runProfileRepeat(int profileId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "runProfileRepeat profileId=" + profileId);
        }
        Profile profile = dbHandler.getProfile(profileId, false);
        boolean runed = false;
        if (profile != null
                && (profile.hasRepeat() || profile.hasRepeatByDays())) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "runProfileRepeat " + profile.descString());
            }
            long[] startEndTimes = Utils.getProfileNextRunTime(profile, System.currentTimeMillis()
                    + UiConst.MIN_TO_MILISEC);
            profile.setStartAndEnd(startEndTimes);
            if (profile.getStatusType() == 2) {
                dbHandler.getProfilersTbl().saveStartTime(profileId, startEndTimes[0]);
            }

            int activateResult = activateResponseStatusProcess(profile, false);
            if (activateResult != ACTIVATE_TIME_NOT_FOUND) {
                runed = true;
            }
        } else {
            if (Log.IS_LOG) {
            	Log.i(TAG, "No repeat profile profileId=" + profileId);
            }
        }

        return runed;
    }

    /**
     * Makes a profile take effect immediately. With keywords enabled, a type-3 profile is only
     * marked working; the notification stream is silenced when it is the first working type-3
     * profile and its settings ask for it. Any other profile replaces the current responder: the
     * old one is detached and its ringer changes undone, or else the concurrent app is asked for
     * its volumes. Only type 1 then becomes current, but every profile reaching the end sends the
     * start broadcast.
     */
    public void activateStatusNow(Profile profile) {
        if (profile == null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "activateStatusNow profile NULL. return.");
            }
            return;
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "activateStatusNow profile " + profile.descString());
        }

        if(UiConst.getHasKeywords(_context) && profile.getStatus().getType() == 3) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Activate PROFILE with keywords.");
            }
            // hasWorkingNow is read before this profile is marked working; otherwise it would
            // always find one and the silencing step would never run.
            boolean hasWorkingNowSmsProfile = dbHandler.getProfilersTbl().hasWorkingNow(3);
            dbHandler.getProfilersTbl().setWorking(profile.getId(), true);
            if (Log.IS_LOG) {
            	Log.i(TAG, "hasWorkingNowKeywordResponder=" + hasWorkingNowSmsProfile);
            }

            if (!hasWorkingNowSmsProfile) {
                updateSettData(profile.getId());
                if(settData.needSilentKeyword) {
                    getConcurrentRingerNotifVolume(_context);
                    setSmsSilent(concurrentNotifVolume);
                }
            }    

            SetProfile.refreshScreen();
        } else {          
            if (currentRespProfileId == profile.getId()) {
                if (Log.IS_LOG) {
                	Log.i(TAG, "activateStatusNow of current profile. Return.");
                }
                return;
            }

            // restoreRingerAndVibration runs with the old profile's settData before updateSettData
            // loads the new one; the other order would undo the new profile's flags instead.
            if (currentRespProfileId != -1) {
                removeCurrentProfile();
                restoreRingerAndVibration(_context,
                        settData.needVibrateOff, settData.needSilent);
            } else {
                getConcurrentRingerNotifVolume(_context);
            }

            if (Log.IS_LOG) {
            	Log.i(TAG, "PROFILE TURN ON id=" + profile.getId());
            }

            if (profile.getStatus().getType() == 1) {

                // current_profile_id is saved first; static helpers such as ringAction read this
                // key to decide whether a responder is running.
                settingsHandler.saveInSettings("current_profile_id",
                        profile.getId(), true);
                updateSettData(profile.getId());
                if (Log.IS_LOG) {
                	Log.i(TAG, "---- settData.needSilent=" + settData.needSilent
                            + " settData.needVibrateOff=" + settData.needVibrateOff);
                }
                // The concurrent values are used once and then reset to -1, so a later activation
                // that does not query again reads the live volumes instead.
                setRingerAndVibrationByProfile(concurrentRingerVolume, concurrentNotifVolume, concurrentRingerMode);
                cleanConcurrentRingerNotifData();

                currentRespProfile = profile;
                currentRespProfileId = currentRespProfile.getId();
                dbHandler.getProfilersTbl().setActive(currentRespProfileId, true);
                dbHandler.getProfilersTbl().setWorking(currentRespProfileId, true);
                CallsAutoresponderWidget.updateWidget(_context);
                OneStatusWidget.updateWidget(_context);
                notificationHandler.showResponderNotification(currentRespProfile.getStatus()
                        .getName());
            }
                    
            sendStartProfileWorking(_context);
        }

    }

    private void cleanConcurrentRingerNotifData() {
        concurrentRingerVolume = -1;
        concurrentNotifVolume = -1;
        concurrentRingerMode = -1;
    }

    /**
     * A positive forced volume from the concurrent app is saved as the value to restore later;
     * otherwise the current notification volume is read and saved. Either way the notification
     * stream is then silenced, with the saved value passed along.
     */
    private void setSmsSilent(int forseNotifVolume) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "setSmsSilent forseNotifVolume="+forseNotifVolume);
        }
        
        int notifVolume = -1;
        if (forseNotifVolume > 0) {
            notifVolume = forseNotifVolume;
            ringerVolumeControl.saveVolume(_context,
                    AudioManager.STREAM_NOTIFICATION, notifVolume);
        } else {
            notifVolume = ringerVolumeControl.getVolumeAndSave(_context,
                    AudioManager.STREAM_NOTIFICATION);   
        }
        ringerVolumeControl.setSilenceVolume(_context,
                AudioManager.STREAM_NOTIFICATION, notifVolume);
    }

    /**
     * If any forced value is positive, all three are saved as given, even those that are -1 or 0.
     * For example, ringer 5, notification -1 and mode -1 saves 5 and -1. Otherwise the live
     * volumes and ringer mode are read and saved. These saved values are what
     * restoreRingerAndVibration later puts back.
     */
    private void setRingerAndVibrationByProfile(int forseRingerVolume, int forseNotifVolume, int forceRingerMode) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "setRingerAndVibrationByProfile forseRingerVolume=" + forseRingerVolume
                    + " forseNotifVolume=" + forseNotifVolume + " forceRingerMode=" + forceRingerMode);
        }
        int ringerVolume = -1;
        int notifVolume = -1;
        if (forseRingerVolume > 0 || forseNotifVolume > 0 || forceRingerMode > 0) {
            ringerVolume = forseRingerVolume;
            notifVolume = forseNotifVolume;
            ringerVolumeControl.saveVolume(_context,
                    AudioManager.STREAM_RING, ringerVolume);
            ringerVolumeControl.saveVolume(_context,
                    AudioManager.STREAM_NOTIFICATION, notifVolume);
            vibrationControl.saveForceModeBeforeChanges(forceRingerMode);
        } else {
            ringerVolume = ringerVolumeControl.getVolumeAndSave(_context,
                    AudioManager.STREAM_RING);
            
            notifVolume = ringerVolumeControl.getVolumeAndSave(_context,
                    AudioManager.STREAM_NOTIFICATION);
            vibrationControl.saveModeBeforeChanges();
        }

        if (Log.IS_LOG) {
        	Log.i(TAG, "---- before saving ringerVolume=" + ringerVolume
                    + " notifVolume=" + notifVolume);
        }
        
        // Streams are silenced when needSilent or needVibrateOff is set; vibration is turned off
        // only for needVibrateOff.
        if (needSilentMode(settData.needSilent, settData.needVibrateOff)) {
            ringerVolumeControl.setSilenceVolume(_context,
                    AudioManager.STREAM_RING, ringerVolume);
            ringerVolumeControl.setSilenceVolume(_context,
                    AudioManager.STREAM_NOTIFICATION, notifVolume);
        }

        if (settData.needVibrateOff) {
            vibrationControl.setVibrationOff(_context);
        }
    }

    /**
     * Equivalent to needSilent || needVibrateOff; the second part matters only when needSilent is
     * false. Example: (false, true) gives true and (false, false) gives false.
     */
    private boolean needSilentMode(boolean needSilent, boolean needVibrateOff) {
        return needSilent || (!needSilent && needVibrateOff);
    }

    /**
     * Schedules an RTC_WAKEUP broadcast to AlarmReceiver carrying profile id, direction and time.
     * The request code is a base chosen by type and direction plus the profile id, so each profile
     * has its own run, start and stop slots; a stop alarm for profile 7 uses
     * UiConst.ALARM_RQCODE_STOP + 7. With FLAG_UPDATE_CURRENT and AlarmManager.set, an equal
     * PendingIntent replaces the earlier alarm in that slot instead of adding another.
     */
    private void setAlarmManager(int profile_id, int type, boolean turn_on, long time) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "setAlarmManager profile_id=" + profile_id + " type=" + type + " turn_on="
                    + turn_on + " time=" + new Date(time).toString());
        }
        // A negative time schedules nothing and leaves any earlier alarm in that slot as it was.
        if (time < 0) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "setAlarmManager for time < 0. return.");
            }
            return;
        }
        Intent intent = new Intent(_context, AlarmReceiver.class);
        intent.putExtra("profile_id", profile_id);
        intent.putExtra("turn_on", turn_on);
        intent.putExtra("time", time);
        int rqcode;
        if (type == 2) {
            rqcode = UiConst.ALARM_RQCODE_RUN;
        } else {
            if (turn_on) {
                rqcode = UiConst.ALARM_RQCODE_START;
            } else {
                rqcode = UiConst.ALARM_RQCODE_STOP;
            }
        }
        rqcode += profile_id;
        if (Log.IS_LOG) {
        	Log.i(TAG, "setAlarmManager rqcode " + rqcode);
        }
        PendingIntent sender = PendingIntent.getBroadcast(_context, rqcode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, time, sender);

        // The end time of the current responder is also stored, under responder_end_time.
        // cleanCurrentProfile resets it to -1.
        if (type == 1 && !turn_on && profile_id == currentRespProfileId) {
            settingsHandler.saveInSettings("responder_end_time", time, true);
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "setAlarmManager profileId=" + profile_id + " turn on is " + turn_on
                    + " time is " + new Date(time).toString());
        }
    }

    /**
     * Waits 100 ms, ignoring interruption, then broadcasts the concurrent action with this app's
     * package name and type 20.
     */
    public void sendStopProfileWorking(Context context) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "sendStopProfileWorking");
        }
        try {
            if (Log.IS_LOG) {
            	Log.i(TAG, "sleep.......");
            }
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        
        Intent intent = new Intent("com.zalneren.responder.concurrent");
        String currentPackage = CallsAutoresponderApplication.getAppPackageName(context);
        intent.putExtra("concurrent_package", currentPackage);
        intent.putExtra("concurrent_type", 20);
        context.sendBroadcast(intent);
    }

    /**
     * Same broadcast as sendStopProfileWorking but with type 10 and no delay.
     */
    public void sendStartProfileWorking(Context context) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "sendProfileWorkingAction start.");
        }
        Intent intent = new Intent("com.zalneren.responder.concurrent");
        String currentPackage = CallsAutoresponderApplication.getAppPackageName(context);
        intent.putExtra("concurrent_package", currentPackage);
        intent.putExtra("concurrent_type", 10);
        context.sendBroadcast(intent);
    }

    /**
     * Blocks the caller until another app answers the ordered concurrent broadcast of type 30, or
     * 50 s pass. The broadcast is sent from a new thread. Its final result receiver copies
     * ring_volume, notif_volume and ringer_mode from the result extras into the concurrent fields
     * and notifies syncObj. Keys absent from the result read as 0, which
     * setRingerAndVibrationByProfile treats like -1, so the live volumes are read instead.
     */
    public void getConcurrentRingerNotifVolume(final Context context) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "getConcurrentRingerNotifVolume start.");
        }

        final Intent intent = new Intent("com.zalneren.responder.concurrent");
        String currentPackage = CallsAutoresponderApplication.getAppPackageName(context);
        intent.putExtra("concurrent_package", currentPackage);
        intent.putExtra("concurrent_type", 30);
        Thread t = new Thread() {
            public void run() {
                if (Log.IS_LOG) {
                	Log.i(TAG, "sendOrderedBroadcast to ConcarrentWorkingReceiver");   
                }
                Thread.yield();
                // The result receiver is passed with a null scheduler, so Android runs it on the
                // main thread, not on this helper thread or the service worker.
                context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final Bundle b = getResultExtras(true);
                        concurrentRingerVolume = b.getInt("ring_volume");
                        concurrentNotifVolume = b.getInt("notif_volume");
                        concurrentRingerMode = b.getInt("ringer_mode");
                        if (Log.IS_LOG) {
                        	Log.i(TAG, "BroadcastReceiver.onReceive concurrentRingerVolume=" + concurrentRingerVolume + " concurrentNotifVolume="
                                    + concurrentNotifVolume + " concurrentRingerMode=" + concurrentRingerMode);
                        }
                        synchronized (syncObj) {
                            syncObj.notify();
                        }
                    }
                }, null, -1, null, null);
            }
        };
        t.start();

        synchronized (syncObj) {
            try {
                if (Log.IS_LOG) {
                	Log.i(TAG, "wait......");
                }
                // The wait is bounded so the worker thread continues even when no app answers; the
                // concurrent fields then keep whatever they held, normally -1.
                syncObj.wait(50000);
            } catch (InterruptedException e) {
                if (Log.IS_LOG) {
                	Log.e(TAG, "sendProfileWorkingAction.InterruptedException");
                }
            }
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "getConcurrentRingerNotifVolume finish.");
        }
    }

    // interrapt
    public static void interraptAlarmManager(Context context, int profileId) {
        // Cancels a profile's start and stop alarms by rebuilding PendingIntents with the same
        // request codes. Matching ignores extras, so a bare intent to AlarmReceiver matches the
        // ones setAlarmManager created with profile_id, turn_on and time. Only the START and STOP
        // slots are built here.
        if (Log.IS_LOG) {
        	Log.i(TAG, "interraptAlarmManager");
        }
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context,
                (UiConst.ALARM_RQCODE_START + profileId),
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context,
                (UiConst.ALARM_RQCODE_STOP + profileId),
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(startPendingIntent);
        am.cancel(stopPendingIntent);
    }

    /**
     * Rings through MediaService when the system streams were silenced but this caller should
     * still be heard. Numbers in the emergency list get the ringtone if needSilent is set and
     * vibration if needVibrateOff is set. For other numbers, the ringtone plays only when
     * needVibrateOff is set without needSilent, because setRingerAndVibrationByProfile silences
     * the streams for that combination too.
     */
    public void onRingAction(String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "---- onRingAction" + " needSilent=" + settData.needSilent
                    + " needVibrateOff=" + settData.needVibrateOff);
        }

        if (isNumberInEmergencyList(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "---- isNumberInEmergencyList TRUE");
            }
            if (settData != null && settData.needSilent) {
                MediaService.startMediaPlayer(_context, AudioManager.STREAM_RING,
                        RingtoneManager.TYPE_RINGTONE, true);
            }
            if (settData != null && settData.needVibrateOff) {
                MediaService.startVibrate(_context, true);
            }
        } else {
            if (Log.IS_LOG) {
            	Log.i(TAG, "---- isNumberInEmergencyList FALSE");
            }
            if (settData != null && !settData.needSilent && settData.needVibrateOff) {
                MediaService.startMediaPlayer(_context, AudioManager.STREAM_RING,
                        RingtoneManager.TYPE_RINGTONE, true);
            }
        }
    }

    /**
     * Replies after an answered call only when the evenAnswered setting is on; unanswered calls
     * arrive through onMissedCallAction instead.
     */
    public void onIncomingCallEndedAction(String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "onIncomingCallEndedAction phoneNumber=" + phoneNumber);
        }
        if (settData == null || !settData.evenAnswered) {
            return;
        } else {
            respond(phoneNumber);
        }
    }
    
    public void onMissedCallAction(String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "onMissedCallAction : " + phoneNumber);
        }
        
        // Any ringtone started by onRingAction is stopped first. Calls get no reply when replies
        // are limited to SMS (onlySms without onlyCalls); with both flags or neither set, calls
        // are answered.
        MediaService.stopMediaPlayer(_context);
        if (settData == null) {
            updateSettData(currentRespProfileId);
            if (settData == null) {
                return;
            }
        }

        if (settData != null && settData.onlySms && !settData.onlyCalls) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Ignore Calls. NO repponse.");
            }
            return;
        } 
        respond(phoneNumber);
    }

    public void onStopCallAction() {
        MediaService.stopMediaPlayer(_context);
    }

    /**
     * Replies to one caller or sender with the current responder's message. The number is
     * converted to international format for the checks and for sentRespondNumbers, while the
     * sending row keeps the number as received. A personalized message for a matching contact
     * overrides both the message id and its type. The reply time is recorded after sending, so
     * onlyOnce and onceInMin apply to the next event.
     */
    private void respond(String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "respond phoneNumber=" + phoneNumber);
        }
        // The cached profile is reloaded from current_profile_id when missing; if there is still
        // none, no reply is sent.
        if (currentRespProfile == null) {
            loadCurrentStatus();
            if (currentRespProfile == null) {
                if (Log.IS_LOG) {
                	Log.i(TAG, "respond : No working profile. Don't respond.");
                }
                return;
            }
        }

        String formattedNumber = CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(phoneNumber);
        // The emptiness test is on the raw number, and mustRespond then also refuses an empty
        // formatted number.
        if (!TextUtils.isEmpty(phoneNumber) && mustRespond(formattedNumber)) {
            Status status = currentRespProfile.getStatus();
            if (status != null && status.getMessage() != null) {
                int messageId;
                Message personMessage = getPersonilizedMessage(currentRespProfile, formattedNumber);
                if (personMessage == null) {
                    messageId = status.getMsgId();
                } else {
                    messageId = personMessage.getId();
                }
                
                long sendingId = dbHandler.getSendingMessagesTbl().addForSending(
                        currentRespProfile.getId(), currentRespProfile.getRunId(), status.getType(), status.getName(), 
                        null, status.getType(), phoneNumber, messageId);

                int messageType;
                if (personMessage == null) {
                    messageType = status.getMessage().getType();
                } else {
                    messageType = personMessage.getType();
                }
                ResponseHadler.sendResponse(_context, 1, messageType, sendingId, settData.replayFromNumber);
                addToSentRespondNumbersList(formattedNumber, System.currentTimeMillis());
            }
        }
    }

    /**
     * Scans contact list 2 of the status and builds a message from the first contact that owns the
     * number, using that contact's message id and text with the status type and id. An empty
     * number or no match returns null, and respond then falls back to the status message.
     */
    private Message getPersonilizedMessage(Profile profile, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "PersonilizedText not found for empty phone number");
            }
            return null;
        }
        Status status = profile.getStatus();
        ArrayList<ContactData> list = status.getList(2);
        if (list != null) {
            for (ContactData next : list) {
                if (contactsHandler.isContactHasNumber(next.getContactId(), phoneNumber)) {
                    String text = next.get_personilizedMessage();
                    if (Log.IS_LOG) {
                    	Log.i(TAG, "getPersonilizedText : " + text);
                    }
                    return new Message(next.getMessageId(), status.getType(), text, status.getId());
                }
            }
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "PersonilizedText not found.");
        }
        return null;
    }

    /**
     * Synchronized on this instance; adds one to respond_counter only for type-1 profiles.
     * Example: a stored 4 becomes 5, and a missing key reads as 0 and becomes 1.
     */
    public synchronized void incrementRespondCount(int profileId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "incrementRespondCount for profileId=" + profileId);
        }

        Profile profile = dbHandler.getProfile(profileId, false);
        if (Log.IS_LOG) {
        	Log.i(TAG, "profile=" + profile);
        }

        if (profile != null && profile.getStatus().getType() == 1) {
            SettingsHandler settHandler = SettingsHandler.getInstance(_context);
            int count = settHandler.getIntFromSettings("respond_counter", 0);
            count++;
            settHandler.saveInSettings("respond_counter", count, true);
        }
    }

    /**
     * Stores the latest reply time for a number, replacing any older one, then rewrites the whole
     * sent_resp_numbers setting from the map in TIME_DELIM and PHONE_DELIM form. HashMap iteration
     * order is unspecified, so entry order in the saved string can vary; resporeSentNumbersArray
     * does not depend on it.
     */
    public void addToSentRespondNumbersList(String phoneNumber, long time) {
        if (sentRespondNumbers.containsKey(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Number : " + phoneNumber + " exist in sentRespondNumbers list. Remove old value.");
            }
            sentRespondNumbers.remove(phoneNumber);
        }
        final Long longValue = Long.valueOf(time);
        if (Log.IS_LOG) {
        	Log.i(TAG, "addToSentRespondNumbersList PUT longValue=" + longValue);
        }
        sentRespondNumbers.put(phoneNumber, longValue);
        if (Log.IS_LOG) {
        	Log.i(TAG, "Update sentRespondNumbers : phoneNumber=" + phoneNumber + " time="
                    + new Date(time).toString());
        }

        StringBuilder buf = new StringBuilder();
        for (String nextPhone : sentRespondNumbers.keySet()) {
            Long nextTime = sentRespondNumbers.get(nextPhone);
            buf.append(nextPhone).append(TIME_DELIM).append(nextTime).append(PHONE_DELIM);
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "Save sent numbers : " + buf.toString());
        }
        settingsHandler.saveInSettings("sent_resp_numbers", buf.toString(),
                true);
    }

    /**
     * Runs keyword-profile matching and subscription matching independently, each only when its
     * feature is enabled. Returns true when either one acted on the text.
     */
    public boolean onKeywordSmsAction(String phoneNumber, String text) {
        boolean isKeywordProfileWork = false;
        boolean isSubscriptionWork = false;
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        phoneNumbers.add(phoneNumber);

        if (UiConst.getHasKeywords(_context)) {
            isKeywordProfileWork = onKeywordProfileSmsAction(text, phoneNumber, phoneNumbers);
        }

        if (UiConst.getHasSubscription(_context)) {
            isSubscriptionWork = onSubscriptionSmsAction(text, phoneNumber, phoneNumbers);
        }
        
        if (Log.IS_LOG) {
        	Log.i(TAG, "isKeywordProfileWork=" + isKeywordProfileWork + " isSubscriptionWork="
                    + isSubscriptionWork);
        }

        return isKeywordProfileWork || isSubscriptionWork;
    }

    /**
     * The database returns candidate subscriptions for the text, and each is then checked against
     * its subscribe and unsubscribe keyword lists. Unsubscribe is applied after subscribe, so a
     * text found in both lists leaves the number unsubscribed. Null or empty candidates give
     * false.
     */
    private boolean onSubscriptionSmsAction(String text, String formattedNumber,
            ArrayList<String> phoneNumbers) {
        boolean response = false;

        SubscriptionData[] subscriptions = dbHandler.getSubscriptionsTbl()
        .getSubscriptionsByKeyword(text);
        if (subscriptions == null || subscriptions.length == 0) {
            return response;
        }

        for (SubscriptionData nextSubscription : subscriptions) {
            if (includeKeyWord(nextSubscription.getSubscribeKeywords(), text)) {
                dbHandler.getSubscribersTbl().addOrUpdateSubscriber(nextSubscription.getId(),
                        formattedNumber, true);
                response = true;
            }
            if (includeKeyWord(nextSubscription.getUnsubscribeKeywords(), text)) {
                dbHandler.getSubscribersTbl().addOrUpdateSubscriber(nextSubscription.getId(),
                        formattedNumber, false);
                response = true;
            }
        }

        return response;
    }

    /**
     * Each candidate profile whose keyword list exactly matches the text gets one reply: a sending
     * row that records the text, then a response sent with the message type looked up by the
     * status message id. Several matching profiles each send their own reply.
     */
    private boolean onKeywordProfileSmsAction(String text, String phoneNumber,
            ArrayList<String> phoneNumbers) {
        boolean response = false;
        ArrayList<Profile> profilersWithKeyWord = dbHandler.getProfilersTbl()
        .getWorkingProfilersByKeyword(text);
        if (profilersWithKeyWord == null) {
            return response;
        }
        if (profilersWithKeyWord.isEmpty()) {
            return response;
        }

        long sendingId;
        for (Profile next : profilersWithKeyWord) {
            Status status = next.getStatus();
            String keywords = status.getKeyWords();
            if (includeKeyWord(keywords, text)) {
                response = true;
                SettingsHandler.Data sData = getSettDataOrDefault(next.getId());
                sendingId = dbHandler.getSendingMessagesTbl().addForSending(
                    next.getId(), next.getRunId(), 
                    status.getType(), status.getName(), null, status.getType(), phoneNumber, status.getMsgId(), text);
                Message msg = dbHandler.getMessagesTbl().getMessageById(status.getMsgId());
                ResponseHadler.sendResponse(_context, 1, 
                        msg.getType(), sendingId, sData.replayFromNumber);
            }
        }

        return response;
    }

    /**
     * Unlike updateSettData, this leaves settData untouched and has no final fallback to a new
     * Data, so it returns null when neither the profile row nor the shared row exists.
     */
    private SettingsHandler.Data getSettDataOrDefault(long profileId) {
        SettingsHandler.Data sData = dbHandler.getSettingsTbl().getData(profileId);
        if(sData == null) {
            sData = dbHandler.getSettingsTbl().getData(DbHandler.SHARED_SETTINGS_PROFILE_ID); 
        }
        return sData;
    }

    /**
     * Whole-text, case-insensitive match against a comma-separated list, with both sides trimmed.
     * Example: keywords "STOP, Quit" match " quit " but not "quit now". Empty keywords match
     * nothing.
     */
    private boolean includeKeyWord(String keywords, String text) {
        if (TextUtils.isEmpty(keywords)) {
            return false;
        }
        String[] keys = keywords.split(",");
        for (String key : keys) {
            if (key.trim().equalsIgnoreCase(text.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores an empty number, and ignores SMS when replies are limited to calls (onlyCalls
     * without onlySms). For a number in the emergency list, the notification sound and vibration
     * are played where the settings silenced them; the normal reply path then runs.
     */
    public void onSmsAction(String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "onSmsAction : phoneNumber=" + phoneNumber);
        }

        if (TextUtils.isEmpty(phoneNumber)
                || ((settData != null && settData.onlyCalls) && !settData.onlySms)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Ignore SMS. NO response.");
            }
            return;
        } 

        if (isNumberInEmergencyList(phoneNumber)) {
            if (settData.needSilent) {
                MediaService.startMediaPlayer(_context, AudioManager.STREAM_NOTIFICATION,
                        RingtoneManager.TYPE_NOTIFICATION, false);
            }
            if (settData.needVibrateOff) {
                MediaService.startVibrate(_context, false);
            }
        }

        respond(phoneNumber);
    }

    /**
     * Reads an incoming SMS aloud at the configured speech rate: the received-from phrase, the
     * sender, the text-is phrase and the message. needTTS returns true when speech must be
     * skipped: no settings, speech off, or reading SMS disabled.
     */
    private void speechSms(String phoneNumber, String smsMessage) {

        if (needTTS()) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "settData=" + settData + " getReadSms="
                        + UiConst.getReadSms(_context) + " return.");
            }
            return;
        }

        if (Log.IS_LOG) {
        	Log.i(TAG, "speechSms : phoneNumber=" + phoneNumber + " message=" + smsMessage);
        }

        phoneNumber = updatePhoneNumber(phoneNumber);

        StringBuffer fullSmsText = new StringBuffer();
        fullSmsText.append(_context.getString(R.string.received_sms_from));
        fullSmsText.append(phoneNumber);
        fullSmsText.append(_context.getString(R.string.text_is));
        fullSmsText.append(" ");
        fullSmsText.append(smsMessage);

        TextToSpeachService.speak(_context, settData.speechRate, fullSmsText.toString());
    }

    /**
     * Same flow as speechSms for MMS, announcing only the sender.
     */
    private void speechMms(String phoneNumber) {

        if (needTTS()) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "settData=" + settData + " getReadSms="
                        + UiConst.getReadSms(_context) + " return.");
            }
            return;
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "speechMms : phoneNumber=" + phoneNumber);
        }

        phoneNumber = updatePhoneNumber(phoneNumber);

        StringBuffer fullText = new StringBuffer();

        fullText.append(_context.getResources().getString(R.string.mms_received_message));
        fullText.append(phoneNumber);

        TextToSpeachService.speak(_context, settData.speechRate, fullText.toString());
    }

    private boolean needTTS() {
        return (settData == null || !settData.needTextToSpeech || !UiConst
                .getReadSms(_context));
    }

    /**
     * Turns a number into what is spoken: the unknown-number string for an empty number, otherwise
     * the contact display name when one is found, else the number unchanged.
     */
    private String updatePhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = _context.getString(R.string.unknown_number);
        } else {
            String contactName = contactsHandler.getContactDisplayNameByPhoneNumber(phoneNumber);
            if (contactName != null) {
                phoneNumber = contactName;
            }
        }
        return phoneNumber;
    }

    /**
     * Does nothing while a profile is cached. Otherwise it takes currentRespProfileId from
     * current_profile_id and loads that profile when the id is 0 or more; with -1 the profile
     * stays null.
     */
    private void loadCurrentStatus() {
        if (currentRespProfile == null) {
            currentRespProfileId = settingsHandler.getIntFromSettings(
                    "current_profile_id", -1);
            if (currentRespProfileId >= 0) {
                currentRespProfile = dbHandler.getProfile(currentRespProfileId, false);
            }
        }
    }

    /**
     * True when any contact in list 2 of the current status has the number; an empty number or a
     * missing list gives false.
     */
    private boolean numberInPersonilizedList(String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "numberInPersonilizedList phoneNumber=" + phoneNumber);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            ArrayList<ContactData> list = currentRespProfile.getStatus().getList(
                    2);
            if (list == null) {
                if (Log.IS_LOG) {
                	Log.i(TAG, "numberInPersonilizedList FALSE");
                }
                return false;
            }
            for (ContactData next : list) {
                if (contactsHandler.isContactHasNumber(next.getContactId(), phoneNumber)) {
                    if (Log.IS_LOG) {
                    	Log.i(TAG, "numberInPersonilizedList TRUE");
                    }
                    return true;
                }
            }
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "numberInPersonilizedList FALSE");
        }
        return false;
    }

    /**
     * Applies the reply filters in order and stops at the first that refuses: empty number, block
     * list, personalized-only, emergency numbers, onlyOnce, onceInMin, contacts-only,
     * non-contacts-only, then minimum and maximum length. The contact rules apply only when
     * exactly one of onlyContacts and onlyNonContacts is set. Example: shorterDigits 6 refuses
     * 12345, which has length 5. A limit of 0 disables its check.
     */
    private boolean mustRespond(String phoneNumber) {
        boolean respond = true;
        if (settData == null) {
            updateSettData(currentRespProfileId);
            if (settData == null) {
                return false;
            }
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "mustRespond settData.onlyOnce=" + settData.onlyOnce);
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Phone number is empty. Do nothink.");
            }
            respond = false;
        } else if (numberIsBlocked(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "This number is blocked. Do nothink.");
            }
            respond = false;
        } else if (settData.onlyPersonilized && !numberInPersonilizedList(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG,
                        "This number not in personilisez list. Respond Only on personilized. Do nothink.");
            }
            respond = false;
        } else if (settData.notReplayEmergency && isNumberInEmergencyList(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG,
                        "This number in emergency list. Don't respond on emergency numbers. Do nothink.");
            }
            respond = false;
        } else if (settData.onlyOnce && sentRespondNumbers.containsKey(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "This number was responded before. Do nothink.");
            }
            respond = false;
        } else if (respondedInMinTimeDiff(phoneNumber, settData.onceInMin)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "This number was responded with time difference < min.");
            }
            respond = false;
        } else if (settData.onlyContacts && !settData.onlyNonContacts
                && !contactsHandler.isContactExist(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "This number isn't in the contacts. REplay on Contacts only. Do nothink.");
            }
            respond = false;
        } else if (settData.onlyNonContacts && !settData.onlyContacts
                && contactsHandler.isContactExist(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "This number in the contacts. Ignore all contacts. Do nothink.");
            }
            respond = false;
        } else if (settData.shorterDigits > 0 && phoneNumber.length() < settData.shorterDigits) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "This number too short. Do nothink. shorterDigits : "
                        + settData.shorterDigits + " number digits : " + phoneNumber.length());
            }
            respond = false;

        } else if (settData.longerDigits > 0 && phoneNumber.length() > settData.longerDigits) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "This number too long. Do nothink. longerDigits : "
                        + settData.longerDigits + " number digits : " + phoneNumber.length());
            }
            respond = false;
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "mustRespond : " + respond);
        }
        return respond;
    }

    /**
     * True when this number got a reply less than minDiff times UiConst.MIN_TO_MILISEC
     * milliseconds ago. Example: minDiff 10 and a reply 4 such units ago gives true; 11 units ago
     * gives false. minDiff 0 refuses nothing here, since no non-negative difference is below 0.
     * Numbers never answered give false.
     */
    private boolean respondedInMinTimeDiff(String phoneNumber, int minDiff) {
        boolean respondedInMinTimeDiff = false;
        if (!sentRespondNumbers.containsKey(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "respondedInMinTimeDiff return false. Number " + phoneNumber
                        + " not responded before.");
            }
            return false;
        }
        final Long respondedTime = sentRespondNumbers.get(phoneNumber);
        if (Log.IS_LOG) {
        	Log.i(TAG, "sentRespondNumbers respondedInMinTimeDiff respondedTime=" + respondedTime);
        }
        if (respondedTime != null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "last responded time=" + new Date(respondedTime).toString());
            }

            long diff = (System.currentTimeMillis() - respondedTime.longValue());
            if (diff < (UiConst.MIN_TO_MILISEC * minDiff)) {
                respondedInMinTimeDiff = true;
            }
            if (Log.IS_LOG) {
            	Log.i(TAG, "respondedInMinTimeDiff respond=" + respondedInMinTimeDiff);
            }
        }
        return respondedInMinTimeDiff;
    }

    /**
     * Checks the current status's block list. Type 1 entries block one exact number string; type 2
     * entries block every number whose numeric value lies in the inclusive range, so 1000 to 1999
     * blocks 1500. A number or bound that Long.parseLong cannot read, such as one with spaces or
     * dashes, skips that entry and checking goes on.
     */
    private boolean numberIsBlocked(String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "numberIsBlocked for phoneNumber " + phoneNumber);
        }
        if (currentRespProfile == null || currentRespProfile.getStatus() == null) {
            return false;
        }

        ArrayList<BlockData> blockList = currentRespProfile.getStatus().getBlockList();
        if (blockList == null || blockList.isEmpty()) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Block list is empty. Not Blocked.");
            }
            return false;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Phone number is empty. Not blocked.");
            }
            return false;
        }
        for (BlockData data : blockList) {

            int blockType = data.getBlockType();
            if (Log.IS_LOG) {
            	Log.i(TAG, "Next Block list data: " + data + " type " + blockType);
            }

            if (blockType == 1) {
                String blockedNumber = data.getPhone();
                if (!TextUtils.isEmpty(blockedNumber)) {
                    if (phoneNumber.equals(blockedNumber)) {
                        if (Log.IS_LOG) {
                        	Log.i(TAG, "This phone number blocked.");
                        }
                        return true;
                    }
                }
            } else if (blockType == 2) {
                String startRange = data.getStartRange();
                String endRange = data.getEndRange();
                if (!TextUtils.isEmpty(startRange) && !TextUtils.isEmpty(endRange)) {
                    try {
                        if (Log.IS_LOG) {
                        	Log.i(TAG, "startRange " + startRange + " endRange " + endRange);
                        }
                        long start = Long.parseLong(startRange);
                        long end = Long.parseLong(endRange);

                        long phoneInt = Long.parseLong(phoneNumber);
                        if (start <= phoneInt && phoneInt <= end) {
                            if (Log.IS_LOG) {
                            	Log.i(TAG, "This phone in block range : " + startRange + " - "
                                        + endRange);
                            }
                            return true;
                        }

                    } catch (Exception e) {
                        if (Log.IS_LOG) {
                        	Log.e(TAG, "Error range integers : " + e.getMessage());
                        }
                    }
                } else {
                    if (Log.IS_LOG) {
                    	Log.i(TAG, "Block range is corrapted. start:" + startRange + " end:" + endRange);
                    }
                }
            } else {
                if (Log.IS_LOG) {
                	Log.i(TAG, "Block data corrapted." + data);
                }
            }
        }
        return false;
    }

    /**
     * True when any contact in list 1 of the current status has the number. No current profile, no
     * status, an empty number or a missing list give false.
     */
    private boolean isNumberInEmergencyList(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || currentRespProfile == null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Return. phoneNumber=" + phoneNumber + " currentRespProfile="
                        + currentRespProfile);
            }
            return false;
        }
        Status status = currentRespProfile.getStatus();
        if (status == null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "isNumberInEmergencyList for status NULL");
            }
            return false;
        }
        boolean respond = false;
        ArrayList<ContactData> list = status.getList(1);
        if (list != null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "isNumberInEmergencyList List size=" + list.size());
            }
            for (ContactData next : list) {
                if (Log.IS_LOG) {
                	Log.i(TAG, "isNumberInEmergencyList next " + next.contactDataToString());
                }
                if (contactsHandler.isContactHasNumber(next.getContactId(), phoneNumber)) {
                    respond = true;
                    break;
                }
            }
        } else {
            if (Log.IS_LOG) {
            	Log.i(TAG, "isNumberInEmergencyList List is null");
            }
        }
        if (Log.IS_LOG) {
        	Log.i(TAG, "isNumberInEmergencyList " + phoneNumber + " : " + respond);
        }
        return respond;
    }

    /**
     * Detaches the current responder. Its working flag is cleared only when a profile object is
     * cached, but the stored state is always reset, widgets refreshed and the responder
     * notification removed. Ringer and vibration are left alone; callers that need them back call
     * restoreRingerAndVibration themselves.
     */
    public void removeCurrentProfile() {
        if (Log.IS_LOG) {
        	Log.i(TAG, "removeCurrentProfile currentRespProfileId=" + currentRespProfileId);
        }
        if (currentRespProfile != null) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "removeCurrentProfile " + currentRespProfile.getId() + " status="
                        + currentRespProfile.getStatus().getName());
            }
            dbHandler.getProfilersTbl().setWorking(currentRespProfileId, false);
            currentRespProfileId = -1;
            currentRespProfile = null;
        }

        cleanCurrentProfile(settingsHandler);
        CallsAutoresponderWidget.updateWidget(_context);
        OneStatusWidget.updateWidget(_context);
        notificationHandler.removeResponderNotification();
        if (Log.IS_LOG) {
        	Log.i(TAG, "removeCurrentStatus end.");
        }
    }

    /**
     * Mirror of setRingerAndVibrationByProfile: vibration is restored for needVibrateOff, and both
     * stream volumes for needSilent or needVibrateOff. The flags passed must be those in force
     * when the changes were made; with both false nothing is restored.
     */
    private void restoreRingerAndVibration(Context context, boolean needVibrateOff,
            boolean needSilent) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "restoreRingerAndVibration needSilent=" + needSilent + " needVibrateOff="
                    + needVibrateOff);
        }

        if (needVibrateOff) {
            vibrationControl.restoreVibration(context);
        }

        if (needSilentMode(needSilent, needVibrateOff)) {
            ringerVolumeControl.restoreVolume(context, AudioManager.STREAM_RING);
            ringerVolumeControl.restoreVolume(context, AudioManager.STREAM_NOTIFICATION);
        }
    }

    /**
     * Restores only the notification volume, and only when the current settData asks for keyword
     * silence.
     */
    private void restoreSmsNotifitaction(Context context) {
        if(settData.needSilentKeyword) {
            ringerVolumeControl.restoreVolume(context, AudioManager.STREAM_NOTIFICATION);
        }
    }

    /**
     * Resets the in-memory current profile and the stored current_profile_id, answered numbers,
     * responder_end_time and respond_counter. The last-call state is then read from settings and
     * written back unchanged. The answered-number map is emptied to match the cleared setting.
     */
    public void cleanCurrentProfile(SettingsHandler settingsHandler) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "cleanCurrentStatus");
        }
        currentRespProfileId = -1;
        currentRespProfile = null;
        settingsHandler.saveInSettings("current_profile_id", -1, false);
        settingsHandler.saveInSettings("sent_resp_numbers", "", false);
        settingsHandler.saveInSettings("responder_end_time", -1L, false);
        settingsHandler.saveInSettings("respond_counter", 0, true);
        new StatusHandler.State(_context).save();
        sentRespondNumbers.clear();
    }

    /**
     * Reads current_profile_id straight from settings, so it works from receivers without a
     * running service; -1 means no responder.
     */
    public static int getCurrentRespProfileId(Context context) {
        SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
        int currentRespProfileId = settingsHandler.getIntFromSettings(
              "current_profile_id", -1);
        if (Log.IS_LOG) {
        	Log.i(TAG, "currentRespProfileId " + currentRespProfileId);
        }
        return currentRespProfileId;
    }

    public static int getRespondCounter(Context context) {
        SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
        int count = settingsHandler.getIntFromSettings(
               "respond_counter", 0);
        if (Log.IS_LOG) {
        	Log.i(TAG, "getRespondCounter " + count);
        }
        return count;
    }

    /**
     * This and the static helpers below build an intent for this service and start it; the work
     * happens later in onHandleIntent.
     */
    public static void activateProfile(Context context, int profileId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "activateProfile profileId=" + profileId);
        }

        final Intent profile = new Intent(context, StatusHandler.class);
        profile.setAction(StatusHandler.ACTION_ON);
        profile.putExtra("profile_id", profileId);

        context.startService(profile);
    }
    
    public static void sentTest(Context context, int statusId, String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "sentTest phoneNumber="+phoneNumber);
        }
        
        final Intent profile = new Intent(context, StatusHandler.class);
        profile.setAction(StatusHandler.ACTION_SEND_TEST);
        profile.putExtra("phone_number", phoneNumber);
        profile.putExtra("status_id", statusId);
        context.startService(profile);
    }

    public static void refreshProfile(Context context, int profileId) {
        final Intent profile = new Intent(context, StatusHandler.class);
        profile.setAction(StatusHandler.ACTION_REFRESH);
        profile.putExtra("profile_id", profileId);
        context.startService(profile);
    }

    public static void refreshAllProfiles(Context context) {
        final Intent profile = new Intent(context, StatusHandler.class);
        profile.setAction(StatusHandler.ACTION_REFRESH_ALL);
        context.startService(profile);
    }
    
    public static void stopWorkingNotReturnRinger(Context context) {
        final Intent profile = new Intent(context, StatusHandler.class);
        profile.setAction(StatusHandler.ACTION_STOP_WORKING_NO_RING_ACT);
        context.startService(profile);
    }
    
    public static void removeProfile(Context context, int profileId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "remove Profile " + profileId);
        }

        final Intent profile = new Intent(context, StatusHandler.class);
        profile.setAction(StatusHandler.ACTION_OFF);
        profile.putExtra("profile_id", profileId);
        context.startService(profile);
    }
    
    public static void finishWorkingProfile(Context context, int profileId, int statusType) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "finish working Profile id=" + profileId);
        }

        final Intent profile = new Intent(context, StatusHandler.class);
        profile.setAction(StatusHandler.ACTION_FINISHED);
        profile.putExtra("profile_id", profileId);
        profile.putExtra("status_type", statusType);
        context.startService(profile);
    }

    /**
     * The intent is sent only while a responder is current, because the restore and reapply steps
     * act on the current profile's settings.
     */
    public static void updateSettings(Context context, boolean oldNeedSilent, boolean oldNeedVibrateOff) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "updateSettings oldNeedSilent="+oldNeedSilent+" oldNeedVibrateOff="+oldNeedVibrateOff);
        }

        int currentRespProfileId = StatusHandler.getCurrentRespProfileId(context);
        if (currentRespProfileId > -1) {
            Intent profile = new Intent(context, StatusHandler.class);
            profile.setAction(StatusHandler.ACTION_UPDATE_SETTINGS);
            profile.putExtra("need_silent", oldNeedSilent);
            profile.putExtra("need_vibtare_off", oldNeedVibrateOff);
            context.startService(profile);
        }
    }

    public static void updateCurrentProfileByStatusId(Context context, int statusId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "updateStatusForCurrentProfile statusId="+statusId);
        }        
        
        // A null context is replaced with the application context before settings are read.
        if(context == null) {
            context = CallsAutoresponderApplication.getContext();
        }
        int currentRespProfileId = StatusHandler.getCurrentRespProfileId(context);
        if (currentRespProfileId > -1) {
            Intent profile = new Intent(context, StatusHandler.class);
            profile.setAction(StatusHandler.ACTION_UPDATE_PROFILE_BY_STATUS);
            profile.putExtra("status_id", statusId);
            context.startService(profile);
        }
    }

    /**
     * The profile id sent may differ from the current one, in which case onHandleIntent ignores
     * it.
     */
    public static void updateProfile(Context context, int profileId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "updateProfile profileId="+profileId);
        }
        int currentRespProfileId = StatusHandler.getCurrentRespProfileId(context);
        if (currentRespProfileId > -1) {
            Intent profile = new Intent(context, StatusHandler.class);
            profile.setAction(StatusHandler.ACTION_UPDATE_PROFILE);
            profile.putExtra("profile_id", profileId);
            context.startService(profile);
        }
    }

    /**
     * Static synchronized, like the other event helpers, so they run one at a time under the class
     * lock together with isDuplicateAction. Without a current responder nothing happens. The
     * number is saved even for a duplicate ring, so a later missed or ended call that arrives
     * without a number can still use it.
     */
    public static synchronized void ringAction(Context context, String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "ringAction=" + phoneNumber);
        }

        int currentRespProfileId = StatusHandler.getCurrentRespProfileId(context);
        if (currentRespProfileId == -1) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "No active status. Return.");
            }
            return;
        }

        if (!TextUtils.isEmpty(phoneNumber)
                && !isDuplicateAction(context, ACTION_ON_RING, phoneNumber, null)) {
            context.startService(createIntentForAction(context, ACTION_ON_RING, phoneNumber));
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "save LAST_INCOMING_CALL_NUMBER="
                        + phoneNumber);
            }
            SettingsHandler.getInstance(context).saveInSettings(
                    "last_incomming_call_number", phoneNumber, true);
        }
    }

    public static synchronized void incomingCallEnded(Context context, String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "incomingCallEnded phoneNumber=" + phoneNumber);
        }
        int currentRespProfileId = StatusHandler.getCurrentRespProfileId(context);
        if (currentRespProfileId == -1) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "No active status. Return.");
            }
            return;
        }
        // An empty number is filled in with the one saved by ringAction.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = SettingsHandler.getInstance(context).getStringFromSettings(
                    "last_incomming_call_number", null);
            if (Log.IS_LOG) {
            	Log.i(TAG, "from settings formattedNumber=" + phoneNumber);
            }
        }
        if (!TextUtils.isEmpty(phoneNumber)
                && !isDuplicateAction(context, ACTION_ON_INCOMING_CALL_ENDED, phoneNumber, null)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "send ACTION_ON_MISSED_CALL");
            }
            context.startService(createIntentForAction(context, ACTION_ON_INCOMING_CALL_ENDED, phoneNumber));
        }
        // As after a missed call, the saved number is cleared so that a later call cannot reuse it.
        SettingsHandler.getInstance(context).saveInSettings("last_incomming_call_number", "", true);
    }

    /**
     * Without a responder, the service is still asked to stop the call media when
     * RingerVolumeControl reports ringing. The saved ring number fills in an empty number. It is
     * cleared afterwards whether or not the event was a duplicate.
     */
    public static synchronized void missedCallAction(Context context, String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "missedCallAction=" + phoneNumber);
        }
        int currentRespProfileId = StatusHandler.getCurrentRespProfileId(context);
        if (currentRespProfileId == -1) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "No active status.");
            }
            if (RingerVolumeControl.getInstance(context).isRinging()) {
                context.startService(createIntentForAction(context, ACTION_ON_STOP_CALL, ""));
            }
            return;
        }

        if (Log.IS_LOG) {
        	Log.i(TAG, "formattedNumber=" + phoneNumber);
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = SettingsHandler.getInstance(context).getStringFromSettings(
                    "last_incomming_call_number", null);
            if (Log.IS_LOG) {
            	Log.i(TAG, "from settings formattedNumber=" + phoneNumber);
            }
        }

        if (!TextUtils.isEmpty(phoneNumber)
                && !isDuplicateAction(context, ACTION_ON_MISSED_CALL, phoneNumber, null)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "send ACTION_ON_MISSED_CALL");
            }
            context.startService(createIntentForAction(context, ACTION_ON_MISSED_CALL, phoneNumber));
        }

        if (Log.IS_LOG) {
        	Log.i(TAG, "clean LAST_INCOMING_CALL_NUMBER");
        }
        SettingsHandler.getInstance(context).saveInSettings(
                "last_incomming_call_number", "", true);
    }

    /**
     * Starts the stop action unless there is neither a responder nor ringing; it skips duplicate
     * detection entirely.
     */
    public static synchronized void stopCallingAction(Context context) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "stopCallingAction");
        }

        int currentRespProfileId = StatusHandler.getCurrentRespProfileId(context);

        if (currentRespProfileId == -1 && !RingerVolumeControl.getInstance(context).isRinging()) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "No active status. No ringing. Return.");
            }
            return;
        }
        context.startService(createIntentForAction(context, ACTION_ON_STOP_CALL, ""));
    }

    /**
     * The duplicate check comes first and covers both paths. An SMS that is not a repeat goes to
     * the responder when one is current, and separately to keyword handling when keywords or
     * subscriptions are enabled, so one message can start two intents.
     */
    public static synchronized void smsAction(Context context, String phoneNumber, String smsMessage) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "smsAction=" + phoneNumber + " smsMessage=" + smsMessage);
        }

        if (isDuplicateAction(context, StatusHandler.ACTION_ON_SMS, phoneNumber, smsMessage)) {
            return;
        }
        if (StatusHandler.getCurrentRespProfileId(context) > -1) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Responder active. Start SMS action.");
            }
            Intent intent = createIntentForAction(context, ACTION_ON_SMS, phoneNumber);
            intent.putExtra("message_text", smsMessage);
            context.startService(intent);
        }
        if (UiConst.getHasKeywords(context) || UiConst.getHasSubscription(context)) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "Keywords active. Start Keywords SMS action.");
            }
            Intent intent = createIntentForAction(context, ACTION_ON_KEYWORD_SMS, phoneNumber);
            intent.putExtra("message_text", smsMessage);
            context.startService(intent);
        }
    }

    /**
     * The responder check comes before the duplicate check, so with no responder the last-call
     * state is not updated.
     */
    public static synchronized void mmsAction(Context context, String phoneNumber) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "mmsAction=" + phoneNumber);
        }

        int currentRespProfileId = StatusHandler.getCurrentRespProfileId(context);
        if (currentRespProfileId == -1) {
            if (Log.IS_LOG) {
            	Log.i(TAG, "No active status. Return.");
            }
            return;
        }

        if (isDuplicateAction(context, StatusHandler.ACTION_ON_MMS, phoneNumber, null)) {
            return;
        }

        Intent mmsAction = createIntentForAction(context, ACTION_ON_MMS, phoneNumber);
        context.startService(mmsAction);

    }

    /**
     * Snapshot of one call or message event, compared by isDuplicateAction. equals compares
     * action, phone and text but not time; the time window is checked separately.
     */
    private static class State {
        String action;
        String phone;
        String text;
        long time;

        Context _context;

        State(Context context, String newAction, String newPhone, String newText, long newTime) {
            _context = context;
            action = newAction;
            phone = newPhone;
            text = newText;
            time = newTime;
        }

        /**
         * Restores the snapshot from the last_call_* settings, creating the static settingsHandler
         * when no service has set it yet. Missing keys give null fields and time 0.
         */
        State(Context context) {
            _context = context;
            if (settingsHandler == null) {
                settingsHandler = SettingsHandler.getInstance(_context);
            }
            action = settingsHandler.getStringFromSettings("last_call_action", null);
            phone = settingsHandler.getStringFromSettings("last_call_phone", null);
            text = settingsHandler.getStringFromSettings("last_call_text", null);
            time = settingsHandler.getLongFromSettings("last_call_time", 0L);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (!(o instanceof State))
                return false;

            State other = (State) o;
            return TextUtils.equals(action, other.action) && phone.equals(other.phone)
                    && (text != null ? text.equals(other.text) : other.text == null);
        }

        @Override
        public int hashCode() {
            return new StringBuffer().append(action).append("_").append(phone)
                    .append("_").append(text).append("_").append(time).hashCode();
        }

        /**
         * Writes the four fields to the same last_call_* keys the restoring constructor reads,
         * creating settingsHandler first if needed.
         */
        void save() {
            if (settingsHandler == null) {
                settingsHandler = SettingsHandler.getInstance(_context);
            }
            settingsHandler.saveInSettings("last_call_action", action, false);
            settingsHandler.saveInSettings("last_call_phone", phone, false);
            settingsHandler.saveInSettings("last_call_text", text, false);
            settingsHandler.saveInSettings("last_call_time", time, true);
        }

        @Override
        public String toString() {
            return "State action=" + action + " phone=" + phone + " text=" + text + " time="
                    + time;
        }
    }

    /**
     * Updates the in-memory last state and stores it, so duplicate detection survives a process
     * restart.
     */
    private static synchronized void saveLastState(State newState) {
        lastState = newState;
        lastState.save();
    }

    /**
     * Treats an event as a repeat when it equals the last recorded one and arrives within
     * UiConst.SAME_CALL_ACTION_DIFF ms of it. The number is formatted first, so different
     * spellings of one number compare equal. A repeat is not recorded, so the window stays
     * anchored at the first occurrence; any other event becomes the new last state. Example: the
     * same ring twice inside the window gives false, then true.
     */
    private static synchronized boolean isDuplicateAction(Context context, String action,
            String phoneNumber, String text) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "isDuplicateAction for action=" + action + " phoneNumber=" + phoneNumber
                    + " lastState=" + lastState + " text=" + text);
        }
        final String formattedNumber = CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(phoneNumber);

        if (lastState != null && Log.IS_LOG) {
            Log.i(TAG, "lastState.action=" + lastState.action + " lastState.phone="
                    + lastState.phone);
        }
        // After a restart, the last state is loaded from settings once; with no stored action or
        // phone, the new event is just recorded.
        if (lastState == null) {
            lastState = new State(context);
            if (Log.IS_LOG) {
            	Log.i(TAG, "restore last state=" + lastState);
            }
        }
        final State newState = new State(context, action, formattedNumber, text,
                System.currentTimeMillis());

        if (lastState == null || lastState.action == null || lastState.phone == null) {
            // nothing to compare with: remember this action
            saveLastState(newState);
        } else {
            long timeDiff = System.currentTimeMillis() - lastState.time;
            if (Log.IS_LOG) {
            	Log.i(TAG, "timeDiff=" + timeDiff);
            }
            if (lastState.equals(newState) && timeDiff < UiConst.SAME_CALL_ACTION_DIFF) {
                if (Log.IS_LOG) {
                	Log.i(TAG, "isDuplicateAction true -> no action");
                }
                return true;
            } else {
                if (Log.IS_LOG) {
                	Log.i(TAG, "isDuplicateAction false");
                }
                saveLastState(newState);
            }
        }
        return false;
    }

    /**
     * Starts ACTION_INCREMENT_WIDGET with the sending row id as a long extra, which onHandleIntent
     * reads back with getLongExtra.
     */
    public static void incrementAndUpdateWidget(Context context, long sendingId) {
        Intent instrument = new Intent(context, StatusHandler.class);
        instrument.setAction(StatusHandler.ACTION_INCREMENT_WIDGET);
        instrument.putExtra("sending_msg_id", sendingId);
        context.startService(instrument);
    }
    
    public static void resendOneErrorMessage(Context context, int sentId, long profileId){
        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction(ACTION_RESEND_ONE);
        intent.putExtra("sent_id", sentId);
        intent.putExtra("profile_id", profileId);
        context.startService(intent);
    }

    public static void resendErrorMessages(Context context, long  profileId, int runId) {
        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction(ACTION_RESEND);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("run_id", runId);
        context.startService(intent);
    }

    /**
     * Shared builder for the event intents; the phone_number extra may be empty, as for
     * ACTION_ON_STOP_CALL.
     */
    private static Intent createIntentForAction(Context context, String action, String phoneNumber) {
        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction(action);
        intent.putExtra("phone_number", phoneNumber);
        return intent;
    }
    
    /**
     * Registers the single listener that showToast uses, replacing any earlier one;
     * removeShowInfoInterface clears it, after which showToast delivers nothing.
     */
    public static void addShowInfoInterface(ShowInfoInterface show){
        showInfoInterface = show;
    }
    
    public static void removeShowInfoInterface(){
        showInfoInterface = null;
    }

    /**
     * Callback through which showToast passes the finished message text.
     */
    public interface ShowInfoInterface{
        public void showInfo(String info);   
    }
}
