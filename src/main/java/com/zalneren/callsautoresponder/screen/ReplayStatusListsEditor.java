/*
 * Shows how many contacts a status has on its emergency list, its personalized list and its block
 * list, and lets the user open each list for editing. The status id comes in from the launching
 * intent. That id is passed on to every count query and to every editor screen opened from here.
 * Whenever one of those editors returns, all three counters are read again from the database, so
 * they match what was changed. Small info icons next to each row show a description tooltip.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class ReplayStatusListsEditor extends BaseActivity {
    private static final String TAG = "ReplayStatusListsEditor";

    private TextView _emergency_count;
    private ImageView _emergency_tooltip;

    private TextView _personilized_count;
    private ImageView _personalized_tooltip;

    private TextView _block_count;
    private ImageView _block_tooltip;

    private Button _cancel_button;

    private DbHandler _dbHelper;

    /**
     * Taken from the "status_id" extra, or -1 when the extra is missing. It is used unchanged in
     * every query and every outgoing intent.
     */
    private int _status_id;

    /**
     * Request codes for the three editor screens. onActivityResult does not tell them apart.
     */
    private final static int EDIT_EMERGENCY_LIST = 2;
    private final static int EDIT_PERSONALIZED_LIST = 3;
    private final static int EDIT_BLOCK_LIST = 4;
    private View _emergency;
    private View _personalized;
    private View _block;

    @Override
    protected void initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG) {
            Log.i(TAG, "initialization");
        }
        _dbHelper =
                DbHandler.getInstance(_context);
        // Read before any counter is loaded, because initData queries by this id.
        _status_id = getIntent().getIntExtra("status_id", -1);

        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.replay_status_lists_editor);
        initToolBar(R.string.choose_contacts, R.drawable.ic_home_white, false);

        _emergency = findViewById(R.id.emergency);
        _personalized = findViewById(R.id.personalized);
        _block = findViewById(R.id.block);

        _emergency_tooltip = (ImageView) findViewById(R.id.emergency_tooltip);
        _personalized_tooltip = (ImageView) findViewById(R.id.personalized_tooltip);
        _block_tooltip = (ImageView) findViewById(R.id.block_tooltip);

        _emergency_count = (TextView) findViewById(R.id.emergency_count);
        _personilized_count = (TextView) findViewById(R.id.personilized_count);
        _block_count = (TextView) findViewById(R.id.block_count);

        _cancel_button = (Button) findViewById(R.id.btn_cancel);

        // Runs only after the count views have been looked up, since initData writes into them.
        initData();
        initTooltip();
        initButtonListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Log.IS_LOG) {
            Log.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        }
        // Every returning child reloads all three counters, whatever its request code or result
        // code, even if the user backed out without changes.
        initData();
    }

    private void initData() {
        if (Log.IS_LOG) {
            Log.i(TAG, "initData ");
        }
        // list type 1 = emergency, 2 = personalized
        initListCounters(1, _emergency_count);
        initListCounters(2, _personilized_count);
        // The block list sits in its own table and is counted by status id alone, with no list
        // type.
        initBlockCounter();
    }

    private void initListCounters(int list_type, TextView textView) {
        if (Log.IS_LOG) {
            Log.i(TAG, "initListCounters " + list_type);
        }
        // The list type picks which list of the contact-lists table is counted for this status.
        // For example, type 2 gives the personalized count.
        int count = _dbHelper.getContactListsTbl().getContactsCount(_status_id, list_type);
        textView.setText(String.valueOf(count));
    }

    private void initBlockCounter() {
        int count = _dbHelper.getBlockListTbl().getCount(_status_id);
        if (Log.IS_LOG) {
            Log.i(TAG, "initBlockCounter");
        }
        _block_count.setText(String.valueOf(count));
    }

    private void initButtonListeners() {
        _cancel_button.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "Click on Cancel");
                }
                finish();
            }
        });
        _emergency.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                openEmergencyList();
            }
        });
        _personalized.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                openPersonilizedList();
            }
        });
        _block.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                openBlockList();
            }
        });
    }

    private void openPersonilizedList() {
        Intent intent = new Intent(_context, PersonalizedContactList.class);
        intent.putExtra("status_id", _status_id);
        // List type 2 must match the value initData counts as personalized, so the editor and the
        // counter work on the same list.
        intent.putExtra("list_type", 2);
        startActivityForResult(intent, EDIT_PERSONALIZED_LIST);
    }

    private void openBlockList() {
        Intent intent = new Intent(_context, BlockList.class);
        intent.putExtra("status_id", _status_id);
        startActivityForResult(intent, EDIT_BLOCK_LIST);
    }

    private void openEmergencyList() {
        Intent intent = new Intent(_context, PersonalizedContactList.class);
        intent.putExtra("status_id", _status_id);
        // The emergency list uses the same editor screen as the personalized list. Only list type
        // 1 tells the two apart.
        intent.putExtra("list_type", 1);
        startActivityForResult(intent, EDIT_EMERGENCY_LIST);
    }

    private void initTooltip() {
        _emergency_tooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view with id rlc is looked up on each click and passed to showTooltip
                // together with the icon and the description text.
                showTooltip(_emergency_tooltip, R.string.emergency_desc, findViewById(R.id.rlc));
            }
        });
        _personalized_tooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(_personalized_tooltip, R.string.personalized_desc, findViewById(R.id.rlc));
            }
        });
        _block_tooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(_block_tooltip, R.string.blocklist_desc, findViewById(R.id.rlc));
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }
}
