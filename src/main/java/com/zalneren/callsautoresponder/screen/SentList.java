/*
 * Shows the log of sent messages in one of two modes. With no profile and run given, it lists one
 * summary row per profile run; with both given, it lists the single messages of that run. query()
 * starts an asynchronous content-provider query through QueryHandler, whose callback stores the
 * cursor in mCursor and swaps it into SentListAdapter; that adapter turns each row into SentData
 * via DbHandler. The static _activity points at the instance shown last, so refreshScreen and the
 * export progress callbacks reach the visible screen. Rows offer delete and resend through a
 * context menu, and an export button runs ExportLogsIntentService behind a progress dialog.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.db.SentListContentProvider;
import com.zalneren.callsautoresponder.service.ExportLogsIntentService;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Activity with list of sent messages
 */
public class SentList extends BaseActivity {
	private static final String TAG = "SentList";
	private ListView _sentList;
	private boolean is24Format;
	private SentListAdapter _adapter;
	private ContactsHandler contactsHandler;
	/**
	 * Taken once in initialization and used as the reference date when formatting send times, so
	 * it does not advance while the screen stays open.
	 */
	private Date nowDate;
	private DbHandler _dbHandler;
	private Button _cancel_Btn;
	private Button _exportBtn;
	/**
	 * Static link to the instance shown last. refreshScreen and CustomProgressListener read it, so
	 * it is set in both initialization and onResume and cleared in onDestroy only by its own
	 * instance.
	 */
	private static SentList _activity;
	/**
	 * Id given to the file name EditText built in showEnterExportFileNameDialog.
	 */
	private static final int EDIT_TEXT_ID = 999888777;// for Export
	/**
	 * -1 means the extra was not given. Detail mode needs both this and _runId above -1.
	 */
	private long _profileId = -1;
	private int _runId = -1;
    protected QueryHandler mQueryHandler;
    /**
     * Replaced on each completed query. The adapter's changeCursor closes the previous one, and
     * onDestroy closes the last one.
     */
    private Cursor mCursor = null;
    
    private boolean isDetailLog = false;
    //resend error messages menu item title
    private String resendErrMsgsContextMenuTitle;
    
    private static final int REQUEST_OPEN_DETAILS = 10;
    
    /**
     * Both modes use this one token, so onQueryComplete does not need to tell them apart.
     */
    protected static final int QUERY_TOKEN = 0;

    private String errorMsg = null;
    
