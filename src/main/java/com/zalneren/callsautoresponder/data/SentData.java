/*
 * Holds one entry of the sent-messages list: which profile and run sent it, when sending started,
 * and how many messages were queued, sent and failed. Some per-message fields (text, contact
 * lookup, phone number, status) are set only through setters. The Cursor constructor reads fixed
 * column positions defined by SentListContentProvider. Counts come back both as Strings for
 * display and as ints for arithmetic.
 */
package com.zalneren.callsautoresponder.data;

import android.database.Cursor;

import com.zalneren.callsautoresponder.db.SentListContentProvider;

public class SentData {

    /**
     * Unlike the int id and runId, the profile id is kept as a long and read with getLong.
     */
    private long profileId;
    private String profileName;
    private int runId;
    private long startSendingTime;
    private int sendingCount;
    private int sentCount;
    private int errorCount;
    private int status;
    private int id;
    private String sentText;
    private String contactLookup;
    private String phoneNumber;


    public SentData() {
    }

    /**
     * The cursor must be positioned on a row with SentListContentProvider's column layout. Status,
     * sentText, contactLookup and phoneNumber are not read here, so they stay 0 or null.
     */
    public SentData(Cursor cursor) {
        setId(cursor.getInt(SentListContentProvider.INDEX_ID));
        setProfileId(cursor.getLong(SentListContentProvider.INDEX_PROFILE_ID));
        setProfileName(cursor.getString(SentListContentProvider.INDEX_PROFILE_NAME));
        setStartSendingTime(cursor.getLong(SentListContentProvider.INDEX_SENDING_TIME));
        setRunId(cursor.getInt(SentListContentProvider.INDEX_RUN_ID));
        setSendingCount(cursor.getInt(SentListContentProvider.INDEX_SENDING_COUNT));
        setSentCount(cursor.getInt(SentListContentProvider.INDEX_SENT_COUNT));
        setErrorCount(cursor.getInt(SentListContentProvider.INDEX_ERROR_COUNT));
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public long getStartSendingTime() {
        return startSendingTime;
    }
    public void setStartSendingTime(long startSendingTime) {
        this.startSendingTime = startSendingTime;
    }
    /**
     * Returns the count as decimal text, for example 12 gives "12". getSendingCountInt returns the
     * raw int for arithmetic.
     */
    public String getSendingCount() {
        return String.valueOf(sendingCount);
    }
    public int getSendingCountInt() {
        return sendingCount;
    }
    public void setSendingCount(int sendingCount) {
        this.sendingCount = sendingCount;
    }
    public String getSentCount() {
        return String.valueOf(sentCount);
    }
    public int getSentCountInt() {
        return sentCount;
    }
    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }
    /**
     * Unlike the two count getters above, the String form here carries a Str suffix, and the int
     * form an Int suffix.
     */
    public String getErrorCountStr() {
        return String.valueOf(errorCount);
    }
    public int getErrorCountInt() {
        return errorCount;
    }
    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
    public long getProfileId() {
        return profileId;
    }
    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }
    public int getRunId() {
        return runId;
    }
    public void setRunId(int runId) {
        this.runId = runId;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getSentText() {
        return sentText;
    }

    public void setSentText(String sentText) {
        this.sentText = sentText;
    }

    public String getContactLookup() {
        return contactLookup;
    }

    public void setContactLookup(String contactLookup) {
        this.contactLookup = contactLookup;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Includes every field. Null strings print as "null" because StringBuilder.append(String)
     * writes that for a null argument.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
            .append("SentData : id=").append(this.id)
            .append(" profileId=").append(this.profileId)
            .append(" profileName=").append(this.profileName)
            .append(" runId=").append(this.runId)
            .append(" startSendingTime=").append(this.startSendingTime)
            .append(" sendingCount=").append(this.sendingCount)
            .append(" sentCount=").append(this.sentCount)
            .append(" errorCount=").append(this.errorCount)
            .append(" status=").append(this.status)
            .append(" sentText=").append(this.sentText)
            .append(" phoneNumber=").append(this.phoneNumber)
            .append(" contactLookup=").append(this.contactLookup)
            ;

        return stringBuilder.toString();
    }
}
