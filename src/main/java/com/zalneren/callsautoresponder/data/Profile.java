/*
 * Holds one schedule entry for a status. It keeps start and end times and dates as strings that
 * Utils turns into ":"-split int arrays or android Time values and milliseconds. It also keeps
 * weekly, monthly and yearly repeat flags, a seven-slot per-day repeat array, and run-state flags
 * such as active, working now and sent-error. Profiles come from the full constructor, from
 * createDefaultProfile, or as copies of another profile; after that, setters change single fields.
 * Setting a Status object also updates the stored status id, but setting the id alone leaves the
 * object as it was.
 */
package com.zalneren.callsautoresponder.data;

import android.text.format.Time;

import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.utils.Log;

public class Profile {

    private static final String TAG = "Profile";

    /**
     * These four strings are never null: the initialisers, the constructor, the copy constructor
     * and every setter turn null into "", so getters return "" rather than null.
     */
    private String _startTime="";
    private String _endTime="";
    private String _startDate="";
    private String _endDate="";
    private int _id;
    private int _statusId;
    private boolean _isActive;
    private boolean _hasAlarm;
    private boolean _repeateWeekly;
    /**
     * The length comes from REPEAT_ON_COUNT (7), which can be used here before its declaration
     * because it is a compile-time constant. Valid indexes are IND_REPEAT_ON_0 to IND_REPEAT_ON_6.
     */
    private boolean _repeatOn[] = new boolean[REPEAT_ON_COUNT];
    private boolean _repeatMonthly;
    private boolean _repeatYearly;
    private int _senderType;
    private Status _status;
    private boolean _isDefault;
    private boolean _workingNow;
    private boolean _hasSentError;
    private int _runId;
    private boolean _isTemporary;
    private int _statusType;

    /**
     * The id and status id start at -1, while setStatus(null) sets the status id to 0, so the two
     * "no status" values differ depending on the path taken.
     */
    public Profile(){
        _id = -1;
        _statusId = -1;
        _isActive = false;
        _repeateWeekly = false;
    }

    /**
     * The monthly, yearly, per-day repeat, sender type, working-now, run id and temporary fields
     * are not parameters here, so they keep their Java defaults (false or 0) until set.
     */
    public Profile(int id, int statusId, int statusType, String startTime, String endTime, String startDate,
                   String endDate, boolean isActive, boolean hasAlarm, boolean isRepeat, boolean isDefault) {
        _id = id;
        _statusId = statusId;
        _statusType = statusType;
        _startTime = startTime == null ? "" : startTime;
        _endTime = endTime == null ? "" : endTime;
        _startDate = startDate == null ? "" : startDate;
        _endDate = endDate == null ? "" : endDate;
        _isActive = isActive;
        _hasAlarm = hasAlarm;
        setIsRepeateWeekly(isRepeat);
        setIsDefault(isDefault);
    }

    /**
     * The _repeatOn array is copied, so changing a day on either profile leaves the other as it
     * is.
     */
    public Profile(Profile p){
        _id = p._id;
        _statusId = p._statusId;
        _statusType = p._statusType;
        _startTime = p._startTime;
        _endTime = p._endTime;
        _startDate = p._startDate;
        _endDate = p._endDate;
        _isActive = p._isActive;
        _hasAlarm = p._hasAlarm;
        _repeateWeekly = p._repeateWeekly;
        _repeatOn = p._repeatOn.clone();
        _repeatMonthly = p._repeatMonthly;
        _repeatYearly = p._repeatYearly;
        _workingNow = p._workingNow;
        _hasSentError = p._hasSentError;
        _senderType = p._senderType;
        // The Status reference is shared, not cloned, so changes made through one profile's status
        // are seen through the copy's.
        _status = p._status;
        _isDefault = p._isDefault;
        _runId = p._runId;
        _isTemporary =  p._isTemporary;
    }

    public static final int IND_REPEAT_ON_0 = 0;
    public static final int IND_REPEAT_ON_1 = 1;
    public static final int IND_REPEAT_ON_2 = 2;
    public static final int IND_REPEAT_ON_3 = 3;
    public static final int IND_REPEAT_ON_4 = 4;
    public static final int IND_REPEAT_ON_5 = 5;
    public static final int IND_REPEAT_ON_6 = 6;

    public static final int REPEAT_ON_COUNT = 7;

    /**
     * Replaces all seven day flags at once, in index order 0 to 6.
     */
    public void setRepeatByDays(
            boolean repeatOnDay0
            , boolean repeatOnDay1
            , boolean repeatOnDay2
            , boolean repeatOnDay3
            , boolean repeatOnDay4
            , boolean repeatOnDay5
            , boolean repeatOnDay6) {
        _repeatOn[IND_REPEAT_ON_0] = repeatOnDay0;
        _repeatOn[IND_REPEAT_ON_1] = repeatOnDay1;
        _repeatOn[IND_REPEAT_ON_2] = repeatOnDay2;
        _repeatOn[IND_REPEAT_ON_3] = repeatOnDay3;
        _repeatOn[IND_REPEAT_ON_4] = repeatOnDay4;
        _repeatOn[IND_REPEAT_ON_5] = repeatOnDay5;
        _repeatOn[IND_REPEAT_ON_6] = repeatOnDay6;
    }

