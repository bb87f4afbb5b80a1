/*
 * Lets the user tick contacts and returns their ids to the caller. Without an "accountName" extra
 * it lists device contacts that have a phone number and identifies each row by its lookup key.
 * With that extra it lists non-deleted raw contacts of that "com.google" account and uses the raw
 * contact id. Queries go through queryHandler and run again on resume, on each search change and
 * after the contacts permission is granted; setAdapter swaps the resulting mCursor into
 * ContactAdapter. ContactAdapter keeps chooseList in step with the checkboxes, and the add button
 * returns chooseList as a string array under CONTACTS_IDS_STR with RESULT_OK.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class ContactsPickerActivity extends ListSelectedActivity {

    private static final String TAG = "ContactsPickerActivity";

    private ContactAdapter contactAdapter;
    private ListView contactList;
    private EditText _search_edit;
    private ImageButton _cancel_search_button;
    private Button _add_button;
    private Button _add_group;
    private ListSelectedActivity.LoaderAsyncQueryHandler queryHandler;
    /**
     * Ids of the ticked rows: lookup keys or raw contact ids depending on the mode. It is never
     * cleared by a re-query, so rebound rows get their ticks back.
     */
    private ArrayList<String> chooseList = new ArrayList<>();
    /**
     * A non-empty value switches every query to raw contacts of this account.
     */
    private String accountName;
    /**
     * Current search text; null or empty means no filter.
     */
    private String _searchStr;
    private View _bottom_button;

    /**
     * Intent extra key under which the chosen id array is returned.
     */
    public final static String CONTACTS_IDS_STR = "contactsIds";
    private static final int PERMISSION_REQUEST_READ_CONTACT = 10;


    @Override
    protected void setAdapter() {
        // changeCursor puts the inherited mCursor into the adapter and closes the cursor it held
        // before.
        contactAdapter.changeCursor(mCursor);
    }

    @Override
    protected void onListItemClick() {
    }

    /**
     * True only when id is in chooseList; an empty list gives false straight away.
     */
    public boolean ifContactChoosed(String id) {
        return !(chooseList.isEmpty() || !chooseList.contains(id));
    }

    @Override
    protected void initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG) {
            Log.i(TAG, "initialization");
        }

        // Access to contacts is requested if not yet granted, and the screen is still built. After
        // a grant, the query runs from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSION_REQUEST_READ_CONTACT);
        }

        setContentView(R.layout.contact_list);
        initToolBar(R.string.choose_contacts, R.drawable.ic_home_white, false);

        accountName = getIntent().getStringExtra("accountName");

        final View searchLayout = findViewById(R.id.search_layout);
        searchLayout.setVisibility(View.VISIBLE);
        _search_edit = (EditText) findViewById(R.id.searchEdit);
        _cancel_search_button = (ImageButton) findViewById(R.id.cancelSearchButton);
        _add_button = (Button) findViewById(R.id.adds_btn);
        _add_group = (Button) findViewById(R.id.add_group);

        _bottom_button = findViewById(R.id.bottom_buttons);
        // The bottom buttons and the group button stay hidden on this screen.
        _bottom_button.setVisibility(View.GONE);
        _add_group.setVisibility(View.GONE);


        _add_button.setText(R.string.btn_add);

        _search_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change to the text reruns the query with the new search string.
                _searchStr = s.toString();
                query();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        _cancel_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _searchStr = "";
                _search_edit.setText("");
                query();
            }
        });

        _add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "onClick Add button.");
                }
                // A null array means nothing was ticked, so a warning dialog is shown instead of
                // returning a result.
                final String[] idsArr = getContactIdsArray();
                if (idsArr == null) {
                    showMessageDialog(DlgStatic.DLG_NO_COOSED_CONTACT, R.string.warning_title, R.string.dlg_msg_no_selected_contacts);
                } else {
                    addChoosedContacts(idsArr);
                }
            }
        });

        queryHandler = new LoaderAsyncQueryHandler(_context, this);
        contactList = (ListView) findViewById(R.id.contact_list);
        contactAdapter = new ContactAdapter(_context);
        contactList.setAdapter(contactAdapter);
        super.initialization(savedInstanceState);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Log.IS_LOG) {
            Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_CONTACT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: query now so the list fills without waiting for a
                    // resume. If it is denied, a snackbar is shown and the list is left as it is.
                    query();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.send_sms_denied, Snackbar.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Queries on every resume so the list reflects the current contacts and search text.
        query();
    }

    /**
     * Hands the ids back to the caller and closes the picker.
     */
    private void addChoosedContacts(String[] contactIdsArr) {
        final Intent data = new Intent();
        data.putExtra(CONTACTS_IDS_STR, contactIdsArr);
        setResult(RESULT_OK, data);
        finish();
    }

    private String[] getContactIdsArray() {


        // Null when chooseList is empty, otherwise a copy of it in tick order. Example: ticking A
        // and then B gives [A, B].
        String[] contactIdsArr = (chooseList == null || !chooseList.isEmpty()) ?
                new String[chooseList.size()] : null;

        for (int i = 0; i < chooseList.size(); i++) {
            contactIdsArr[i] = chooseList
                    .get(i);
        }
        return contactIdsArr;
    }


    /**
     * Chooses the query by mode: device contacts without an account name, or raw contacts of that
     * account with one.
     */
    private void query() {
        if (TextUtils.isEmpty(accountName)) {
            queryContacts();
        } else {
            queryRawContactsByAccount();
        }

    }

    private void queryContacts() {
        if (Log.IS_LOG) {
            Log.i(TAG, "query native Contacts _searchStr=" + _searchStr);
        }

        Uri uri;

        // With search text, the filter URI matches contacts against the encoded text; without it,
        // all contacts are listed.
        if (TextUtils.isEmpty(_searchStr)) {
            uri = ContactsContract.Contacts.CONTENT_URI;
        } else {
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Uri.encode(_searchStr));
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "query native uri=" + uri.toString());
        }

        // Only contacts with a phone number are listed.
        StringBuilder where = new StringBuilder(ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1");

        // Sorted by upper-cased display name with the locale's collation, so case does not affect
        // order.
        String sort = "Upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC";
        // Column order matters: bindView reads _ID at 0, the name at 1 and the lookup key at 2.
        String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY
        };
        queryHandler.startQuery(1, null, uri,
                projection, where.toString(), null, sort);
    }

    /**
     * Adds a LIKE filter on the display name, used by the raw-contact query, which has no filter
     * URI. Example: the search text O'Neil becomes a LIKE pattern of '%o''neil%'.
     */
    private void addSearchStrToWhere(StringBuilder where) {
        if (!TextUtils.isEmpty(_searchStr)) {
            where.append(" AND ");
            where.append(ContactsContract.Contacts.DISPLAY_NAME);
            // Quotes are doubled so the search text stays inside the SQL literal
            where.append(" LIKE '%").append(_searchStr.toLowerCase().replace("'", "''")).append("%'");
        }
    }

    private void queryRawContactsByAccount() {

        if (Log.IS_LOG) {
            Log.i(TAG, "queryRawContactsByAccount accountName=" + accountName + " accountType="
                    + "com.google");
        }

        // Account name and type go into the URI as query parameters, which limits rows to that
        // account.
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME,
                        accountName)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE,
                        "com.google").build();
        // Raw contacts marked deleted are left out.
        StringBuilder where = new StringBuilder(
                RawContacts.DELETED + "<>1");
        addSearchStrToWhere(where);

        String sort = "Upper(" + RawContacts.DISPLAY_NAME_PRIMARY
                + ") COLLATE LOCALIZED ASC";
        // Only two columns are projected here, so bindView must not read column 2 in this mode.
        String[] projection = new String[]{RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY};
        queryHandler.startQuery(1, null, uri,
                projection, where.toString(), null, sort);
    }

    @Override
    protected void onTurnDeleteMode(boolean toOn) {
        super.onTurnDeleteMode(toOn);
    }

    /**
     * Binds each row's name and checkbox and keeps the checkbox and chooseList in step.
     */
    private class ContactAdapter extends CursorAdapter {

        LayoutInflater inflater;

        ContactAdapter(Context context) {
            // Starts with no cursor and no auto-requery; rows appear once setAdapter swaps in a
            // query result.
            super(context, null, false);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View rowView = inflater.inflate(
                    R.layout.simple_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.displayName = (TextView) rowView.findViewById(R.id.text);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.check);
            rowView.setTag(holder);
            return rowView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // The row id is the lookup key in device mode and the raw contact id in account mode.
            // Column 2 is read only in device mode, because the raw query projects two columns.
            final String rawId = cursor.getString(0);
            final String displName = cursor.getString(1);
            String lookup = TextUtils.isEmpty(accountName) ?
                    cursor.getString(2) : null;
            final String id = !TextUtils.isEmpty(accountName) ?
                    rawId : lookup;


            viewHolder.displayName.setText(displName);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The listener is replaced before setChecked, so the listener a recycled view kept for
            // the previous row's id does not fire. setChecked then restores this row's state, and
            // the new listener adds an id already present or removes one already absent, leaving
            // chooseList unchanged.
            viewHolder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (Log.IS_LOG) {
                                Log.i(TAG,
                                        "onCheckedChanged for id=" + id + " isChecked=" + isChecked);
                            }
                            if (isChecked) {
                                if (!chooseList.contains(id)) {
                                    chooseList.add(id);
                                }
                            }
                            else {
                                chooseList.remove(id);
                            }
                        }
                    });

            viewHolder.checkBox.setChecked(ifContactChoosed(id));
        }

    }

    /**
     * Row views cached by newView in the view tag, so bindView does not look them up again.
     */
    protected class ViewHolder {
        TextView displayName;
        CheckBox checkBox;
    }


}
