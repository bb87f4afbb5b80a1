/*
 * Models one row of the queue of outgoing messages. It holds the recipient (contact lookup and
 * phone number), the message id, retry index, error type, due time, status, profile, run, status
 * type, sent type and test flag. The Cursor constructor fills every field from SendingMessagesTbl
 * column indexes, while the no-argument constructor leaves Java defaults for setters to fill. The
 * STATUS_ and MESSAGE_ERROR_ constants give the values _status and _error_type are compared with.
 */
package com.zalneren.callsautoresponder.data;

import android.database.Cursor;

import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.utils.Log;

public class SendingMmsMessage {

    private static final String TAG = "SendingMmsMessage";

    /**
     * Field names mix _camelCase and _snake_case, but each one maps to exactly one getter and
     * setter pair below.
     */
    private int _id;
    private int _status;
    private String _contactLookup;
    private String _phone_number;
    private int _message_id;
    private int _retry_index;
    private int _error_type;
    private long _time;
    private int _sent_type;
    private int _profile_id;
    private int _runId;
    private int _status_type;
    private boolean _is_test;

    /**
     * Values stored in _status.
     */
    public static final int STATUS_INSERTED = 1;
    public static final int STATUS_SUCESSFULL = 2;
    public static final int STATUS_ERROR = 3;

    /**
     * Values stored in _error_type; -1 marks a row that has not been sent yet, and 0 one sent
     * without error.
     */
    public static final int MESSAGE_ERROR_SEND_FAILED = 1;
    public static final int MESSAGE_ERROR_NO_ERROR = 0;
    public static final int MESSAGE_ERROR_NOT_SENT_YET = -1;

    public SendingMmsMessage (){}

    /**
     * The cursor must already sit on a row whose columns follow SendingMessagesTbl's INDEX_ALL_
     * layout, because each column is read by fixed position, not by name.
     */
    public SendingMmsMessage(Cursor cursor) {
        _id = cursor.getInt(SendingMessagesTbl.INDEX_ALL_ID);
        _contactLookup = cursor.getString(SendingMessagesTbl.INDEX_ALL_CONT_LOOKUP);
        _phone_number = cursor.getString(SendingMessagesTbl.INDEX_ALL_CONT_NUMBER);
        _message_id = cursor.getInt(SendingMessagesTbl.INDEX_ALL_MESSAGE_ID);
        _retry_index = cursor.getInt(SendingMessagesTbl.INDEX_ALL_RETRY_INDEX);
        _error_type = cursor.getInt(SendingMessagesTbl.INDEX_ALL_ERROR_TYPE);
        _time = cursor.getLong(SendingMessagesTbl.INDEX_ALL_DUE_TIME);
        _status = cursor.getInt(SendingMessagesTbl.INDEX_ALL_STATUS);
        _profile_id = cursor.getInt(SendingMessagesTbl.INDEX_ALL_PROFILE_ID);
        _runId = cursor.getInt(SendingMessagesTbl.INDEX_ALL_RUN_ID);
        setStatusType(cursor.getInt(SendingMessagesTbl.INDEX_ALL_STATUS_TYPE));
        setSentType(cursor.getInt(SendingMessagesTbl.INDEX_ALL_SENT_TYPE));
        // The flag is stored as an int; only 1 gives true, so 0 or any other value gives false.
        _is_test = cursor.getInt(SendingMessagesTbl.INDEX_ALL_IS_TEST) == 1;


        // This log leaves out the profile id, run id, status type, sent type and error type.
        if(Log.IS_LOG) {
            Log.i(TAG,"SendingMmsMessage id:" + _id
                    + " status " + _status
                    + " contactLookup " + _contactLookup
                    + " phone_number:" + _phone_number
                    + " message id:" + _message_id
                    + " retry index:" + _retry_index
                    + " time " + _time
                    + " is_test=" + _is_test
            );
        }
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public int getMessageId() {
        return _message_id;
    }

    public void setMessageId(int message_id) {
        this._message_id = message_id;
    }

    public void setPhoneNumber(String phoneNumber) {
        _phone_number = phoneNumber;
    }

    public String getPhoneNumber() {
        return _phone_number;
    }

    public int getRetryIndex() {
        return _retry_index;
    }

    /**
     * The parameter is named retry_type but sets the retry index.
     */
    public void setRetryIndex(int retry_type) {
        this._retry_index = retry_type;
    }

    public int getErrorType() {
        return _error_type;
    }

    /**
     * The parameter is named status_type but sets the error type, not _status_type.
     */
    public void setErrorType(int status_type) {
        this._error_type = status_type;
    }

    public long getTime() {
        return _time;
    }

    public void setTime(long time) {
        _time = time;
    }


    public int getStatus() {
        return _status;
    }

    public void setStatus(int status) {
        _status = status;
    }

    public String getContactLookup() {
        return _contactLookup;
    }

    public void setContactLookup(String contactLookup) {
        _contactLookup = contactLookup;
    }

    public int getSentType() {
        return _sent_type;
    }

    public void setSentType(int sentType) {
        _sent_type = sentType;
    }

    /**
     * Leaves out the profile id, run id, status type and test flag. There is no separator between
     * "message_id" and its value, so 5 prints as "message_id5".
     */
    public String getDescription(){
        return "SendingMmsMessage id=" + _id
                + " message_id" + _message_id
                + " sent_type=" + _sent_type
                + " contactLookup=" + _contactLookup
                + " phone_number=" + _phone_number
                + " retry_index=" + _retry_index
                + " error_type=" + _error_type
                + " time=" + _time
                + " status=" + _status
                ;
    }

    public int getProfileId() {
        return _profile_id;
    }

    public void setProfileId(int profileId) {
        _profile_id = profileId;
    }

    public int getRunId() {
        return _runId;
    }

    public void setRunId(int runId) {
        _runId = runId;
    }

    public int getStatusType() {
        return _status_type;
    }

    public void setStatusType(int status_type) {
        this._status_type = status_type;
    }

    public boolean getIsTest() {
        return _is_test;
    }

    public void setIsTest(boolean is_test) {
        this._is_test = is_test;
    }
}
