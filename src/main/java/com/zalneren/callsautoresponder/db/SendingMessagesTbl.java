/*
 * Keeps the queue and the history of outgoing messages in one SQLite table, with one row per
 * recipient of a send run, keyed by profile and run id. Rows are added with status STATUS_INSERTED
 * and error type MESSAGE_ERROR_NOT_SENT_YET, get a multipart "pending parts" list while a long
 * message is split, move to a final status and error type as the sender reports back, and can be
 * reset for a resend. The due_time column is rewritten on every state change and is the ordering
 * key for retries, while sending_time keeps the moment the row was queued. The same rows also feed
 * CSV exports of per-run details or a per-run summary, written to a file with progress reported
 * through a ProgressListener.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Works on a database handle supplied by the caller and never opens or closes it. Most methods
 * catch and log their own database errors and return a neutral value (-1, null, false, an empty
 * list) rather than throwing.
 */
public class SendingMessagesTbl {
	private static final String TAG = "SendingMessagesTbl";

	public static final String TABLE_NAME = "sending_mms_v2";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PROFILE_ID = "profile_id";
	public static final String COLUMN_CONTACT_LOOKUP = "lookup";
	public static final String COLUMN_CONTACT_NUMBER = "phone_number";
	public static final String COLUMN_SEND_TYPE = "send_type";
	public static final String COLUMN_MESSAGE_ID = "message";
	public static final String COLUMN_RETRY_INDEX = "retry_index";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_DUE_TIME = "due_time";
	public static final String COLUMN_ERROR_TYPE = "error_type";
	public static final String COLUMN_MULTIPART_SENT = "multipart_sent";
	public static final String COLUMN_RUN_ID = "run_id";
	public static final String COLUMN_SENDING_TIME = "sending_time";
	public static final String COLUMN_STATUS_NAME = "status_name";
	public static final String COLUMN_STATUS_TYPE = "status_type";
	public static final String COLUMN_IS_TEST = "is_test_message";
	public static final String COLUMN_KEYWORDS = "keywords";

	/**
	 * Query projection for whole-row reads; the INDEX_ALL_* constants below are positions in this
	 * array, so a new column must be appended here and get the next index.
	 */
	public static final String[] COLUMNS_ALL = new String[] { COLUMN_ID, COLUMN_PROFILE_ID, COLUMN_CONTACT_LOOKUP,
            COLUMN_CONTACT_NUMBER, COLUMN_SEND_TYPE, COLUMN_MESSAGE_ID, COLUMN_RETRY_INDEX,
            COLUMN_DUE_TIME, COLUMN_ERROR_TYPE, COLUMN_STATUS, COLUMN_MULTIPART_SENT, COLUMN_RUN_ID,
            COLUMN_SENDING_TIME, COLUMN_STATUS_NAME, COLUMN_STATUS_TYPE, COLUMN_IS_TEST, COLUMN_KEYWORDS};

	private static final String[] COLUMNS_ID_ONLY = new String[] { COLUMN_ID };
	private static final String[] COLUMNS_MSG_PARTS = new String[] { COLUMN_MULTIPART_SENT };
	private static final String[] COLUMNS_PROFILE_ID_ONLY = new String[] { COLUMN_PROFILE_ID };
	/**
	 * Projection for errorSentMessagesCount, which reads the four values by position 0..3 in
	 * exactly this order.
	 */
	private static final String[] COLUMNS_NUMBER_AND_SENT = new String[] { COLUMN_SEND_TYPE,
			COLUMN_CONTACT_NUMBER, COLUMN_STATUS, COLUMN_ERROR_TYPE };
	public static final String[] COLUMNS_ID_PROFILEID = new String[] { COLUMN_ID, COLUMN_PROFILE_ID };
	public static final String[] COLUMNS_ID_AND_TYPE = new String[] { COLUMN_ID, COLUMN_SEND_TYPE };

	public static final String WHERE_ID = COLUMN_ID + "=?";
	/**
	 * Binds a single value, so it matches only one id, not a list.
	 */
	public static final String WHERE_ID_IN = COLUMN_ID + " IN (?)";
	private static final String WHERE_ID_AND_STATUS = COLUMN_ID + "=? AND " + COLUMN_STATUS + "=?";
	public static final String WHERE_PROFILE_ID = COLUMN_PROFILE_ID + "=?";
	public static final String WHERE_PROFILE_AND_RUN_ID = COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID + "=?";
	public static final String WHERE_PROFILE_AND_RUN_ID_AND_STATUS = COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID
			+ "=? AND " + COLUMN_STATUS + "=?";
	/**
	 * Unlike the others, the error type is inlined into the SQL text, so callers bind only profile
	 * id and run id.
	 */
	public static final String WHERE_PROFILE_AND_RUN_ID_NOT_FINISHED = COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID
			+ "=? AND " + COLUMN_ERROR_TYPE + "=" + SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET;
	/**
	 * Bind order is status, error type, profile id, run id; callers build their argument arrays in
	 * that order.
	 */
	private static final String WHERE_STATUS_PROFILE_AND_RUN_ID = COLUMN_STATUS + "=? AND " + COLUMN_ERROR_TYPE
			+ "=? AND " + COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID + "=?";

