/*
 * Drives a first run of the app under Robolectric. It registers the contacts provider, saves a
 * localhost server URL as the app's server, and opens the manifest's launch intent. After that it
 * builds, in turn, whatever activity the previous one started. open sets up each activity and
 * prints its visible text and any showing dialog; follow takes the next recorded activity start
 * from the shadow application, so each call consumes one start.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalneren.callsautoresponder.screen.Help;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would: the manifest's launcher activity on a first run, then follows
 * the screens it opens (the Help tutorial, stepped to its last page, then the first app screen) and
 * prints what each screen shows. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		// The phone's contacts provider (a stand-in under stubs/).
		Robolectric.setupContentProvider(com.zalneren.stubs.contacts.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
		// The app's server (a stand-in under stubs/) on a free localhost port; what it receives goes to target/stand-in-server/.
		com.zalneren.callsautoresponder.data.SettingsHandler.getInstance(app).saveInSettings("server_url", com.zalneren.stubs.server.StandInServer.start(com.zalneren.stubs.server.StandInServer.DEFAULT_DATA_DIR, new java.io.File("target/stand-in-server")).getUrl(), true);
		// The launch intent names the manifest's main launcher activity; open needs its component
		// to load the class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = open(launch);
		// A launcher that finishes during setup has already started another screen, and follow
		// opens that one.
		if (screen.isFinishing()) {
			screen = follow();
		}
		// The tutorial: Next steps to the following page; on the last page it opens the first app screen.
		while (screen instanceof Help) {
			// The click records the next activity start, which follow then picks up.
			screen.findViewById(R.id.btn_next).performClick();
			screen = follow();
		}
	}

	private Activity follow() throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Null when no activity was started since the last call.
		return next == null ? null : open(next);
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) throws Exception {
		// The class is loaded from the component name, so the intent must be explicit; setup
		// drives the activity through create, start and resume until it is visible.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("=== " + cls.getSimpleName() + (activity.isFinishing() ? " (finished at once)" : ""));
		// An activity that finished during setup has no screen worth printing.
		if (!activity.isFinishing()) {
			print(activity.getWindow().getDecorView(), "  ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a dialog that is still showing is printed, indented one level deeper than the
			// screen.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  [dialog]");
				print(dialog.getWindow().getDecorView(), "    ");
			}
		}
		return activity;
	}

	private static void print(View view, String indent) {
		// isShown is false if this view or any of its ancestors is not visible, so a hidden branch
		// is skipped as a whole.
		if (!view.isShown()) {
			return;
		}
		// Buttons extend TextView, so their labels are printed too.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println(indent + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list of texts in layout
				// order.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
