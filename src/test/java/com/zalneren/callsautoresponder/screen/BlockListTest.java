/*
 * Tests the block list screen for status 4. A number and a range are added through the type dialog
 * and the add panels, then removed with the options-menu delete mode. setUp sets the SIM country
 * to "us", which is why numbers typed in national form are saved with +1. chooseType drives the
 * add dialog, and blocked() turns the saved rows into a string of "type text;" entries so a whole
 * list is checked in one assertion.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

	/** BaseActivity's options menu ids: delete mode, delete, select all. */
	private static final int MENU_DELETE_MODE = 1, MENU_DELETE = 2, MENU_SELECT_ALL = 3;

	private Application app;
	private BlockList screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		// Every test works on status 4; the screen reads the status from the status_id extra.
		screen = Robolectric.buildActivity(BlockList.class, new Intent(app, BlockList.class).putExtra("status_id", 4))
				.setup().get();
	}

	/** Add, then the block type at position choice (-1: leave the preselected one), then OK. */
	private void chooseType(int choice) {
		// Clicks Add, picks a row in the list of block types unless choice is negative, then
		// confirms. The main looper is idled after each step so the dialog and the panel it opens
		// are ready.
		screen.findViewById(R.id.add_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (choice >= 0) {
			ListView types = dialog.getListView();
			// Clicking the child view at the same position selects that type just as a tap would.
			types.performItemClick(types.getChildAt(choice), choice, choice);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String blocked() {
		StringBuilder buf = new StringBuilder();
		// The rows are read straight from the database, not from the screen, so this reflects what
		// was actually saved.
		for (BlockData next : DbHandler.getInstance(app).getBlockListData(4)) {
			buf.append(next.getBlockType()).append(" ").append(next.toString()).append(";");
		}
		return buf.toString();
	}

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void numberAndRangeAreBlockedInInternationalFormAndUnblocked() {
		// The preselected type, position 0, is a single number and is saved with block type 1;
		// position 1 is a range and is saved as type 2.
		chooseType(-1);
		type(R.id.block_number, "(202) 555-0123");
		screen.findViewById(R.id.add_block_number).performClick();

		chooseType(1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add_block_range_layout).getVisibility());
		type(R.id.start_block_range, "202-555-0100");
		type(R.id.end_block_range, "202-555-0199");
		screen.findViewById(R.id.add_block_range).performClick();

		// Both entries were changed from national form into +1 numbers, and a range is printed as
		// "start - end".
		assertEquals("1 +12025550123;2 +12025550100 - +12025550199;", blocked());
		assertEquals(2, ((ListView) screen.findViewById(R.id.block_list)).getAdapter().getCount());

		// The preselected first type means a single number again, whatever was chosen before.
		chooseType(-1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add_block_number_layout).getVisibility());
		// Cancelling closes the panel without saving anything, so the delete step below finds only
		// the two entries.
		screen.findViewById(R.id.cancel_add_btn).performClick();

		// Entering delete mode is required before select-all and delete act; together they empty
		// both the database and the list adapter.
		shadowOf(screen).clickMenuItem(MENU_DELETE_MODE);
		shadowOf(screen).clickMenuItem(MENU_SELECT_ALL);
		shadowOf(screen).clickMenuItem(MENU_DELETE);
		assertEquals("", blocked());
		assertEquals(0, ((ListView) screen.findViewById(R.id.block_list)).getAdapter().getCount());
	}
}
