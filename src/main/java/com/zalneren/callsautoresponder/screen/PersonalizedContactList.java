/*
 * Shows and edits the contacts attached to one status and list type, both taken from the launching
 * intent, and keeps the current profile refreshed after every change. Single contacts come from
 * the system contact picker and are written to the database directly. Groups, and contacts from
 * the fallback picker, are added by a background service while a spinner is shown; the service's
 * finish callback reloads the list. After each change, initList rereads the rows and
 * setAssignMessage refills the message editor for the selected row. The editor exists only on list
 * type 2, where back is refused while the selected contact's list still has a contact without a
 * message.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponder.ui.CustomEditText;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * PersonalizedContactList implements listView of contacts for different type of
 * statuses
 */
public class PersonalizedContactList extends ListSelectedActivity {

    private static final String TAG = "PersonalizedContactList";

    private DbHandler _dbHelper;

    private ContactsHandler _contactsHandler;

    private ListView _contactList;

    private Button _add_button;
    
    private Button _add_group;

    private Button _assign_button;

    private TextView _assignTitle;

    private CustomEditText _assignMsgText;

    private Button _cancelButton;

    /**
     * Request codes that onActivityResult uses to tell which picker returned.
     */
    private static final int PICK_CONTACT = 1;

    private static final int PICK_GROUP = 2;

    private static final int PICK_CONTACTS = 3;

    /**
     * Defaults to 0 when the intent has no such extra.
     */
    private int _status_id;

    /**
     * 1, 2 and 3 pick the toolbar title; only 2, the personalized list, shows the message editor.
     */
    private int _list_type;

    /**
     * Written by hasNoMessagePerson and read right after by canCloseScreen to fill the warning
     * text.
     */
    private static String noMsgContactName;

