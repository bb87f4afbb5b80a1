/*
 * Wraps the Android contacts provider: it looks up names, lookup keys, numbers and photos by phone
 * number or lookup key, lists and edits contact groups and their members, creates contacts, and
 * moves a group's members to and from CSV files. Every query goes through the one ContentResolver
 * of the application context. Most calls catch and log their own exceptions and answer null, false
 * or an empty list instead of throwing. Groups are identified by Groups._ID, membership is stored
 * as GroupMembership data rows, and the long operations report percent progress through a listener
 * the caller supplies.
 */
package com.zalneren.callsautoresponder.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.AccountData;
import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.service.ProcessListener;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Reads and writes the phone's contacts, contact groups and group membership through
 * ContactsContract.
 */
public class ContactsHandler {
	private static final String TAG = "ContactsHandler";

	/** Accounts offered for new groups; ContactsPickerActivity lists the raw contacts of this type. */
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

	/** First line of an exported group file. An imported file may start with it. */
	private static final String CSV_TITLE = "First name,Last name,Phone";

	/**
	 * Replaced by getInstance whenever it is handed a different application context.
	 */
	private static ContactsHandler _instance;
	private Context _context;
	private ContentResolver _resolver;

	private ContactsHandler(Context context) {
		_context = context;
		_resolver = _context.getContentResolver();
	}

	/**
	 * One instance per application object.
	 */
	public static synchronized ContactsHandler getInstance(Context context) {
		// Falls back to the given context when there is no application context, so the identity
		// check below compares against that context instead.
		Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		// Compared by identity: a different application object gets a fresh handler with its own
		// resolver.
		if (_instance == null || _instance._context != appContext) {
			_instance = new ContactsHandler(appContext);
		}
		return _instance;
	}

	// ---------- lookups ----------

	public String getContactDisplayNameByPhoneNumber(String phoneNumber) {
		// PhoneLookup matches numbers loosely rather than by exact string, and getFirstString
		// keeps the first matching contact.
		return getPhoneLookupValue(phoneNumber, PhoneLookup.DISPLAY_NAME);
	}

	public String getLookupByPhoneNumber(String phoneNumber) {
		return getPhoneLookupValue(phoneNumber, PhoneLookup.LOOKUP_KEY);
	}

	public boolean isContactExist(String phoneNumber) {
		// Only existence matters, so the row's _ID serves as a non-null marker; an empty number
		// also answers false.
		return getPhoneLookupValue(phoneNumber, PhoneLookup._ID) != null;
	}

	/**
	 * True when the contact with this lookup key has the phone number.
	 */
	public boolean isContactHasNumber(String lookup, String phoneNumber) {
		if (TextUtils.isEmpty(lookup) || TextUtils.isEmpty(phoneNumber)) {
			return false;
		}
		Cursor cursor = null;
		try {
			// A contact may have several numbers, possibly from several raw contacts, so each one
			// is compared in turn.
			cursor = _resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.LOOKUP_KEY + "=?",
					new String[] { lookup }, null);
			while (cursor != null && cursor.moveToNext()) {
				// compare ignores formatting, so a stored number written with spaces or dashes
				// still matches.
				if (PhoneNumberUtils.compare(phoneNumber, cursor.getString(0))) {
					return true;
				}
			}
		} catch (Exception e) {
			// A failed query is logged and read as no match.
			Log.e(TAG, "isContactHasNumber exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	public String getContactDisplayNameByLookup(String lookup) {
		if (TextUtils.isEmpty(lookup)) {
			return null;
		}
		// A lookup URI resolves the key even after the contact has been joined with others.
		return getFirstString(Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookup), Contacts.DISPLAY_NAME,
				null, null, null);
	}

	/**
	 * The contact's primary phone number, else its first one; null when it has none.
	 */
	public String getContactPhoneNumberByLookup(String lookup) {
		if (TextUtils.isEmpty(lookup)) {
			return null;
		}
		// Sorts the super-primary number first, then a primary one, then the oldest row by _id;
		// getFirstString takes the top row.
		return getFirstString(Phone.CONTENT_URI, Phone.NUMBER, Phone.LOOKUP_KEY + "=?", new String[] { lookup },
				Phone.IS_SUPER_PRIMARY + " DESC, " + Phone.IS_PRIMARY + " DESC, " + Phone._ID);
	}

