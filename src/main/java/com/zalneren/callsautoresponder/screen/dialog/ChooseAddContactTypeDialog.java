/*
 * Shows a list dialog of ways to add contacts to a group: pick from contacts, add one manually, or
 * import a file. The clicked label is matched against three string resources, and the match leads
 * to the picker activity, the manual-add activity or the system content chooser. Each of these is
 * started by the host activity with a GroupContactsActivity request code, so the results arrive
 * there. The account and group travel in the arguments bundle, and onCreate reads them back before
 * onCreateDialog needs the labels and values.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.zalneren.callsautoresponder.screen.AddContactActivity;
import com.zalneren.callsautoresponder.screen.ContactsPickerActivity;
import com.zalneren.callsautoresponder.screen.GroupContactsActivity;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class ChooseAddContactTypeDialog extends DialogFragment {

    private static String TAG = "ChooseAddContactTypeDialog";

    /**
     * These labels identify the clicked item. Each one must equal an entry of add_contacts_types,
     * or clicking that entry does nothing.
     */
    private String typePickFromContacts, typeAddManually, typeImport;
    private String[] addContactsTypes;
    private String accountName, accountType;
    private long groupId;
    
    /**
     * The framework recreates the dialog with this constructor; the account and group come back
     * from the arguments.
     */
    public ChooseAddContactTypeDialog() {
    }

    /**
     * The values go into the arguments rather than straight into fields, so a copy rebuilt through
     * the empty constructor gets them back in onCreate.
     */
    public ChooseAddContactTypeDialog(Context context, String accName, String accType, long group) {
        Bundle args = new Bundle();
        args.putString("accountName", accName);
        args.putString("accountType", accType);
        args.putLong("groupId", group);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by the four-argument constructor; without them getArguments()
        // returns null and these reads throw.
        accountName = getArguments().getString("accountName");
        accountType = getArguments().getString("accountType");
        groupId = getArguments().getLong("groupId");

        addContactsTypes = getResources().getStringArray(R.array.add_contacts_types);
        typePickFromContacts = getResources().getString(R.string.add_type_pick);
        typeAddManually = getResources().getString(R.string.add_type_manual);
        typeImport = getResources().getString(R.string.add_type_import);        
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Log.IS_LOG)
            Log.i(TAG, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(addContactsTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Matching is by label text rather than by index, so the order of the array does not
              // matter. A label that equals none of the three does nothing.
              String clickType = addContactsTypes[which];
              if (clickType.equals(typePickFromContacts)) {
                    pickFromContacts();
              } else if (clickType.equals(typeAddManually)) {
                  addContact();
              } else if (clickType.equals(typeImport)) {
                  importContacts();
              }
            }
        });
        return builder.create();
    }

    protected void pickFromContacts() {
        if (Log.IS_LOG)
            Log.i(TAG,  "pickFromContacts");  
        Intent intent = new Intent(getActivity(), ContactsPickerActivity.class);
        // The picker receives only the account name; the group id reaches the manual-add screen
        // alone.
        intent.putExtra("accountName", accountName);
        // The activity, not this fragment, starts the picker, so the host activity receives the
        // result.
        getActivity().startActivityForResult(intent, GroupContactsActivity.REQUEST_CODE_PICK_CONTACTS);
    }
    
    protected void addContact() {
        if (Log.IS_LOG)
            Log.i(TAG, "addContact accountType=" + accountType + " accountName=" + accountName);
        Intent intent = new Intent(getActivity(), AddContactActivity.class);
        // The group id is passed so AddContactActivity knows which group the new contact belongs
        // to.
        intent.putExtra("groupId", groupId);
        intent.putExtra("accountName", accountName);
        getActivity().startActivityForResult(intent, GroupContactsActivity.REQUEST_CODE_ADD_CONTACT);
    }

    protected void importContacts() {
        if (Log.IS_LOG)
            Log.i(TAG, "importContacts");  

        // Any MIME type is accepted, and the openable category limits the choices to content that
        // can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The chosen file comes back to the host activity under REQUEST_CODE_IMPORT_CONTACT,
        // inside a chooser titled "Open CSV".
        getActivity().startActivityForResult(Intent.createChooser(intent, "Open CSV"),
                GroupContactsActivity.REQUEST_CODE_IMPORT_CONTACT);
    }

    /**
     * Commits with commitAllowingStateLoss, so showing the dialog after the state is saved does
     * not throw, but the dialog may not be restored.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
        
    }

}
