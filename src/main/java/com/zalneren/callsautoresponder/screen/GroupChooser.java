/*
 * Activity that lists contact groups in one of two modes, chosen at launch from intent extras.
 * When both status_id and list_type are 0 or absent it is a management screen: tapping a group
 * opens GroupContactsActivity, the add button opens AddGroupDialog, and checked rows can be
 * deleted. Otherwise it is a picker whose add button returns selectedItemId as the result and
 * finishes. The list is loaded from ContactsHandler using the isGeneral flag in initialization,
 * after a successful addGroup, and on each resume except the one right after initialization.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.SelectedData;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.screen.dialog.AddGroupDialog;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class GroupChooser extends ListSelectedActivity {

  private static final String TAG = "GroupChooser";

  private ListView _contactList;
  private Button _assign_button;
  private Button _add_button;
  private Button _add_group;
  private View _topButtons;
  private ContactsHandler contactsHandler;

  private boolean isGeneral;

  /**
   * Set by initialization so the following onResume skips reQuery, since the list was just loaded;
   * onResume then clears it so later resumes reload.
   */
  private boolean isCreateProcess = false;

  /**
   * Extra key under which pickGroupAndClose returns the chosen group id to the caller.
   */
  public static final String GROIP_ID = "GroupId";

  @Override
  protected void onListItemClick() {

    // Only management mode reacts to a tap; in picker mode a tap changes nothing here.
    if (isGeneral) {
      ContactGroupData itemById = (ContactGroupData) _selectedListAdapter.getItemById(selectedItemId);
      Intent showContactsByGroup = new Intent(_context, GroupContactsActivity.class);
      showContactsByGroup.putExtra("groupId", selectedItemId);
      showContactsByGroup.putExtra("groupName", itemById.getGroupName());
      showContactsByGroup.putExtra("accountName", itemById.getAccountName());
      startActivity(showContactsByGroup);
    }
  }
  
  @Override
  protected void initialization(Bundle savedInstanceState) {

    isCreateProcess = true;

    setContentView(R.layout.contact_list);

    contactsHandler = ContactsHandler.getInstance(_context);

    Intent intent = getIntent();
    int status_id = intent.getIntExtra("status_id", 0);
    int list_type = intent.getIntExtra("list_type", 0);
    // Missing extras default to 0. For example, status_id=3 with list_type=0 gives picker mode,
    // while no extras at all give management mode.
    isGeneral = (status_id == 0 && list_type == 0);

    int titleRes ;
    if (isGeneral) {
      titleRes = R.string.group_management_title;
    } else {
      titleRes = R.string.contact_group_title;
    }
    initToolBar(titleRes, R.drawable.ic_home_white, isGeneral);

    _contactList = (ListView) findViewById(R.id.contact_list);

    _assign_button = (Button) findViewById(R.id.assign_btn);
    _add_button = (Button) findViewById(R.id.adds_btn);
    _add_group = (Button) findViewById(R.id.add_group);

    _topButtons = findViewById(R.id.top_buttons);

    if (isGeneral) {
      _add_button.setText(R.string.btn_add_group);
    } else {
      _add_button.setText(R.string.btn_add);
    }

    // Both are hidden in either mode; only _add_button is used, and its label and action depend on
    // the mode.
    _add_group.setVisibility(View.GONE);
    _assign_button.setVisibility(View.GONE);
    
    // The adapter must exist before initList, which fills it and calls notifyDataSetChanged on it.
    _selectedListAdapter = new MyArrayAdapter(this, R.layout.simple_list_item);
    _contactList.setAdapter(_selectedListAdapter);
    _contactList.setEnabled(true);
    _contactList.setOnItemClickListener(new SelectItemOnClick());
    _contactList.setItemsCanFocus(false);

    initList(savedInstanceState);
    
    _add_button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (Log.IS_LOG) {
          Log.i(TAG, "Click On Add Group button. isGeneral=" + isGeneral + " selectedItemId=" + selectedItemId);
        }
        if (isGeneral) {
          AddGroupDialog addGroupDialog = new AddGroupDialog();
          addGroupDialog.show(getSupportFragmentManager(), "addgroupdialog");
        } else {
          // In picker mode this button confirms the current selection rather than adding anything.
          pickGroupAndClose();
        }
      }
    });

    super.initialization(savedInstanceState);
  }

  @Override
  protected boolean isSelected() {
    // Picker mode is the only mode in which rows are selectable.
    return !isGeneral;
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (!isCreateProcess) {
      reQuery();
    }

    isCreateProcess = false;
  }

  private void pickGroupAndClose() {
    if (Log.IS_LOG) {
      Log.i(TAG, "pickGroupAndClose");
    }
    Intent returnIntent = new Intent();
    // The caller reads the selected group id from the result under GROIP_ID.
    returnIntent.putExtra(GROIP_ID, selectedItemId);
    setResult(RESULT_OK, returnIntent);
    finish();
  }

  /**
   * A name already reported by hasGroupWithName gets a warning dialog and nothing is created.
   * Otherwise the group is created, and the list is reloaded on success or an error dialog is
   * shown on failure.
   */
  public void addGroup(String groupName, String accountType, String accountName) {
    if (contactsHandler.hasGroupWithName(groupName)) {
      showMessageDialog(DlgStatic.GROUP_WITH_NAME_EXIST_DIALOG, R.string.warning_title, R.string.err_same_group_exist);
    } else {
      boolean result = contactsHandler.addNewContactGroup(groupName, accountType, accountName);

      if (Log.IS_LOG) {
        Log.i(TAG, "result=" + result);
      }

      if (result) {
        // A null bundle reloads fresh data without restoring saved state.
        initList(null);
      } else {
        showMessageDialog(DlgStatic.GROUP_CREATING_ERROR_DIALOG, R.string.warning_title, R.string.err_create_group);
      }
    }
  }

  private void initList(Bundle savedInstanceState) {
    // The mode flag decides which groups ContactsHandler returns.
    ArrayList<ContactGroupData> groupList = contactsHandler.getContactsGroupList(isGeneral);
    initList(savedInstanceState, groupList);
    _selectedListAdapter.notifyDataSetChanged();
  }

  /**
   * Left empty because initialization creates and attaches the adapter itself.
   */
  @Override
  protected void setAdapter() {
  }

  @Override
  protected ArrayList<Long> getSelectedAllIds() {
    // Uses the same mode flag as initList, so "all" covers exactly the groups that this mode
    // lists.
    return contactsHandler.getAllGroupsIds(isGeneral);
  }

  @Override
  protected ViewHolder createViewHolder() {
    return new GroupViewHolder();
  }

  @Override
  protected ViewHolder initViewHolder(LayoutInflater mInflater, View convertView, ViewGroup parent) {
    GroupViewHolder viewHolder = (GroupViewHolder) super.initViewHolder(mInflater, convertView, parent);

    viewHolder.accLayout = (View) convertView.findViewById(R.id.title_layout);
    viewHolder.accLabel = (TextView) convertView.findViewById(R.id.account_label);
    viewHolder.accName = (TextView) convertView.findViewById(R.id.account_name);
    viewHolder.initDeletable(convertView);

    return viewHolder;
  }

  @Override
  public void showCustomData(ViewHolder viewHolder, SelectedData selectedData) {
    // Picker mode never shows the account header. In management mode it appears only on rows
    // flagged by getShowGroupName and is hidden on the rest, because recycled views may still show
    // it.
    if (isGeneral) {
      GroupViewHolder groupViewHolder = (GroupViewHolder) viewHolder;

      if (selectedData.getShowGroupName()) {
        ContactGroupData groupData = (ContactGroupData) selectedData;
        groupViewHolder.accLabel.setText(groupData.getAccountLabelString());
        groupViewHolder.accName.setText(groupData.getAccountName());
        groupViewHolder.accLayout.setVisibility(View.VISIBLE);
      } else {
        groupViewHolder.accLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void checkDeleteItem(int position, boolean isChecked) {
    SelectedData item = null;
    // If the lookup fails, the error is logged and the item stays null, so deleteList is left
    // unchanged.
    try {
      item = _selectedListAdapter.getItem(position);
    } catch (Exception e) {
      if (Log.IS_LOG) {
        Log.i(TAG, "checkDeleteItem exception : " + e.getMessage());
      }
    }
    if (item == null) {
      if (Log.IS_LOG) {
        Log.i(TAG, "checkDeleteItem null item");
      }
    } else {
      if (Log.IS_LOG) {
        Log.i(TAG, "checkDeleteItem isChecked=" + isChecked + " position=" + position + " item=" + item);
      }
      if (isChecked) {
        // The contains check keeps each id at most once, even if the same row is checked twice.
        if (!deleteList.contains(item.getId())) {
          deleteList.add(item.getId());
        }
      } else {
        // Long.valueOf makes this remove the id by value instead of treating it as a list index.
        deleteList.remove(Long.valueOf(item.getId()));
      }
    }
  }

  @Override
  protected boolean processDelete() {

    // Deletes every id collected in deleteList and reports success without checking the outcome.
    ContactsHandler.getInstance(_context).deleteGroup(deleteList);

    return true;
  }

  class GroupViewHolder extends ViewHolder {
    public TextView accLabel;
    public TextView accName;
    public View accLayout;
  }

  @Override
  protected int getItemResourceId() {
    // Management rows use the layout with the account title and delete controls that
    // initViewHolder looks up.
    return isGeneral ? R.layout.simple_deleted_list_title_item : super.getItemResourceId();
  }

  @Override
  protected boolean isDeleteAvailable() {
    return isGeneral;
  }

  @Override
  protected void onTurnDeleteMode(boolean toOn) {
    super.onTurnDeleteMode(toOn);

    if (toOn) {
      // The top buttons are hidden while delete mode is on and shown again when it ends.
      _topButtons.setVisibility(View.GONE);
    } else {
      _topButtons.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void reQuery() {
    // Reloads with a null bundle, the same way as after adding a group.
    initList(null);
  }

}