	public Bitmap getContactPhoto(String lookup) {
		if (TextUtils.isEmpty(lookup)) {
			return null;
		}
		InputStream input = null;
		try {
			// lookupContact turns the lookup key into the contact's current content URI; null
			// means the contact no longer exists.
			Uri contactUri = Contacts.lookupContact(_resolver, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookup));
			if (contactUri == null) {
				return null;
			}
			input = Contacts.openContactPhotoInputStream(_resolver, contactUri);
			// A contact without a photo gives a null stream, and that is answered with null rather
			// than an empty bitmap.
			return input == null ? null : BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			Log.e(TAG, "getContactPhoto exception=" + e.getMessage(), e);
			return null;
		} finally {
			// Closed in finally, so the stream is released after success, a decode failure and an
			// early return alike.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * For a contact picked from the phone's contacts: {lookup key, display name, has phone number
	 * (0 or 1)}, or null.
	 */
	public String[] getContactLookup(Uri contactUri) {
		if (contactUri == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = _resolver.query(contactUri,
					new String[] { Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER }, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				// HAS_PHONE_NUMBER is read as an int and turned into "0" or "1" so that all three
				// values fit one String array.
				return new String[] { cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getInt(2)) };
			}
		} catch (Exception e) {
			Log.e(TAG, "getContactLookup exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// ---------- groups and accounts ----------

	/**
	 * Groups sorted by account. In management mode (isGeneral) read-only system groups are left
	 * out. The first group of each account carries the account header.
	 */
	public ArrayList<ContactGroupData> getContactsGroupList(boolean isGeneral) {
		ArrayList<ContactGroupData> list = new ArrayList<ContactGroupData>();
		Cursor cursor = null;
		try {
			// Rows come sorted by account type, then account name, then title; the header flag
			// below depends on the rows of one account being adjacent.
			cursor = queryGroups(isGeneral, new String[] { Groups._ID, Groups.TITLE, Groups.ACCOUNT_NAME,
					Groups.ACCOUNT_TYPE });
			String lastAccount = null;
			while (cursor != null && cursor.moveToNext()) {
				String accountName = cursor.getString(2);
				String accountType = cursor.getString(3);
				// Type and name together identify the account, because the same name can exist
				// under two types.
				String account = accountType + "/" + accountName;
				// True only on the first row of each account. Example: rows (com.google/a,
				// Family), (com.google/a, Work), (com.google/b, Friends) give true, false, true.
				boolean showGroupName = !account.equals(lastAccount);
				lastAccount = account;
				list.add(new ContactGroupData(cursor.getLong(0), cursor.getString(1), accountName, accountType, null,
						showGroupName));
			}
		} catch (Exception e) {
			// On a failure the groups read so far are still returned.
			Log.e(TAG, "getContactsGroupList exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public ArrayList<Long> getAllGroupsIds(boolean isGeneral) {
		// getIds closes the cursor.
		return getIds(queryGroups(isGeneral, new String[] { Groups._ID }));
	}

	private Cursor queryGroups(boolean isGeneral, String[] projection) {
		// Groups flagged as deleted but not yet removed by sync are always left out.
		String where = Groups.DELETED + "=0";
		if (isGeneral) {
			where += " AND " + Groups.GROUP_IS_READ_ONLY + "=0";
		}
		return _resolver.query(Groups.CONTENT_URI, projection, where, null,
				Groups.ACCOUNT_TYPE + "," + Groups.ACCOUNT_NAME + "," + Groups.TITLE);
	}

	public boolean hasGroupWithName(String groupName) {
		// Matches the exact title in any account; the _ID serves only as a non-null marker.
		return getFirstString(Groups.CONTENT_URI, Groups._ID, Groups.TITLE + "=? AND " + Groups.DELETED + "=0",
				new String[] { groupName }, null) != null;
	}

	public boolean addNewContactGroup(String groupName, String accountType, String accountName) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, groupName);
		values.put(Groups.ACCOUNT_TYPE, accountType);
		values.put(Groups.ACCOUNT_NAME, accountName);
		// Marks the group as visible so that it shows in contact lists.
		values.put(Groups.GROUP_VISIBLE, 1);
		try {
			Uri uri = _resolver.insert(Groups.CONTENT_URI, values);
			if (Log.IS_LOG)
				Log.i(TAG, "addNewContactGroup uri=" + uri);
			// A null URI means the provider refused the insert; that and an exception both answer
			// false.
			return uri != null;
		} catch (Exception e) {
			Log.e(TAG, "addNewContactGroup exception=" + e.getMessage(), e);
			return false;
		}
	}

	public void deleteGroup(ArrayList<Long> groupIds) {
		if (groupIds == null || groupIds.isEmpty()) {
			return;
		}
		try {
			// A single statement covers all ids, with one bound ? per id in the same order as
			// toArgs. An empty list returns earlier, because "IN ()" would not parse.
			_resolver.delete(Groups.CONTENT_URI, Groups._ID + " IN (" + placeholders(groupIds.size()) + ")",
					toArgs(groupIds));
		} catch (Exception e) {
			Log.e(TAG, "deleteGroup exception=" + e.getMessage(), e);
		}
	}

	public ArrayList<AccountData> getAccounts() {
		ArrayList<AccountData> list = new ArrayList<AccountData>();
		try {
			// Only accounts of ACCOUNT_TYPE_GOOGLE are offered; if AccountManager fails, the list
			// stays empty.
			for (Account account : AccountManager.get(_context).getAccountsByType(ACCOUNT_TYPE_GOOGLE)) {
				list.add(new AccountData(account.name, account.type));
			}
		} catch (Exception e) {
			Log.e(TAG, "getAccounts exception=" + e.getMessage(), e);
		}
		return list;
	}

	// ---------- group membership ----------

	/**
	 * The contact ids of the group's members.
	 */
	public ArrayList<Long> getContactsIds(long groupId) {
		ArrayList<Long> ids = new ArrayList<Long>();
		// Membership is stored per raw contact, so a contact with two raw contacts in the group
		// yields its id twice, and contains drops the repeat. The check is linear, so the work
		// grows with the square of the group size.
		for (Long id : getIds(queryGroupMembers(groupId, new String[] { GroupMembership.CONTACT_ID }))) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	private Cursor queryGroupMembers(long groupId, String[] projection) {
		// Both the group id and the membership MIME type are required, because GROUP_ROW_ID is a
		// generic data column shared with other data kinds. Rows are sorted by display name.
		return _resolver.query(Data.CONTENT_URI, projection,
				GroupMembership.GROUP_ROW_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(groupId), GroupMembership.CONTENT_ITEM_TYPE }, Data.DISPLAY_NAME);
	}

	/**
	 * Rows {lookup key, display name} of the group's members.
	 */
	public ArrayList<String[]> getContactsOfCroup(long groupId, ProgressListener progressListener) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ArrayList<String> lookups = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = queryGroupMembers(groupId, new String[] { Data.LOOKUP_KEY, Data.DISPLAY_NAME });
			// Progress is measured over all membership rows, duplicates included, so it still
			// reaches 100 on the last row.
			int size = cursor == null ? 0 : cursor.getCount();
			while (cursor != null && cursor.moveToNext()) {
				String lookup = cursor.getString(0);
				// Same deduplication as getContactsIds, keyed on the lookup key instead of the
				// contact id.
				if (!lookups.contains(lookup)) {
					lookups.add(lookup);
					rows.add(new String[] { lookup, cursor.getString(1) });
				}
				// Example: 4 rows give 25, 50, 75, 100. The loop only runs when size is at least
				// 1, so the division never sees zero.
				progressListener.onProgress((cursor.getPosition() + 1) * 100 / size);
			}
		} catch (Exception e) {
			Log.e(TAG, "getContactsOfCroup exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rows;
	}

	/**
	 * Adds the raw contacts to the group, skipping those already in it. Reports progress only:
	 * the caller sends the finish.
	 */
	public void addContactsToGroup(long groupId, String[] rawContactsIds, ProgressListener progressListener) {
		if (rawContactsIds == null) {
			return;
		}
		for (int i = 0; i < rawContactsIds.length; i++) {
			try {
				// Each id is parsed and inserted in its own try, so a non-numeric id or a failed
				// insert is logged and the remaining ids still go in.
				long rawId = Long.parseLong(rawContactsIds[i]);
				// Checked per raw contact, so the same raw contact never gets a second membership
				// row for this group.
				if (!isRawContactInGroup(rawId, groupId)) {
					_resolver.insert(Data.CONTENT_URI, membershipValues(rawId, groupId));
				}
			} catch (Exception e) {
				Log.e(TAG, "addContactsToGroup exception=" + e.getMessage(), e);
			}
			// Reported even for a failed id so that the bar still ends at 100. Example: 3 ids give
			// 33, 66, 100 by integer division.
			progressListener.onProgress((i + 1) * 100 / rawContactsIds.length);
		}
	}

	private boolean isRawContactInGroup(long rawId, long groupId) {
		// Any data row with this raw contact, the membership type and this group id counts; its
		// _ID serves only as a non-null marker.
		return getFirstString(Data.CONTENT_URI, Data._ID, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND "
				+ GroupMembership.GROUP_ROW_ID + "=?", new String[] { String.valueOf(rawId),
				GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) }, null) != null;
	}

	private ContentValues membershipValues(long rawId, long groupId) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		values.put(GroupMembership.GROUP_ROW_ID, groupId);
		return values;
	}

