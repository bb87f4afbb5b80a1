/*
 * Edits subscription records through DbHandler: a spinner lists every subscription, five text
 * fields edit the chosen one, and buttons add, delete or save it. initialization binds the views,
 * then initSubscriptions loads the list from the database into the spinner adapter and calls
 * initSelectedData, which turns _subscription_id into a spinner position and fills the fields.
 * _subscription_id and _currentSubscription are shared state: saveData writes the fields back
 * under _subscription_id, so it must run before that id changes. Creating or deleting a
 * subscription reloads the whole list through initSubscriptions.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class EditSubscriptionMessage extends BaseActivity implements AdapterView.OnItemSelectedListener {
	
	private static final String TAG = "EditSubscriptionMsgStatus"; //$NON-NLS-1$
	
	
	private Spinner _subscriptions;
	private EditText subscriptionNameEdit;
	private EditText subscriptionOfferEdit;
	private EditText subscriptionKeywordEdit;
	private EditText unsubscriptionKeywordEdit;
	private EditText subscribeOfferReplayEdit;
    private ImageView addButton;
	private ImageView deleteButton;
	private Button saveBtn;
	private Button exportBtn;
	private Button sendMsgBtn;
	private ImageView subscriptionOfferTooltip;
	private ImageView subscritionKeywordsTooltip;
	private ImageView unsubscritionKeywordsTooltip;
	private ImageView subscritionOfferReplayTooltip;
	private ImageView addSubscritionTooltip;
	private ImageView editSubscribersList;
		



	/**
	 * Backs the spinner and is rebuilt on every initSubscriptions call; getPosition maps
	 * subscription ids to its positions.
	 */
	private ArrayAdapter<SubscriptionData> _subscriptionDataAdapter;
	/**
	 * Subscription whose values the fields show; while it is null, saveData writes nothing.
	 */
	private SubscriptionData _currentSubscription;
	
	private DbHandler _dbHelper;


	/**
	 * Id of the selected subscription, or -1 when none is chosen; it comes from the intent extra
	 * and is changed by selection, creation and deletion.
	 */
	private int _subscription_id;

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onItemSelected position="+position+" id="+id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}	
		
		// Saves the fields of the subscription being left while _subscription_id still holds its
		// id; if the id were changed first, the old text would be written into the newly selected
		// subscription.
		saveData(false);
		
		SubscriptionData newSelected = _subscriptionDataAdapter.getItem(position);
		
		// setSelection in getCurrentSubscription also fires this listener; in that case the id
		// already matches, so the fields are not reloaded a second time.
		if(_subscription_id != newSelected.getId())
		{
			_subscription_id = newSelected.getId();
		 	initSelectedData();
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		//we are not interested
		
	}

	
	
	@Override
	protected void initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) {
            Log.i(TAG, "initialization");   //$NON-NLS-1$
        }
        
        _dbHelper = DbHandler.getInstance(_context);
        mHandler = new Handler();
        
       

        setContentView(R.layout.edit_subscription);
        
        initToolBar(R.string.subscriptions_title, R.drawable.ic_home_white, false);
        
        // Defaults to -1 when the extra is missing; getCurrentSubscription then picks the only
        // subscription if exactly one exists.
        _subscription_id = getIntent().getIntExtra("subscription_id", -1);  
        
        
        //data fields
        _subscriptions = (Spinner) findViewById(R.id.subscriptions);
        subscriptionNameEdit = (EditText) findViewById(R.id.subscription_name);
        subscriptionOfferEdit = (EditText) findViewById(R.id.subscription_offer);
        subscriptionKeywordEdit = (EditText) findViewById(R.id.subscribe_keywords);
        unsubscriptionKeywordEdit = (EditText) findViewById(R.id.unsubscribe_keywords);
        subscribeOfferReplayEdit = (EditText) findViewById(R.id.subscribe_offer_replay);
        
        //tooltip buttons
        subscriptionOfferTooltip = (ImageView) findViewById(R.id.subscription_offer_tooltip);
        subscritionKeywordsTooltip = (ImageView) findViewById(R.id.subscrition_keywords_tooltip);
        unsubscritionKeywordsTooltip = (ImageView) findViewById(R.id.unsubscrition_keywords_tooltip);
        subscritionOfferReplayTooltip = (ImageView) findViewById(R.id.subscription_offer_replay_tooltip);
        addSubscritionTooltip = (ImageView) findViewById(R.id.add_subscrition_tooltip);
        
        editSubscribersList = (ImageView) findViewById(R.id.subscribers_edit);
        
        //action buttons
        addButton = (ImageView) findViewById(R.id.add_subscription);
        deleteButton = (ImageView) findViewById(R.id.delete_subscriptinon); 
        saveBtn = (Button) findViewById(R.id.btn_save);
        exportBtn = (Button) findViewById(R.id.btn_export);        
        sendMsgBtn = (Button) findViewById(R.id.btn_send_msg);
        
        
        
        // Must follow the findViewById calls, since loading the list enables, clears or fills
        // those views.
        initSubscriptions();
        
       
        initButtonListeners();
        
        
        
        
        //no subscription yet: ask to create one

        if(_subscription_id < 0 && _subscriptionDataAdapter.isEmpty()){ 
        	// First-run case: no id was passed and the database has no subscriptions.
        	showAddSubscriptionDialog();	
        }
        	
        
	}

	
	
	private void initSubscriptions() {
		if (Log.IS_LOG) {
			Log.i(TAG, "initSubscriptions _status_id "+_subscription_id);   //$NON-NLS-1$ 
		}
		
		// A null or empty result disables and clears the fields and the save, export and send
		// buttons.
		ArrayList<SubscriptionData> subscriptions = _dbHelper.getSubscriptionsTbl().getSubscriptions();
		
		if (subscriptions == null || subscriptions.isEmpty()) {
       	 	setEditEnabled(false);
		} else {
			setEditEnabled(true);
		}
		
		_subscriptionDataAdapter = new ArrayAdapter<SubscriptionData>(this, android.R.layout.simple_spinner_item, subscriptions);
		
		_subscriptionDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		_subscriptions.setAdapter(_subscriptionDataAdapter);
		
		
		// Runs after the new adapter is attached, because the position lookup reads that adapter.
		initSelectedData();

       
	}



	private void initSelectedData() {
		if (Log.IS_LOG) {
			Log.i(TAG, "initSelectedData");   //$NON-NLS-1$
		}
		SubscriptionData currentSubscription = _currentSubscription =  getCurrentSubscription();
		if (Log.IS_LOG) {
			Log.i(TAG, "--initSelectedData currentSubscription : "+(currentSubscription == null? "null" : currentSubscription.descString()));    //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Setting the listener again replaces the earlier one; it is attached only after the
		// adapter exists.
		_subscriptions.setOnItemSelectedListener(this);
		
		// With no resolved subscription the fields keep their current text; they are cleared only
		// when setEditEnabled(false) runs on an empty list.
		if (_currentSubscription != null) {
			subscriptionNameEdit.setText(_currentSubscription.getName());
			subscriptionOfferEdit.setText(_currentSubscription.getSubscribeOffer());
    		subscriptionKeywordEdit.setText(_currentSubscription.getSubscribeKeywords());
    		unsubscriptionKeywordEdit.setText(_currentSubscription.getUnsubscribeKeywords());
    		subscribeOfferReplayEdit.setText(_currentSubscription.getSubscribeReplay());
    		
    		initSubscribersCount();
		}
	}



	private void initSubscribersCount() {
	}



	/**
	 * Resolves _subscription_id to an adapter item and moves the spinner to it. Example: id -1 and
	 * a single item with id 7, so the id becomes 7, position 0 is selected and that item is
	 * returned. With id -1 and two items, or an id not in the list, it returns null and leaves the
	 * id as it is.
	 */
	private SubscriptionData getCurrentSubscription() {
		SubscriptionData currentSubscription = null;
		
		if (_subscription_id < 0 && _subscriptionDataAdapter.getCount() == 1) {
			//use only subscription available
			SubscriptionData subscription = _subscriptionDataAdapter.getItem(0);
			_subscription_id = subscription.getId();
		}
		
		if (_subscription_id >= 0) {
			int position = getPosition(_subscription_id);
			
			if (position >=0) {
				_subscriptions.setSelection(position);
				
				currentSubscription = _subscriptionDataAdapter.getItem(position);
			} 
		} 
		
		return currentSubscription;
	}
	
	/**
	 * Linear search that returns the first index whose id matches, or -1. Example: ids [3, 7, 9]
	 * and status_id 7 give 1.
	 */
	private int getPosition(int status_id) {

		int position = -1;
		for (int i = 0; i < _subscriptionDataAdapter.getCount(); i++) {
			SubscriptionData subscription = _subscriptionDataAdapter.getItem(i);
			if (subscription.getId() == status_id) {
				position = i;
				break;
			}
		}

		return position;
	}
	
	
	/**
	 * Disabling clears the text first; enabling leaves the text alone so initSelectedData can fill
	 * it. The add button and tooltips stay active, so a first subscription can still be created.
	 */
	private void setEditEnabled(boolean enable) {
		if (Log.IS_LOG) {
			Log.i(TAG, "-- setEditEnabled enable="+enable);   //$NON-NLS-1$
		}
		
		if (enable == false) {
			subscriptionNameEdit.setText("");
			subscriptionOfferEdit.setText("");
			subscriptionKeywordEdit.setText("");
			unsubscriptionKeywordEdit.setText("");
			subscribeOfferReplayEdit.setText("");
		}
		

		subscriptionNameEdit.setEnabled(enable);
		subscriptionOfferEdit.setEnabled(enable);
		subscriptionKeywordEdit.setEnabled(enable);
		unsubscriptionKeywordEdit.setEnabled(enable);
		subscribeOfferReplayEdit.setEnabled(enable);
		saveBtn.setEnabled(enable);
		exportBtn.setEnabled(enable);
		sendMsgBtn.setEnabled(enable);	
	}
	
	private void initButtonListeners() {
		if (Log.IS_LOG) {
			Log.i(TAG, "initButtonListeners"); //$NON-NLS-1$
		} 
		editSubscribersList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (Log.IS_LOG) {
					Log.i(TAG, "editSubscribersList.onClick"); //$NON-NLS-1$
				}
				Intent intent = new Intent(_context, SubscribersListActivity.class);
				// Passes the current id, which is -1 when no subscription is selected.
				intent.putExtra("subscription_id", _subscription_id);
				_context.startActivity(intent);
			}
		});  
		
		//for add / delete
		
		
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (Log.IS_LOG) {
					Log.i(TAG, "addButton.onClick"); //$NON-NLS-1$
				}
				showAddSubscriptionDialog();
			}
        });
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (Log.IS_LOG) {
					Log.i(TAG, "deleteButton.onClick"); //$NON-NLS-1$
				}
				// A subscription must resolve before the dialog opens; the dialog resolves it
				// again itself.
				SubscriptionData currentSubscription = getCurrentSubscription();
				if(currentSubscription != null && currentSubscription.getId() != -1)
				{
                    showDeleteSubscriptionDialog();
				} 
				
			}
        });
		
		
		subscriptionOfferTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        showTooltip(subscriptionOfferTooltip, R.string.opt_in_tooltip_desc);
			}

			
		});
		subscritionKeywordsTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        showTooltip(subscritionKeywordsTooltip, R.string.opt_in_subscribe_keyword_desc);
			}
		});
		unsubscritionKeywordsTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        showTooltip(unsubscritionKeywordsTooltip, R.string.opt_in_unsubscribe_keyword_desc);
			}
		});
		subscritionOfferReplayTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        showTooltip(subscritionOfferReplayTooltip, R.string.opt_in_reply_tooltip_desc);
			}
		});
		addSubscritionTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        showTooltip(addSubscritionTooltip, R.string.add_subscribers_tooltip_desc);
			}
		});
		
		//for save / Export / Send Message


		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "saveBtn.onClick"); //$NON-NLS-1$
				}
				// refresh=true forces a reload so the spinner shows the saved values even when the
				// name is unchanged.
				saveData(true);
				showMessageDialogWithBtn(DlgStatic.DLG_SAVED, R.string.settings_changes_saved, R.string.btn_ok);
				
			}
		});
		
		exportBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "exportBtn.onClick"); //$NON-NLS-1$
				}
			}
		});
		sendMsgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "sendMsgBtn.onClick"); //$NON-NLS-1$
				}
			}
		});
		
		
	}
	
	
	private void showDeleteSubscriptionDialog() {
		final SubscriptionData current = getCurrentSubscription();
		
		
		if(current != null)
		{
			AlertDialog.Builder deleteAlert;
			
			deleteAlert = new AlertDialog.Builder(this);        
			deleteAlert.setTitle(R.string.delete_title);
			String message = this.getString( R.string.delete_subscription_message);
			// Literal text replacement of "%s" with the name, not String.format.
			message = message.replace("%s", current.getName());
			deleteAlert.setMessage(message);        
			deleteAlert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// current was captured when the dialog was built, so the deleted row is the
					// one named in the message.
					_dbHelper.getSubscriptionsTbl().deleteSubscription(current.getId());
					
					// With the id reset, the reload either adopts the only remaining subscription
					// or shows none and disables editing.
					_subscription_id = -1;
					
					initSubscriptions();
				}
			}); 
			deleteAlert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
                    // ignore
				}
			}); 
			deleteAlert.create().show();
		}
	}
	
	
	private void showAddSubscriptionDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Reuses the add_status layout and gives it a subscription-name hint; it is inflated with
        // no parent because the dialog hosts it.
        View dialoglayout = layoutInflater.inflate(R.layout.add_status, null);
        
        final EditText input = (EditText) dialoglayout.findViewById(R.id.new_status_name);
        input.setHint(R.string.subscription_name);
         
       
        
        AlertDialog.Builder promptsDialog;
        
        promptsDialog = new AlertDialog.Builder(this);
        promptsDialog.setTitle(R.string.add_subscriptions_title);
        promptsDialog.setView(dialoglayout);
		
		promptsDialog.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String subscription_name = input.getText().toString();
				
				if (Log.IS_LOG) {
					Log.i(TAG, "Enter new status: "+subscription_name); //$NON-NLS-1$
				}
				
				// The positive button dismisses the prompt, so an empty or duplicate name ends
				// with a message and the prompt is not shown again.
				if(TextUtils.isEmpty(subscription_name))
				{
					showMessageDialogWithBtn(DlgStatic.DLG_EMPTY_NAME, R.string.create_subscription_empty_name, R.string.btn_ok);
				}
				else if(existSubscriptionName(subscription_name))
				{
					// The name must match exactly, case included, and it is checked against the
					// database rows rather than the adapter.
					showMessageDialogWithBtn(DlgStatic.DLG_DUPLICATE_SUBSCR_NAME, R.string.create_subscription_duplicate_name, R.string.btn_cancel);
				} 
				else
				{
					// The subscription being left is saved first, as when another one is selected.
					// The returned id becomes the selection, so the reload below shows the new
					// subscription.
					saveData(false);
					// The id returned on creation becomes the selection before the reload.
					_subscription_id = _dbHelper.getSubscriptionsTbl().createNewSubscription(subscription_name);
					initSubscriptions();
				}
			}
		}); 
		
		promptsDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Leaves the screen only when no subscription exists, so the first-run prompt
				// cannot leave an empty editor. Back or an outside tap goes to the cancel listener
				// below, which only dismisses.
				closeEmptySubscriptionScreen();
				
				dialog.dismiss();

			}
		});  
		promptsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (Log.IS_LOG) {
					Log.i(TAG, "onCancel dialog"); //$NON-NLS-1$
				}
				dialog.dismiss();
				
				
			}
		});
		AlertDialog alertD = promptsDialog.create();
		alertD.show();
	}
	
	


	

	/**
	 * Queries the table on every call and stops at the first exact match.
	 */
	private boolean existSubscriptionName(String name) {
		for (SubscriptionData subscription : _dbHelper.getSubscriptionsTbl().getSubscriptions()) {
			if (name.equals(subscription.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finishes the activity only when the spinner list is empty; otherwise it does nothing.
	 */
	protected void closeEmptySubscriptionScreen() {
		if(_subscriptionDataAdapter.isEmpty())
		{
			finish();
		}
		
	}



	/**
	 * Writes all five fields under _subscription_id whenever a subscription is loaded. Example:
	 * the name "Promo" edited to "Promo2" with refresh=false still reloads the list; an unchanged
	 * name does not.
	 */
	private void saveData(boolean refresh) {
		if (Log.IS_LOG) {
			Log.i(TAG, "saveData refresh="+refresh); //$NON-NLS-1$
		}
		if (_currentSubscription != null) {
			
			
			String subscriptionName = subscriptionNameEdit.getText().toString();
			String subscriptionOffer = subscriptionOfferEdit.getText().toString();
    		String subscriptionKeyword = subscriptionKeywordEdit.getText().toString();
    		String unsubscriptionKeyword = unsubscriptionKeywordEdit.getText().toString();
    		String subscribeOfferReplay = subscribeOfferReplayEdit.getText().toString();
    		      
			
    		_dbHelper.getSubscriptionsTbl().updateSubscription( _subscription_id, subscriptionName, subscriptionOffer,
    				subscriptionKeyword, unsubscriptionKeyword, subscribeOfferReplay);
		
		
			// _currentSubscription still holds the name from the last load, so any difference
			// means the spinner label is out of date.
			if (refresh || !subscriptionName.equals(_currentSubscription.getName())) {
				initSubscriptions();
			}
		}	
	}

}
