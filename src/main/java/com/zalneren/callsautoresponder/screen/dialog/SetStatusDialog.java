/*
 * Builds an AlertDialog from the set_status_dialog layout, with a "don't show again" check box and
 * a warning title. Both buttons call back into the hosting SetProfile: OK calls activateProfile
 * and then refresh, while Cancel calls only refresh.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Reminder shown before a responder is turned on: while it runs the phone is silenced as the
 * status settings say. OK stores the "don't show again" choice and goes on with the activation;
 * Cancel leaves the profile off. The host must be SetProfile.
 */
public class SetStatusDialog extends DialogFragment {

	private static final String TAG = "SetStatusDialog";

	/**
	 * The framework recreates the fragment through this empty constructor.
	 */
	public SetStatusDialog() {
	}

	/**
	 * Its arguments are not stored; the dialog always reaches its host through getActivity.
	 */
	public SetStatusDialog(Context context, SetProfile activity) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast throws if the host is not SetProfile; the final local is what both button
		// listeners use.
		final SetProfile activity = (SetProfile) getActivity();
		// Inflated with no parent, because the AlertDialog supplies the container.
		View view = activity.getLayoutInflater().inflate(R.layout.set_status_dialog, null);
		final CheckBox dontShow = (CheckBox) view.findViewById(R.id.dont_show_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.warning);
		builder.setView(view);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean checked = dontShow.isChecked();
				if (Log.IS_LOG) Log.i(TAG, "OK dont_show_again=" + checked);
				SettingsHandler settings = SettingsHandler.getInstance(activity);
				// Both keys are written on every OK. With the box ticked, silent_on_status becomes
				// false and dont_show_set_status_reminder becomes true; with it unticked, the
				// reverse.
				settings.saveInSettings("silent_on_status", !checked, false);
				settings.saveInSettings("dont_show_set_status_reminder", checked, true);
				// Activation happens only on OK; refresh then redraws the host.
				activity.activateProfile();
				activity.refresh();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel skips activateProfile; refresh redraws the host with the profile as it
				// now stands.
				activity.refresh();
			}
		});
		return builder.create();
	}
}