	public boolean deleteContactsFromGroup(long groupId, ArrayList<Long> contactIds) {
		// The prefix ends with " AND " so that deleteMemberships can put it directly in front of
		// the MIME type clause.
		return deleteMemberships(GroupMembership.GROUP_ROW_ID + "=? AND ", new String[] { String.valueOf(groupId) },
				contactIds);
	}

	public boolean deleteContactsFromAllGroups(ArrayList<Long> contactIds) {
		// An empty prefix and no group arguments drop the group filter, so every membership row of
		// these contacts is deleted.
		return deleteMemberships("", new String[0], contactIds);
	}

	private boolean deleteMemberships(String groupWhere, String[] groupArgs, ArrayList<Long> contactIds) {
		// An empty list answers false and deletes nothing, because "IN ()" would not parse.
		if (contactIds == null || contactIds.isEmpty()) {
			return false;
		}
		// Arguments must follow the ? order of the where clause: group arguments first, then the
		// MIME type, then one per contact id. Example: group 7 and contacts [3, 5] give ["7",
		// membership type, "3", "5"] for "GROUP_ROW_ID=? AND mimetype=? AND contact_id IN (?,?)".
		ArrayList<String> args = new ArrayList<String>();
		for (String arg : groupArgs) {
			args.add(arg);
		}
		args.add(GroupMembership.CONTENT_ITEM_TYPE);
		for (String arg : toArgs(contactIds)) {
			args.add(arg);
		}
		try {
			_resolver.delete(Data.CONTENT_URI, groupWhere + Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + " IN ("
					+ placeholders(contactIds.size()) + ")", args.toArray(new String[args.size()]));
			// True once the delete runs without throwing, even when no row matched.
			return true;
		} catch (Exception e) {
			Log.e(TAG, "deleteMemberships exception=" + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Deletes the contacts from the phone.
	 */
	public boolean deleteContacts(ArrayList<Long> contactIds) {
		if (contactIds == null || contactIds.isEmpty()) {
			return false;
		}
		try {
			// Deleting through the aggregate contact id removes all of the contact's raw contacts.
			_resolver.delete(Contacts.CONTENT_URI, Contacts._ID + " IN (" + placeholders(contactIds.size()) + ")",
					toArgs(contactIds));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "deleteContacts exception=" + e.getMessage(), e);
			return false;
		}
	}

	// ---------- creating contacts ----------

	/**
	 * Creates a contact with the name and a mobile number in the group's account and adds it to the
	 * group.
	 */
	public Boolean createContactInGroup(String firstName, String lastName, String phone, Long groupId,
			String accountName) {
		String accountType = null;
		if (groupId != null) {
			// Only the group's account type is read here; the account name comes from the caller.
			accountType = getFirstString(ContentUris.withAppendedId(Groups.CONTENT_URI, groupId), Groups.ACCOUNT_TYPE, null, null, null);
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Without an account name both account columns are null, so the contact is tied to no
		// account; the group's type is used only together with a name.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, TextUtils.isEmpty(accountName) ? null : accountType)
				.withValue(RawContacts.ACCOUNT_NAME, TextUtils.isEmpty(accountName) ? null : accountName).build());
		// Back reference 0 fills RAW_CONTACT_ID with the id from the raw contact insert at index 0
		// of this batch, so that insert must stay first in ops.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, firstName).withValue(StructuredName.FAMILY_NAME, lastName)
				.build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		// Without a group, the contact is created with its name and phone only.
		if (groupId != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(GroupMembership.GROUP_ROW_ID, groupId).build());
		}
		try {
			// One batch carries the raw contact and all its data rows; any exception answers
			// false.
			_resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "createContactInGroup exception=" + e.getMessage(), e);
			return false;
		}
	}

