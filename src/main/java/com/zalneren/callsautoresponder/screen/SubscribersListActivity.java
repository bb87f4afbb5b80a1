/*
 * Lists the subscribers of the one subscription named by the SUBSCRIPTION_ID extra. initialization
 * builds the views and an empty SubscribersAdapter, then calls the base initialization. query then
 * starts an asynchronous content-provider query through LoaderAsyncQueryHandler, and setAdapter
 * hands the base's mCursor to the adapter. Each row shows a display name and phone number. When
 * bindMultipleDelete allows, a row also shows a delete checkbox whose state comes from deleteList,
 * keyed by row id.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.db.SubscribersContentProvider;
import com.zalneren.callsautoresponder.db.SubscribersTbl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class SubscribersListActivity extends ListSelectedActivity {

	private static final String TAG = "SubscribersListActivity";

	public final static String SUBSCRIPTION_ID = "subscription_id";

	private ListView contactList;
	private Button _add_button;
	private Button _add_group;
	private SubscribersAdapter subscriberAdapter;
	private LoaderAsyncQueryHandler queryHandler;
	/**
	 * -1 when the intent has no SUBSCRIPTION_ID extra; the query then asks for subscription "-1".
	 */
	private int subsribtionId = -1;

	@Override
	protected void initialization(Bundle savedInstanceState) {
		setContentView(R.layout.contact_list);
		
		initToolBar(R.string.status_info, R.drawable.ic_home_white, true);
		subsribtionId = getIntent().getIntExtra(SUBSCRIPTION_ID, -1);
		if (Log.IS_LOG) {
			Log.i(TAG, "initialization subsribtionId=" + subsribtionId);
		}
		_add_button = (Button) findViewById(R.id.add_btn);
		_add_group = (Button) findViewById(R.id.add_group);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.subscribers_title);
		queryHandler = new LoaderAsyncQueryHandler(_context, this);
		contactList = (ListView) findViewById(R.id.contact_list);
		subscriberAdapter = new SubscribersAdapter(_context);
		contactList.setAdapter(subscriberAdapter);
		contactList.setItemsCanFocus(false);
		// The base initialization runs after the list and adapter exist and before the query
		// starts.
		super.initialization(savedInstanceState);
		query();
	}

	private void showAddContactsChooser() {
	}

	@Override
	protected void setAdapter() {
		// changeCursor also closes the cursor the adapter held before.
		subscriberAdapter.changeCursor(mCursor);
	}

	private void query() {
		if (Log.IS_LOG) {
			Log.i(TAG, "query subsribtionId=" + subsribtionId);
		}
		// The single argument fills the placeholder of WHERE_SUBSCRIPTION_ID_AND_SUBSCRIBED.
		String[] whereArgs = { String.valueOf(subsribtionId) };
		// Orders by upper-cased display name, so case is ignored, using the localized collation.
		String sort = "Upper(display_name) COLLATE LOCALIZED ASC";
		// Token 1 and a null cookie identify this query to the handler.
		queryHandler.startQuery(1, null,
				SubscribersContentProvider.CONTENT_URI,
				SubscribersTbl.ALL_COLUMNS,
				SubscribersTbl.WHERE_SUBSCRIPTION_ID_AND_SUBSCRIBED, whereArgs,
				sort);
	}

	protected class ViewHolder extends DeletableViewHolder {
		TextView displayName;
		TextView phoneNumber;
	}

	private class SubscribersAdapter extends CursorAdapter {

		LayoutInflater inflater;

		SubscribersAdapter(Context context) {
			// Starts with no cursor and no auto-requery, so rows appear only once setAdapter
			// supplies a cursor.
			super(context, null, false);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (Log.IS_LOG) {
				Log.i(TAG, "SubscribersAdapter CTOR");
			}
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			if (Log.IS_LOG) {
				Log.i(TAG, "SubscribersAdapter newView");
			}
			View rowView = inflater.inflate(R.layout.two_str_deleted_list_item,
					parent, false);
			// The holder caches the row's views in the view tag, so bindView needs no view
			// lookups.
			ViewHolder holder = new ViewHolder();
			holder.displayName = (TextView) rowView.findViewById(R.id.text1);
			holder.phoneNumber = (TextView) rowView.findViewById(R.id.text2);
			holder.deleteCheckBox = (CheckBox) rowView
					.findViewById(R.id.delete_id);
			holder.checkBoxDelimiter = rowView.findViewById(R.id.checkbox_delim);
			rowView.setTag(holder);
			return rowView;
		}

		/**
		 * Fills a row view with the subscriber at the cursor's position.
		 */
		@Override
		public void bindView(View view, Context context, Cursor c) {
			int position = c.getPosition();
			if (Log.IS_LOG) {
				Log.i(TAG, "SubscribersAdapter bindView position=" + position);
			}
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			// Column positions follow SubscribersTbl.ALL_COLUMNS: 0 is the row id, 2 the phone
			// number and 3 the display name.
			String displName = c.getString(3);
			String phoneNumber = c.getString(2);

			// A null name becomes empty text; a null phone number is passed on as is.
			if (displName == null) {
				displName = "";
			}
			if (Log.IS_LOG) {
				Log.i(TAG, "SubscribersAdapter bindView displName=" + displName
						+ " phoneNumber=" + phoneNumber);
			}
			viewHolder.displayName.setText(displName);
			viewHolder.phoneNumber.setText(phoneNumber);

			// Checkbox state is set only when bindMultipleDelete returns true, by looking up the
			// row id from column 0 in deleteList.
			if (bindMultipleDelete(position, viewHolder)) {
				long id = c.getLong(0);
				boolean checked = deleteList.contains(id);
				viewHolder.deleteCheckBox.setChecked(checked);
			}
		}

		@Override
		public long getItemId(int position) {
			long itemId;
			try {
				// Moves the adapter's shared cursor to the position. Any exception, such as a
				// missing cursor or a bad position, gives -1.
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				itemId = cursor.getLong(0);
			} catch (Exception e) {
				if (Log.IS_LOG) {
					Log.e(TAG, e.getMessage());
				}
				itemId = -1;
			}
			return itemId;
		}
	}

	@Override
	protected void onListItemClick() {
	}

}
