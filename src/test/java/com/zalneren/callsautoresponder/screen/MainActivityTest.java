/*
 * Drives the home activity under Robolectric and checks which screen each tap or start condition
 * hands on to. setUp clears the first-run flag and enables only the responder type. setTypes
 * rewrites all four type flags, so a test can change that set before calling home(), which builds
 * and fully starts a fresh activity. Each check reads the next started intent from the activity's
 * shadow, so the assertions must come after the click or launch that starts it.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Application-wide settings singleton; a value written here affects the layout only if it is
	 * written before home() builds the activity.
	 */
	private SettingsHandler settings;

	@Before
	public void setUp() {
		settings = SettingsHandler.getInstance(RuntimeEnvironment.getApplication());
		// With first_run left true the activity would finish at once and open the tutorial, as
		// firstRunOpensTheTutorialOnce shows, so every other test needs it false.
		settings.saveInSettings("first_run", false, false);
		setTypes(true, false, false, false);
	}

	private void setTypes(boolean responder, boolean keywords, boolean sender, boolean subscription) {
		settings.saveInSettings("is_responder", responder, false);
		settings.saveInSettings("has_keywords", keywords, false);
		settings.saveInSettings("is_sender", sender, false);
		settings.saveInSettings("has_subscription", subscription, true);
	}

	private MainActivity home() {
		// setup() runs create, start and resume, so the views and any start-up redirect already
		// exist when get() returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void homeScreenOpensAndCreatesTheOneType() {
		MainActivity main = home();
		assertFalse(main.isFinishing());
		// With only the responder type on, the subscription area stays hidden; setting
		// has_subscription makes it visible in groupsManagementOpensGroupChooserToManage.
		assertEquals(View.GONE, main.findViewById(R.id.subscription_layout).getVisibility());
		main.findViewById(R.id.create_layout).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// With a single type, the create tap opens the edit class the application maps to type 1
		// directly and passes no extras.
		assertEquals(CallsAutoresponderApplication.getEditStatusClass(1).getName(), next.getComponent().getClassName());
		assertNull(next.getExtras());
	}

	@Test
	public void firstRunOpensTheTutorialOnce() {
		settings.saveInSettings("first_run", true, true);
		MainActivity main = home();
		// The first launch finishes itself while starting Help with first_start set to true.
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Help.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first_start", false));
		// A second launch no longer finishes, which shows the first launch cleared first_run.
		assertFalse(home().isFinishing());
	}

	@Test
	public void typeChooserMapsNamesToTypes() {
		setTypes(true, true, true, true);
		MainActivity main = home();
		// Chooser rows are not in type order: row 0 maps to type 1, row 1 to type 3, row 2 to type
		// 2 and row 3 to type 4.
		int[] expected = { 1, 3, 2, 4 };
		for (int row = 0; row < expected.length; row++) {
			main.findViewById(R.id.activate_layout).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView list = dialog.getListView();
			// Clicking the adapter's own view for the row selects it as a tap would; the positive
			// button then confirms that choice.
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the click posted, so the next activity is
			// started before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(expected[row], next.getIntExtra("status_type", -1));
		}
	}

	@Test
	public void groupsManagementOpensGroupChooserToManage() {
		setTypes(true, false, false, true);
		MainActivity main = home();
		assertEquals(View.VISIBLE, main.findViewById(R.id.subscription_layout).getVisibility());
		main.findViewById(R.id.groups_management).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GroupChooser.class.getName(), next.getComponent().getClassName());
		assertNull(next.getExtras());
	}

	@Test
	public void launcherOpensTheProfilesScreenWhileItIsChosenAsHome() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		settings.saveInSettings("use_profiles_list_as_home", true, true);
		// Launched with the launcher intent while use_profiles_list_as_home is true, the home
		// screen finishes and forwards to SetProfile.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(SetProfile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		settings.saveInSettings("use_profiles_list_as_home", false, true);
		// After the flag is cleared, the same launch intent keeps the home screen open.
		assertFalse(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isFinishing());
	}
}