	// ---------- CSV export and import ----------

	/**
	 * Writes the group's members (first name, last name, phone) to export/contacts/<group>.csv and
	 * finishes with onFinish(1, file path) or onFinish(2, error text).
	 */
	public void exportGroupContacts(long groupId, String groupName, ProgressListener progressListener) {
		// Ids are read before the file is opened; an empty group still writes a file that holds
		// only the title line.
		ArrayList<Long> contactIds = getContactsIds(groupId);
		Writer writer = null;
		File file = null;
		try {
			// Uses the app's external files folder when the shared application folder comes back
			// null.
			File folder = FileUtils.getApplicationFolder("export/contacts", -1);
			if (folder == null) {
				folder = _context.getExternalFilesDir("export/contacts");
			}
			String name = TextUtils.isEmpty(groupName) ? String.valueOf(groupId) : groupName;
			// Every character other than a letter, digit, dot, underscore or dash becomes "_", so
			// group "My Group!" writes My_Group_.csv. An existing file with that name is
			// overwritten.
			file = new File(folder, name.replaceAll("[^a-zA-Z0-9._-]", "_") + ".csv");
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(CSV_TITLE + "\n");
			for (int i = 0; i < contactIds.size(); i++) {
				String[] fullName = getStructuredName(contactIds.get(i));
				// Takes the super-primary number first, otherwise the lowest _id; null writes an
				// empty field.
				String phone = getFirstString(Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + "=?",
						new String[] { String.valueOf(contactIds.get(i)) }, Phone.IS_SUPER_PRIMARY + " DESC, "
								+ Phone._ID);
				writer.write(csvField(fullName[0]) + "," + csvField(fullName[1]) + "," + csvField(phone) + "\n");
				// Example: 4 contacts report 25, 50, 75, 100.
				progressListener.onProgress((i + 1) * 100 / contactIds.size());
			}
			// Closed and nulled before onFinish, so finally does not close it twice, and a failing
			// close is reported as an error rather than as success.
			writer.close();
			writer = null;
			progressListener.onFinish(1, file.getPath());
		} catch (Exception e) {
			Log.e(TAG, "exportGroupContacts exception=" + e.getMessage(), e);
			// Any failure ends with code 2 and the exception message, including an exception from
			// getStructuredName, which does not catch its own.
			progressListener.onFinish(2, e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * {given name, family name} of the contact; the display name stands for the first name when the
	 * contact has no structured name.
	 */
	private String[] getStructuredName(long contactId) {
		Cursor cursor = null;
		try {
			// Reads only the contact's structured-name rows; when several raw contacts have one,
			// the first row returned is used.
			cursor = _resolver.query(Data.CONTENT_URI, new String[] { StructuredName.GIVEN_NAME,
					StructuredName.FAMILY_NAME, Data.DISPLAY_NAME }, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE
					+ "=?", new String[] { String.valueOf(contactId), StructuredName.CONTENT_ITEM_TYPE }, null);
			if (cursor != null && cursor.moveToFirst()) {
				String first = cursor.getString(0);
				String last = cursor.getString(1);
				// When only one of the two parts is empty, the row is used as it is.
				if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last)) {
					first = cursor.getString(2);
				}
				return new String[] { first, last };
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached only when the contact has no structured-name row at all.
		return new String[] { getFirstString(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId)),
				Contacts.DISPLAY_NAME, null, null, null), null };
	}

	/**
	 * Wraps the value in quotes when it holds a comma, quote or newline and doubles the inner
	 * quotes, as parseCsvLine expects: a"b,c becomes "a""b,c". Null becomes an empty field.
	 */
	static String csvField(String value) {
		if (value == null) {
			return "";
		}
		if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Imports lines "first name,last name,phone" as new contacts of the group's account. Line
	 * numbers (from 1) are reported as bad data (no name, no valid phone), duplicate (the number is
	 * already in the group) or error (the insert failed). onError(1) when the file cannot be read.
	 */
	public void importContactsFromFileToGroup(String accountName, long groupId, String fileUriStr,
			ProcessListener processListener) {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			// Whatever URI the resolver can open is read in full before any contact is created, so
			// a read error imports nothing.
			InputStream input = _resolver.openInputStream(Uri.parse(fileUriStr));
			reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			Log.e(TAG, "importContactsFromFileToGroup read exception=" + e.getMessage(), e);
			// Code 1 is the only error code sent here, and on this path onFinish is not called.
			processListener.onError(1);
			return;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}

		int ok = 0;
		ArrayList<Integer> badData = new ArrayList<Integer>();
		ArrayList<Integer> duplicate = new ArrayList<Integer>();
		ArrayList<Integer> error = new ArrayList<Integer>();
		for (int i = 0; i < lines.size(); i++) {
			// The reported number i + 1 is the physical line, so blank lines and the title still
			// count: a bad third line is reported as 3.
			String line = lines.get(i).trim();
			// The title is skipped only on the first line, in any letter case; anywhere else it
			// fails the phone check and counts as bad data.
			if (line.length() == 0 || (i == 0 && line.equalsIgnoreCase(CSV_TITLE))) {
				continue;
			}
			ArrayList<String> fields = parseCsvLine(line);
			String first = fields.size() > 0 ? fields.get(0).trim() : "";
			String last = fields.size() > 1 ? fields.get(1).trim() : "";
			String phone = fields.size() > 2 ? fields.get(2).trim() : "";
			// Rejected unless the line has exactly three fields, at least one name part, and a
			// number that is a valid global number once separators are stripped. Example: "Ann,,+1
			// 555 0100" passes, while "Ann,Lee" (two fields) does not.
			if (fields.size() != 3 || (first.length() == 0 && last.length() == 0)
					|| !PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(phone))) {
				badData.add(i + 1);
			} else if (isNumberInGroup(phone, groupId)) {
				duplicate.add(i + 1);
			} else if (createContactInGroup(first, last, phone, groupId, accountName)) {
				ok++;
			} else {
				error.add(i + 1);
			}
		}
		// ok is a count; the other three lists carry line numbers.
		processListener.onFinish(ok, badData, duplicate, error);
	}