	/**
	 * Value written to retry_index for new and reset rows; getPendingRetryMessagesWithLimit picks
	 * rows whose retry_index is at most the retry limit.
	 */
	private static final int FIRST_RETRY_INDEX = 0;
	/**
	 * Positions within COLUMNS_ALL, which lists due_time, error_type and status in that order;
	 * they are not positions in an arbitrary projection.
	 */
	public static final int INDEX_ALL_ID = 0;
	public static final int INDEX_ALL_PROFILE_ID = INDEX_ALL_ID + 1;
	public static final int INDEX_ALL_CONT_LOOKUP = INDEX_ALL_PROFILE_ID + 1;
	public static final int INDEX_ALL_CONT_NUMBER = INDEX_ALL_CONT_LOOKUP + 1;
	public static final int INDEX_ALL_SENT_TYPE = INDEX_ALL_CONT_NUMBER + 1;
	public static final int INDEX_ALL_MESSAGE_ID = INDEX_ALL_SENT_TYPE + 1;
	public static final int INDEX_ALL_RETRY_INDEX = INDEX_ALL_MESSAGE_ID + 1;
	public static final int INDEX_ALL_DUE_TIME = INDEX_ALL_RETRY_INDEX + 1;
	public static final int INDEX_ALL_ERROR_TYPE = INDEX_ALL_DUE_TIME + 1;
	public static final int INDEX_ALL_STATUS = INDEX_ALL_ERROR_TYPE + 1;
	public static final int INDEX_ALL_MULTIPART_SENT = INDEX_ALL_STATUS + 1;
	public static final int INDEX_ALL_RUN_ID = INDEX_ALL_MULTIPART_SENT + 1;
	public static final int INDEX_ALL_SENDING_TIME = INDEX_ALL_RUN_ID + 1;
	public static final int INDEX_ALL_STATUS_NAME = INDEX_ALL_SENDING_TIME + 1;
	public static final int INDEX_ALL_STATUS_TYPE = INDEX_ALL_STATUS_NAME + 1;
	public static final int INDEX_ALL_IS_TEST = INDEX_ALL_STATUS_TYPE + 1;
	public static final int INDEX_ALL_KEYWORDS = INDEX_ALL_IS_TEST + 1;

	/**
	 * Column order matches COLUMNS_ALL. is_test_message is declared boolean, which SQLite stores
	 * as 0 or 1.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_PROFILE_ID + " integer, " + //
			COLUMN_CONTACT_LOOKUP + " text default '', " + //
			COLUMN_CONTACT_NUMBER + " varchar(30), " + //
			COLUMN_SEND_TYPE + " integer, " + //
			COLUMN_MESSAGE_ID + " integer, " + //
			COLUMN_RETRY_INDEX + " integer, " + //
			COLUMN_DUE_TIME + " long, " + //
			COLUMN_ERROR_TYPE + " integer, " + //
			COLUMN_STATUS + " integer, " + //
			COLUMN_MULTIPART_SENT + " varchar(30), " + //
			COLUMN_RUN_ID + " long default 0, " + //
			COLUMN_SENDING_TIME + " long," + //
			COLUMN_STATUS_NAME + " text, " + //
			COLUMN_STATUS_TYPE + " integer, " + //
			COLUMN_IS_TEST + " boolean NOT NULL default 0, " + //
			COLUMN_KEYWORDS + " varchar(202) " + //
			");";

	// the old table used "id" as its primary key column
	public static final String CREATE_TABLE_OLD_3 = "create table " + TABLE_NAME + "(" + //
			"id integer primary key autoincrement, " + //
			COLUMN_CONTACT_LOOKUP + " text default '', " + //
			COLUMN_CONTACT_NUMBER + " varchar(30), " + //
			COLUMN_SEND_TYPE + " integer, " + //
			COLUMN_MESSAGE_ID + " integer, " + //
			COLUMN_RETRY_INDEX + " integer, " + //
			COLUMN_DUE_TIME + " long, " + //
			COLUMN_ERROR_TYPE + " integer, " + //
			COLUMN_STATUS + " integer, " + //
			COLUMN_MULTIPART_SENT + " varchar(30) " + //
			");";

	public static final String SELECTION_SENT_COUNTS = "";

	private static final String ORDER_BY_TIME = COLUMN_DUE_TIME + " asc";
	public static final String ORDER_BY_START_TIME = COLUMN_SENDING_TIME + " asc";
	/**
	 * Multipart progress is stored as part numbers each followed by this separator, for example
	 * "0|1|2|" for three parts.
	 */
	private static final String PART_SEPARATOR = "|";
	/**
	 * "|" is alternation in a regular expression, so it is escaped before use with String.split.
	 */
	private static final String PART_SEPARATOR_REGEX = "\\" + PART_SEPARATOR;
	private Context _context;

	private SQLiteDatabase _database;

	public SendingMessagesTbl(Context context, SQLiteDatabase db) {
		_database = db;
		_context = context;
	}

	/**
	 * Matches a row only while it is still STATUS_INSERTED, so a message already moved to another
	 * status yields an empty cursor. The caller owns and must close the returned cursor.
	 */
	public Cursor getSendingMmsMessages(long sendingMessageId) {
		if (Log.IS_LOG)
			Log.i(TAG, "getSendingMmsMessages for id=" + sendingMessageId);
		return _database.query(TABLE_NAME, COLUMNS_ALL,// columns
				WHERE_ID_AND_STATUS, new String[] { String.valueOf(sendingMessageId),
						String.valueOf(SendingMmsMessage.STATUS_INSERTED) }, null, null, null, null);
	}

	/**
	 * Returns queued rows of one run that are still inserted and not sent yet, with the caller's
	 * projection; the caller closes the cursor.
	 */
	public Cursor getSendingMessages(String[] columns, long profileId, int runId) {
		if (Log.IS_LOG)
			Log.i(TAG, "getSendingMessages profileId=" + profileId + " runId=" + runId);
		String[] whereArgs = new String[] { String.valueOf(SendingMmsMessage.STATUS_INSERTED),
				String.valueOf(SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET), String.valueOf(profileId), String.valueOf(runId) };
		return _database.query(TABLE_NAME, columns, WHERE_STATUS_PROFILE_AND_RUN_ID, whereArgs, null, null, null,
				null);
	}
	
