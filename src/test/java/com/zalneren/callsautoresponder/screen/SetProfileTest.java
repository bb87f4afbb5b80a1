/*
 * Tests the profiles screen: editing, adding and deleting profiles on its tabs, refreshing a later
 * tab, and the remove-ads dialog. Each test first writes settings and profiles through the
 * SettingsHandler and DbHandler singletons before the screen is built. Menu actions are driven by
 * item id through the activity shadow. The main looper is idled after each step that posts work,
 * so lists and dialogs are current before they are read.
 */
package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport.minutesFromNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetProfileTest {

	/**
	 * Read when the test instance is created, which under the Robolectric runner already has an
	 * application set up.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The responder tab edits a profile and adds one; in delete mode "select all" and delete remove
	 * the tab's profiles but the default one; "use as home" is stored.
	 */
	@Test
	public void profilesAreEditedAddedAndDeleted() {
		SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
		DbHandler db = DbHandler.getInstance(app);
		int statusId = db.getProfilersTbl().getDefaultProfileStatusId();
		// Two profiles on the default status, one and two hours ahead; together with the default
		// profile, the list shows 3 rows.
		int first = LifecycleTestSupport.profile(app, statusId, 1, minutesFromNow(60), minutesFromNow(90)).getId();
		int second = LifecycleTestSupport.profile(app, statusId, 1, minutesFromNow(120), minutesFromNow(150)).getId();
		ActivityController<SetProfile> controller = Robolectric.buildActivity(SetProfile.class).setup();
		SetProfile screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.profiles_list);
		assertEquals(3, list.getAdapter().getCount());

		// The two new profiles may come in either order after row 0, so the row holding first is
		// found by its adapter id.
		int row = list.getAdapter().getItemId(1) == first ? 1 : 2;
		list.performItemClick(null, row, first);
		// This start is recorded on the application's shadow, so it is read from there.
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(SetResponderStatus.class.getName(), edit.getComponent().getClassName());
		assertEquals(first, edit.getIntExtra("profile_id", -1));
		screen.findViewById(R.id.add_profile).performClick();
		assertEquals(SetResponderStatus.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Ticking the box stores use_profiles_list_as_home, the setting MainActivity checks to
		// forward to this screen.
		screen.findViewById(R.id.use_as_home_cb).performClick();
		assertTrue(SettingsHandler.getInstance(app).getBooleanFromSettings("use_profiles_list_as_home", false));

		// BaseActivity's menu: 1 delete mode, 3 select all, 2 delete
		shadowOf(screen).clickMenuItem(1);
		// Delete mode hides the use-as-home row and shows a delete marker on each profile row.
		assertEquals(View.GONE, screen.findViewById(R.id.use_as_home_layout).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(row, null, list).findViewById(R.id.delete_id)
				.getVisibility());
		shadowOf(screen).clickMenuItem(3);
		shadowOf(screen).clickMenuItem(2);
		// Select all followed by delete removes both new profiles but keeps the default profile,
		// leaving 1 row.
		assertNull(db.getProfile(first, false));
		assertNull(db.getProfile(second, false));
		assertNotNull(db.getProfile(db.getProfilersTbl().getDefaultProfileId(), false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// Tears the activity down so it does not stay alive after the test.
		controller.pause().stop().destroy();
	}

	/**
	 * On a later tab, a refresh shows its new profile, and "select all" in delete mode takes that
	 * tab's profiles.
	 */
	@Test
	public void aLaterTabIsRefreshedAndSelectAllTakesItsProfiles() {
		SettingsHandler settings = SettingsHandler.getInstance(app);
		settings.saveInSettings("first_run", false, true);
		// With all four types enabled the pager has a tab at index 3, which this test uses for
		// type 4.
		settings.saveInSettings("has_keywords", true, true);
		settings.saveInSettings("is_sender", true, true);
		settings.saveInSettings("has_subscription", true, true);
		DbHandler db = DbHandler.getInstance(app);
		int responder = LifecycleTestSupport.profile(app, db.getProfilersTbl().getDefaultProfileStatusId(), 1,
				minutesFromNow(60), minutesFromNow(90)).getId();
		SetProfile screen = Robolectric.buildActivity(SetProfile.class).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// Moves to tab 3 without animation, so it is current without extra looper work.
		pager.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The type 4 status and its profile are added after the screen is built, so only the
		// static refresh can make them appear.
		int offerStatus = (int) db.getStatusesTbl().createNewStatus("Offer", 4);
		int offer = LifecycleTestSupport.profile(app, offerStatus, 4, minutesFromNow(60), minutesFromNow(90)).getId();
		SetProfile.refreshScreen();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) ((SetProfile.ViewPagerAdapter) pager.getAdapter()).getItem(3).getView()
				.findViewById(R.id.profiles_list);
		// The tab lists only the new offer profile.
		assertEquals(1, list.getAdapter().getCount());

		// With tab 3 current, select all and delete remove only that tab's profile, and the
		// responder profile survives.
		shadowOf(screen).clickMenuItem(1);
		shadowOf(screen).clickMenuItem(3);
		shadowOf(screen).clickMenuItem(2);
		assertNull(db.getProfile(offer, false));
		assertNotNull(db.getProfile(responder, false));
	}

	/**
	 * Opens the profiles screen again and again until the remove-ads dialog is due, then picks the
	 * radio button and presses the dialog's positive button.
	 */
	private SetProfile chooseInRemoveAdsDialog(int radioId) {
		// Tries up to 10 openings; each opening without the dialog is torn down before the next,
		// so only one activity is live at a time.
		for (int opening = 0; opening < 10; opening++) {
			ActivityController<SetProfile> controller = Robolectric.buildActivity(SetProfile.class).setup();
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager()
					.findFragmentByTag("remove_adds_dialog");
			if (dialog != null) {
				assertFalse(controller.get().isFinishing());
				// Clears earlier starts, so the next started activity is the one produced by the
				// choice.
				shadowOf(app).clearNextStartedActivities();
				dialog.getDialog().findViewById(radioId).performClick();
				((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return controller.get();
			}
			controller.pause().stop().destroy();
		}
		throw new AssertionError("the remove-ads dialog never showed");
	}

	/**
	 * On its due opening the remove-ads dialog shows; "upgrade" runs billing (not bought), and on
	 * a later due opening "invite" shares the app.
	 */
	@Test
	public void removeAdsDialogShowsWhenDueAndHandsOnItsChoice() {
		SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
		// These settings and the remove.ads menu entry are stored before the first opening,
		// because each new screen checks for the dialog when it is built.
		SettingsHandler.getInstance(app).saveInSettings("hamper_dlg", true, true);
		DbHandler.getInstance(app).getMenuTbl()
				.saveMenu(Arrays.asList(new MenuData(1, "remove.ads", "Remove ads", "remove.ads")));
		SetProfile screen = chooseInRemoveAdsDialog(R.id.radioButton1);
		AlertDialog shown = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
				.findFragmentByTag("alertdialog")).getDialog();
		// Billing does not complete a purchase in the test, so the failure message is shown and
		// ads stay enabled.
		assertEquals(app.getString(R.string.billing_removeads_failed),
				((TextView) shown.findViewById(android.R.id.message)).getText().toString());
		assertFalse(UiConst.getIsAdsRemoved(app));

		// Invite starts a chooser, and the share intent itself is carried in its EXTRA_INTENT.
		Intent invite = shadowOf(chooseInRemoveAdsDialog(R.id.radioButton2)).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invite.getAction());
	}
}