    /**
     * True as soon as any of the seven day flags is set. It logs only when Log.IS_LOG is on.
     */
    public boolean hasRepeatByDays() {
        boolean result = _repeatOn[IND_REPEAT_ON_0]
                || _repeatOn[IND_REPEAT_ON_1]
                || _repeatOn[IND_REPEAT_ON_2]
                || _repeatOn[IND_REPEAT_ON_3]
                || _repeatOn[IND_REPEAT_ON_4]
                || _repeatOn[IND_REPEAT_ON_5]
                || _repeatOn[IND_REPEAT_ON_6]
                ;
        if(Log.IS_LOG )Log.i(TAG, "hasRepeatByDays=" + result);
        return result;
    }

    /**
     * Start time and date come from Utils.getNowTime(). The end strings stay "" and the id stays
     * -1 from the no-argument constructor. The profile is marked default, inactive, without alarm
     * and not temporary.
     */
    public static Profile createDefaultProfile(int statusId, int statusType){
        Profile defProfile = new Profile();
        defProfile.setStatusId(statusId);
        defProfile.setStatusType(statusType);
        defProfile.setStartTimeAndDate(Utils.getNowTime());
        defProfile.setIsActive(false);
        defProfile.setHasAlarm(false);
        defProfile.setIsDefault(true);
        defProfile.setIsTemporary(false);
        return defProfile;
    }

    public int getId(){
        return _id;
    }

    public void setId(int id){
        _id = id;
    }

    public String getStartTimeStr(){
        return _startTime;
    }

    /**
     * The date is split on ":" just like the time, so the stored date string must use ":" between
     * its parts for this array to be meaningful.
     */
    public int[] getStartDateArr(){
        return Utils.getStringArray(_startDate, ":");
    }

    public int[] getStartTimeArr(){
        return Utils.getStringArray(_startTime, ":");
    }

    public void setStartTime(String startTime){
        _startTime = startTime == null ? "" : startTime;
    }

    public String getEndTimeStr(){
        return _endTime;
    }

    public Time getEndTime(){
        return Utils.getRunningTime(_endTime, _endDate);
    }

    public int[] getEndTimeArr(){
        return Utils.getStringArray(_endTime, ":");
    }

    public void setEndTime(String endTime){
        _endTime = endTime == null ? "" : endTime;
    }

    public String getStartDate(){
        return _startDate;
    }

    public void setEndDate(String endDate){
        _endDate = endDate == null ? "" : endDate;
    }

    public String getEndDate(){
        return _endDate;
    }

    public int[] getEndDateArr(){
        return Utils.getStringArray(_endDate, ":");
    }

    public Time getStartTime(){
        return  Utils.getRunningTime(_startTime, _startDate);
    }

    /**
     * Returns -1 when Utils.getRunningTime yields null for the stored strings. Otherwise
     * toMillis(true) has Time work out daylight saving itself rather than use its isDst field.
     */
    public long getStartTimeMillis(){
        Time time = Utils.getRunningTime(_startTime, _startDate);
        if(time == null){
            return -1;
        }
        return time.toMillis(true);
    }

    public long getEndTimeMillis(){
        Time time = Utils.getRunningTime(_endTime, _endDate);
        if(time == null){
            return -1;
        }
        return time.toMillis(true);
    }

    /**
     * Only hour and minute go into the time string, so seconds are dropped. The date is passed as
     * Time holds it, where month is zero-based (0 to 11).
     */
    public void setStartTimeAndDate(Time time){
        setStartTime(Utils.getTimeString(time.hour,time.minute));
        setStartDate(Utils.getDateString(time.monthDay,time.month,time.year));
    }

    public void setEndTimeAndDate(Time time){
        setEndTime(Utils.getTimeString(time.hour,time.minute));
        setEndDate(Utils.getDateString(time.monthDay,time.month,time.year));
    }

