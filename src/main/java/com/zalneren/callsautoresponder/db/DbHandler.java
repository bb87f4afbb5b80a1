/*
 * Owns the app's single SQLite database: it creates every table, seeds the starting rows, migrates
 * older versions and hands out one lazily built accessor object per table. All accessors share the
 * writable handle from getDb, and one instance is kept per application object, so every caller in
 * a process uses the same connection. On top of the table objects it assembles composite reads: it
 * loads a Profile or Status together with its message, contact lists and block list, turns
 * sent-list cursor rows into SentData and queues outgoing messages.
 */
package com.zalneren.callsautoresponder.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The one database of the app and its tables. getInstance keeps the application context, so it
 * may be called from an Activity and from ContentProvider.onCreate, before Application.onCreate.
 */
public class DbHandler extends SQLiteOpenHelper {
	private static final String TAG = "DbHandler";

	public static final String DATABASE_NAME = "calls_autoresponder.db";
	/**
	 * Version 3 held sending_mms_v2 in its old layout (SendingMessagesTbl.CREATE_TABLE_OLD_3).
	 */
	public static final int DATABASE_VERSION = 4;

	/** profile_id of the settings row shared by every profile without a row of its own */
	public static final int SHARED_SETTINGS_PROFILE_ID = -10;

	/**
	 * Replaced only when getInstance is handed a different Application object.
	 */
	private static DbHandler sInstance;

	private final Context _context;
	/**
	 * Cached writable handle; getDb reopens it if it has been closed.
	 */
	private SQLiteDatabase _db;

	/**
	 * Each table accessor below is built on first use and cached, holding the handle that getDb
	 * returned at that time.
	 */
	private SendingMessagesTbl sendingMessagesTbl;
	private ProfilersTbl profilersTbl;
	private StatusesTbl statusesTbl;
	private MessagesTbl messagesTbl;
	private ContactListsTbl contactListsTbl;
	private SettingsTbl settingsTbl;
	private SubscriptionsTbl subscriptionsTbl;
	private SubscribersTbl subscribersTbl;
	private BlockListTbl blockListTbl;
	private AttachmentsTbl attachmentsTbl;
	private IaBillingTbl iaBillingTbl;
	private GeneralSubscriptionTbl generalSubscriptionTbl;
	private MenuTbl menuTbl;

