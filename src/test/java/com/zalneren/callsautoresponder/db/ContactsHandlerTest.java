/*
 * Tests ContactsHandler's CSV import into a contact group, backed by the stub contacts provider.
 * setUp creates one group and takes its id, and each import reports to a listener that records its
 * callback in result. A successful import reports the count of contacts added and three lists of
 * 1-based file line numbers: bad lines, duplicates and errors. A file that cannot be read reports
 * an error code instead.
 */
package com.zalneren.callsautoresponder.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalneren.callsautoresponder.service.ProcessListener;
import com.zalneren.stubs.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsHandlerTest {

	private Application app;
	private ContactsHandler contacts;
	private long groupId;
	/**
	 * Holds onFinish's four arguments in order (count, bad lines, duplicate lines, error lines),
	 * or one "error <code>" string if onError was called.
	 */
	private final ArrayList<Object> result = new ArrayList<Object>();

	private final ProcessListener listener = new ProcessListener() {
		public void onFinish(int ok, ArrayList<Integer> bad, ArrayList<Integer> dup, ArrayList<Integer> err) {
			result.addAll(Arrays.asList(ok, bad, dup, err));
		}

		public void onError(int errorCode) {
			result.add("error " + errorCode);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contacts = ContactsHandler.getInstance(app);
		contacts.addNewContactGroup("Team", "com.google", "me@gmail.com");
		// The group created above is the only one, so the first id returned is its id.
		groupId = contacts.getAllGroupsIds(true).get(0);
	}

	@Test
	public void importReportsBadAndDuplicateLines() throws Exception {
		File csv = new File(app.getFilesDir(), "team.csv");
		Files.write(csv.toPath(), ("First name,Last name,Phone\n" // 1: the export's title line
				+ "Anna,Lee,+12025550123\n" // 2: imported
				+ ",,+12025550124\n" // 3: no name
				+ "Ben,Roe,call me\n" // 4: no valid phone
				+ "\"Lee, Anna\",,(202) 555-0123\n" // 5: Anna's number again
				+ "Carl,Poe\n" // 6: a field missing
				+ "Dan,,202-555-0125\n").getBytes(StandardCharsets.UTF_8)); // 7: imported

		contacts.importContactsFromFileToGroup("me@gmail.com", groupId, Uri.fromFile(csv).toString(), listener);

		assertEquals(Arrays.<Object> asList(2, Arrays.asList(3, 4, 6), Arrays.asList(5), Arrays.asList()), result);
		assertEquals(2, contacts.getContactsIds(groupId).size());
		// The lookup uses the number in a different format from the one imported, so matching
		// ignores how the number is written.
		assertEquals("Anna Lee", contacts.getContactDisplayNameByPhoneNumber("(202) 555-0123"));
	}

	@Test
	public void unreadableFileIsAnError() {
		contacts.importContactsFromFileToGroup("me@gmail.com", groupId,
				Uri.fromFile(new File(app.getFilesDir(), "missing.csv")).toString(), listener);

		// A missing file produces only onError with code 1; onFinish is never called.
		assertEquals(Arrays.<Object> asList("error 1"), result);
	}
}
