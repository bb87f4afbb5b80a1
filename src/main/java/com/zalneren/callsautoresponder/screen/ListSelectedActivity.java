/*
 * Abstract list screen where the user either highlights a single item or ticks several checkboxes,
 * backed by MyArrayAdapter over SelectedData items. Subclasses fill the adapter through initList,
 * or through an async query whose LoaderAsyncQueryHandler stores the cursor and calls setAdapter.
 * selectedItemId is shared by the click listener, getView and the save and restore path, with -1
 * meaning no selection. Row layout, view holder creation and extra binding are hooks for
 * subclasses. The subclass must create _selectedListAdapter before initList runs, because initList
 * calls clear on it unconditionally.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.SelectedData;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public abstract class ListSelectedActivity extends BaseActivity {
    private static final String TAG = "ListSelectedActivity";

    protected static final String SELECTED_ID = "selected_id";
    /**
     * -1 means nothing is selected; the value is saved in onSaveInstanceState and read back in
     * initList.
     */
    protected long selectedItemId = -1L;
    protected MyArrayAdapter _selectedListAdapter;
    protected Cursor mCursor;
    protected Button cancelButton;

    /**
     * Called once for each newly inflated row; checkBox is not assigned here, so a subclass
     * returning true from isMultipleSelected must set it in an override.
     */
    protected ViewHolder initViewHolder(final LayoutInflater mInflater, final View convertView, final ViewGroup parent) {
        ViewHolder viewHolder = createViewHolder();
        viewHolder.text = (TextView)convertView.findViewById(R.id.text);
        viewHolder.initDeletable(convertView);

        return viewHolder;
    }

    protected ViewHolder createViewHolder() {
        return new ViewHolder();
    }

    protected int getItemResourceId() {
        return R.layout.simple_list_item;
    }

    /**
     * Hook for extra binding; getView calls it before setting the row text.
     */
    public void showCustomData(ViewHolder viewHolder, SelectedData data) {
    }

    /**
     * True switches rows to checkboxes and turns off the background highlight altogether.
     */
    protected boolean isMultipleSelected() {
        return false;
    }

    /**
     * Returning false keeps every row on the plain background even when its item is marked
     * selected.
     */
    protected boolean isSelected() {
        return true;
    }

    @Override
    protected void initialization(Bundle savedInstanceState) {
        // This method does not call setContentView, so the layout containing cancel_Button must
        // already be set.
        cancelButton = (Button) findViewById(R.id.cancel_Button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) Log.i(TAG, "cancelButton.onClick");
                finish();
            }
        });
    }

    @Override
    protected void onTurnDeleteMode(boolean toOn) {
        if(toOn) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A saved id overrides the current one, and the adapter is cleared even when the list is null,
     * which leaves an empty list.
     */
    protected void initList(Bundle savedInstanceState, ArrayList<? extends SelectedData> selectedList) {
        if(savedInstanceState != null) {
            selectedItemId = savedInstanceState.getLong(SELECTED_ID);
        }
        _selectedListAdapter.clear();
        if(selectedList != null) {
            _selectedListAdapter.addAll(selectedList);
        }
    }

    protected abstract void onListItemClick();

/*
*    Callback from async queueHandler after async query on list
*/
    protected abstract void setAdapter();

    protected class SelectItemOnClick implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (Log.IS_LOG) Log.i(TAG, "onItemClick");
            if( _selectedListAdapter == null) return;
            SelectedData data = _selectedListAdapter.getItem(position);

            if(data != null) {
                // Example with A(id 1) selected and B(id 2): clicking B marks it, looks up A by id
                // 1, unmarks A and sets the id to 2. Clicking B again only re-marks it, because
                // its id matches. The unselect branch runs only for an item whose flag is set
                // while its id differs from selectedItemId.
                if (data.getId() == selectedItemId) {         // item selected and not click
                    data.setSelected(true);
                } else if(data.isSelected()){               // click on selected
                    data.setSelected(false);
                    selectedItemId = -1L;
                } else {                                    // not selected item
                    data.setSelected(true);
                    if(selectedItemId >= 0) {				// have selected item
                        SelectedData lastSelected = _selectedListAdapter.getItemById(selectedItemId);
                        if(lastSelected != null) {
                            lastSelected.setSelected(false);
                        }
                    }
                    selectedItemId = data.getId();
                }
                // Redraws every row so the old and new items get their updated backgrounds.
                _selectedListAdapter.notifyDataSetInvalidated();
            } else {
                if (Log.IS_LOG) Log.i(TAG, "Error click position : " + "no return item for position " + position);
            }
            // Runs even when no item was found at the position.
            onListItemClick();
        }
    }

    protected class MyArrayAdapter extends ArrayAdapter<SelectedData> {

        public MyArrayAdapter(final Context context, final int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            LayoutInflater mInflater;
            if (convertView == null) {
                mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(getItemResourceId(), parent, false);
                viewHolder = initViewHolder(mInflater, convertView, parent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final SelectedData data = getItem(position);
            if (isMultipleSelected()) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // The listener is attached before setChecked, so on a recycled row the change
                // callback updates this row's item and not the one the row showed before.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        data.setChecked(isChecked);
                    }
                });
                viewHolder.checkBox.setChecked(data.isChecked());
            }
            if(isDeleteAvailable()) {
                viewHolder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.delete_id);
                viewHolder.checkBoxDelimiter = (View) convertView.findViewById(R.id.checkbox_delim);
                if(bindMultipleDelete(position, viewHolder)) {
                    boolean checked = deleteList.contains(data.getId());
                    viewHolder.deleteCheckBox.setChecked(checked);
                }
            }
            showCustomData(viewHolder, data);
            viewHolder.text.setText(data.toString());
            // Both branches set a colour, so a recycled row never keeps a stale highlight.
            if (!isMultipleSelected()) {
                if (data.isSelected() && isSelected()) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.light_bg));
                }
            }
            return convertView;
        }

        @Override
        public long getItemId(int position){
            SelectedData data = getItem(position);
            return data.getId();
        }

        /**
         * Linear scan over the adapter; a negative id returns null at once, so the -1 sentinel
         * never matches.
         */
        public SelectedData getItemById(long id) {
            if(id >= 0) {
                for (int i = 0; i < getCount(); i++) {
                    SelectedData item = getItem(i);
                    if (item != null && item.getId() == id) {
                        return item;
                    }
                }
            }
            return null;
        }

        @Override
        public void addAll(Collection<? extends SelectedData> collection) {
            // ArrayAdapter.addAll exists only from API 11, so older platforms add the items one by
            // one.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                super.addAll(collection);
            } else {
                for (SelectedData item: collection) {
                    super.add(item);
                }
            }
        }
    }

    /**
     * Ids are collected in adapter order; the result is an empty list when nothing is ticked.
     */
    public ArrayList<Long> getAllCheckedItemsIds() {
        ArrayList<Long> checkedItems = new ArrayList<Long>();
        for (int i=0; i< _selectedListAdapter.getCount();i++) {
            SelectedData next = _selectedListAdapter.getItem(i);
            if(next.isChecked()) {
                checkedItems.add(next.getId());
            }
        }
        return checkedItems;
    }

    class ViewHolder extends DeletableViewHolder {
        public TextView text;
        public CheckBox checkBox;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Keeps the selection across recreation; initList reads it back from the bundle.
        outState.putLong( SELECTED_ID, selectedItemId );

        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the activity weakly, so a pending query does not keep a finished screen alive.
     */
    protected class LoaderAsyncQueryHandler extends AsyncQueryHandler {
        protected final WeakReference<Activity> mActivity;

        public LoaderAsyncQueryHandler(Context context, Activity activity) {
            super(context.getContentResolver());
            mActivity = new WeakReference<Activity>(activity);
        }

        /**
         * Called when an asynchronous query is completed.
         *
         * @param cursor the cursor holding the results from the query.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (Log.IS_LOG) Log.i(TAG, "onQueryComplete");
            final Activity activity = mActivity.get();
            // When the screen is gone, nothing else will use the cursor, so it is closed here.
            if (activity == null || activity.isFinishing()) {
                if(cursor != null && !cursor.isClosed()) {
                    if (Log.IS_LOG) Log.i(TAG, "onQueryComplete. Activity finished. Close cursor");
                    cursor.close();
                }
                return;
            }
            // A null cursor changes nothing and setAdapter is not called; otherwise the cursor is
            // kept in mCursor for setAdapter to use.
            if (cursor != null) {
                mCursor = cursor;
                if (Log.IS_LOG) Log.i(TAG, "onQueryComplete cursor count="+mCursor.getCount());
                setAdapter();
            }
        }
    }
}