    @Override
    protected void initialization(Bundle savedInstanceState) {
        setContentView(R.layout.sent_list);

        initToolBar(R.string.sent_list_title, R.drawable.ic_home_white, true);
        
        _activity = this;
        _dbHandler = DbHandler.getInstance(_context);
        contactsHandler = ContactsHandler.getInstance(_context);

        is24Format = DateFormat.is24HourFormat(_context);
		nowDate = new java.sql.Date(System.currentTimeMillis());
		
        // Must be created before initSentMessagesList, because that calls query(), which uses this
        // handler.
        mQueryHandler = new QueryHandler(getContentResolver(), this);
        
        deleteModeOn = false;
        
        Intent intent = getIntent();
        _profileId = intent.getLongExtra("profile_id", -1);
        _runId = intent.getIntExtra("run_id", -1);
        // Example: profile_id=5 and run_id=2 give detail mode. If either extra is missing, it
        // stays -1 and the screen shows the general summary.
        isDetailLog = _profileId > -1 && _runId > -1;
        if (Log.IS_LOG) {
		    Log.i(TAG, "initialization profileId=" + _profileId + " runId=" + _runId + " isDetailLog=" + isDetailLog);
        }

        _sentList = (ListView)findViewById(R.id.list);
		_exportBtn = (Button)findViewById(R.id.export_btn);
		_cancel_Btn = (Button)findViewById(R.id.cancelButton);
        
		// onContextItemSelected finds the resend item by comparing titles, so this string must be
		// the same resource that onCreateContextMenu adds in the current mode.
		resendErrMsgsContextMenuTitle = _context.getResources().getString(isDetailLog ? R.string.resend_error_message
				: R.string.resend_error_messages); 
		
        initSentMessagesList();
        
		// The export button is shown only when keywords are configured. onTurnDeleteMode checks
		// the same flag, so the button stays hidden otherwise.
		if (UiConst.getHasKeywords(_context)) {
			_exportBtn.setVisibility(View.VISIBLE);
			_exportBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showEnterExportFileNameDialog();
				}
			});
		} else {
			_exportBtn.setVisibility(View.GONE);
		}
		
		_cancel_Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG){
				    Log.i(TAG, "cancel_Btn.onClick");
				}
				finish();
			}
		});

    }

    @Override
    protected void onTurnDeleteMode(boolean toOn) {
        if (Log.IS_LOG){
            Log.i(TAG, "onTurnDeleteMode toOn=" + toOn);
        }

        if (toOn){
            _cancel_Btn.setVisibility(View.GONE);
    		if (UiConst.getHasKeywords(_context)) {
    			_exportBtn.setVisibility(View.GONE);
    		}
        } else {
            _cancel_Btn.setVisibility(View.VISIBLE);
    		if (UiConst.getHasKeywords(_context)) {
    			_exportBtn.setVisibility(View.VISIBLE);
    		}
        }
    }
    
    @Override
    protected boolean processDelete() {
		// Deletes the ids collected by checkDeleteItem. The mode flag goes with them because those
		// ids come from detail rows in one mode and from summary rows in the other.
		_dbHandler.getSendingMessagesTbl().deleteSentMessagesArr(deleteList,
				isDetailLog);
		return true;
    }

    private void initSentMessagesList() {
    	// The adapter starts with mCursor, which is still null here. Rows appear only once the
    	// asynchronous query completes.
    	_adapter = newAdapter();
    	
    	_sentList.setAdapter(_adapter);
        
        // Only summary rows open a detail view. In detail mode a tap does nothing.
        if (!isDetailLog) {
        	_sentList.setOnItemClickListener(new SentLogOnClickListener());
        }
        
        query();
        
        registerForContextMenu(_sentList);
    }    

    /**
     * Requests resource data
     */
    private void query() {
        if (Log.IS_LOG) {
            Log.i(TAG, "query: starting an async query isDetailLog=" + isDetailLog);
        }
        
        // Detail mode passes profile and run as selection arguments with no selection of its own,
        // so the provider must supply the clause for that URI. General mode passes nulls
        // throughout.
        if (isDetailLog) {
	        // Query for cursor
	        mQueryHandler.startQuery(QUERY_TOKEN, null, SentListContentProvider.CONTENT_DETAILS_URI,
	        		SendingMessagesTbl.COLUMNS_ALL, null,
	        		new String[] {String.valueOf(_profileId), String.valueOf(_runId)},
	        		null);
        } else {
	        // Query for cursor
	        mQueryHandler.startQuery(QUERY_TOKEN, null, SentListContentProvider.CONTENT_URI, null, null, null, null);        	
        }
    }

    @Override
    protected void reQuery() {
        if (Log.IS_LOG) {
            Log.i(TAG, "reQuery: starting an async query");
        }
    	// Recreates the handler if it is missing, so a refresh can still start a query.
    	if (mQueryHandler == null) {
    		mQueryHandler = new QueryHandler(getContentResolver(), this);
    	}
        query();
    }

    /**
     * Called when query data
     */
    private void setAdapter() {
		// CursorAdapter.changeCursor closes the cursor it replaces, so each completed query
		// releases the previous result.
		_adapter.changeCursor(mCursor);
    }    

	/**
	 * create new adapter object
	 * May be overriden in subclasses
	 * 
	 * @return
	 */
	protected SentListAdapter newAdapter() {
		return new SentListAdapter(_context, mCursor);
	}

	@Override
	protected void checkDeleteItem(int position, boolean isChecked) {
		// getItem already returns null on failure; this catch covers anything else. A null row
		// leaves deleteList unchanged.
		SentData data = null;
		try {
			data = (SentData) _adapter.getItem(position);
		} catch (Exception e) {
			if (Log.IS_LOG) {
			    Log.i(TAG, "checkDeleteItem exception : " + e.getMessage());
			}
		}
		if (data == null) {
			if (Log.IS_LOG) {
			    Log.i(TAG, "checkDeleteItem NULL data");
			}
		} else {
			if (Log.IS_LOG) {
			    Log.i(TAG, "deleteCheckBox.onCheckedChanged isChecked=" + isChecked
						+ " profileId=" + data.getProfileId() + " runId="
						+ data.getRunId());
			}
			if (isChecked) {
				// The contains check keeps each id only once. Long.valueOf makes remove pick the
				// remove(Object) overload rather than remove(int index), which an int id would
				// otherwise select.
				if (!deleteList.contains(Long.valueOf(data.getId()))) {
					deleteList.add(Long.valueOf(data.getId()));
				}
			} else {
				deleteList.remove(Long.valueOf(data.getId()));
			}
		}
	}

    @Override
    protected boolean isDeleteAvailable() {
    	return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (Log.IS_LOG){
		    Log.i(TAG, "onCreateContextMenu id=" + v.getId());
		}

	    // The row stays highlighted while the menu is open. _menuSelectedView lets
	    // onContextMenuClosed undo it.
	    AdapterView.AdapterContextMenuInfo info  = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    int itemID = info.position;
	    SentData data = (SentData)_adapter.getItem(itemID);
	    _menuSelectedView = info.targetView;
	    info.targetView.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.sent_item_menu, menu);
    	
	    // The resend item is added without an id, so onContextItemSelected can only recognise it
	    // by title.
	    if (isDetailLog) { 
	    	// status 3: sending error
	    	if (data.getStatus() == 3) {
	    		menu.add(R.string.resend_error_message);
	    	} // if has not error message then no necessary for resending
	    } else {
		    // resending is offered only when there are error messages
	    	if (data.getErrorCountInt() > 0) {
	    		menu.add(R.string.resend_error_messages);
	    	}
	    }
	}
    
    private void showEnterExportFileNameDialog() {

		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enter_file_name_title);
		builder.setMessage(R.string.enter_file_name_message);

		// Whatever text is typed becomes the file name passed to the export service.
		final EditText input = new EditText(_context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		input.setHint(R.string.enter_file_name_hint);
		input.setId(EDIT_TEXT_ID);
		builder.setView(input);

		builder.setPositiveButton(R.string.btn_export, new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int whichButton) {
				  String fileName = input.getText().toString();
				  
				  ExportLogsIntentService.exportGeneralLogs(_context, fileName, isDetailLog, _profileId, _runId);
				  // The listener is registered after the export starts. Progress then reaches the
				  // horizontal dialog shown just below.
				  ExportLogsIntentService.addUiProgressListener(new CustomProgressListener());
				  
				  dialog.dismiss();
				  showProgressDialog(ProgressDialog.STYLE_HORIZONTAL, 
						  R.string.adding_contacts_to_group_process);
			  }
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// On return from the detail screen the list is reloaded whatever the result code, since
    	// rows may have been deleted or resent there.
    	switch (requestCode) {
    	case REQUEST_OPEN_DETAILS:
    		refresh();
    		break;
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
	
	@Override
	protected void onResume(){
	    if (Log.IS_LOG) {
		    Log.i(TAG, "onResume");
	    }

		super.onResume();
		// A details screen opened from here took over _activity; this screen is current again.
		_activity = this;

		// An export that is still running gets a fresh listener and a managed progress dialog.
		// This restores what onPause removed.
		if (ExportLogsIntentService.isInProgress()){
			ExportLogsIntentService.addUiProgressListener(new CustomProgressListener());
			showDialog(DlgStatic.DLG_SHOW_PROGRESS);
		}   
	}

	@Override
	protected void onPause(){
	    if (Log.IS_LOG) {
		    Log.i(TAG, "onPause");
	    }
	    
		// While a progress dialog is showing, the listener is detached and the dialog dropped, so
		// callbacks do not reach a paused screen. onResume reattaches them if the export is still
		// running.
		if (mProgressDialog != null){
			ExportLogsIntentService.removeUiProgressListener();
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        // A detail screen opened from here replaces _activity, so this instance clears the field
        // only when it still owns it.
        if (_activity == this) {
        	_activity = null;
        }
        if (mCursor != null && !mCursor.isClosed()) {
        	mCursor.close();
        }
        super.onDestroy();
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res = false;
    	if (Log.IS_LOG){
    	    Log.i(TAG, "onContextItemSelected id=" + item.getItemId());
    	}

        // Restores the row background first, whichever item was picked.
        AdapterView.AdapterContextMenuInfo info  = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	info.targetView.setBackgroundResource(R.color.light_bg);
		
		SentData data = (SentData)_adapter.getItem(info.position);
		
        // In detail mode the row is one message and is deleted by its id. A summary row deletes
        // every message of its profile run.
        if (item.getItemId() == R.id.delete){
        	if (isDetailLog) {
        		deleteSentData(data.getId());
        	} else {
           		deleteSentData(data.getProfileId(), data.getRunId());
        	}
            reQuery();
            res = true;
        } else if (item.getTitle().equals(resendErrMsgsContextMenuTitle)) {
        	if (isDetailLog) {
        		resendOneErrorMessage(data.getId(), data.getProfileId());
        	} else {
        		resendErrorMessages(data.getProfileId(), data.getRunId());
        	}
            res = true;
        }

        if (!res) {
        	res = super.onContextItemSelected(item);
        }
        
		return res;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// _menuSelectedView is set only by onCreateContextMenu and nulled here, so the reload and
		// background reset run once per opened menu.
		if (_menuSelectedView != null) {
			reQuery();
			_menuSelectedView.setBackgroundResource(R.color.light_bg);
			_menuSelectedView = null;
		}
		super.onContextMenuClosed(menu);
	}

    private void deleteSentData(int id) {
        if (Log.IS_LOG) {
            Log.i(TAG, "deleteSentData id=" + id);
        }
    	_dbHandler.getSendingMessagesTbl().deleteSentMessagesById(id);
    }

    private void deleteSentData(long profileId, int runId) {
        if (Log.IS_LOG) {
            Log.i(TAG, "deleteSentData profileId=" + profileId + " runId=" + runId);
        }
    	_dbHandler.getSendingMessagesTbl().deleteSentMessagesByProfileAndRunId(profileId, runId);
    }

    //Resends one message. 
    private void resendOneErrorMessage(int sentId, long profileId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "resendErrorMessages id=" + sentId + " profileId=" + profileId);
        }
        // StatusHandler does the resending; this screen only passes the ids on.
        StatusHandler.resendOneErrorMessage(_context, sentId, profileId);
    }

    //Resends the error messages of a profile run.
    private void resendErrorMessages(long profileId, int runId) {
        if (Log.IS_LOG) {
        	Log.i(TAG, "resendErrorMessages profileId=" + profileId + " runId=" + runId);
        }
        StatusHandler.resendErrorMessages(_context, profileId, runId);
    }

	protected void refresh() {
    	// Posted to the UI thread so refreshScreen and callbacks can trigger a reload from any
    	// thread.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                if (Log.IS_LOG) {
                    Log.i(TAG, "Run refresh");
                }
				reQuery();
			}
		});
    }

    /**
     * Refreshes list of sent messages
     */
    public static void refreshScreen() {
    	// No-op when no instance is live. Each SentList sets _activity in initialization and
    	// onResume, so only the one shown last is refreshed.
    	if (_activity != null) {
    		_activity.refresh();
    	}
    }

	@Override
	protected ArrayList<Long> getSelectedAllIds() {
        if (Log.IS_LOG) {
            Log.i(TAG, "getSelectedAllIds isDetailLog=" + isDetailLog +
            		" profileId=" + _profileId + " runId=" + _runId);
        }
		String sql;
		// Builds the same query as the current mode's list, so the ids cover every row the screen
		// can show. Example: detail mode with profile 5 and run 2 passes {"5", "2"} to
		// DETAILS_SQL.
		if (isDetailLog) {
			sql = SentListContentProvider.DETAILS_SQL;
		} else {
			sql = SentListContentProvider.GENERAL_SQL + SentListContentProvider.GENERAL_SQL_GROUP_AND_ORDER;
		}
		String[] selArgs = isDetailLog ? new String[] {String.valueOf(_profileId), String.valueOf(_runId)} : null;
		return _dbHandler.getSendingMessagesTbl().getSentMessagesIds(sql, selArgs);
	}

	/**
	 * The row layout is chosen from isDetailLog. That flag is fixed for the activity's life, so
	 * recycled rows always match the mode.
	 */
	protected class SentListAdapter extends CursorAdapter {

		public SentListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView;
			if (isDetailLog) {
				rowView = inflater.inflate(R.layout.sent_details_item, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.sent_item, parent, false);
			}
	    	// Only the fields of the current mode are filled; the other mode's fields stay null,
	    	// and bindView reads only the matching set.
	    	ViewHolder holder = new ViewHolder();
	    	
	    	holder.rowView = rowView;
	    	holder.rowLayout = (LinearLayout)rowView.findViewById(R.id.sent_item_id);
	    	
	    	holder.deleteCheckBox = (CheckBox)rowView.findViewById(R.id.delete_id);
	    	holder.checkBoxDelimiter = rowView.findViewById(R.id.checkbox_delim);
	    	holder.startSendingTime = (TextView)rowView.findViewById(R.id.start_sending_time);

	    	if (isDetailLog) {
		    	holder.recipient = (TextView)rowView.findViewById(R.id.recipient);
		    	holder.state = (TextView)rowView.findViewById(R.id.state);
		    	holder.text = (TextView)rowView.findViewById(R.id.text);
		    	holder.userpic = (ImageView)rowView.findViewById(R.id.userpic);
	    	} else {
		    	holder.profileName = (TextView)rowView.findViewById(R.id.profile_name);
	        	
		    	holder.sendingCount = (TextView)rowView.findViewById(R.id.sending_count);
		    	holder.sentCount = (TextView)rowView.findViewById(R.id.sent_count);
	        	
		    	holder.errorCount = (TextView)rowView.findViewById(R.id.error_count);
	    	}
        	holder.initDeletable(rowView);
	    	
	    	rowView.setTag(holder);
			
			return rowView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder)view.getTag();
			int position = cursor.getPosition();
	        SentData data = _dbHandler.getSentData(cursor, isDetailLog);
	        
	        if (Log.IS_LOG){
	            Log.i(TAG, "bindView " + data.toString());
	        }
	        if (data != null) {
	        	if (isDetailLog) {
			        // A missing contact lookup is resolved from the phone number. The display name
			        // falls back to the raw number when none is found.
			        if (data.getContactLookup() == null) {
			        	data.setContactLookup(contactsHandler.getLookupByPhoneNumber(data.getPhoneNumber()));
			        }
		        	String recipient = contactsHandler.getContactDisplayNameByLookup(data.getContactLookup());
		        	if (TextUtils.isEmpty(recipient)) {
		        		recipient = data.getPhoneNumber();
		        	}
	        		holder.recipient.setText(recipient);
	        		holder.text.setText(data.getSentText());
        			Bitmap userpicFromNative = contactsHandler.getContactPhoto(data.getContactLookup());
        			// A recycled row gets the default picture back when the contact has no photo.
        			if (userpicFromNative != null) {
        				holder.userpic.setImageBitmap(userpicFromNative);
        				holder.userpic.invalidate();
        			} else {
        				holder.userpic.setImageResource(R.drawable.ic_launcher);
        			}
	            	UiUtils.setStatusText(holder.state, data.getStatus());
	        	} else {
	                holder.profileName.setText(data.getProfileName());
		        	
		            holder.sendingCount.setText(data.getSendingCount());
		            holder.sentCount.setText(data.getSentCount());
		        	
		            holder.errorCount.setText(data.getErrorCountStr());
	        	}
	            holder.startSendingTime.setText(UiUtils.getDateStringPresentation(data.getStartSendingTime(), nowDate, is24Format));
	        }

	        // Rows are recycled, so the checkbox state is rebuilt from deleteList on every bind
	        // instead of being kept in the view.
	        if (SentList.this.bindMultipleDelete(position, holder)) {
				boolean checked = deleteList.contains(Long.valueOf(data.getId()));
	        	holder.deleteCheckBox.setChecked(checked);
	        }
	        
	        // Clears any highlight a recycled row kept from an earlier context menu.
	        holder.rowView.setBackgroundResource(R.color.light_bg);

		}

		@Override
		public Object getItem(int position) {
			// Moves the adapter's shared cursor to the position. Before the first query completes
			// the cursor is null, the call throws inside the try, and null is returned.
			SentData data = null;
			try {
			    Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				
				data = _dbHandler.getSentData(cursor, isDetailLog);
			} catch (Exception e){
			    if (Log.IS_LOG) { Log.e(TAG, e.getMessage());}
			}
			return data;
		}
		
	}

	protected class ViewHolder extends DeletableViewHolder {

		LinearLayout rowLayout;
		View rowView;

		TextView profileName;
		TextView sendingCount;
		TextView sentCount;

		TextView recipient;
		TextView state;
		TextView text;
		ImageView userpic;
		
    	TextView errorCount;
    	TextView startSendingTime;
	
	}

	protected class SentLogOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SentData data = (SentData)_adapter.getItem(position);
			// Restarts this same activity with profile and run extras, which puts the new instance
			// in detail mode. REQUEST_OPEN_DETAILS makes onActivityResult reload this list on
			// return.
			Intent intent = new Intent(_context, SentList.class);
			intent.putExtra("profile_id", data.getProfileId());
			intent.putExtra("run_id", data.getRunId());
			startActivityForResult(intent, REQUEST_OPEN_DETAILS);
		}
		
	}
	
    private class QueryHandler extends AsyncQueryHandler {
        /**
         * Held weakly, so a pending query does not keep a closed screen in memory.
         */
        protected final WeakReference<SentList> mActivity;

        public QueryHandler(ContentResolver cr, Context context) {
            super(cr);
            mActivity = new WeakReference<SentList>((SentList)context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (Log.IS_LOG) {
                Log.i(TAG, "onQueryComplete");
            }
            final SentList activity = mActivity.get();
            // A result that arrives after the screen is finishing or gone is closed here, because
            // no adapter will take ownership of it.
            if (activity != null && !activity.isFinishing()) {
                if (cursor != null) {
                	mCursor  = cursor;
                    setAdapter();
                }
            } else {
                if (cursor != null && !cursor.isClosed()) {
                	if (Log.IS_LOG) {
                		Log.i(TAG, "onQueryComplete. Activity finished. Close cursor");
                	}
                    cursor.close();
                }
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            if (Log.IS_LOG) {
                Log.i(TAG, "onInsertComplete: requery");
            }

            // Each completed write through this handler starts a fresh query to reload the list.
            reQuery();
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            if (Log.IS_LOG) {
                Log.i(TAG, "onUpdateComplete: requery");
            }
            reQuery();
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            if (Log.IS_LOG) {
                Log.i(TAG, "on\tDeleteComplete: requery");
            }

            reQuery();
        }

    }

    protected class CustomProgressListener implements ProgressListener {

		@Override
		public void onProgress(int persent) {
            if (Log.IS_LOG) {
                Log.i("CustomProgressListener", "onProgress persent=" + persent);
            }
    		// Progress is applied only while a visible screen and its dialog exist. Calls that
    		// arrive after onPause find mProgressDialog null and do nothing.
    		if (_activity != null && !_activity.isFinishing() && mProgressDialog != null) {
				mProgressDialog.setProgress(persent);
    		}
		}

		@Override
		public void onFinish(final int errorCode, final String msg) {
            if (Log.IS_LOG) {
                Log.i("CustomProgressListener", "onFinish errorCode=" + errorCode + " msg=" + msg);
            }
    		// The screen shown last clears _activity in onDestroy, so a late finish callback with no
    		// screen left does nothing.
    		if (_activity == null) {
    			if (Log.IS_LOG) {
    			    Log.i("CustomProgressListener", "activity NULL.");
    			}
    		} else { 
    			if (mProgressDialog != null) {
    				mProgressDialog.dismiss();
    			}
    			
    			// The list is reloaded whatever the outcome, before the result dialog is queued on
    			// the UI thread.
    			reQuery();
    			
    			runOnUiThread(new Runnable() {
    				
    				@Override
    				public void run() {
        				// The progress shown by onResume for a running export is a managed dialog.
        				removeDialog(DlgStatic.DLG_SHOW_PROGRESS);
        				// 1: export succeeded, 2: export failed
        				if (errorCode == 1) {
        					showMessageDialog(DlgStatic.DLG_EXPORT_FINISHED_OK, R.string.info_title, R.string.export_sucess_msg);
        				} else if (errorCode == 2) {
        					// The failure dialog shows the message text supplied by the service
        					// rather than a fixed resource.
        					AlertDialogFragment.newInstance(DlgStatic.DLG_EXPORT_FINISHED_ERROR, R.string.info_title, msg,
        							R.string.btn_close, 0).show(getSupportFragmentManager(), "alertdialog");
        				}
    				}
    			});
    		}
		}

    }

}
