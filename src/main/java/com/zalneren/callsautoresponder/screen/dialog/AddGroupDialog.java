/*
 * Shows a dialog where the user types a name for a new group and picks an account from a spinner,
 * which is filled from ContactsHandler.getAccounts(). When the user taps Add, the typed name and
 * the selected account's type and name go to the host activity through GroupChooser.addGroup. The
 * host activity must implement GroupChooser, because the click handler casts getActivity() to it.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalneren.callsautoresponder.data.AccountData;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.screen.GroupChooser;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class AddGroupDialog extends DialogFragment {

    private static String TAG = "AddGroupDialog";

    /**
     * Kept as a field so the Add button's listener can turn the spinner's selected position back
     * into the matching AccountData.
     */
    private ArrayAdapter<AccountData> _accountTypesAdapter; //Spinner items
    
    public AddGroupDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Log.IS_LOG)
            Log.i(TAG, "onCreateDialog");
        
        final ContactsHandler contactsHandler = ContactsHandler.getInstance(getActivity());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialoglayout = inflater.inflate(R.layout.add_group, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.btn_add_group);
        
        builder.setView(dialoglayout);

        if (Log.IS_LOG)
            Log.i(TAG, "dialoglayout");
        
        final Spinner sp = (Spinner)dialoglayout.findViewById(R.id.accounts);

        if (Log.IS_LOG)
            Log.i(TAG, "AppCompatSpinner");

        // it creates items in spinner:
        ArrayList<AccountData> typesList = contactsHandler.getAccounts();
        // The spinner shows each account as ArrayAdapter's default text for the item, which is its
        // toString().
        _accountTypesAdapter = new ArrayAdapter<AccountData>(getActivity(), android.R.layout.simple_spinner_item, typesList);
        _accountTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (Log.IS_LOG)
            Log.i(TAG, "setAdapter");
        
        sp.setAdapter(_accountTypesAdapter);

        final EditText input =  (EditText)dialoglayout.findViewById(R.id.new_account_name);
        
        builder.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           // When getAccounts() returned no accounts, the count is 0 and no group
                           // is added, so getItem is never called on an empty adapter.
                           if(sp.getCount() > 0) {
                               int position = sp.getSelectedItemPosition();
                                AccountData account = _accountTypesAdapter.getItem(position);
                                String groupName = input.getText().toString();
                                ((GroupChooser)getActivity()).addGroup(groupName, account.getType(), account.getName());
                                dismiss();
                           } 
                       }
                   });
        
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        
        return builder.create();
    }
    
    /**
     * Overridden so the add is committed with commitAllowingStateLoss. Showing the dialog after
     * the activity has saved its state then does not throw, but the dialog can be lost if that
     * state is later restored.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