	/**
	 * One instance per application object: a new application (a new process, or a new test) gets a
	 * new instance.
	 */
	public static synchronized DbHandler getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		// A context that is not an Application reuses the existing instance instead of replacing
		// it, so only a real new application object resets the singleton.
		if (sInstance == null || (sInstance._context != appContext && appContext instanceof Application)) {
			sInstance = new DbHandler(appContext);
		}
		return sInstance;
	}

	private DbHandler(Context context) {
		// Opening is deferred: onCreate or onUpgrade runs on the first getWritableDatabase call,
		// which is made from getDb.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_context = context;
	}

	public synchronized SQLiteDatabase getDb() {
		// Reopens after a close elsewhere; synchronized so that two threads do not both open the
		// database.
		if (_db == null || !_db.isOpen()) {
			_db = getWritableDatabase();
		}
		return _db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (Log.IS_LOG)
			Log.i(TAG, "onCreate");
		// All tables are created before seed, which writes into several of them.
		db.execSQL(SendingMessagesTbl.CREATE_TABLE);
		db.execSQL(ProfilersTbl.CREATE_TABLE);
		db.execSQL(StatusesTbl.CREATE_TABLE);
		db.execSQL(MessagesTbl.CREATE_TABLE);
		db.execSQL(ContactListsTbl.CREATE_TABLE);
		db.execSQL(SettingsTbl.CREATE_TABLE);
		db.execSQL(SubscriptionsTbl.CREATE_TABLE);
		db.execSQL(SubscribersTbl.CREATE_TABLE);
		db.execSQL(BlockListTbl.CREATE_TABLE);
		db.execSQL(AttachmentsTbl.CREATE_TABLE);
		db.execSQL(IaBillingTbl.CREATE_TABLE);
		db.execSQL(GeneralSubscriptionTbl.CREATE_TABLE);
		db.execSQL(MenuTbl.CREATE_TABLE);
		// seed works on the db passed in, because calling getDb here would re-enter the helper
		// while it is still opening.
		seed(db);
	}

	/**
	 * What the callers rely on from the start: the shared settings row (-10), a responder status
	 * with its message, the default profile on it, and the settings keys each billing feature sets.
	 */
	private void seed(SQLiteDatabase db) {
		// Settings saved in the older store are carried into the shared row; without them the
		// defaults are used.
		SettingsHandler.Data data = SettingsHandler.getInstance(_context).getSettingsDataOld();
		if (data == null) {
			data = new SettingsHandler.Data();
		}
		// The shared row is written before any profile exists, so every later profile can fall
		// back to it.
		new SettingsTbl(db).save(SHARED_SETTINGS_PROFILE_ID, data);

		StatusesTbl statuses = new StatusesTbl(db);
		// The status and its message point at each other, so the status is created first, its id
		// goes into the message, and the status is then updated with the message id.
		int statusId = (int) statuses.createNewStatus(_context.getString(R.string.default_status_name), 1);
		int msgId = (int) new MessagesTbl(db).insertMessage(1, _context.getString(R.string.default_status_message),
				statusId);
		ContentValues values = new ContentValues();
		values.put(StatusesTbl.COLUMN_MESSAGE_ID, msgId);
		db.update(StatusesTbl.TABLE_NAME, values, StatusesTbl.WHERE_ID, new String[] { String.valueOf(statusId) });

		// The default profile is tied to the status just created.
		new ProfilersTbl(this, db).createNewProfile(_context, Profile.createDefaultProfile(statusId, 1));
		IaBillingTbl.seed(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Log.IS_LOG)
			Log.i(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
		// Every database older than version 4 takes this path. SQLiteOpenHelper runs onUpgrade
		// inside a transaction, so a failure leaves the old table as it was.
		if (oldVersion <= 3) {
			// The old queue table (CREATE_TABLE_OLD_3) is rebuilt in the new layout and its rows
			// copied over; its "id" becomes "_id".
			db.execSQL("ALTER TABLE " + SendingMessagesTbl.TABLE_NAME + " RENAME TO sending_mms_old");
			db.execSQL(SendingMessagesTbl.CREATE_TABLE);
			// Only these columns are copied; any other column of the new layout gets its default.
			String common = "lookup, phone_number, send_type, message, retry_index, due_time, error_type, status, "
					+ "multipart_sent";
			db.execSQL("INSERT INTO " + SendingMessagesTbl.TABLE_NAME + " (_id, " + common + ") SELECT id, " + common
					+ " FROM sending_mms_old");
			db.execSQL("DROP TABLE sending_mms_old");
		}
	}

	/**
	 * The accessors are synchronized so that concurrent first calls build only one object.
	 */
	public synchronized SendingMessagesTbl getSendingMessagesTbl() {
		if (sendingMessagesTbl == null)
			sendingMessagesTbl = new SendingMessagesTbl(_context, getDb());
		return sendingMessagesTbl;
	}

	public synchronized ProfilersTbl getProfilersTbl() {
		if (profilersTbl == null)
			profilersTbl = new ProfilersTbl(this, getDb());
		return profilersTbl;
	}

	public synchronized StatusesTbl getStatusesTbl() {
		if (statusesTbl == null)
			statusesTbl = new StatusesTbl(getDb());
		return statusesTbl;
	}

	public synchronized MessagesTbl getMessagesTbl() {
		if (messagesTbl == null)
			messagesTbl = new MessagesTbl(getDb());
		return messagesTbl;
	}

	public synchronized ContactListsTbl getContactListsTbl() {
		if (contactListsTbl == null)
			contactListsTbl = new ContactListsTbl(_context, getDb());
		return contactListsTbl;
	}

	public synchronized SettingsTbl getSettingsTbl() {
		if (settingsTbl == null)
			settingsTbl = new SettingsTbl(getDb());
		return settingsTbl;
	}

	public synchronized SubscriptionsTbl getSubscriptionsTbl() {
		if (subscriptionsTbl == null)
			subscriptionsTbl = new SubscriptionsTbl(getDb());
		return subscriptionsTbl;
	}

	public synchronized SubscribersTbl getSubscribersTbl() {
		if (subscribersTbl == null)
			subscribersTbl = new SubscribersTbl(_context, getDb());
		return subscribersTbl;
	}

	public synchronized BlockListTbl getBlockListTbl() {
		if (blockListTbl == null)
			blockListTbl = new BlockListTbl(getDb());
		return blockListTbl;
	}

	public synchronized AttachmentsTbl getAttachmentsTbl() {
		if (attachmentsTbl == null)
			attachmentsTbl = new AttachmentsTbl(getDb());
		return attachmentsTbl;
	}

	public synchronized IaBillingTbl getIaBillingTbl() {
		if (iaBillingTbl == null)
			iaBillingTbl = new IaBillingTbl(getDb());
		return iaBillingTbl;
	}

	public synchronized GeneralSubscriptionTbl getGeneralSubscriptionTbl() {
		if (generalSubscriptionTbl == null)
			generalSubscriptionTbl = new GeneralSubscriptionTbl(getDb());
		return generalSubscriptionTbl;
	}

	public synchronized MenuTbl getMenuTbl() {
		if (menuTbl == null)
			menuTbl = new MenuTbl(getDb());
		return menuTbl;
	}

	/**
	 * The profile with its Status fully loaded (see getStatus), or null when there is no such row.
	 * The flag is passed on to getStatus.
	 */
	public Profile getProfile(int id, boolean flag) {
		Profile profile = getProfilersTbl().getProfileById(id);
		if (profile != null) {
			loadStatus(profile, flag);
		}
		return profile;
	}

	/**
	 * When the status row is missing, the profile keeps whatever status it already had.
	 */
	void loadStatus(Profile profile, boolean flag) {
		Status status = getStatus(profile.getStatusId(), flag);
		if (status != null) {
			profile.setStatus(status);
		}
	}

	/**
	 * The status with its message, contact lists 1, 2 and 3 and block list, or null. Both flag
	 * values load everything: a profile read with false must also carry its lists.
	 */
	public Status getStatus(int statusId, boolean flag) {
		Status status = getStatusesTbl().getStatus(statusId);
		if (status == null) {
			return null;
		}
		status.setMessage(getMessagesTbl().getMessageById(status.getMsgId()));
		// List types 1 to 3 are loaded in turn, and each may be empty.
		for (int listType = 1; listType <= 3; listType++) {
			status.setList(listType, getContactListsTbl().getContactsByStatus(statusId, listType));
		}
		status.setBlockList(getBlockListTbl().getBlockListData(statusId));
		return status;
	}

	public int getProfileIdBySendingMessageId(long sendingMessageId) {
		return getSendingMessagesTbl().getProfileIdBySendingMessageId(sendingMessageId);
	}

	/**
	 * Without details the cursor is a SentListContentProvider summary row (GENERAL_SQL); with
	 * details it is a DETAILS_SQL row, and the sent text is the text of its message.
	 */
	public SentData getSentData(Cursor cursor, boolean isDetails) {
		if (!isDetails) {
			return new SentData(cursor);
		}
		SentData data = new SentData();
		// Column positions are SentListContentProvider's DETAILS_SQL indexes, so a change to that
		// query's select list must keep them in step.
		data.setId(cursor.getInt(SentListContentProvider.INDEX_DETAILS_ID));
		data.setProfileId(cursor.getLong(SentListContentProvider.INDEX_DETAILS_PROFILE_ID));
		data.setRunId(cursor.getInt(SentListContentProvider.INDEX_DETAILS_RUN_ID));
		data.setStartSendingTime(cursor.getLong(SentListContentProvider.INDEX_DETAILS_SENDING_TIME));
		data.setStatus(cursor.getInt(SentListContentProvider.INDEX_DETAILS_STATUS));
		data.setContactLookup(cursor.getString(SentListContentProvider.INDEX_DETAILS_CONT_LOOKUP));
		data.setPhoneNumber(cursor.getString(SentListContentProvider.INDEX_DETAILS_CONT_NUMBER));
		Message message = getMessagesTbl().getMessageById(cursor.getInt(SentListContentProvider.INDEX_DETAILS_MESSAGE_ID));
		// When the message row no longer exists, the sent text is left unset.
		if (message != null) {
			data.setSentText(message.getMessageText());
		}
		return data;
	}

	public ArrayList<ContactData> getContactsDataByStatus(int statusId, int listType) {
		return getContactListsTbl().getContactsByStatus(statusId, listType);
	}

	public ArrayList<BlockData> getBlockListData(int statusId) {
		return getBlockListTbl().getBlockListData(statusId);
	}

	/**
	 * Deletes the personalized message assigned to the contact-list row and clears the link.
	 */
	public void removeAssignedMessage(int contactListRowId) {
		int msgId = getContactListsTbl().getMessageId(contactListRowId);
		// A negative id means no message is assigned, so nothing is deleted.
		if (msgId >= 0) {
			getMessagesTbl().deleteMessage(msgId);
			// -1 marks the row as having no message.
			getContactListsTbl().assignMessage(contactListRowId, -1);
		}
	}

	/**
	 * Queues one row per contact of the status's list listType (3 = the sender list). The status
	 * type is the send type, as for the responder rows (1 responder, 2 sender).
	 */
	public void createSendingMessages(int profileId, int runId, int statusId, int statusType, String statusName,
			int messageId, int listType, ArrayList<Long> sendingIdsList) {
		ArrayList<ContactData> contacts = getContactListsTbl().getContactsByStatus(statusId, listType);
		getSendingMessagesTbl().addArrForSending(profileId, runId, statusId, statusType, statusName, messageId,
				statusType, contacts, sendingIdsList);
	}

	public void setResendErrorMessages(long profileId, int runId) {
		getSendingMessagesTbl().setResendErrorMessages(profileId, runId);
	}

	public void setResendErrorMessages(int sentId) {
		getSendingMessagesTbl().setResendErrorMessages(sentId);
	}

	/**
	 * Deletes the table's rows of these _id values in one transaction; null deletes nothing.
	 */
	static void deleteByIds(SQLiteDatabase db, String table, ArrayList<Long> ids) {
		if (ids == null) {
			return;
		}
		// One transaction wraps all the deletes: either every id is deleted or, on an exception,
		// none is, and there is only one commit.
		db.beginTransaction();
		try {
			for (Long next : ids) {
				// An id that is not in the table simply matches no row.
				db.delete(table, "_id=?", new String[] { String.valueOf(next) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Logs every row of the table, only while Log.IS_LOG is on.
	 */
	public static void printTableData(SQLiteDatabase db, String table) {
		if (!Log.IS_LOG) {
			return;
		}
		Cursor cursor = null;
		try {
			// Null columns select every column, so the dump shows whole rows.
			cursor = db.query(table, null, null, null, null, null, null);
			Log.i(TAG, DatabaseUtils.dumpCursorToString(cursor));
		} catch (Exception e) {
			Log.e(TAG, "printTableData exception: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