	private boolean isNumberInGroup(String phone, long groupId) {
		// Re-read for every imported line, so each call runs a full membership query.
		ArrayList<Long> members = getContactsIds(groupId);
		Cursor cursor = null;
		try {
			// PhoneLookup's _ID is a contact id, so matches are compared against the group's
			// contact ids; any contact with this number that is in the group counts.
			cursor = _resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
					new String[] { PhoneLookup._ID }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				if (members.contains(cursor.getLong(0))) {
					return true;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Splits on commas outside quotes. A quote opens or closes quoting anywhere in a field, and a
	 * doubled quote inside quotes is a literal quote. The last field is always added, so "a,b,"
	 * gives ["a", "b", ""] and a line without commas gives one field.
	 */
	private static ArrayList<String> parseCsvLine(String line) {
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				// The lookahead consumes both quotes of the pair: "x""y" yields x"y.
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	// ---------- helpers ----------

	private String getPhoneLookupValue(String phoneNumber, String column) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return null;
		}
		// Encoded so that characters such as + and # stay within one path segment.
		return getFirstString(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), column,
				null, null, null);
	}

	/**
	 * Reads one column of the first row under the given sort. A missing row and a failed query
	 * both give null, and the cursor is always closed.
	 */
	private String getFirstString(Uri uri, String column, String where, String[] args, String sort) {
		Cursor cursor = null;
		try {
			cursor = _resolver.query(uri, new String[] { column }, where, args, sort);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "query " + uri + " exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Takes ownership of the cursor and closes it; a null cursor gives an empty list. Column 0
	 * must hold the id.
	 */
	private static ArrayList<Long> getIds(Cursor cursor) {
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			while (cursor != null && cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * A count of 3 gives "?,?,?"; 0 gives an empty string, which callers avoid by rejecting empty
	 * lists first.
	 */
	private static String placeholders(int count) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < count; i++) {
			buf.append(i == 0 ? "?" : ",?");
		}
		return buf.toString();
	}

	/**
	 * Keeps the order of the ids, so each value lines up with its ? from placeholders.
	 */
	private static String[] toArgs(ArrayList<Long> ids) {
		String[] args = new String[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			args[i] = String.valueOf(ids.get(i));
		}
		return args;
	}
}