    @Override
    protected void initialization(Bundle savedInstanceState) {
	_dbHelper = DbHandler.getInstance(_context);
	_contactsHandler = ContactsHandler.getInstance(_context);

	Intent intent = getIntent();
	_status_id = intent.getIntExtra("status_id", 0);
	_list_type = intent.getIntExtra("list_type", 0);

	setContentView(R.layout.contact_list);

	initToolBar(getTitleResId(), R.drawable.ic_home_white, true);

	_contactList = (ListView) findViewById(R.id.contact_list);
	_assignTitle = (TextView) findViewById(R.id.assign_title);
	_assignMsgText = (CustomEditText) findViewById(R.id.message_title);
	_assign_button = (Button) findViewById(R.id.assign_btn);
	_add_button = (Button) findViewById(R.id.adds_btn);
	_add_group = (Button) findViewById(R.id.add_group);
	_cancelButton = (Button) findViewById(R.id.cancel_Button);

	_add_button.setText(R.string.btn_add_contact);
	_contactList.requestFocus();

	// personalized list
	if (_list_type == 2) {

	    // The assign button stays hidden until the editor is used, and groups cannot be added to
	    // this list type.
	    _assignTitle.setVisibility(View.VISIBLE);
	    _assignMsgText.setVisibility(View.VISIBLE);
	    _assign_button.setVisibility(View.GONE);
	    _add_group.setVisibility(View.GONE);
	    // Pressing back inside the editor switches back from the assign button to the add button.
	    _assignMsgText.setOnBackKeyListener(new CustomEditText.OnBackKeyListener() {
		
		@Override
		public void onBackPressed(View v) {
		    changeButtons(false);
		}
	    });
	    
	    _assignMsgText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		    if(Log.IS_LOG){
			Log.i(TAG, "Assign text focus change to "+hasFocus);
		    }
		    // A disabled editor, which happens when no row is selected, keeps the add button even
		    // when it gets focus.
		    if(hasFocus && v.isEnabled()){
			changeButtons(true);
		    }else{
			changeButtons(false);
		    }
		}
	    });
	    
	    _assignMsgText.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    if(Log.IS_LOG){
			Log.i(TAG, "onClick Assign text ");
		    }
		    changeButtons(true);
		}
	    });
	    
	    _assignMsgText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    if (Log.IS_LOG) {
			Log.i(TAG, "onEditorAction actionId : " + actionId);
		    }
		    // Done saves the message; returning false leaves the event unconsumed, so the keyboard
		    // still handles it.
		    if (actionId == EditorInfo.IME_ACTION_DONE) {
			assignMessageProcess();
		    }
		    return false;
		}
	    });
	}

	_selectedListAdapter = new MyArrayAdapter(this,
		R.layout.simple_deleted_list_item);

	_contactList.setAdapter(_selectedListAdapter);
	_contactList.setEnabled(true);
	_contactList.setSelector(R.drawable.contacts_selector);
	_contactList.setOnItemClickListener(new SelectItemOnClick());
	_contactList.setItemsCanFocus(true);

	initList(savedInstanceState);
	initButtonListeners();
	
	super.initialization(savedInstanceState);
    }

    @Override
    protected int getItemResourceId() {
	return R.layout.simple_deleted_list_item;
    }

    /**
     * Swaps the add and assign buttons; it does nothing in delete mode, so the buttons hidden by
     * that mode stay hidden.
     */
    private void changeButtons(boolean assign_mode) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "changeButtons assign_mode=" + assign_mode
		    + " deleteModeOn=" + deleteModeOn);
	}
	if (!deleteModeOn) {
	    if (assign_mode) {
		_add_button.setVisibility(View.GONE);
		_assign_button.setVisibility(View.VISIBLE);
	    } else {
		_add_button.setVisibility(View.VISIBLE);
		_assign_button.setVisibility(View.GONE);
	    }
	}
    }
    
    @Override
    protected void onResume() {
	super.onResume();
	// A screen recreated while contacts are added to its list waits for them itself, since the
	// listener set before belongs to the screen that is gone; a progress restored after they
	// were added is dismissed. A screen already waiting keeps its own progress.
	if (mProgressDialog == null) {
	    if (AddContactGroupIntentService.getProcessType() == AddContactGroupIntentService.TYPE_ADD_CONTACTS_TO_STATUS_LIST) {
		waitForContactsService();
	    } else {
		dismissProgressDialog();
	    }
	}
	// Closing the keyboard needs the editor's window token, so the call is posted to run 300 ms
	// later rather than at once.
	mHandler.postDelayed(new Runnable() {
	    
	    @Override
	    public void run() {
		closeKeyboard(_assignMsgText.getWindowToken());
	    }
	}, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	if (Log.IS_LOG) {
	    Log.i(TAG, "onActivityResult requestCode=" + requestCode
		    + " resultCode=" + resultCode + " data=" + data);
	}

	// With no result data, only the reload at the end runs.
	if (data != null) {
	    switch (requestCode) {
	    case PICK_CONTACT:
		Uri uri = data.getData();

		if (Log.IS_LOG) {
		    Log.i(TAG, "PICK_CONTACT uri=" + uri);
		}

		// Index 0 is the key used for the duplicate check and the insert, index 1 is stored with
		// it, and index 2 is a number.
		String[] contactData = _contactsHandler.getContactLookup(uri);

		if (contactData != null) {

		    // contact has no phone number
		    String phoneNumber = contactData[2];

		    // For example "0" shows the no-phone warning and stops; a null value skips this check.
		    if (phoneNumber != null
			    && Integer.valueOf(phoneNumber) < 1) {
			AlertDialogFragment.newInstance(
				DlgStatic.DLG_NO_PHONE_NUMBER,
				R.string.warning_title,
				R.string.contact_without_phone,
				R.string.btn_ok, 0).show(
				getSupportFragmentManager(), "alertdialog");
			// These early returns also skip the reload below, and the list has not changed at that
			// point.
			return;
		    }

		    // A contact already on this status and list type is refused rather than inserted
		    // twice.
		    if (_dbHelper.getContactListsTbl().isContactExist(
			    contactData[0], _status_id, _list_type, true)) {

			AlertDialogFragment.newInstance(
				DlgStatic.DLG_CONTACT_EXIST,
				R.string.warning_title,
				R.string.contact_exist_text, R.string.btn_ok, 0)
				.show(getSupportFragmentManager(), "alertdialog");
			return;
		    }

		    long new_contact_id = _dbHelper.getContactListsTbl()
			    .insertContactToList(_status_id, _list_type,
				    contactData[0], contactData[1]);

		    // Selecting the new row makes the reload below load its message and enable the editor
		    // for it.
		    selectedItemId = new_contact_id;
		    StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
		} else {
		    if (Log.IS_LOG) {
			Log.i(TAG, "contactData array is NULL!");
		    }

		    // A contact that cannot be looked up gets the same warning as one with no phone.
		    AlertDialogFragment.newInstance(
			    DlgStatic.DLG_NO_PHONE_NUMBER,
			    R.string.warning_title, R.string.contact_without_phone,
			    R.string.btn_ok, 0).show(getSupportFragmentManager(),
			    "alertdialog");

		    return;
		}

		break;
	    case PICK_GROUP:
		// A missing extra gives -1, and any negative id is ignored.
		long groupId = data.getLongExtra(GroupChooser.GROIP_ID, -1);
		if (groupId >= 0) {
		    // The service loads the group's contacts in the background, and waitForContactsService
		    // reloads the list once it finishes.
		    AddContactGroupIntentService.loadContactsFromGroup(_context, groupId, null, null, _status_id, _list_type);
		    waitForContactsService();
		}
		break;
	    case PICK_CONTACTS:
		// The fallback picker returns an array of contact id strings, which the service inserts.
		AddContactGroupIntentService.insertContactsToStatusList(_context, _status_id, _list_type,
			data.getStringArrayExtra(ContactsPickerActivity.CONTACTS_IDS_STR));
		waitForContactsService();
		break;
	    default:
		if (Log.IS_LOG) {
		    Log.i(TAG, "Unknown requestCod");
		}
	    }
	}
	// Reached after every branch that does not return, including cancelled pickers and unknown
	// request codes.
	initList(null);
    }

    @Override
    public void onBackPressed() {
	// Delete mode leaves back to the base class; outside it, only the personalized list may refuse
	// to close.
	if (deleteModeOn) {
	    super.onBackPressed();
	} else if (_list_type != 2
		|| canCloseScreen()) {
	    super.onBackPressed();
	}
    }

    @Override
    protected void onListItemClick() {
	// Loads the newly selected contact's message and returns to the add button.
	setAssignMessage();
	changeButtons(false);
    }

    /**
     * For example, type 3 gives sender_list; any other type gives -1.
     */
    private int getTitleResId() {
	int resourceId = -1;

	switch (_list_type) {
	case 1:
	    resourceId = R.string.emergency_list;
	    break;
	case 2:
	    resourceId = R.string.personalized_list;
	    break;
	case 3:
	    resourceId = R.string.sender_list;
	    break;
	}
	return resourceId;
    }

    private void initList(Bundle savedInstanceState) {

	// Reads the rows for this status and list type again; the second initList overload fills the
	// adapter and the editor is refreshed afterwards.
	ArrayList<ContactData> contactList = _dbHelper.getContactsDataByStatus(
		_status_id, _list_type);
	initList(savedInstanceState, contactList);

	setAssignMessage();
    }

    private void setAssignMessage() {
	if (_list_type == 2) {
	    // With a selection, the message id stored on the row is looked up; an unknown or empty
	    // message clears the text. With no selection the editor is cleared and disabled, so text
	    // cannot be typed for no contact.
	    if (selectedItemId >= 0) {
		int msg_id = _dbHelper.getContactListsTbl().getMessageId(
			selectedItemId);
		Message message = _dbHelper.getMessagesTbl().getMessageById(
			msg_id);

		if (message != null && !TextUtils.isEmpty(message.getMessageText())) {
		    _assignMsgText.setText(message.getMessageText());
		} else {
		    _assignMsgText.setText("");
		}
		_assignMsgText.setEnabled(true);
	    } else {
		_assignMsgText.setText("");
		_assignMsgText.setEnabled(false);
	    }
	}
    }
    
    /**
     * Shared by the assign button and the keyboard's Done action.
     */
    private void assignMessageProcess(){
	assignMessage();
	changeButtons(false);
	closeKeyboard(_assignMsgText.getWindowToken());
    }

    private void initButtonListeners() {
	_assign_button.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		assignMessageProcess();
	    }
	});

	_add_button.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		addContact();
	    }
	});

	_add_group.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Intent intent = new Intent(_context, GroupChooser.class);
		intent.putExtra("status_id", _status_id);
		intent.putExtra("list_type", _list_type);
		startActivityForResult(intent, PICK_GROUP);
	    }
	});

	_cancelButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Calls finish directly, so the unassigned-message check in onBackPressed does not run.
		finish();
	    }
	});
    }

    /**
     * can close the screen if all personal contacts has assigned messages
     * 
     * @return true - screen can be closed, false - screen stays open
     */
    private boolean canCloseScreen() {
	boolean canClose = true;

	// With no selected row the check is skipped and the screen closes.
	if (selectedItemId >= 0) {
	    // Pending editor text is saved first, so the selected contact counts as having a message.
	    assignMessage();

	    if (hasNoMessagePerson()) {
		String message = getString(R.string.assign_or_delete_text);
		// The literal "%s" in the string is replaced with the name found.
		message = message.replace("%s", noMsgContactName);

		AlertDialogFragment.newInstance(DlgStatic.DLG_PLEASE_ASSING_MESSAGE,
			R.string.warning_title, message, R.string.btn_ok, 0)
			.show(getSupportFragmentManager(), "alertdialog");

		canClose = false;
	    } else {
		closeKeyboard(_assignMsgText.getWindowToken());
	    }
	}

	return canClose;
    }

    private void assignMessage() {
	if (selectedItemId >= 0) {
	    String message = _assignMsgText.getText().toString();
	    // Empty text keeps the existing assignment, but the profile is still refreshed below.
	    if (!TextUtils.isEmpty(message)) {
		// Each assignment inserts a new message row.
		long msg_id = _dbHelper.getMessagesTbl().insertMessage(
			1, message, _status_id);
		// Any earlier assignment is removed before the new message id is linked to the row.
		_dbHelper.removeAssignedMessage((int) selectedItemId);
		_dbHelper.getContactListsTbl().assignMessage(selectedItemId,
			(int) msg_id);

		if (Log.IS_LOG) {
		    Log.i(TAG, "assign to contact id " + selectedItemId
			    + " message " + msg_id + " : " + message);
		}
	    }
	    StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
	}
    }

    /** checks if still exist personal contact without message */
    private boolean hasNoMessagePerson() {
	// Always checks list type 2, whatever this screen's type, and keeps the name for
	// canCloseScreen.
	noMsgContactName = _dbHelper.getContactListsTbl().noMessageContactName(
		_status_id, 2);
	if (Log.IS_LOG) {
	    Log.i(TAG, "noMessagePerson find " + noMsgContactName);
	}

	return !TextUtils.isEmpty(noMsgContactName);
    }

    private void addContact() {
	Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
		ContactsContract.Contacts.CONTENT_URI);
	// Without a contact picker the app's own picker lists the phone's contacts.
	try {
	    startActivityForResult(contactPickerIntent, PICK_CONTACT);
	} catch (ActivityNotFoundException e) {
	    if (Log.IS_LOG) {
		Log.i(TAG, "addContact catch ActivityNotFoundException");
	    }
	    // The result comes back under PICK_CONTACTS as an id array.
	    startActivityForResult(new Intent(_context, ContactsPickerActivity.class), PICK_CONTACTS);
	}
    }

    /** The contacts service adds the contacts in the background; the list reloads when it is done. */
    private void waitForContactsService() {
	// onProgress is ignored because the dialog is a spinner. onFinish ignores its error code and
	// switches to the UI thread before touching the dialog and the list.
	AddContactGroupIntentService.addUiProgressListener(new ProgressListener() {
	    public void onProgress(int persent) {
	    }

	    public void onFinish(int errorCode, String msg) {
		runOnUiThread(new Runnable() {
		    public void run() {
			dismissProgressDialog();
			initList(null);
			StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
		    }
		});
	    }
	});
	showStateLossProgressDialog(ProgressDialog.STYLE_SPINNER, R.string.adding_contacts_to_group_process);
    }

    private void delete() {

	// Deletes every id gathered by checkDeleteItem.
	_dbHelper.getContactListsTbl().deleteContacts(deleteList);

	// The selected row may be among the deleted ones, so the selection is cleared and the editor
	// is disabled by the reload.
	selectedItemId = -1;
	initList(null);
	StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
    }

    /**
     * Empty because initialization already creates and sets the adapter.
     */
    @Override
    protected void setAdapter() {
    }

    @Override
    protected boolean isDeleteAvailable() {
	return true;
    }

    @Override
    protected void onTurnDeleteMode(boolean toOn) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "onTurnDeleteMode toOn=" + toOn);
	}

	super.onTurnDeleteMode(toOn);

	// Entering delete mode hides every action control and the editor.
	if (toOn) {
	    _add_button.setVisibility(View.GONE);
	    _assign_button.setVisibility(View.GONE);
	    _assignTitle.setVisibility(View.GONE);
	    _assignMsgText.setVisibility(View.GONE);
	    _cancelButton.setVisibility(View.GONE);
	} else {
	    _add_button.setVisibility(View.VISIBLE);
	    _assign_button.setVisibility(View.VISIBLE);
	    // The assign button made visible just above is hidden again here, leaving only the add
	    // button.
	    changeButtons(false);
	    // Only the personalized list has the message editor.
	    if (_list_type == 2) {
		_assignTitle.setVisibility(View.VISIBLE);
		_assignMsgText.setVisibility(View.VISIBLE);
	    }
	    _cancelButton.setVisibility(View.VISIBLE);
	}
    }

    @Override
    protected void checkDeleteItem(int position, boolean isChecked) {
	if (Log.IS_LOG) {
	    Log.i(TAG, "checkDeleteItem position=" + position + " isChecked="
		    + isChecked);
	}
	long itemId = _selectedListAdapter.getItemId(position);
	// A negative id from the adapter is treated as no item and ignored.
	if (itemId < 0) {
	    if (Log.IS_LOG) {
		Log.i(TAG, "checkDeleteItem null item");
	    }
	} else {
	    if (Log.IS_LOG) {
		Log.i(TAG, "checkDeleteItem isChecked=" + isChecked
			+ " position=" + position + " itemId=" + itemId);
	    }

	    if (isChecked) {
		// Ids are kept without duplicates, so checking a row twice adds it once.
		if (!deleteList.contains(itemId)) {
		    deleteList.add(itemId);
		}
	    } else {
		// Boxing to Long makes this call remove(Object) rather than remove by index.
		deleteList.remove(Long.valueOf(itemId));
	    }
	}
    }

    @Override
    protected ArrayList<Long> getSelectedAllIds() {
	if (Log.IS_LOG) {
	    Log.i(TAG, "getSelectedAllIds ");
	}

	// Supplies every contact id on this status and list type for select-all.
	return _dbHelper.getContactListsTbl().getContactIdsList(_status_id, _list_type);
    }

    @Override
    protected void reQuery() {

	initList(null);
    }

    @Override
    protected boolean processDelete() {
	if (Log.IS_LOG) {
	    Log.i(TAG, "processDelete");
	}
	delete();
	// Deletion is synchronous, so it always reports success.
	return true;
    }

}