    /**
     * timeDate[0] is the start and timeDate[1] the end, both in epoch milliseconds. Each is turned
     * into a Time in the default time zone. An array shorter than two elements throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setStartAndEnd(long[] timeDate) {
        Time timeStart = new Time();
        timeStart.set(timeDate[0]);
        setStartTimeAndDate(timeStart);
        Time timeEnd = new Time();
        timeEnd.set(timeDate[1]);
        setEndTimeAndDate(timeEnd);
    }

    public void setStartDate(String startDate){
        _startDate = startDate == null ? "" : startDate;
    }

    public boolean isActive() {
        return _isActive;
    }

    public void setActive(boolean active) {
        _isActive = active;
    }

    public String descString(){

        return "Profile _id :" + _id
                + " statusId=" + _statusId
                + " isActive=" + _isActive
                + " isDefault=" + _isDefault
                + " workingNow=" + _workingNow
                + " senderType=" + _senderType
                + " start time=" + _startTime
                + " start date=" + _startDate
                + " end time=" + _endTime
                + " end date=" + _endDate
                + " hasAlarm=" + _hasAlarm
                + " repeatMonthly=" + _repeatMonthly
                + " repeatYearly=" + _repeatYearly
                + " repeateWeekly=" + _repeateWeekly
                + " repeatOn " + IND_REPEAT_ON_0 + "=" + _repeatOn[IND_REPEAT_ON_0]
                + " repeatOn " + IND_REPEAT_ON_1 + "=" + _repeatOn[IND_REPEAT_ON_1]
                + " repeatOn " + IND_REPEAT_ON_2 + "=" + _repeatOn[IND_REPEAT_ON_2]
                + " repeatOn " + IND_REPEAT_ON_3 + "=" + _repeatOn[IND_REPEAT_ON_3]
                + " repeatOn " + IND_REPEAT_ON_4 + "=" + _repeatOn[IND_REPEAT_ON_4]
                + " repeatOn " + IND_REPEAT_ON_5 + "=" + _repeatOn[IND_REPEAT_ON_5]
                + " repeatOn " + IND_REPEAT_ON_6 + "=" + _repeatOn[IND_REPEAT_ON_6]

                + " status:" + (_status == null ? "" : _status.descString())
                + " runId=" + _runId
                + " senderType=" + _senderType
                + " isTemporary=" + _isTemporary
                ;

    }

    /**
     * Reads the same field as isActive(); setActive and setIsActive likewise write the same field.
     */
    public boolean getIsActive() {
        return _isActive;
    }

    public void setIsActive(boolean isActive) {
        _isActive = isActive;
    }

    public boolean getRepeateWeekly(){
        return _repeateWeekly;
    }

    public void setIsRepeateWeekly(boolean isRepeate){
        _repeateWeekly = isRepeate;
    }

    /**
     * Looks only at the weekly, monthly and yearly flags; the per-day flags are checked separately
     * by hasRepeatByDays. Unlike that method, this one logs without checking Log.IS_LOG.
     */
    public boolean hasRepeat(){
        boolean result =  _repeateWeekly
                || _repeatMonthly
                || _repeatYearly
                ;
        Log.i(TAG, "hasRepeat is " + result);
        return result;
    }

    /**
     * A negative index returns false. An index of 7 or more throws ArrayIndexOutOfBoundsException,
     * and setRepeatByDay has no bounds check at all.
     */
    public boolean getRepeatByDay(int nmb){
        if(nmb < 0){
            return false;
        }
        return _repeatOn[nmb];
    }

    public void setRepeatByDay(int dayOfWeek, boolean checked){
        _repeatOn[dayOfWeek] = checked;
    }

    /**
     * Keeps _statusId in step with the object, using its getId(). A null status sets the id to 0.
     * setStatusId on its own does not touch _status, so the two can then disagree.
     */
    public void setStatus(Status obj){
        _status = obj;
        if(obj != null){
            _statusId = obj.getId();
        } else {
            _statusId = 0;
        }
    }

    public Status getStatus(){
        return _status;
    }

    public int getStatusId(){
        return _statusId;
    }

    public void setStatusId(int statusId){
        _statusId = statusId;
    }

    public int getSenderType() {
        return _senderType;
    }

    public void setSenderType(int senderType) {
        _senderType = senderType;
    }

    public boolean getHasAlarm(){
        return _hasAlarm;
    }

    public void setHasAlarm(boolean val){
        _hasAlarm = val;
    }

    public boolean getIsDefault() {
        return _isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        _isDefault = isDefault;
    }

    public boolean getRepeatMonthly() {
        return _repeatMonthly;
    }

    public void setRepeatMonthly(boolean repeatMonthly) {
        _repeatMonthly = repeatMonthly;
    }

    public boolean getRepeatYearly() {
        return _repeatYearly;
    }

    public void setRepeatYearly(boolean repeatYearly) {
        _repeatYearly = repeatYearly;
    }

    public boolean getHasSentError() {
        return _hasSentError;
    }

    public void setHasSentError(boolean hasSentError) {
        _hasSentError = hasSentError;
    }

    public int getRunId() {
        return _runId;
    }

    public void setRunId(int runId) {
        _runId = runId;
    }

    public boolean isWorkingNow() {
        return _workingNow;
    }

    public void setWorkingNow(boolean workingNow) {
        _workingNow = workingNow;
    }

    public boolean getIsTemporary() {
        return _isTemporary;
    }

    public void setIsTemporary(boolean isTemporary) {
        _isTemporary = isTemporary;
    }

    public int getStatusType() {
        return _statusType;
    }

    public void setStatusType(int _statusType) {
        this._statusType = _statusType;
    }
}
