/*
 * Lists the members of one contact group and lets the user open a contact, pick rows for deletion,
 * add or import contacts into the group and export it. The group id, name and account come from
 * the launching intent, and query() loads group-membership data rows through
 * LoaderAsyncQueryHandler; the resulting cursor reaches ContactAdapter through setAdapter. Adding,
 * importing and exporting run in AddContactGroupIntentService: the activity registers a progress
 * or process listener and shows a progress dialog, onPause detaches the progress listener and
 * onResume reattaches according to the service's current process type. Deletion goes from a
 * type-choice dialog to DeleteContactsAsyncTask and back to onFinishDeleting, sharing deleteList,
 * mProgressDialog and mActivity with the base class.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.screen.dialog.ChooseAddContactTypeDialog;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.ProcessListener;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GroupContactsActivity extends ListSelectedActivity {

    /**
     * Matched against requestCode in onActivityResult; PICK_CONTACTS and IMPORT_CONTACT start
     * service work there, while ADD_CONTACT only logs.
     */
    public static final int REQUEST_CODE_ADD_CONTACT = 1;
    public static final int REQUEST_CODE_PICK_CONTACTS = 2;
    public static final int REQUEST_CODE_IMPORT_CONTACT = 3;

    /**
     * Intent extra keys read in initialization; a missing GROUP_ID leaves groupId at -1.
     */
    public static final String GROUP_ID = "groupId";
    public static final String GROUP_NAME = "groupName";
    public static final String ACCOUNT_NAME = "accountName";

    /**
     * Passed as the single parameter of DeleteContactsAsyncTask and switched on in doInBackground;
     * any other value leaves the result false.
     */
    private static final int DELETE_TYPE_FROM_ONE_GROUP = 1;
    private static final int DELETE_TYPE_FROM_ALL_GROUPS = 2;
    private static final int DELETE_TYPE_FROM_CONTACTS = 3;

    /**
     * Tells CustomProgressListener which job it follows; only the export type makes onFinish show
     * a result dialog.
     */
    private static final int PROCESS_TYPE_PICK_CONTACTS = 10;
    private static final int PROCESS_TYPE_EXPORT_CONTACTS = 20;

    private static final String TAG = "GroupContactsActivity";

    private Button _add_button;
    private Button _add_group;
    private View _topButtons, _bottomButtons;
    private ListView contactList;
    private ContactAdapter contactAdapter;
    private ListSelectedActivity.LoaderAsyncQueryHandler queryHandler;
    private ContactsHandler contactsHandler;
    private long groupId = -1;
    private String groupName;
    private String accountName;
    private String accountType;
    private String groupSourceId;
    /**
     * Export result text from CustomProgressListener.onFinish, kept in a field so the UI-thread
     * runnable can read it.
     */
    private String dialogMsg;

    /**
     * Labels shown in the delete-type dialog; a clicked label is mapped to a delete type by
     * comparing its text with the three strings below, so the array entries must equal those
     * strings exactly.
     */
    private String[] deleteContactsTypes;
    private String typeDeleteFromOneGroup, typeDeleteFromAllGroups, typeDeleteFromContctList;

    /**
     * Import report written by CustomProcessListener.onFinish and formatted by
     * createImportResultString; the lists may be null or empty.
     */
    int importReportOkCount = 0;
    ArrayList<Integer> importBadDataLines;
    ArrayList<Integer> importDuplicateLines;
    ArrayList<Integer> importErrorLines;

    /**
     * Called from DeleteContactsAsyncTask.onPostExecute after a successful delete. The selection
     * is cleared before delete mode is turned off, so rebinding rows shows them unchecked; reQuery
     * drops the removed contacts, and the spinner opened in the delete dialog is closed last.
     */
    protected void onFinishDeleting() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (Log.IS_LOG) {
                    Log.i(TAG, "onFinishDeleting");
                }
                deleteList.clear();
                turnDeleteMode(false);
                reQuery();
                dismissProgressDialog();
            }
        });
    }

    /**
     * Hands the cursor loaded by the query handler to the adapter; CursorAdapter.changeCursor also
     * closes the previous cursor.
     */
    @Override
    protected void setAdapter() {
        contactAdapter.changeCursor(mCursor);
    }

    /**
     * Only logs; opening a contact is handled by CustomItemOnClick.
     */
    @Override
    protected void onListItemClick() {
        if (Log.IS_LOG) {
            Log.i(TAG, "onListItemClick selectedItemId=" + selectedItemId);
        }
    }

    /**
     * Swaps the button bars: the add/export bar is shown in normal mode and the bottom bar in
     * delete mode.
     */
    @Override
    protected void onTurnDeleteMode(boolean isOn) {
        super.onTurnDeleteMode(isOn);
        if (isOn) {
            _topButtons.setVisibility(View.GONE);
            _bottomButtons.setVisibility(View.VISIBLE);
        } else {
            _topButtons.setVisibility(View.VISIBLE);
            _bottomButtons.setVisibility(View.GONE);
        }
    }

    /**
     * No contacts are removed here; the delete starts only after the user picks a type in the
     * dialog, and false is returned to the base class.
     */
    @Override
    protected boolean processDelete() {
        showChooseDeleteTypeDialog();
        return false;
    }

    /**
     * The intent extras are read before the toolbar title is set, and the views, adapter and
     * handlers exist before super.initialization and query(), because the query result is
     * delivered into contactAdapter through setAdapter.
     */
    @Override
    protected void initialization(Bundle savedInstanceState) {
        mActivity = this;
        setContentView(R.layout.contact_list);

        Intent intent = getIntent();
        groupId = intent.getLongExtra(GROUP_ID, -1);
        groupName = intent.getStringExtra(GROUP_NAME);
        accountName = intent.getStringExtra(ACCOUNT_NAME);

        initToolBar(groupName, R.drawable.ic_home_white, true);

        if (Log.IS_LOG) {
            Log.i(TAG, "initialization groupId=" + groupId + " groupName=" + groupName
                    + " groupSourceId=" + groupSourceId);
        }

        // bottomBtns and _bottomButtons refer to the same view; hiding it leaves only the top bar
        // until delete mode is turned on.
        View bottomBtns = findViewById(R.id.bottom_buttons);
        _add_button = (Button) findViewById(R.id.adds_btn);
        _add_group = (Button) findViewById(R.id.add_group);
        _topButtons = findViewById(R.id.top_buttons);
        _bottomButtons = findViewById(R.id.bottom_buttons);
        bottomBtns.setVisibility(View.GONE);

        // The layout's generic buttons are relabelled as add-contacts and export.
        _add_button.setText(R.string.btn_add_contacts);
        _add_group.setText(R.string.btn_export_contacts);

        _add_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showAddContactsChooser();
            }
        });

        _add_group.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                exportContacts();
            }
        });

        // These strings are loaded once so that showChooseDeleteTypeDialog can map a clicked label
        // back to a delete type.
        deleteContactsTypes = getResources().getStringArray(R.array.delete_contacts_types);
        typeDeleteFromOneGroup = getResources().getString(R.string.delete_type_from_one_group);
        typeDeleteFromAllGroups = getResources().getString(R.string.delete_types_from_all_groups);
        typeDeleteFromContctList = getResources().getString(R.string.delete_types_from_contact_list);

        queryHandler = new ListSelectedActivity.LoaderAsyncQueryHandler(_context, this);
        contactList = (ListView) findViewById(R.id.contact_list);
        contactAdapter = new ContactAdapter(_context);
        contactList.setAdapter(contactAdapter);

        contactsHandler = ContactsHandler.getInstance(_context);
        contactList.setOnItemClickListener(new CustomItemOnClick());
        contactList.setItemsCanFocus(false);
        super.initialization(savedInstanceState);
        query();
    }

    @Override
    protected void onPause() {
        if (Log.IS_LOG) {
            Log.i(TAG, "onPause");
        }
        // The progress listener is removed together with the dialog so the service stops updating
        // a paused screen; onResume attaches a new listener if work is still running.
        if (mProgressDialog != null) {
            AddContactGroupIntentService.removeUiProgressListener();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The process type is read through a static call, so a new instance of this activity sees
        // work started by an earlier one.
        int processType = AddContactGroupIntentService.getProcessType();
        if (Log.IS_LOG) {
            Log.i(TAG, "onResume processType=" + processType);
        }
        // Reattach the UI to a background process that may still be running
        if (processType == AddContactGroupIntentService.TYPE_NONE) {
            // No job is running, so any notification left from earlier work is cleared.
            AddContactGroupIntentService.removeNotification(_context);
            if (Log.IS_LOG) {
                Log.i(TAG, "No background process. Remove notification.");
            }
        } else if (processType == AddContactGroupIntentService.TYPE_ADD_RAW_CONTACTS_TO_GROUP) {
            // Adding picked contacts and exporting report a percentage, so they get a horizontal
            // bar; import reports counts through ProcessListener and gets a spinner.
            AddContactGroupIntentService.addUiProgressListener(new CustomProgressListener(
                    PROCESS_TYPE_PICK_CONTACTS));
            showProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
                    R.string.adding_contacts_to_group_process);
        } else if (processType == AddContactGroupIntentService.TYPE_EXPORT_GROUP_CONTACTS) {
            AddContactGroupIntentService.addUiProgressListener(new CustomProgressListener(
                    PROCESS_TYPE_EXPORT_CONTACTS));
            showProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
                    R.string.adding_contacts_to_group_process);
        } else if (processType == AddContactGroupIntentService.TYPE_IMPORT_CONTACTS_TO_GROUP) {
            AddContactGroupIntentService.addUiProcessListener(new CustomProcessListener());
            showProgressDialog(ProgressDialog.STYLE_SPINNER,
                    R.string.please_wait_title);
        }
    }

    /**
     * Supplies the ids of every contact in this group, read through ContactsHandler, for selecting
     * all rows at once.
     */
    @Override
    protected ArrayList<Long> getSelectedAllIds() {
        return contactsHandler.getContactsIds(groupId);
    }

    /**
     * The dialog receives the account and group id so that the add path the user chooses targets
     * this group.
     */
    private void showAddContactsChooser() {
        new ChooseAddContactTypeDialog(this, accountName, accountType, groupId).show(
                getSupportFragmentManager(), "chooseaddcontacttypedialog");
    }

    /**
     * The service is started first, then the listener is registered and a horizontal dialog is
     * shown; CustomProgressListener writes the percentages into that dialog.
     */
    private void exportContacts() {
        if (Log.IS_LOG) {
            Log.i(TAG, "exportContacts groupId=" + groupId + " groupName=" + groupName);
        }
        AddContactGroupIntentService
                .exportGroupContacts(_context, groupId, groupName, accountName);
        AddContactGroupIntentService.addUiProgressListener(new CustomProgressListener(
                PROCESS_TYPE_EXPORT_CONTACTS));
        showProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
                R.string.adding_contacts_to_group_process);
    }

    /**
     * Selects data rows that are group memberships of groupId and belong to a visible group; for
     * groupId 7 the filter reads GROUP_ROW_ID=7 AND the membership MIME type AND
     * IN_VISIBLE_GROUP=1.
     */
    private void query() {
        String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId
                + " AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + '\''
                + " AND " + ContactsContract.CommonDataKinds.GroupMembership.IN_VISIBLE_GROUP + "=1";
        // Names are upper-cased and compared with localized collation, so case does not affect the
        // alphabetical order.
        String sort = "Upper(" + ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME + ") COLLATE LOCALIZED ASC";
        // The column order fixes the adapter indices: 0 is the data row _ID, 1 the display name
        // and 2 the CONTACT_ID; ContactAdapter reads index 2, so row ids are contact ids.
        String[] projection = {ContactsContract.CommonDataKinds.GroupMembership._ID,
                ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID};

        // Token 1 and no cookie; the cursor arrives asynchronously through
        // LoaderAsyncQueryHandler.
        queryHandler.startQuery(1, null,
                ContactsContract.Data.CONTENT_URI, projection, where, null, sort);
    }

    private void showChooseDeleteTypeDialog() {
        if (Log.IS_LOG) {
            Log.i(TAG, "showChooseDeleteTypeDialog");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(deleteContactsTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The spinner is shown before the task starts; it is closed by onFinishDeleting on
                // success or by onPostExecute otherwise.
                showProgressDialog(ProgressDialog.STYLE_SPINNER, -1);
                // which is the index of the clicked label in deleteContactsTypes.
                String clickType = deleteContactsTypes[which];
                if (clickType.equals(typeDeleteFromOneGroup)) {
                    new DeleteContactsAsyncTask((GroupContactsActivity) mActivity)
                            .execute(DELETE_TYPE_FROM_ONE_GROUP);
                } else if (clickType.equals(typeDeleteFromAllGroups)) {
                    new DeleteContactsAsyncTask((GroupContactsActivity) mActivity)
                            .execute(DELETE_TYPE_FROM_ALL_GROUPS);
                } else if (clickType.equals(typeDeleteFromContctList)) {
                    new DeleteContactsAsyncTask((GroupContactsActivity) mActivity)
                            .execute(DELETE_TYPE_FROM_CONTACTS);
                }

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the import summary built from the report fields with a single close button.
     */
    private void showImportResultDialog() {
        StringBuilder message = createImportResultString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.import_file_result_title);
        builder.setMessage(message.toString());
        builder.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Appends up to four sections: the success count and the comma-joined line numbers of bad,
     * duplicate and failed rows, each put in place of a literal "%s" in its string resource. For
     * example, bad lines [3, 8] become "3,8". A section is skipped when its count is 0 or its list
     * is null or empty, so with nothing to report the message is empty.
     */
    private StringBuilder createImportResultString() {
        StringBuilder message = new StringBuilder();
        StringBuilder lines = new StringBuilder();

        if (importReportOkCount > 0) {
            String okMessage = getString(R.string.import_file_result_msg_ok);
            // A plain text replace of "%s" is used here, not String.format.
            okMessage = okMessage.replace("%s", String.valueOf(importReportOkCount));
            message.append(okMessage);
        }

        if (importBadDataLines != null && importBadDataLines.size() > 0) {
            String badMessage = getString(R.string.import_file_result_msg_bad_data);
            for (int i = 0; i < importBadDataLines.size(); i++) {
                lines.append(importBadDataLines.get(i));
                if (i < importBadDataLines.size() - 1) {
                    lines.append(",");
                }
            }
            badMessage = badMessage.replace("%s", lines.toString());
            message.append(badMessage);
            // The shared lines builder is emptied after each section so the next list starts from
            // nothing.
            lines.delete(0, lines.length());
        }

        if (importDuplicateLines != null && importDuplicateLines.size() > 0) {
            String badMessage = getString(R.string.import_file_result_msg_duplicate);
            for (int i = 0; i < importDuplicateLines.size(); i++) {
                lines.append(importDuplicateLines.get(i));
                if (i < importDuplicateLines.size() - 1) {
                    lines.append(",");
                }
            }
            badMessage = badMessage.replace("%s", lines.toString());
            message.append(badMessage);
            lines.delete(0, lines.length());
        }

        if (importErrorLines != null && importErrorLines.size() > 0) {
            String errMessage = getString(R.string.import_file_result_msg_error);
            for (int i = 0; i < importErrorLines.size(); i++) {
                lines.append(importErrorLines.get(i));
                if (i < importErrorLines.size() - 1) {
                    lines.append(",");
                }
            }
            errMessage = errMessage.replace("%s", lines.toString());
            message.append(errMessage);
            lines.delete(0, lines.length());
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "import result message : " + message);
        }
        return message;
    }

    /**
     * Starts with no cursor and autoRequery off; rows appear only when setAdapter passes a cursor.
     */
    private class ContactAdapter extends CursorAdapter {
        LayoutInflater inflater;

        ContactAdapter(Context context) {
            super(context, null, false);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Each new row gets a ViewHolder in its tag, so bindView reuses the looked-up views
            // and does not search the layout again.
            View rowView = inflater.inflate(R.layout.simple_deleted_list_item, parent,
                    /* attachToRoot */false);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.displayName = (TextView) rowView.findViewById(R.id.text);
            viewHolder.deleteCheckBox = (CheckBox) rowView.findViewById(R.id.delete_id);
            viewHolder.checkBoxDelimiter = rowView.findViewById(R.id.checkbox_delim);
            rowView.setTag(viewHolder);

            return rowView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // When bindMultipleDelete shows the checkbox, its state is rebuilt from deleteList, so
            // a recycled row never keeps another contact's check mark.
            int position = cursor.getPosition();
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            String displName = cursor.getString(ContactAdapter.IDX_DISPLAY_NAME);
            viewHolder.displayName.setText(displName);

            if (bindMultipleDelete(position, viewHolder)) {
                long id = cursor.getLong(ContactAdapter.IDX_ID);
                boolean checked = deleteList.contains(id);
                viewHolder.deleteCheckBox.setChecked(checked);
            }
        }


        /**
         * Moves the cursor to the given position and returns its CONTACT_ID; any exception, such
         * as there being no cursor yet, gives -1, which checkDeleteItem treats as no item.
         */
        @Override
        public long getItemId(int position) {
            long l = -1;
            try {
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                l = cursor.getLong(ContactAdapter.IDX_ID);
            } catch (Exception e) {
                if (Log.IS_LOG) {
                    Log.e(TAG, e.getMessage());
                }
            }
            return l;
        }

        /**
         * Indices into the projection built in query(): 2 is CONTACT_ID and 1 is DISPLAY_NAME.
         */
        public static final int IDX_ID = 2;
        public static final int IDX_DISPLAY_NAME = 1;
    }

    /**
     * Opens the contact behind a tapped row in the system contact viewer.
     */
    protected class CustomItemOnClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (Log.IS_LOG) {
                Log.i(TAG, "onItemClick position=" + position);
            }

            // The contact id is read from the adapter; index 2 of the cursor makes it a contact
            // id, not a data row id.
            long contactID = contactAdapter.getItemId(position);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A contact id of 42 gives ContactsContract.Contacts.CONTENT_URI with "42"
                // appended as the last path segment.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactID));
                intent.setData(uri);
                _context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                if (Log.IS_LOG) {
                    Log.e(TAG, "onItemClick ActivityNotFoundException=" + anfe.getMessage(), anfe);
                }
            }
        }
    }

    /**
     * Adds the name view to the base holder's delete checkbox and delimiter.
     */
    protected class ViewHolder extends BaseActivity.DeletableViewHolder {
        TextView displayName;
    }

    @Override
    protected void checkDeleteItem(int position, boolean isChecked) {
        if (Log.IS_LOG) {
            Log.i(TAG, "checkDeleteItem position=" + position + " isChecked=" + isChecked);
        }
        long itemId = contactAdapter.getItemId(position);
        if (itemId < 0) {
            if (Log.IS_LOG) {
                Log.i(TAG, "checkDeleteItem null item");
            }
            // do nothing if no item
            return;
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "checkDeleteItem isChecked=" + isChecked + " position=" + position
                    + " itemId=" + itemId);
        }
        if (isChecked) {
            if (!deleteList.contains(itemId)) {
                deleteList.add(itemId);
            }
        } // unchecked
        else {
            deleteList.remove(itemId);
        }
    }

    /**
     * Only RESULT_OK results are acted on; every path except adding picked contacts ends in
     * reQuery.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Log.IS_LOG) {
            Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_CONTACT) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "Contact added sucessfully");
                }
            } else if (requestCode == REQUEST_CODE_PICK_CONTACTS) {
                // The picked ids arrive as strings under the "contactsIds" extra and are passed to
                // the service unchanged.
                String[] rawContactsIds = data.getStringArrayExtra("contactsIds");

                AddContactGroupIntentService.loadContactsToGroup(_context, groupId, groupName,
                        accountName, rawContactsIds);
                AddContactGroupIntentService.addUiProgressListener(new CustomProgressListener(
                        PROCESS_TYPE_PICK_CONTACTS));
                // onActivityResult runs before onResume, so the dialog is shown through the
                // state-loss variant instead of showProgressDialog.
                showStateLossProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
                        R.string.adding_contacts_to_group_process);
                // Returns without reQuery; the list is refreshed when
                // CustomProgressListener.onFinish reports the end of the job.
                return;
            } else if (requestCode == REQUEST_CODE_IMPORT_CONTACT) {
                Uri fileUri = data.getData();
                if (Log.IS_LOG) {
                    Log.i(TAG, "REQUEST_CODE_IMPORT_CONTACT fileUri=" + fileUri.toString());
                }

                // Only an extension exactly equal to "csv" is imported; "CSV" or any other
                // extension shows the wrong-file-type error.
                String extention = Utils.getFileExtention(_context, fileUri);
                if ("csv".equals(extention)) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "fileUri=" + fileUri);
                    }
                    AddContactGroupIntentService.importContactsToGroup(_context, accountName,
                            groupId, groupName, fileUri);
                    AddContactGroupIntentService.addUiProcessListener(new CustomProcessListener());

                    showStateLossProgressDialog(ProgressDialog.STYLE_SPINNER,
                            R.string.adding_contacts_to_group_process);
                } else {
                    showMessageDialog(DlgStatic.DLG_WRONG_FILE_TYPE, R.string.error,
                            R.string.err_wrong_file_type);

                }
            }
        }

        reQuery();
    }

    @Override
    protected void reQuery() {
        query();
    }

    @Override
    protected void onDestroy() {
        // Clearing mActivity makes the listeners' null checks return early, so late service
        // callbacks do not reach this destroyed instance.
        mActivity = null;
        importBadDataLines = null;
        importDuplicateLines = null;
        importErrorLines = null;
        super.onDestroy();
    }

    /**
     * Runs the chosen ContactsHandler delete off the UI thread. The activity is held through a
     * WeakReference so a running task does not keep a destroyed activity in memory; deleteList and
     * contactsHandler are read from that activity.
     */
    class DeleteContactsAsyncTask extends AsyncTask<Integer, Void, Boolean> {

        private final WeakReference<GroupContactsActivity> activityRef;

        public DeleteContactsAsyncTask(GroupContactsActivity activity) {
            this.activityRef = new WeakReference<GroupContactsActivity>(activity);

        }

        // Do the long-running work in here
        @Override
        protected Boolean doInBackground(Integer... params) {
            if (Log.IS_LOG) {
                Log.i("DeleteContactsAsyncTask", "doInBackground");
            }

            // Abort early if the activity is gone or finishing
            GroupContactsActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return false;
            }
            boolean result = false;
            // Exactly one parameter is expected; no parameter, several parameters or an unknown
            // delete type leave result false, so onPostExecute only dismisses the spinner.
            if (params != null && params.length == 1) {
                int deleteType = params[0];
                switch (deleteType) {
                    case DELETE_TYPE_FROM_ONE_GROUP:
                        result = activity.contactsHandler.deleteContactsFromGroup(activity.groupId,
                                activity.deleteList);
                        break;
                    case DELETE_TYPE_FROM_ALL_GROUPS:
                        result = activity.contactsHandler.deleteContactsFromAllGroups(activity.deleteList);
                        break;
                    case DELETE_TYPE_FROM_CONTACTS:
                        result = activity.contactsHandler.deleteContacts(activity.deleteList);
                        break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (Log.IS_LOG) {
                Log.i("DeleteContactsAsyncTask", "onPostExecute result=" + result);
            }
            // onFinishDeleting runs only on a successful, uncancelled delete, and only while the
            // activity is still alive. Otherwise the progress shown for the delete is dismissed.
            GroupContactsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // onFinishDeleting clears the selection and leaves delete mode only in this case;
            // after a failed delete deleteList keeps its ids.
            if (!isCancelled() && result && !activity.isFinishing()) {
                activity.onFinishDeleting();
            } else {
                activity.dismissProgressDialog();
            }
        }
    }

    /**
     * Receives the outcome of a CSV import from the service and turns it into the result dialog.
     */
    protected class CustomProcessListener implements ProcessListener {

        @Override
        public void onFinish(int sucess, ArrayList<Integer> badData, ArrayList<Integer> duplicate,
                             ArrayList<Integer> error) {
            if (Log.IS_LOG) {
                Log.i("CustomProcessListener", "onFinish");
            }
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            // The report fields are set before the runnable is posted, so createImportResultString
            // reads the values of this import.
            importReportOkCount = sucess;
            importBadDataLines = badData;
            importDuplicateLines = duplicate;
            importErrorLines = error;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissProgressDialog();
                    showImportResultDialog();
                    // The list is queried again so imported contacts appear under the result
                    // dialog.
                    reQuery();

                }
            });
        }

        @Override
        public void onError(final int errorCode) {
            if (Log.IS_LOG) {
                Log.i("CustomProcessListener", "onError errorCode=" + errorCode);
            }
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }

            // Only errorCode 1 is handled here, by closing the spinner and showing the file import
            // error.
            if (errorCode == 1) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();
                        showMessageDialog(DlgStatic.DLG_IMPORT_FILE_ERROR,
                                R.string.error, R.string.err_file_import_exception);

                    }
                });
            }
        }
    }

    /**
     * Follows an add-contacts or export job through percentage updates and its end; processType
     * decides whether a result dialog follows.
     */
    protected class CustomProgressListener implements ProgressListener {
        private int processType;

        CustomProgressListener(int type) {
            this.processType = type;
        }

        @Override
        public void onProgress(int persent) {
            if (Log.IS_LOG) {
                Log.i("CustomProgressListener", "onProgress persent=" + persent);
            }
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            // The dialog can be null after onPause, so progress updates that arrive then are
            // dropped.
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(persent);
            }

        }

        @Override
        public void onFinish(final int errorCode, final String msg) {
            if (Log.IS_LOG) {
                Log.i("CustomProgressListener", "onFinish");
            }
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            dismissProgressDialog();
            reQuery();
            // Both job types close the dialog and refresh the list; only export then shows a
            // message, since added contacts show up in the list itself.
            if (processType == PROCESS_TYPE_EXPORT_CONTACTS) {
                dialogMsg = msg;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // errorCode 1 means the export succeeded and msg is put in place of "%s"
                        // in the success text; 2 shows the export error; any other code shows
                        // nothing.
                        if (errorCode == 1) {
                            String message = _context.getResources().getString(
                                    R.string.export_contacts_sucessfully);
                            message = message.replace("%s", dialogMsg);

                            AlertDialogFragment
                                    .newInstance(DlgStatic.DLG_EXPORT_FINISHED_OK, R.string.info_title,
                                            message, R.string.btn_close, 0)
                                    .show(getSupportFragmentManager(), "alertdialog");

                        } else if (errorCode == 2) {
                            showMessageDialog(DlgStatic.DLG_EXPORT_FINISHED_ERROR, R.string.error,
                                    R.string.export_contacts_error);
                        }
                    }
                });
            }
        }
    }
}