	/**
	 * The id is a long, so concatenating it into the clause yields a plain numeric literal. A null
	 * projection returns every column.
	 */
	public Cursor getPendingRetryMessage(long id) {
		if (Log.IS_LOG)
			Log.i(TAG, "getPendingRetryMessage for id=" + id);
		
		StringBuilder whereClause = new StringBuilder( COLUMN_ERROR_TYPE + " = " 
				+ SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET + " AND " + COLUMN_ID + " = " + id);
		if (Log.IS_LOG)
			Log.i(TAG, "whereClause : " + whereClause.toString());
		
		return _database.query(TABLE_NAME, null, whereClause.toString(), null, null, null, null);
	}

	/**
	 * The retry limit comes from MMSUtils.getMmsRetryLimit through reflection. If that class or
	 * method cannot be loaded or invoked, the limit stays 0 and only rows whose retry_index is 0
	 * or lower are returned.
	 */
	public Cursor getPendingRetryMessagesWithLimit(String limit) {
		int retryLimit = 0;
		try {
			Class<?> mmsUtilsClass = Class.forName("com.zalneren.callsautoresponder.utils.mms.MMSUtils");
			Method method = mmsUtilsClass.getMethod("getMmsRetryLimit");
			Integer ret = (Integer) method.invoke(null);
			retryLimit = ret.intValue();
			if (Log.IS_LOG)
				Log.i(TAG, "getPendingRetryMessagesWithLimit limit=" + retryLimit);
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "getPendingRetryMessagesWithLimit get limit error : " + e.getMessage());
			}
		}
		// Rows are ordered by due_time ascending, so the oldest pending work comes first; limit is
		// passed straight to SQLite as the LIMIT clause.
		return _database.query(TABLE_NAME, null, // columns
				COLUMN_ERROR_TYPE + " = " + SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET + " AND " + COLUMN_RETRY_INDEX + " <= "
						+ retryLimit, null, null, null, COLUMN_DUE_TIME, limit);
	}

	/**
	 * Resets every row of the run whose status is STATUS_ERROR with error
	 * MESSAGE_ERROR_SEND_FAILED back to a fresh queued state. Call getErrorMassagesIds first if
	 * the affected ids are needed, because afterwards those rows no longer match that selection.
	 */
	public void setResendErrorMessages(long profileId, int runId) {
		if (Log.IS_LOG)
			Log.i(TAG, "setResendErrorMessages profileId=" + profileId + " runId=" + runId);
		String[] whereArgs = new String[] { String.valueOf(SendingMmsMessage.STATUS_ERROR),
				String.valueOf(SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED), String.valueOf(profileId), String.valueOf(runId) };
		// Dumps the whole table to the log before and after the update, which costs a full scan
		// each time.
		printTbl("before setResendErrorMessages");
		try {
			ContentValues values = getResentContentValues();
			int count = _database.update(TABLE_NAME, values, WHERE_STATUS_PROFILE_AND_RUN_ID, whereArgs);
			if (Log.IS_LOG)
				Log.i(TAG, "setResendErrorMessages count=" + count);
			printTbl("after setResendErrorMessages");
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "setResendErrorMessages update error status exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Resets the single row with this id whatever its current status or error type.
	 */
	public void setResendErrorMessages(int sentId) {
		if (Log.IS_LOG)
			Log.i(TAG, "setResendErrorMessages sentId=" + sentId);
		String[] whereArgs = new String[] { String.valueOf(sentId) };
		printTbl("before setResendErrorMessages");
		try {
			ContentValues values = getResentContentValues();
			int count = _database.update(TABLE_NAME, values, WHERE_ID, whereArgs);
			if (Log.IS_LOG)
				Log.i(TAG, "setResendErrorMessages count=" + count);
			printTbl("after setResendErrorMessages");
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "setResendErrorMessages update error status exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Puts a row back into the same state addForSending gives a new row: first retry index,
	 * inserted status, not-sent-yet error type, and a due time of now so it sorts after older
	 * pending rows.
	 */
	private ContentValues getResentContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RETRY_INDEX, FIRST_RETRY_INDEX);
		values.put(COLUMN_STATUS, SendingMmsMessage.STATUS_INSERTED);
		values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
		values.put(COLUMN_ERROR_TYPE, SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET);
		return values;
	}

	/**
	 * Uses the same selection as setResendErrorMessages(profileId, runId), so the ids returned are
	 * exactly the rows that call would reset. On any query error the ids collected so far are
	 * returned.
	 */
	public ArrayList<Long> getErrorMassagesIds(long profileId, int runId) {
		Cursor cursor = null;
		ArrayList<Long> senderMessagedIds = new ArrayList<Long>();

		String[] whereArgs = new String[] { String.valueOf(SendingMmsMessage.STATUS_ERROR),
				String.valueOf(SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED), String.valueOf(profileId), String.valueOf(runId) };
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ID_ONLY, // columns
					WHERE_STATUS_PROFILE_AND_RUN_ID, whereArgs, null, null, null);

			if (cursor == null) {
				return senderMessagedIds;
			}

			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				senderMessagedIds.add(id);
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "setResendErrorMessages find exception: " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return senderMessagedIds;
	}

	/**
	 * Counts failed entries for a profile across all its runs, where a later success to the same
	 * number cancels earlier failures. Rows are read oldest due_time first, so the last outcome
	 * per number wins.
	 */
	public int errorSentMessagesCount(int profileId) {
		Cursor cursor = null;
		ArrayList<String> sentErrorByNumber = new ArrayList<String>();
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_NUMBER_AND_SENT, WHERE_PROFILE_ID,
					new String[] { String.valueOf(profileId) }, null, null, ORDER_BY_TIME);

			if (cursor == null) {
				return 0;
			}

			while (cursor.moveToNext()) {
				int type = cursor.getInt(0);
				String number = cursor.getString(1);
				int status = cursor.getInt(2);
				int errorType = cursor.getInt(3);
				boolean isError = false;
				// Send type 2 counts as an error only when both status and error type say so; send
				// type 1 needs only the error type; any other send type never counts as an error.
				if (type == 2) {
					isError = (status == SendingMmsMessage.STATUS_ERROR) && (errorType == SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
				} else if (type == 1) {
					isError = (errorType == SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
				}
				if (Log.IS_LOG)
					Log.i(TAG, "next sent message type=" + type + " number=" + number + " status=" + status
							+ " errorType=" + errorType + " isError=" + isError);
				if (isError) {
					if (Log.IS_LOG)
						Log.i(TAG, "error sent to number=" + number);
					// Failures are kept per occurrence, not per distinct number: two failures to
					// one number with no later success add 2 to the result.
					sentErrorByNumber.add(number);
				} else {
					if (Log.IS_LOG)
						Log.i(TAG, "sent succesfully or sending to number=" + number);
					// ArrayList.remove removes one occurrence per call, so the loop repeats until
					// every earlier failure for this number is gone. Example: failures to A, A, B
					// and then a success to A leave [B], so the method returns 1.
					while (sentErrorByNumber.remove(number)) {
						if (Log.IS_LOG)
							Log.i(TAG, "remove number=" + number);
					}
				}
			}
			return sentErrorByNumber.size();
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "errorSentMessagesCount exception: " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Marks every row of the run that is still STATUS_INSERTED as STATUS_ERROR with
	 * MESSAGE_ERROR_SEND_FAILED, which makes them candidates for setResendErrorMessages. A
	 * database error here is not caught.
	 */
	public void setNotFinishedSentMessagesToError(int profileId, int runId) {
		if (Log.IS_LOG)
			Log.i(TAG, "setNotFinishedSentMessagesToError profile=" + profileId + " runId=" + runId);

		String[] args = new String[] { String.valueOf(profileId), String.valueOf(runId),
				String.valueOf(SendingMmsMessage.STATUS_INSERTED) };
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, SendingMmsMessage.STATUS_ERROR);
		values.put(COLUMN_ERROR_TYPE, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
		values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
		int count = _database.update(TABLE_NAME, values, WHERE_PROFILE_AND_RUN_ID_AND_STATUS, args);
		if (Log.IS_LOG)
			Log.i(TAG, "setNotFinishedSentMessagesToError count=" + count);
	}

	/**
	 * Returns null when no row has this id or the query fails; the cursor is closed before
	 * returning in every case.
	 */
	public SendingMmsMessage getSendingMmsMessageById(long id) {
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_ID, new String[] { String.valueOf(id) }, null,
					null, null);

			if (cursor != null && cursor.moveToNext()) {
				return new SendingMmsMessage(cursor);
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "Error getSendingMmsMessageById :", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns -1 when the id is unknown or the query fails.
	 */
	public int getProfileIdBySendingMessageId(long id) {
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_PROFILE_ID_ONLY, WHERE_ID, new String[] { String.valueOf(id) },
					null, null, null);

			if (cursor != null && cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "Error getSendingMmsMessageById :", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Test rows are flagged with is_test_message set and get an empty keyword.
	 */
	public long addForTestSending(int profileId, int runId, int statusType, String statusName, String contactLookup,
			int type, String contactNumber, int message_id) {
		return addForSending(profileId, runId, statusType, statusName, contactLookup, type, contactNumber, message_id,
				true, "");
	}

	/**
	 * Queues a regular, non-test row with an empty keyword.
	 */
	public long addForSending(int profileId, int runId, int statusType, String statusName, String contactLookup,
			int type, String contactNumber, int message_id) {
		return addForSending(profileId, runId, statusType, statusName, contactLookup, type, contactNumber, message_id,
				"");
	}

	public long addForSending(int profileId, int runId, int statusType, String statusName, String contactLookup,
			int type, String contactNumber, int message_id, String keyword) {
		return addForSending(profileId, runId, statusType, statusName, contactLookup, type, contactNumber, message_id,
				false, keyword);
	}

	/**
	 * Returns the new row id, or -1 when the number is empty, the message id is negative or the
	 * insert throws.
	 */
	public long addForSending(int profileId, int runId, int statusType, String statusName, String contactLookup,
			int type, String contactNumber, int message_id, boolean isTest, String keyword) {
		if (Log.IS_LOG)
			Log.i(TAG, "addForSending profileId=" + profileId + " runId=" + runId + " contactLookup=" + contactLookup
					+ " type=" + type + " contactNumber=" + contactNumber + " message_id=" + message_id + " isTest="
					+ isTest);

		if (TextUtils.isEmpty(contactNumber) || message_id < 0) {
			return -1;
		}

		long insert = -1;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_PROFILE_ID, profileId);
			values.put(COLUMN_CONTACT_LOOKUP, contactLookup);
			values.put(COLUMN_CONTACT_NUMBER, contactNumber);
			values.put(COLUMN_SEND_TYPE, type);
			values.put(COLUMN_MESSAGE_ID, message_id);
			values.put(COLUMN_RETRY_INDEX, FIRST_RETRY_INDEX);
			values.put(COLUMN_STATUS, SendingMmsMessage.STATUS_INSERTED);
			// due_time and sending_time start equal; later status updates move due_time while
			// sending_time keeps the queue time.
			values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
			values.put(COLUMN_ERROR_TYPE, SendingMmsMessage.MESSAGE_ERROR_NOT_SENT_YET);
			values.put(COLUMN_RUN_ID, runId);
			values.put(COLUMN_SENDING_TIME, System.currentTimeMillis());
			values.put(COLUMN_STATUS_NAME, statusName);
			values.put(COLUMN_STATUS_TYPE, statusType);
			values.put(COLUMN_IS_TEST, isTest);
			values.put(COLUMN_KEYWORDS, keyword);
			insert = _database.insert(TABLE_NAME, null, values);
			if (Log.IS_LOG)
				Log.i(TAG, "add sending mms message : id=" + insert + " recipient=" + contactNumber + " message id="
						+ message_id);
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "Add Sending mms exception : " + e.toString());
		}
		return insert;
	}

	/**
	 * statusId is only logged; the status is stored by its type and name.
	 */
	public void addArrForSending(int profileId, int runId, int statusId, int statusType, String statusName,
			int messageId, int type, List<ContactData> contacts, ArrayList<Long> sendingIdsList) {
		addArrForSending(profileId, runId, statusId, statusType, statusName, messageId, type, contacts, sendingIdsList,
				"");
	}

	public void addArrForSending(int profileId, int runId, int statusId, int statusType, String statusName,
			int messageId, int type, List<ContactData> contacts, ArrayList<Long> sendingIdsList, String keyword) {
		if (Log.IS_LOG)
			Log.i(TAG, "addForSending profileId=" + profileId + " statusId=" + statusId + " messageId=" + messageId
					+ " contacts=" + (contacts == null ? "null" : contacts.size()));

		if ((contacts == null) || (contacts.size() == 0)) {
			return;
		}

		// All inserts run in one transaction, so the batch is committed together; an exception
		// that escapes the loop rolls back every row of the batch.
		ContactsHandler contactsHandler = ContactsHandler.getInstance(_context);
		_database.beginTransaction();
		try {
			for (ContactData nextContact : contacts) {
				if (Log.IS_LOG)
					Log.i(TAG, "next contact " + nextContact.getDisplayName());
				// The phone number is resolved from the contact's lookup key; when it is empty,
				// addForSending returns -1 without inserting.
				String phoneNumber = contactsHandler.getContactPhoneNumberByLookup(nextContact.getLookup());
				long nextId = addForSending(profileId, runId, statusType, statusName, nextContact.getLookup(), type,
						phoneNumber, messageId, keyword);
				if (Log.IS_LOG)
					Log.i(TAG, "addForSending add nextId=" + nextId);
				// Every contact adds one entry, -1 included, so the caller's list has the same
				// length and order as the contact list when the loop completes.
				sendingIdsList.add(nextId);
			}
			_database.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "addArrForSending exception: " + e.getMessage());
		} finally {
			_database.endTransaction();
		}
	}

	/**
	 * True also when the row is missing or its multipart column was never set, because
	 * getMessageParts then returns null.
	 */
	public boolean isSentAllParts(int id) {
		String messageParts = getMessageParts(id);
		if (Log.IS_LOG)
			Log.i(TAG, "isSentAllParts : id=" + id + " messageParts=" + messageParts);
		return TextUtils.isEmpty(messageParts);
	}

	/**
	 * Negative ids and part counts of zero or less are ignored. Example: parts=3 stores "0|1|2|".
	 */
	public void updateMultipartParts(int id, int parts) {
		if (id >= 0 && parts > 0) {
			String partsStr = buildPartsStr(parts);
			updateMultipartParts(id, partsStr);
		}
	}

	private void updateMultipartParts(int id, String partsStr) {
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_MULTIPART_SENT, partsStr);
			_database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
			if (Log.IS_LOG)
				Log.i(TAG, "UpdateMultipartParts for message id=" + id + " parts=" + partsStr);
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "UpdateMultipartParts : " + e.toString());
		}
	}

	/**
	 * Does nothing when the pending list is already empty or null, so marking a part twice or
	 * marking a single-part message is harmless.
	 */
	public void markAsSentMessagePart(int id, int part) {
		if (Log.IS_LOG)
			Log.i(TAG, "markAsSentMessagePart id=" + id + " part=" + part);
		String parts = getMessageParts(id);

		if (!TextUtils.isEmpty(parts)) {
			parts = removePart(parts, part);
			updateMultipartParts(id, parts);
		}
	}

	/**
	 * String.split drops the trailing empty piece, so "0|1|2|" yields 0, 1, 2. Removing part 1
	 * gives "0|2|"; removing the last remaining part gives an empty string, which isSentAllParts
	 * reads as done. Every occurrence of the part is dropped.
	 */
	private String removePart(String s, int part) {
		if (TextUtils.isEmpty(s)) {
			return "";
		} else {
			StringBuilder buf = new StringBuilder();
			String[] parts = s.split(PART_SEPARATOR_REGEX);
			for (String next : parts) {
				// Each piece must be an integer; a non-numeric piece makes parseInt throw to the
				// caller.
				if (Integer.parseInt(next) != part) {
					buf.append(next).append(PART_SEPARATOR);
				}
			}
			return buf.toString();
		}
	}

	/**
	 * Returns the stored part list, or null when the row is missing, the column is null or the
	 * query fails.
	 */
	private String getMessageParts(int id) {
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_MSG_PARTS, WHERE_ID, new String[] { String.valueOf(id) },
					null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "Error getMessageParts for message " + id + " : " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Part numbers start at 0, matching the part indexes passed to markAsSentMessagePart.
	 */
	private String buildPartsStr(int parts) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < parts; i++) {
			buf.append(String.valueOf(i));
			buf.append(PART_SEPARATOR);
		}
		if (Log.IS_LOG)
			Log.i(TAG, "buildPartsStr=" + buf.toString());
		return buf.toString();
	}

	/**
	 * Negative ids are skipped; unlike the methods above, logging here does not depend on
	 * Log.IS_LOG.
	 */
	public void updateMessageStatus(int id, int status, int errState) {
		if (id < 0) {
			Log.i(TAG, "updateMessageStatus for id < 0 ");
			return;
		} else {
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN_STATUS, status);
				// write to db time when status updated
				values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
				values.put(COLUMN_ERROR_TYPE, errState);
				_database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
				Log.i(TAG, "updateMessageStatus message id " + id + " to " + status);
			} catch (Exception e) {
				Log.e(TAG, "Add Sending mms exception : " + e.toString());
			}
		}
	}

	/**
	 * Changes only the error type and due time; status is left as it was.
	 */
	public void updateMessageErrorStatus(long id, int errState) {
		if (id < 0) {
			Log.i(TAG, "updateMessageStatus for id < 0 ");
			return;
		} else {
			try {
				ContentValues values = new ContentValues();
				// write to db time when status updated
				values.put(COLUMN_DUE_TIME, System.currentTimeMillis());
				values.put(COLUMN_ERROR_TYPE, errState);
				_database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
				Log.i(TAG, "updateMessageStatus message id " + id + " errState" + errState);
			} catch (Exception e) {
				Log.e(TAG, "Add Sending mms exception : " + e.toString());
			}
		}
	}

	/**
	 * Reads the whole row and takes error_type by its COLUMNS_ALL position; returns -1 when the
	 * row is missing or the query fails.
	 */
	public int getMessageErrorStatus(int id) {
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_ID, new String[] { String.valueOf(id) }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(INDEX_ALL_ERROR_TYPE);
			}
		} catch (Exception e) {
			Log.e(TAG, "getNotFinishedSentMessagesCount exception: " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Deletes by primary key, the same effect as deleteSentMessagesById.
	 */
	public void deleteSentMessages(long id) {
		try {
			int rows = _database.delete(TABLE_NAME, WHERE_ID, new String[] { String.valueOf(id) });
			Log.i(TAG, "deleteSentMessages delete " + rows + " rows");
		} catch (Exception e) {
			Log.e(TAG, "deleteSentMessages exception : " + e.toString());
		}
	}

	/**
	 * Removes every row of one profile run at once.
	 */
	public void deleteSentMessagesByProfileAndRunId(long profileId, int runId) {
		try {
			int rows = _database.delete(TABLE_NAME, WHERE_PROFILE_AND_RUN_ID,
					new String[] { String.valueOf(profileId), String.valueOf(runId) });
			Log.i(TAG, "deleteSentMessages delete " + rows + " rows");
		} catch (Exception e) {
			Log.e(TAG, "deleteSentMessages exception : " + e.toString());
		}
	}

	public void deleteSentMessagesById(long id) {
		Log.i(TAG, "deleteSentMessagesById id=" + id);
		try {
			int rows = _database.delete(TABLE_NAME, WHERE_ID, new String[] { String.valueOf(id) });
			Log.i(TAG, "deleteSentMessagesById delete " + rows + " rows");
		} catch (Exception e) {
			Log.e(TAG, "deleteSentMessagesById exception : " + e.toString());
		}
	}

	/**
	 * With isDetailLog the ids are single rows; otherwise each id stands for its whole run, whose
	 * profile and run id are read from that row. Example: ids 5 and 6 from the same run delete the
	 * run on 5, then 6 finds no row and is skipped.
	 */
	public void deleteSentMessagesArr(ArrayList<Long> list, boolean isDetailLog) {
		if (list == null || list.size() == 0) {
			Log.i(TAG, "deleteSentMessages for empty list. return.");
			return;
		}
		Log.i(TAG, "deleteSentMessages list size=" + list.size());
		try {
			// Wrapping the per-id deletes in one transaction commits them together.
			_database.beginTransaction();
			SendingMmsMessage msg;
			for (Long next : list) {
				if (isDetailLog) {
					deleteSentMessages(next.longValue());
				} else {
					msg = getSendingMmsMessageById(next);
					if (msg != null) {
						deleteSentMessagesByProfileAndRunId(msg.getProfileId(), msg.getRunId());
					}
				}
			}
			_database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "deleteSentMessagesArr exception : " + e.toString());
		} finally {
			_database.endTransaction();
		}
	}

	/**
	 * Runs caller-supplied SQL and reads the first column of each row as the id; it is read as an
	 * int and widened to long. An empty list comes back on a null cursor or error.
	 */
	public ArrayList<Long> getSentMessagesIds(String query, String[] selectionArgs) {

		Log.i(TAG, "getSentMessagesIds query=" + query);
		if (Log.IS_LOG) {
			DbHandler.printTableData(_database, TABLE_NAME);
		}
		Cursor cursor = null;

		ArrayList<Long> idsList = new ArrayList<Long>();
		try {
			cursor = _database.rawQuery(query, selectionArgs);

			if (cursor == null) {
				return idsList;
			}

			while (cursor.moveToNext()) {
				int nextId = cursor.getInt(0);
				Log.i(TAG, "getSentMessagesIds add nextId=" + nextId);
				idsList.add((long) nextId);
			}
		} catch (Exception e) {
			Log.e(TAG, "getSentMessagesIds exception: " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return idsList;
	}

	/**
	 * True when no row of the run still has error type MESSAGE_ERROR_NOT_SENT_YET; a query error
	 * returns false.
	 */
	public boolean ifSenderProfileWorkingFinish(int profileId, int runId) {
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ID_ONLY, WHERE_PROFILE_AND_RUN_ID_NOT_FINISHED,
					new String[] { String.valueOf(profileId), String.valueOf(runId) }, null, null, null);

			if (cursor == null || !cursor.moveToFirst()) {
				Log.i(TAG, "ifSenderProfileWorkingFinish profileId=" + profileId + " runId=" + runId
						+ " return TRUE");
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "ifSenderProfileWorkingFinish exception: " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Log.i(TAG, "ifSenderProfileWorkingFinish profileId=" + profileId + " runId=" + runId + " return FALSE");
		return false;
	}

	/**
	 * Reports through progressListener.onFinish: 1 with no message on success, 2 with a localized
	 * message on an invalid name, an existing file or any failure.
	 */
	public void exportSentLogs(String fileName, boolean isDetails, long profileId, int runId,
			ProgressListener progressListener) {
		if (Log.IS_LOG)
			Log.i(TAG, "exportSentLogs");
		if (TextUtils.isEmpty(fileName)) {
			progressListener.onFinish(2,
					_context.getResources().getString(R.string.export_logs_not_valid_file_name));
			return;
		}

		// The extension is appended before validation, so the check below applies to the full file
		// name.
		StringBuffer fullFileName = new StringBuffer(fileName);
		fullFileName.append(UiConst.DOT).append(UiConst.CSV_EXT);
		try {
			// Java treats the nested brackets as a union, so the name may contain only ASCII
			// letters, digits, dot, underscore and hyphen; spaces or other characters fail.
			boolean foundMatch = fullFileName.toString().matches("^[a-zA-Z0-9[.][_][-]]+");
			if (Log.IS_LOG)
				Log.i(TAG, "exportSentLogs foundMatch=" + foundMatch);
			if (!foundMatch) {
				progressListener.onFinish(2,
						_context.getResources().getString(R.string.export_logs_not_valid_file_name));
				return;
			}

		} catch (PatternSyntaxException ex) {
			if (Log.IS_LOG)
				Log.e(TAG, "exportSentLogs PatternSyntaxException=" + ex.getMessage(), ex);
		}
		FileOutputStream sdCardDBFileOutputStream = null;
		File sdCardReportFile = null;
		try {
			File applicationFolder = FileUtils.getApplicationFolder(UiConst.EXPORT_LOG_FILES_DIR, -1);
			if (Log.IS_LOG)
				Log.i(TAG, "output directory path=" + (applicationFolder == null ? "null" : applicationFolder.getPath()));
			// Falls back to UiConst.SDCARD_DIR when the application folder cannot be obtained.
			File externalStorage = applicationFolder == null ? new File(UiConst.SDCARD_DIR) : applicationFolder;
			sdCardReportFile = new File(externalStorage, fullFileName.toString());
			// An existing file is never overwritten; the export stops with the duplicate-name
			// message.
			if (sdCardReportFile.exists()) {
				if (Log.IS_LOG)
					Log.i(TAG, "exportSentLogs duplicate file name. return error.");

				progressListener.onFinish(2,
						_context.getResources().getString(R.string.export_logs_file_name_duplicate));
				return;
			}
			boolean created = sdCardReportFile.createNewFile();
			if (Log.IS_LOG)
				Log.i(TAG, "createNewFile created=" + created);
			sdCardDBFileOutputStream = new FileOutputStream(sdCardReportFile);
		} catch (Exception e) {
			Log.e(TAG, "exportSentLogs create FileOutputStream exception=" + e.getMessage(), e);
			progressListener.onFinish(2,
					_context.getResources().getString(R.string.export_logs_general_error));
			return;
		}

		Cursor cursor = null;
		try {
			String sql = isDetails ? SentListContentProvider.DETAILS_SQL : SentListContentProvider.GENERAL_LOG_SQL;
			// Only the details query takes parameters, profile id then run id; the general log
			// query runs without arguments.
			String[] args = isDetails ? new String[] { String.valueOf(profileId), String.valueOf(runId) } : null;
			cursor = _database.rawQuery(sql, args);
			if (cursor != null) {
				final int size = cursor.getCount();
				int count = 0;
				StringBuilder buf = new StringBuilder();
				// Pattern gives hour:minute, then day, short month name and two-digit year, in the
				// device's default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd MMM yy");
				if (isDetails) {
					createDitailsLogTitle(buf);
				} else {
					createGeneralLogTitle(buf);
				}
				while (cursor.moveToNext()) {
					if (isDetails) {
						getDitailsLogData(cursor, buf, sdf);
					} else {
						getGeneralLogData(cursor, buf, sdf);
					}
					buf.append(UiConst.NEW_LINE);
					// Each row is written as soon as it is built and the buffer cleared, so memory
					// stays bounded by one row. getBytes uses the platform default charset.
					sdCardDBFileOutputStream.write(buf.toString().getBytes());
					buf.delete(0, buf.length());
					count++;
					// Progress only reaches 50 at the last row. Example: 4 rows report 12, 25, 37,
					// 50. size is at least 1 inside the loop, so there is no division by zero.
					int persent = (count * 50) / size;
					progressListener.onProgress(persent);
				}
			}
			// Returning here skips the failure report after the finally block, which is reached
			// only when writing threw.
			progressListener.onFinish(1, null);
			return;
		} catch (Exception e) {
			Log.e(TAG, "exportSentLogs write log exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sdCardDBFileOutputStream != null) {
				try {
					sdCardDBFileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}

		progressListener.onFinish(2,
				_context.getResources().getString(R.string.export_logs_general_error));
	}

	/**
	 * Reads by the SentListContentProvider.DETAILS_SQL column positions; the contact name is
	 * looked up by phone number, and the column is left empty when no name is found.
	 */
	private void getDitailsLogData(Cursor cursor, StringBuilder buf, SimpleDateFormat sdf) {
		long startTime = cursor.getLong(SentListContentProvider.INDEX_DETAILS_SENDING_TIME);
		String phoneNumber = cursor.getString(SentListContentProvider.INDEX_DETAILS_CONT_NUMBER);
		int sendingStatus = cursor.getInt(SentListContentProvider.INDEX_DETAILS_STATUS);
		String keyword = cursor.getString(SentListContentProvider.INDEX_DETAILS_KEYWORDS);
		String displayName = ContactsHandler.getInstance(_context).getContactDisplayNameByPhoneNumber(phoneNumber);

		// {datetime},{contact name},{phone number},{keyword},{status}. A name or keyword with a
		// comma or quote is quoted, so it stays one column.
		buf.append(sdf.format(new Date(startTime))).append(",");
		if (!TextUtils.isEmpty(displayName)) {
			buf.append(ContactsHandler.csvField(displayName));
		}
		buf.append(",");
		// The phone number is written without CSV quoting, unlike the name and keyword.
		buf.append(phoneNumber).append(",");
		buf.append(ContactsHandler.csvField(keyword)).append(",");
		buf.append(UiUtils.getSendingStatusText(_context, sendingStatus));
	}

	/**
	 * Indexes follow GENERAL_LOG_SQL. The output order (status, start, end, sent, error, sending)
	 * differs from the cursor order, and null counts are written as 0. The status name is quoted
	 * like the details' fields.
	 */
	protected void getGeneralLogData(Cursor cursor, StringBuilder buf, SimpleDateFormat sdf) {
		// The profile name is quoted so a comma in it stays one column.
		buf.append(ContactsHandler.csvField(cursor.getString(SentListContentProvider.INDEX_PROFILE_NAME))).append(",");
		long startTime = cursor.getLong(SentListContentProvider.INDEX_START_TIME);
		long endTime = cursor.getLong(SentListContentProvider.INDEX_END_TIME);
		// Both times use the same formatter as the details export.
		buf.append(sdf.format(new Date(startTime))).append(",");
		buf.append(sdf.format(new Date(endTime))).append(",");
		String sent = cursor.getString(SentListContentProvider.INDEX_SENT_COUNT);
		if (sent == null)
			sent = "0";
		buf.append(sent).append(",");
		String error = cursor.getString(SentListContentProvider.INDEX_ERROR_COUNT);
		if (error == null)
			error = "0";
		buf.append(error).append(",");
		String sending = cursor.getString(SentListContentProvider.INDEX_SENDING_COUNT);
		if (sending == null)
			sending = "0";
		buf.append(sending);
	}

	/**
	 * Header order must match getDitailsLogData: date, contact, phone, keyword, status. The header
	 * ends its own line, while data rows get theirs in exportSentLogs.
	 */
	protected void createDitailsLogTitle(StringBuilder buf) {

		Resources res = _context.getResources();
		buf.append(res.getString(R.string.title_date)).append(",");
		buf.append(res.getString(R.string.title_contact)).append(",");
		buf.append(res.getString(R.string.title_phone)).append(",");
		buf.append(res.getString(R.string.title_keyword)).append(",");
		buf.append(res.getString(R.string.title_status));
		buf.append(UiConst.NEW_LINE);
	}

	/**
	 * Header order must match getGeneralLogData: status, start date, end date, sent, error,
	 * sending.
	 */
	protected void createGeneralLogTitle(StringBuilder buf) {
		Resources res = _context.getResources();
		buf.append(res.getString(R.string.title_status)).append(",");
		buf.append(res.getString(R.string.title_start_date)).append(",");
		buf.append(res.getString(R.string.title_end_date)).append(",");
		buf.append(res.getString(R.string.title_sent)).append(",");
		buf.append(res.getString(R.string.title_error)).append(",");
		buf.append(res.getString(R.string.title_sending));
		buf.append(UiConst.NEW_LINE);
	}

	/**
	 * profile is read only for details names, so it must be non-null then. The name is current
	 * date text plus the CSV extension, with a leading separator.
	 */
	protected String createLogFileName(boolean isDetails, Profile profile) {
		StringBuffer fileName = new StringBuffer();
		fileName.append(File.separator);
		if (isDetails) {
			fileName.append(profile.getStatus().getName());
			fileName.append(UiConst.REPORT_DITAILS_FILE_NAME);
		} else {
			fileName.append(UiConst.REPORT_FILE_NAME);
		}
		fileName.append(UiUtils.getNowFileExtDate());
		fileName.append(UiConst.DOT);
		fileName.append(UiConst.CSV_EXT);

		String s;
		try {
			// URLEncoder encodes the whole string, including the leading separator (as %2F for
			// "/"). If UTF-8 were unsupported, the unencoded name is returned.
			s = URLEncoder.encode(fileName.toString(), "UTF-8");
			if (Log.IS_LOG)
				Log.i(TAG, "createLogFileName fileName=" + s);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "createLogFileName UnsupportedEncodingException=" + e.getMessage(), e);
			s = fileName.toString();
		}
		return s;
	}

	/**
	 * Logs regardless of Log.IS_LOG and dumps every row through DbHandler.printTableData, so its
	 * cost grows with the table.
	 */
	public void printTbl(String message) {
		Log.i(TAG, "\n #### start print table " + message);
		DbHandler.printTableData(_database, TABLE_NAME);
		Log.i(TAG, "#### end print table\n");
	}
}
