/*
 * Stand-in for the phone's contacts provider (authority ContactsContract.AUTHORITY, i.e.
 * "com.android.contacts"), a host part that Robolectric does not have. It keeps contacts, raw
 * contacts, data rows (names, phones, photos, group membership) and groups in an in-memory SQLite
 * database and serves the ContactsContract URIs the app uses: contacts (by id, lookup key, name
 * filter, photo), raw_contacts (with account query parameters), data and data/phones, phone_lookup
 * and groups. One contact is made per raw contact (no aggregation). Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package com.zalneren.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_PHOTO = 3;
	private static final int CONTACTS_LOOKUP = 4;
	private static final int CONTACTS_LOOKUP_ID = 5;
	private static final int CONTACTS_FILTER = 6;
	private static final int RAW_CONTACTS = 10;
	private static final int DATA = 20;
	private static final int PHONES = 22;
	private static final int PHONE_LOOKUP = 30;
	private static final int GROUPS = 40;
	private static final int GROUPS_ID = 41;

	/**
	 * Only these URIs are served, and any other URI fails in query, insert and delete. The
	 * platform contacts provider serves many more, such as data/emails and raw_contacts/#.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		MATCHER.addURI(a, "contacts/filter", CONTACTS_FILTER);
		MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUPS_ID);
	}

	private static final String MEMBERSHIP = "'" + GroupMembership.CONTENT_ITEM_TYPE + "'";

	/** A contact is in a visible group when it belongs to one, or to no group at all. */
	private static final String IN_VISIBLE_GROUP = "(EXISTS (SELECT 1 FROM data m JOIN raw_contacts mr ON m.raw_contact_id=mr._id"
			+ " JOIN groups_tbl g ON g._id=m.data1 WHERE mr.contact_id=c._id AND m.mimetype=" + MEMBERSHIP
			+ " AND g.group_visible=1 AND g.deleted=0) OR NOT EXISTS (SELECT 1 FROM data m JOIN raw_contacts mr"
			+ " ON m.raw_contact_id=mr._id WHERE mr.contact_id=c._id AND m.mimetype=" + MEMBERSHIP + "))";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder dataCols = new StringBuilder();
		for (int i = 1; i <= 14; i++) {
			dataCols.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
				+ " has_phone_number INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + dataCols
				+ ", data15 BLOB)");
		db.execSQL("CREATE TABLE groups_tbl (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
				+ " account_type TEXT, group_visible INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
				+ " group_is_read_only INTEGER DEFAULT 0, system_id TEXT, sourceid TEXT, notes TEXT)");
		db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.lookup AS lookup, c.display_name AS display_name,"
				+ " c.display_name AS display_name_primary, c.has_phone_number AS has_phone_number, "
				+ IN_VISIBLE_GROUP + " AS in_visible_group FROM contacts c");
		db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r.contact_id AS contact_id, r.account_name AS"
				+ " account_name, r.account_type AS account_type, r.deleted AS deleted, r.display_name AS display_name,"
				+ " r.display_name AS display_name_primary FROM raw_contacts r");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
				+ " r.account_type AS account_type, c.lookup AS lookup, c.display_name AS display_name,"
				+ " c.has_phone_number AS has_phone_number, " + IN_VISIBLE_GROUP + " AS in_visible_group"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id JOIN contacts c ON r.contact_id=c._id");
		db.execSQL("CREATE VIEW view_groups AS SELECT * FROM groups_tbl");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Where where = new Where(selection, selectionArgs);
		String view;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			view = "view_contacts";
			break;
		case CONTACTS_ID:
			view = "view_contacts";
			where.and("_id=?", uri.getLastPathSegment());
			break;
		case CONTACTS_LOOKUP:
			view = "view_contacts";
			where.and("lookup=?", uri.getPathSegments().get(2));
			break;
		case CONTACTS_LOOKUP_ID:
			view = "view_contacts";
			where.and("(lookup=? OR _id=?)", uri.getPathSegments().get(2), uri.getLastPathSegment());
			break;
		case CONTACTS_FILTER:
			view = "view_contacts";
			String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
			where.and("display_name LIKE ?", "%" + filter + "%");
			break;
		case CONTACTS_PHOTO:
			view = "view_data";
			where.and("contact_id=? AND mimetype=?", uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE);
			break;
		case RAW_CONTACTS:
			view = "view_raw_contacts";
			accountParams(uri, where);
			break;
		case DATA:
			view = "view_data";
			break;
		case PHONES:
			view = "view_data";
			where.and("mimetype=?", Phone.CONTENT_ITEM_TYPE);
			break;
		case PHONE_LOOKUP:
			return phoneLookup(uri.getLastPathSegment(), projection, where);
		case GROUPS:
			view = "view_groups";
			accountParams(uri, where);
			break;
		case GROUPS_ID:
			view = "view_groups";
			where.and("_id=?", uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return db.query(view, projection, where.sql(), where.args(), null, null, sortOrder);
	}

	/** Contacts with a phone number equal to the given one, one row per contact. */
	private Cursor phoneLookup(String number, String[] projection, Where where) {
		String[] columns = projection != null ? projection : new String[] { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.TYPE,
				ContactsContract.PhoneLookup.LABEL };
		where.and("mimetype=?", Phone.CONTENT_ITEM_TYPE);
		Cursor phones = db.query("(SELECT contact_id AS _id, contact_id, lookup, display_name, data1 AS number,"
				+ " data2 AS type, data3 AS label, has_phone_number, in_visible_group, mimetype FROM view_data)",
				null, where.sql(), where.args(), null, null, "_id");
		MatrixCursor result = new MatrixCursor(columns);
		HashSet<Long> seen = new HashSet<Long>();
		try {
			while (phones.moveToNext()) {
				long contactId = phones.getLong(phones.getColumnIndexOrThrow("_id"));
				if (PhoneNumberUtils.compare(number, phones.getString(phones.getColumnIndexOrThrow("number")))
						&& seen.add(contactId)) {
					Object[] row = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						int index = phones.getColumnIndex(columns[i]);
						row[i] = index < 0 ? null : phones.getString(index);
					}
					result.addRow(row);
				}
			}
		} finally {
			phones.close();
		}
		return result;
	}

	private static void accountParams(Uri uri, Where where) {
		String accountName = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
		String accountType = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
		if (accountName != null) {
			where.and("account_name=?", accountName);
		}
		if (accountType != null) {
			where.and("account_type=?", accountType);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			v.remove(RawContacts.CONTACT_ID);
			long rawId = db.insertOrThrow("raw_contacts", "account_name", v);
			ContentValues c = new ContentValues();
			c.put("lookup", "0r" + rawId);
			long contactId = db.insertOrThrow("contacts", null, c);
			c.clear();
			c.put("contact_id", contactId);
			db.update("raw_contacts", c, "_id=?", new String[] { String.valueOf(rawId) });
			notifyChange();
			return ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
		}
		case DATA: {
			Long rawId = v.getAsLong("raw_contact_id");
			if (rawId == null || !exists("raw_contacts", rawId)) {
				throw new IllegalArgumentException("raw_contact_id is required");
			}
			if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype")) && v.get("data1") == null) {
				String name = (nonNull(v.getAsString("data2")) + " " + nonNull(v.getAsString("data3"))).trim();
				v.put("data1", name);
			}
			long id = db.insertOrThrow("data", null, v);
			refreshRawContact(rawId);
			notifyChange();
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
		}
		case GROUPS: {
			long id = db.insertOrThrow("groups_tbl", "title", v);
			notifyChange();
			return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
		}
		default:
			throw new UnsupportedOperationException("insert is not supported for " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Where where = new Where(selection, selectionArgs);
		int count;
		switch (MATCHER.match(uri)) {
		case CONTACTS: {
			List<String> ids = ids("view_contacts", where);
			String in = in(ids);
			String[] args = ids.toArray(new String[ids.size()]);
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN " + in + ")", args);
			db.delete("raw_contacts", "contact_id IN " + in, args);
			count = db.delete("contacts", "_id IN " + in, args);
			break;
		}
		case DATA: {
			List<String> ids = ids("view_data", where);
			String[] args = ids.toArray(new String[ids.size()]);
			List<String> rawIds = new ArrayList<String>();
			Cursor cursor = db.rawQuery("SELECT DISTINCT raw_contact_id FROM data WHERE _id IN " + in(ids), args);
			while (cursor.moveToNext()) {
				rawIds.add(cursor.getString(0));
			}
			cursor.close();
			count = db.delete("data", "_id IN " + in(ids), args);
			for (String rawId : rawIds) {
				refreshRawContact(Long.parseLong(rawId));
			}
			break;
		}
		case GROUPS: {
			List<String> ids = ids("view_groups", where);
			String in = in(ids);
			List<String> args = new ArrayList<String>(ids);
			args.add(0, GroupMembership.CONTENT_ITEM_TYPE);
			db.delete("data", "mimetype=? AND data1 IN " + in, args.toArray(new String[args.size()]));
			count = db.delete("groups_tbl", "_id IN " + in, ids.toArray(new String[ids.size()]));
			break;
		}
		// Raw contacts cannot be deleted here, unlike in the platform provider.
		default:
			throw new UnsupportedOperationException("delete is not supported for " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update fails here, whereas the platform provider lets callers update contacts, raw
		// contacts, data rows and groups.
		throw new UnsupportedOperationException("update is not supported for " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas the platform provider gives a MIME type for each of its URIs.
		return null;
	}

	/** Sets the raw contact's and its contact's display name and the contact's phone flag. */
	private void refreshRawContact(long rawId) {
		String raw = String.valueOf(rawId);
		String name = firstString("SELECT data1 FROM data WHERE raw_contact_id=? AND mimetype=? AND data1<>''"
				+ " ORDER BY _id", raw, StructuredName.CONTENT_ITEM_TYPE);
		String phone = firstString("SELECT data1 FROM data WHERE raw_contact_id=? AND mimetype=? ORDER BY _id", raw,
				Phone.CONTENT_ITEM_TYPE);
		ContentValues v = new ContentValues();
		v.put("display_name", name != null ? name : phone);
		db.update("raw_contacts", v, "_id=?", new String[] { raw });
		v.put("has_phone_number", phone != null ? 1 : 0);
		db.update("contacts", v, "_id=(SELECT contact_id FROM raw_contacts WHERE _id=?)", new String[] { raw });
	}

	private String firstString(String sql, String... args) {
		Cursor cursor = db.rawQuery(sql, args);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private boolean exists(String table, long id) {
		return firstString("SELECT _id FROM " + table + " WHERE _id=?", String.valueOf(id)) != null;
	}

	private List<String> ids(String view, Where where) {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = db.query(view, new String[] { "_id" }, where.sql(), where.args(), null, null, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}

	/** An SQL list of one "?" for each id; the ids go in as the arguments. */
	private static String in(List<String> ids) {
		StringBuilder buf = new StringBuilder("(");
		for (int i = 0; i < ids.size(); i++) {
			buf.append(i > 0 ? ",?" : "?");
		}
		return buf.append(")").toString();
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	/** The caller's selection and arguments, with the URI's own conditions added. */
	private static class Where {
		private final StringBuilder sql = new StringBuilder();
		private final ArrayList<String> args = new ArrayList<String>();

		Where(String selection, String[] selectionArgs) {
			if (!TextUtils.isEmpty(selection)) {
				sql.append("(").append(selection).append(")");
				if (selectionArgs != null) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			}
		}

		void and(String condition, String... values) {
			sql.append(sql.length() > 0 ? " AND " : "").append(condition);
			args.addAll(Arrays.asList(values));
		}

		String sql() {
			return sql.length() == 0 ? null : sql.toString();
		}

		String[] args() {
			return args.toArray(new String[args.size()]);
		}
	}
}
