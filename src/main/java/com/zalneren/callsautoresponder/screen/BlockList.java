/*
 * Shows the block list stored for one status and lets the user add single numbers or number ranges
 * to it or delete entries from it. initialization builds the views, loads the entries for the
 * status id from the intent and shows the main button panel. A dialog then switches the screen to
 * one of two entry panels. Each add handler formats the input, inserts it into the block-list
 * table, returns to the main panel and reloads the list. Deletion uses the inherited delete mode:
 * checkDeleteItem collects row ids in deleteList, and processDelete removes those rows and
 * reloads. _status_id scopes every read and insert.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class BlockList extends ListSelectedActivity {

    private final static String TAG = "BlockList";

    /**
     * Status whose block list is shown. It comes from the "status_id" intent extra, or 0 when the
     * extra is absent.
     */
    private int _status_id;

    private DbHandler _dbHelper;

    private ListView _blockList;
    private EditText _block_number;
    private EditText _start_block_range;
    private EditText _end_block_range;
    private Button _addToBlockList;
    private Button _cancelButton;

    private Button _addNumber;
    private Button _addRange;

    private Button _cancelAddNumber;
    private Button _cancelAddRange;

    /**
     * Values for setShowState, each naming which of the three button panels is left visible.
     */
    private final static int SHOW_MAIN_VIEW = 1;
    private final static int SHOW_ADD_NUMBER = 2;
    private final static int SHOW_ADD_RANGE = 3;

    /**
     * Position last checked in the block-type dialog. 0 means a single number and any other
     * position means a range.
     */
    private int _coosed_state;

    /**
     * The three mutually exclusive panels: main buttons, single-number entry and range entry.
     */
    private View _mainButtonView;
    private View _addBlockNumberView;
    private View _addBlockRangeView;

    @Override
    protected void initialization(Bundle savedInstanceState) {

        // The database helper must exist before initList reads the stored entries further down.
        _dbHelper = DbHandler.getInstance(_context);

        setContentView(R.layout.block_list);

        initToolBar(R.string.block_list, R.drawable.ic_home_white, true);

        // A missing extra gives 0, and that value is then used for every query and insert on this
        // screen.
        _status_id = getIntent().getIntExtra("status_id", 0);

        _blockList = (ListView) findViewById(R.id.block_list);

        _block_number = (EditText) findViewById(R.id.block_number);
        _start_block_range = (EditText) findViewById(R.id.start_block_range);
        _end_block_range = (EditText) findViewById(R.id.end_block_range);

        _addToBlockList = (Button) findViewById(R.id.add_btn);
        _addNumber = (Button) findViewById(R.id.add_block_number);
        _addRange = (Button) findViewById(R.id.add_block_range);

        _cancelAddNumber = (Button) findViewById(R.id.cancel_add_btn);
        _cancelAddRange = (Button) findViewById(R.id.cancel_add_range_btn);
        _cancelButton = (Button) findViewById(R.id.cancel_Button);

        _addBlockNumberView = findViewById(R.id.add_block_number_layout);
        _addBlockRangeView = findViewById(R.id.add_block_range_layout);
        _mainButtonView = findViewById(R.id.main_button_layout);

        // The adapter is created and attached before initList, so the loaded entries have a view
        // to fill.
        _selectedListAdapter = new MyArrayAdapter(this, R.layout.simple_deleted_list_item);
        _blockList.setAdapter(_selectedListAdapter);
        _blockList.setEnabled(true);
        _blockList.setSelector(R.drawable.contacts_selector);
        _blockList.setOnItemClickListener(new SelectItemOnClick());
        _blockList.setItemsCanFocus(true);

        // Loads the rows only after the adapter exists; savedInstanceState is passed through to
        // the inherited overload.
        initList(savedInstanceState);

        initButtonListeners();

        // Start with only the main buttons shown and both entry panels hidden.
        setShowState(SHOW_MAIN_VIEW);

        // The base initialization runs only after this screen's views, adapter and list are in
        // place.
        super.initialization(savedInstanceState);
    }

    /**
     * Reads every block entry for _status_id, hands the list to the inherited initList overload,
     * then tells the adapter to redraw. It is called with null after each insert or delete and
     * from reQuery.
     */
    private void initList(Bundle savedInstanceState) {

        final ArrayList<BlockData> blockList = _dbHelper.getBlockListData(_status_id);

        initList(savedInstanceState, blockList);

        _selectedListAdapter.notifyDataSetChanged();
    }


    /**
     * Wires the buttons: add opens the type dialog, the two confirm buttons insert, the two cancel
     * buttons return to the main panel and close the keyboard, and cancel_Button finishes the
     * activity.
     */
    private void initButtonListeners() {
        _addToBlockList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "onClick addToBlockList");
                }
                showChooseBlockTypeDialog();
            }
        });

        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _addNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "onClick addNumber");
                }
                addBlockNumber();
            }
        });

        _addRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "onClick addRange");
                }
                addBlockRangeNumbers();
            }
        });

        _cancelAddNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "onClick cancelAddNumber");
                }
                setShowState(SHOW_MAIN_VIEW);
                // The keyboard is closed through the window token of the field it was opened for.
                closeKeyboard(_block_number.getWindowToken());
            }
        });

        _cancelAddRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "onClick cancelAddRange");
                }
                setShowState(SHOW_MAIN_VIEW);
                closeKeyboard(_end_block_range.getWindowToken());
            }
        });
    }

    /**
     * Asks whether to block one number or a range, then opens the matching entry panel. Example:
     * ticking the second item sets _coosed_state to 1, and OK then shows the range panel. Pressing
     * OK without touching the list keeps 0 and shows the number panel. Cancel returns to the main
     * panel.
     */
    private void showChooseBlockTypeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_range_type);
        // The dialog preselects item 0, so the choice starts there each time it opens.
        _coosed_state = 0;

        builder.setSingleChoiceItems(R.array.range_types, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The checked position is read from the dialog's own list rather than taken from
                // which.
                ListView lw = ((AlertDialog) dialog).getListView();
                _coosed_state = lw.getCheckedItemPosition();
                if (Log.IS_LOG) {
                    Log.i(TAG, "Coosed show state : " + _coosed_state);
                }
            }
        });

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only position 0 maps to the number panel; every other position maps to the range
                // panel.
                int show_state = (_coosed_state == 0) ?
                        SHOW_ADD_NUMBER : SHOW_ADD_RANGE;
                setShowState(show_state);
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setShowState(SHOW_MAIN_VIEW);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Each of the three constants leaves exactly one panel visible and hides the other two. Any
     * other value changes nothing.
     */
    private void setShowState(int show_state) {
        if (Log.IS_LOG) {
            Log.i(TAG, "setShowState : " + show_state);
        }
        switch (show_state) {
            case SHOW_MAIN_VIEW:
                _mainButtonView.setVisibility(View.VISIBLE);
                _addBlockNumberView.setVisibility(View.GONE);
                _addBlockRangeView.setVisibility(View.GONE);
                break;

            case SHOW_ADD_NUMBER:
                _mainButtonView.setVisibility(View.GONE);
                _addBlockNumberView.setVisibility(View.VISIBLE);
                _addBlockRangeView.setVisibility(View.GONE);
                break;

            case SHOW_ADD_RANGE:
                _mainButtonView.setVisibility(View.GONE);
                _addBlockNumberView.setVisibility(View.GONE);
                _addBlockRangeView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Takes the typed number, formats it with the application's international formatter and
     * inserts it for _status_id. It then restores the main panel and reloads the list so the new
     * row appears. An empty field is passed to the formatter and insert as it is.
     */
    private void addBlockNumber() {
        final String blockNumber = _block_number.getText().toString();
        // The field is cleared at once, so the panel is empty the next time it opens.
        _block_number.setText("");
        final String formattedNumber = CallsAutoresponderApplication
                .geIntarnationalFormattedPhoneNumber(blockNumber);

        if (Log.IS_LOG) {
            Log.i(TAG, "Add Block formatted number: " + formattedNumber);
        }

        _dbHelper.getBlockListTbl().insertDataToBlockList(_status_id, formattedNumber);
        setShowState(SHOW_MAIN_VIEW);
        initList(null);
        closeKeyboard(_block_number.getWindowToken());
    }

    /**
     * Same flow as addBlockNumber, but with two fields. Each end is formatted on its own, and both
     * are stored together as one range entry through the three-argument insert, in the order
     * typed.
     */
    private void addBlockRangeNumbers() {
        final String startRange = _start_block_range.getText().toString();
        final String endRange = _end_block_range.getText().toString();
        _start_block_range.setText("");
        _end_block_range.setText("");
        final String formattedStartRange = CallsAutoresponderApplication
                .geIntarnationalFormattedPhoneNumber(startRange);
        final String formattedEndRange = CallsAutoresponderApplication
                .geIntarnationalFormattedPhoneNumber(endRange);

        if (Log.IS_LOG) {
            Log.i(TAG, "Add Block formatted range: " + formattedStartRange
                    + " - " + formattedEndRange);
        }
        _dbHelper.getBlockListTbl().insertDataToBlockList(_status_id,
                formattedStartRange, formattedEndRange);
        setShowState(SHOW_MAIN_VIEW);
        initList(null);
        closeKeyboard(_end_block_range.getWindowToken());
    }

    /**
     * Left empty because the adapter is set in initialization.
     */
    @Override
    protected void setAdapter() {

    }

    @Override
    protected void onListItemClick() {

    }

    /**
     * Ids of all stored entries for this status, read from the table rather than from the adapter.
     */
    @Override
    protected ArrayList<Long> getSelectedAllIds() {
        if (Log.IS_LOG) {
            Log.i(TAG, "getSelectedAllIds ");
        }
        return _dbHelper.getBlockListTbl().getBlockListIds(_status_id);

    }

    /**
     * Reloads the entries from the database.
     */
    @Override
    protected void reQuery() {
        initList(null);
    }

    /**
     * Reports true after deleteBlock even when nothing was selected.
     */
    @Override
    protected boolean processDelete() {
        if (Log.IS_LOG) {
            Log.i(TAG, "processDelete");
        }
        deleteBlock();
        return true;
    }

    /**
     * Removes the rows whose ids are in deleteList. A null or empty list returns at once with no
     * database call. After deleting, the selected item id is reset to -1 and the list is reloaded.
     */
    private void deleteBlock() {
        if (Log.IS_LOG) {
            Log.i(TAG, "deleteBlock");
        }
        if (deleteList == null || deleteList.size() == 0) {
            return;
        }
        _dbHelper.getBlockListTbl().deleteDataFromBlockList(deleteList);
        selectedItemId = -1L;
        initList(null);
    }

    @Override
    protected void checkDeleteItem(int position, boolean isChecked) {
        if (Log.IS_LOG) {
            Log.i(TAG, "checkDeleteItem position=" + position + " isChecked="
                    + isChecked);
        }
        // A negative id from the adapter marks a position with no item, so nothing is recorded.
        long itemId = _selectedListAdapter.getItemId(position);
        if (itemId < 0) {
            if (Log.IS_LOG) {
                Log.i(TAG, "checkDeleteItem null item");
            }
            return;
        }
        if (Log.IS_LOG) {
            Log.i(TAG, "checkDeleteItem isChecked=" + isChecked + " position="
                    + position + " itemId=" + itemId);
        }
        // A checked id is added only once; unchecking removes it.
        if (isChecked) {
            if (!deleteList.contains(itemId)) {
                deleteList.add(itemId);
            }
        } else {
            deleteList.remove(itemId);
        }
    }

    /**
     * Entering delete mode first restores the main panel, which closes any open entry panel, and
     * then hides the main buttons too, so no add controls show while deleting. Leaving delete mode
     * shows the main buttons again.
     */
    @Override
    protected void onTurnDeleteMode(boolean toOn) {
        super.onTurnDeleteMode(toOn);
        if (Log.IS_LOG) {
            Log.i(TAG, "onTurnDeleteMode toOn=" + toOn);
        }
        if (toOn) {
            setShowState(SHOW_MAIN_VIEW);
            _mainButtonView.setVisibility(View.GONE);
        } else {
            _mainButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delete mode is always offered on this screen.
     */
    @Override
    protected boolean isDeleteAvailable() {
        return true;
    }

    @Override
    protected int getItemResourceId() {
        return R.layout.simple_deleted_list_item;
    }
}
