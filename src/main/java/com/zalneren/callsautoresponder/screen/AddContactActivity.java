/*
 * Collects a first name, last name and mobile phone for a new contact and creates it in a contact
 * group on a background task through ContactsHandler. initialization reads the target group and
 * account from the starting intent and wires the save and cancel buttons. save checks the fields
 * and only then starts CreateContactTask, which shows a progress dialog, creates the contact off
 * the main thread and finishes the activity once the dialog is dismissed.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;

/**
 * Add contact activity.
 * 
 * 
 */
public class AddContactActivity extends BaseActivity {
	private static final String TAG = "AddContactActivity";

	private EditText _first_name;
	private EditText _last_name;
	private EditText _mobile_phone;

	private Button _save_button;
	private Button _cancel_button;

	/**
	 * -1 stands for no group given; it is passed unchanged to createContactInGroup.
	 */
	private long groupId = -1;

	private String accountName;

	/**
	 * Initializes activity state.
	 * 
	 * @param savedInstanceState
	 *            Bundle with activity state data.
	 * 
	 */
	@Override
	protected void initialization(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Missing extras leave groupId at -1 and accountName null.
		groupId = intent.getLongExtra("groupId", -1);
		accountName = intent.getStringExtra("accountName");
		if (Log.IS_LOG) {
			Log.i(TAG, "initialization AddContactActivity groupId=" + groupId + " accountName=" + accountName);
		}

		setContentView(R.layout.add_contact);
		initToolBar(R.string.add_new_contact, R.drawable.ic_home_white, false);

		_first_name = (EditText) findViewById(R.id.first_name);
		_last_name = (EditText) findViewById(R.id.last_name);
		_mobile_phone = (EditText) findViewById(R.id.mobile_phone);

		_save_button = (Button) findViewById(R.id.btn_save);
		_cancel_button = (Button) findViewById(R.id.btn_cancel);

		initButtonListeners();
	}

	/**
	 * Init activity buttons listeners.
	 * 
	 * 
	 */
	private void initButtonListeners() {
		_save_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		_cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel reports RESULT_CANCELED with an empty intent to the caller.
				setResult(Activity.RESULT_CANCELED, new Intent());
				AddContactActivity.this.finish();
			}
		});
	}

	/**
	 * Save contact with input data.
	 * 
	 * 
	 */
	protected void save() {
		String firstNameStr = _first_name.getText().toString();
		String lastNameStr = _last_name.getText().toString();
		String mobilePhoneStr = _mobile_phone.getText().toString();

		// At least one of first or last name must be given, and a phone number too. Two dialog
		// ids tell the two errors apart.
		if (TextUtils.isEmpty(firstNameStr) && TextUtils.isEmpty(lastNameStr)) {
			showMessageDialog(DlgStatic.DLG_MISSING_NAME, R.string.error, R.string.please_input_name);
		} else if (TextUtils.isEmpty(mobilePhoneStr)) {
			showMessageDialog(DlgStatic.DLG_MISSING_PHONE, R.string.error, R.string.empty_test_number_error);
		} else {
			// The task is given the field texts and the group and account values, so its
			// background step never touches the views.
			new CreateContactTask(_context, firstNameStr, lastNameStr, mobilePhoneStr, groupId, accountName).execute();
		}
	}

	/**
	 * Create contact in contact list task. This is an asyncTask to be able to use progress bar dialog.
	 */
	private class CreateContactTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Built with the activity as its context so the dialog shows over this screen.
		 */
		private final ProgressDialog dialog = new ProgressDialog(AddContactActivity.this);

		// Only the context is held weakly; the values are the task's own until it has run.
		private WeakReference<Context> contextRef = null;
		private final String firstName;
		private final String lastName;
		private final String mobilePhone;
		private final long groupId;
		private final String accountName;

		CreateContactTask(Context context, String fName, String lName, String mPhone, long groupId, String accountName) {
			contextRef = new WeakReference<Context>(context);
			firstName = fName;
			lastName = lName;
			mobilePhone = mPhone;
			this.groupId = groupId;
			this.accountName = accountName;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot dismiss the wait dialog while the contact is
			// still being written.
			dialog.setMessage(getResources().getString(R.string.wait));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final Void... args) {
			// The context comes from the weak reference and is passed straight to
			// ContactsHandler.getInstance.
			Context context = contextRef.get();

			ContactsHandler contactsHandler = ContactsHandler.getInstance(context);
			return contactsHandler.createContactInGroup(firstName, lastName, mobilePhone, groupId, accountName);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// dismiss is only called while the dialog is still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (success) {
				// contact was created successfully!
			}
			// The activity finishes whether or not the contact was created.
			AddContactActivity.this.finish();
		}
	}
}
