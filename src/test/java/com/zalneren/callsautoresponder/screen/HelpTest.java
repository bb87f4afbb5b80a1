/*
 * Checks what the help pager's next button does on its last page: with first_start set it finishes
 * and opens the app's first screen, otherwise it only finishes.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Help lastPage(boolean firstStart) {
		// The last index is the image array's length minus one; an array of five images gives page
		// 4.
		int last = app.getResources().obtainTypedArray(R.array.help_images_array).length() - 1;
		// The first_start extra alone decides between the two outcomes tested below.
		Intent intent = new Intent(app, Help.class).putExtra("help_index", last).putExtra("first_start", firstStart);
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		help.findViewById(R.id.btn_next).performClick();
		// Both cases must finish the help screen after the tap.
		assertTrue(help.isFinishing());
		return help;
	}

	@Test
	public void lastPageOnFirstStartOpensFirstAppScreen() {
		Intent next = shadowOf(lastPage(true)).getNextStartedActivity();
		// The expected screen comes from CallsAutoresponderApplication.getFirstAppActivityClass
		// rather than a fixed class.
		assertEquals(CallsAutoresponderApplication.getFirstAppActivityClass(app).getName(),
				next.getComponent().getClassName());
	}

	@Test
	public void lastPageOtherwiseOnlyCloses() {
		assertNull(shadowOf(lastPage(false)).getNextStartedActivity());
	}
}
