/*
 * Edits one stored status at a time (its name, its reply message with inline attachments and tags,
 * its keywords and its subscription opt-in flags), picked from a spinner of the statuses whose
 * type the subclass returns from getType(). initialization finds the views and shows or hides
 * sections by feature flags and type. It then loads the statuses and fills the form from the
 * selected one through initStatuses and initSelectedData. Edits live in the widgets until saveData
 * reads them into a SaveAsyncTask, which rewrites the message row, splits the editor text into
 * attachment rows in saveMessageStringAndAttachments, updates the status row and reloads the
 * spinner. Saving runs on the save button, on a spinner change, on back and on cancel; the last
 * two also finish the screen once the task ends. Child screens for contact lists, attachments and
 * subscriptions report back through onActivityResult by request code.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.data.TagHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.GeneralSubscriptionTbl;
import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.CustomSpannableStringBuilder;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Subclasses supply getType() and hasAddSignature(). A subclass whose hasAddSignature() returns
 * true must assign _addSignaruteCB in initAddSignatureCB, because saveData,
 * initSubscriptionOptions and the signature dialog all dereference it whenever that method returns
 * true.
 */
public abstract class EditStatus extends BaseActivity implements OnItemSelectedListener {
	private static final String TAG = "EditStatus";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. EDIT_EMERGENCY_LIST,
	 * EDIT_PERSONALIZED_LIST and EDIT_BLOCK_LIST have no case of their own there, so they reach
	 * the default branch, which reloads the statuses and all list counters.
	 */
	private static final int EDIT_EMERGENCY_LIST = 2;
	private static final int EDIT_PERSONALIZED_LIST = 3;
	private static final int EDIT_BLOCK_LIST = 4;
	private static final int ADD_ATTACHMENT_REQUEST_CODE = 5;
	private static final int SHOW_EDIT_LISTS_DIALOD = 6;
	private static final int EDIT_SENDER_LIST = 7;
	private static final int ADD_SUBSCR_REQUEST_CODE = 8;

	/**
	 * Matched in onRequestPermissionsResult to resume the attachment flow after the storage
	 * permission prompt.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
	
	public static final int IMAGE_COMPRESSION_QUALITY = 95;
	

	private DbHandler _dbHelper;
	/**
	 * Id of the status being edited, or -1 when none is chosen. It comes from the "status_id"
	 * extra. It is replaced when exactly one status exists (getCurrentStatus), when a status is
	 * created, or when the spinner moves, and it is reset to -1 after a delete.
	 */
	private int _status_id;

	protected CheckBox _addSignaruteCB;
	protected CheckBox _sendOptInCB;
	protected CheckBox _addLegalTextToOptInCB;
	protected CheckBox _addPrivPolicyToOptInCB;
	protected CheckBox _addOptOutMsgCB;
	
	protected View _keywordRespSubscription;
	protected View _senderSubscription;

	private Spinner _statuses;
	private ImageView _add_button;
	private ImageView _delete_button;
	private EditText _set_name;
	private EditText _assign_msg;
	private Button _save_button;
	private Button _cancel_button;
	private Button _set_time_button;
	private Button _send_test_button;
	private View _sender_list_data;
	private ImageView _sender_tooltip;
	private ImageView _sender_edit;
	private TextView _sender_count;
	private ImageView _add_attachment_button;
	private ImageView _add_tag_button;
	private View _responder_list_data;
	private ImageView _emergency_tooltip;
	private ImageView _personalized_tooltip;
	private ImageView _block_tooltip;
	private TextView _personilized_count;
	private TextView _block_count;
	private TextView _emergency_count;
	private View _emergency;
	private View _personalized;
	private View _block;

	/**
	 * Adapter item for _status_id, or null. The warning dialogs and the subscription spinner write
	 * flags straight into it, while saveData takes the checkbox states from the widgets and only
	 * the subscription id from this object.
	 */
	private Status _currentStatus;
	private ArrayAdapter<Status> _statusDataAdapter;
	private ArrayAdapter<SubscriptionData> _subscriptionsDataAdapter;

	/**
	 * Mirrors the persisted "apn_clarification" setting. Once it is true,
	 * showMmsClarificationDialog returns false and addAttachmentProcess moves on to the APN check
	 * instead of showing the clarification again.
	 */
	private boolean shownMmsClarification = false;
	/**
	 * Progress dialog shared with SaveAsyncTask. Each task's constructor assigns a new one here;
	 * onPostExecute or onDestroy dismisses it.
	 */
	private ProgressDialog dialog;
	/**
	 * General subscription texts, loaded only when the subscription feature is on and reloaded in
	 * onResume. The checkbox listeners look up entries of types 4, 5 and 7 in it.
	 */
	private ArrayList<GeneralSubscriptionData> generalSubscrDataList;
	private Spinner _subscription_offers;
	private TextView _subscription_offer_text;

	private EditText _keywords;
	private ImageView _keyword_tooltip;

	private View _keywordsView;
	

	
	protected Handler mHandler;
	
	/**
	 * True from initialization until the first onPause. onResume skips its re-checks on the first
	 * resume, so they only run when the user comes back from another screen.
	 */
	private boolean isFirstCreateProcess;
	
	/**
	 * Self-reference that onDestroy clears. SaveAsyncTask.onPostExecute checks it, so a task that
	 * finishes after destruction neither dismisses the dialog through a dead activity nor finishes
	 * it again.
	 */
	protected EditStatus _activity;

	@Override
	protected void initialization(Bundle savedInstanceState) {
		// Order matters here: every view must be found before initData, which writes into them,
		// and initSubscriptionsOffers must build its adapter before setSelectedSubscription looks
		// items up in it.
		if (Log.IS_LOG) Log.i(TAG, "initialization");
		_activity = this;
		_dbHelper = DbHandler.getInstance(_context);
		mHandler = new Handler();
		isFirstCreateProcess = true;
		setContentView(R.layout.edit_status);
		
        initToolBar(R.string.edit_status, R.drawable.ic_home_white, false);
		
		Intent intent = getIntent();
		// "open_add" forces the add-status dialog. A missing "status_id" leaves -1, meaning no
		// status was requested.
		boolean openAddDialog = intent.getBooleanExtra("open_add", false);
		_status_id = intent.getIntExtra("status_id", -1);

		_statuses = (Spinner) findViewById(R.id.statuses);
		_add_button = (ImageView) findViewById(R.id.add_status);
		_delete_button = (ImageView) findViewById(R.id.delete_status);
		_set_name = (EditText) findViewById(R.id.set_name);
		_assign_msg = (EditText) findViewById(R.id.assign_msg);
		_save_button = (Button) findViewById(R.id.btn_save);
		_cancel_button = (Button) findViewById(R.id.btn_cancel);
		_set_time_button = (Button) findViewById(R.id.btn_set_time);
		_send_test_button = (Button) findViewById(R.id.btn_send_test);

		_sender_list_data = (View) findViewById(R.id.sender_list_data);
		_sender_tooltip = (ImageView) findViewById(R.id.sender_tooltip);
		_sender_edit = (ImageView) findViewById(R.id.sender_edit);
		_sender_count = (TextView) findViewById(R.id.sender_count);
		_add_attachment_button = (ImageView) findViewById(R.id.add_attachment);
		_add_tag_button = (ImageView) findViewById(R.id.add_tag);
		_responder_list_data = (View) findViewById(R.id.responder_list_data);
		_emergency = (View) findViewById(R.id.emergency);
		_personalized = (View) findViewById(R.id.personalized);
		_block = (View) findViewById(R.id.block);
		_emergency_tooltip = (ImageView) findViewById(R.id.emergency_tooltip);
		_personalized_tooltip = (ImageView) findViewById(R.id.personalized_tooltip);
		_block_tooltip = (ImageView) findViewById(R.id.block_tooltip);
		_emergency_count = (TextView) findViewById(R.id.emergency_count);
		_personilized_count = (TextView) findViewById(R.id.personilized_count);
		_block_count = (TextView) findViewById(R.id.block_count);
		_cancel_button = (Button) findViewById(R.id.btn_cancel);
		_keywordsView = (View) findViewById(R.id.keywords_layout);
		_keyword_tooltip = (ImageView) findViewById(R.id.keyword_tooltip);

		_keywords = (EditText) findViewById(R.id.keywords);
		_subscription_offers = (Spinner) findViewById(R.id.subscription_offers);
		_subscription_offer_text = (TextView) findViewById(R.id.subscription_offers_text);
		_keywordRespSubscription = (View) findViewById(R.id.keyword_resp_subscription);
		_senderSubscription = findViewById(R.id.sender_subscription);

		_sendOptInCB = (CheckBox) findViewById(R.id.send_opt_in_cb);

		_addLegalTextToOptInCB = (CheckBox) findViewById(R.id.add_legal_text_to_opt_in_cb);

		_addPrivPolicyToOptInCB = (CheckBox) findViewById(R.id.add_priv_policy_to_opt_in_cb);

		_addOptOutMsgCB = (CheckBox) findViewById(R.id.add_opt_out_msg_cb);
		
		// The signature checkbox has to exist before initData, because initSubscriptionOptions
		// sets its state and listener.
		if (hasAddSignature()) {
			initAddSignatureCB();
		}
			
		if (getType() == 1) {
			if ((UiConst.getHasKeywords(_context))
					&& (getType() == 3)) {
			} else {
				_keywordsView.setVisibility(View.GONE);
			}
		}

		// Picks the optional sections by feature flag and screen type. Without the subscription
		// feature, every type except 3 hides keywords and both subscription panels. Type 2 shows
		// only the sender subscription panel, and type 1 hides all three. Type 3 always shows
		// keywords, and shows the keyword-response subscription panel only with the feature on.
		// Example: a type-3 screen without the feature skips the first branch and lands in the
		// last one, showing keywords but hiding the panel.
		if ( (! UiConst.getHasSubscription(_context)) && (getType() != 3)) {
			_keywordsView.setVisibility(View.GONE);
			_senderSubscription.setVisibility(View.GONE);
			_keywordRespSubscription.setVisibility(View.GONE);

		} else if (getType() == 2) {
			_keywordsView.setVisibility(View.GONE);
			_senderSubscription.setVisibility(View.VISIBLE);
			_keywordRespSubscription.setVisibility(View.GONE);

		} else if (getType() == 1) {
			_keywordsView.setVisibility(View.GONE);
			_senderSubscription.setVisibility(View.GONE);
			_keywordRespSubscription.setVisibility(View.GONE);

		} else if (getType() == 3) {
			_keywordsView.setVisibility(View.VISIBLE);
			_senderSubscription.setVisibility(View.GONE);
			if (UiConst.getHasSubscription(_context)) {
				_keywordRespSubscription.setVisibility(View.VISIBLE);
			} else {
				_keywordRespSubscription.setVisibility(View.GONE);
			}
		}

		
		
		if (UiConst.getHasTags(_context)) {
			_add_tag_button.setVisibility(View.VISIBLE);
		} else {
			_add_tag_button.setVisibility(View.GONE);
		}

		if (UiConst.getHasMms(_context)) {
			_add_attachment_button.setVisibility(View.VISIBLE);
			// After the clarification has been shown once, each later opening checks the MMS APN;
			// checkMmsApn itself warns at most once in total.
			shownMmsClarification = mSettings.getBooleanFromSettings("apn_clarification", false);
			if (shownMmsClarification) {
				checkMmsApn();
			}
		} else {
			if (_add_attachment_button != null) {
				_add_attachment_button.setVisibility(View.GONE);
			}
		}

		if (!UiConst.getCanAddDeleteStatuses(_context)) {
			View add_delete_view = (View) findViewById(R.id.add_delete_view);
			if (add_delete_view != null) {
				add_delete_view.setVisibility(View.GONE);
			}
		}

		initData();
		initTooltip();
		initButtonListeners();
		initSubscriptionsOffers();
		setSelectedSubscription();

		// Opens the add dialog on request, or when there is nothing to edit: no id chosen and no
		// status of this type stored. A single stored status has already been auto-selected by
		// getCurrentStatus, so it does not trigger this.
		if (openAddDialog || (_status_id < 0 && _statusDataAdapter.isEmpty())) {
			showAddStatusDialog();
		}
		
		if (UiConst.getHasSubscription(_context)) {
			// Passing -1 to getSubscriptions loads the full general list. It is only read later,
			// from listeners and onResume.
			GeneralSubscriptionTbl gst = DbHandler.getInstance(_context).getGeneralSubscriptionTbl();
			generalSubscrDataList = gst.getSubscriptions(-1);
		}
	}
	
	/**
	 * Hook for subclasses with a signature option. The base leaves _addSignaruteCB null.
	 */
	protected void initAddSignatureCB() {
		//stub
	}

	/**
	 * Returns true only when the clarification dialog was shown by this call. The flag is saved
	 * before showing, so the dialog appears once across launches. Its OK button calls
	 * addAttachmentProcess again, which then gets false here and carries on to the APN check.
	 */
	private boolean showMmsClarificationDialog() {
		boolean shown = true;
		if (UiConst.getHasMms(_context) && !shownMmsClarification) {
			mSettings.saveInSettings("apn_clarification", true, true);
			shownMmsClarification = true;
			openMmsClarificationDialog();
		} else {
			shown = false;
		}
		return shown;
	}

	/**
	 * The missing-APN warning is shown at most once ever, guarded by the persisted
	 * "apn_warning_shown" flag. An APN that is null or reports isEmpty() counts as missing.
	 */
	private void checkMmsApn() {
		APNHelper apnHelper = APNHelper.getInstance(_context);
		APNHelper.Apn apn = apnHelper.getMmsApnFromSettings();
		if (apn == null || apn.isEmpty()) {
			final boolean apnWarningShown = mSettings.getBooleanFromSettings("apn_warning_shown", false);
			if (!apnWarningShown) {
				if (Log.IS_LOG)
					Log.i(TAG, "No Apn config. Show warning.");
				showNoApnDialog();
				mSettings.saveInSettings("apn_warning_shown", true, true);
			}
		}
	}

	@Override
	protected void onPause() {
		// Ends the first-create phase, so that the next onResume runs its re-checks.
		isFirstCreateProcess = false;
		super.onPause();
	}

	@Override
    public void onBackPressed() {
		// saveData returns false only when no status is selected; then there is no task to finish
		// the screen, so it is finished here.
		boolean saved = saveData(true, true);
		
		if (!saved) {
			finish();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (Log.IS_LOG) Log.i(TAG, "onResume");
		// Re-checks run after returning from subscription screens. Opt-in is cleared when no
		// subscription offers exist. The general texts are reloaded, and the legal-text or
		// privacy-policy flags are dropped when their text is still missing. Example: the user
		// ticks the privacy policy, accepts the warning, leaves Subscription without a link, and
		// here the box is unticked again.
		if (!isFirstCreateProcess && UiConst.getHasSubscription(_context) && _currentStatus != null) {
			if ( _currentStatus.isSendOptIn() && _subscriptionsDataAdapter.isEmpty() ) {
				_sendOptInCB.setChecked(false);
				_currentStatus.setSendOptIn(false);
				_subscription_offers.setVisibility(View.GONE);			
				_subscription_offer_text.setVisibility(View.GONE);
			}
			
			if (UiConst.getHasSubscription(_context)) {
				GeneralSubscriptionTbl gst = DbHandler.getInstance(_context).getGeneralSubscriptionTbl();
				generalSubscrDataList = gst.getSubscriptions(-1);
			}
			
			if (_currentStatus.isAddLegalText()) {
				// Type 4 is the same entry the legal-text checkbox listener looks up, and the type
				// its warning dialog passes as "open_type".
				String legalText = GeneralSubscriptionData.getMessageByType(generalSubscrDataList, 4);
				if (TextUtils.isEmpty(legalText)) {
					_currentStatus.setAddLegalText(false);
					_addLegalTextToOptInCB.setChecked(false);
				}
			}
			
			if (_currentStatus.isAddProvacyPolicy()) {
				// The privacy policy needs both parts of entry type 7: the message and the keyword
				// slot, which the code treats as the link.
				String provacyPolicyMsg = GeneralSubscriptionData.getMessageByType(generalSubscrDataList, 7);
				String provacyPolicyLink = GeneralSubscriptionData.getKeywordByType(generalSubscrDataList, 7);
				if (TextUtils.isEmpty(provacyPolicyMsg) || TextUtils.isEmpty(provacyPolicyLink)) {
					_currentStatus.setAddProvacyPolicy(false);
					_addPrivPolicyToOptInCB.setChecked(false);
				}
			}
		}
		
		// Posted 300 ms later rather than run inline, so the keyboard is closed after onResume has
		// returned.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				closeKeyboard(_set_name.getWindowToken());
			}
		}, 300);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (UiConst.getHasMms(_context) && !shownMmsClarification) {
			APNHelper apnHelper = APNHelper.getInstance(_context);
			APNHelper.Apn apn = apnHelper.getMmsApnFromSettings();
			if (apn == null || apn.isEmpty()) {
				String[] mcc_mnc = apnHelper.getOperatorIdentifyerProperties();
				if (mcc_mnc != null) {
					sendTrackEvent("warning_action", "apn_info", "apn_not_found"
							+ "mcc=" + mcc_mnc[0] + " mnc=" + mcc_mnc[1]);
				}
			}
		}
	}

	/**
	 * Reads every form value on the UI thread and hands it to a background SaveAsyncTask. With
	 * refresh, a progress dialog is shown and the spinner is reloaded afterwards; with
	 * closeAfterFinish, the activity finishes when the task ends. Returns true when a task was
	 * started and false when no status is selected, in which case nothing is saved.
	 */
	private boolean saveData(boolean refresh, boolean closeAfterFinish) {
		if (Log.IS_LOG) Log.i(TAG, "saveData refresh=" + refresh + " closeAfterFinish=" + closeAfterFinish);
		if (_currentStatus != null) {
			int statusId = _currentStatus.getId();
			int msg_id = _currentStatus.getMsgId();
			String statusName = _set_name.getText().toString();
			String message = _assign_msg.getText().toString();
			SpannableStringBuilder spannableText = new CustomSpannableStringBuilder(_assign_msg.getEditableText());
			String keywords = _keywords.getText().toString();
			
			// The subscription id comes from _currentStatus, which
			// SubscriptionItemSelectedListener keeps in step with the offers spinner, not from the
			// spinner itself.
			int subscrId = _currentStatus.getSubscrId();
			boolean sendOptInCB = _sendOptInCB.isChecked();
			boolean addLegalTextToOptInCB = _addLegalTextToOptInCB.isChecked();
			boolean addPrivPolicyToOptInCB = _addPrivPolicyToOptInCB.isChecked();
			boolean addOptOutMsgCB = _addOptOutMsgCB.isChecked();
			// Screens without a signature option always store false for it.
			boolean addSignatureCB = (hasAddSignature()) ? _addSignaruteCB.isChecked() : false;
			
			new EditStatus.SaveAsyncTask(_context, refresh, statusId, msg_id, statusName, message, spannableText, keywords, subscrId, 
					sendOptInCB, addLegalTextToOptInCB, addPrivPolicyToOptInCB, addOptOutMsgCB, addSignatureCB, closeAfterFinish).execute();
			
			return true;
		}
		return false;
	}

	/**
	 * Stores the editor text as an ordered list of attachment rows: every run of text between
	 * spans becomes a type-4 text file, and every span becomes a row of its own type. Example with
	 * "Hi X there" and a span on X at 3..4: "Hi " is saved as text piece 0, then the X span is
	 * saved, and then " there" becomes text piece 1. With no spans it returns the plain text; with
	 * spans the returned string stays empty. It is synchronized on the activity, so saves
	 * overlapping in the background do not interleave.
	 */
	private synchronized String saveMessageStringAndAttachments(int msgId, final SpannableStringBuilder spannableText,
			AttachmentImageSpan[] spans) {
		if (Log.IS_LOG)
			Log.i(TAG, "getMessageStringAndSaveAttachments spannableText=" + spannableText.toString() + " spans count="
					+ spans.length);
		StringBuilder message = new StringBuilder();
		if (spans.length == 0) {
			message.append(_assign_msg.getText().toString());
		} else {
			if (Log.IS_LOG)
				Log.i(TAG, "Save attachments for message " + msgId);
			int curIndex = 0;
			int textNum = 0;
			ArrayList<String> attFileNames = new ArrayList<String>();
			// getSpans gives the spans in the order they were inserted; they are walked in text order.
			Arrays.sort(spans, new Comparator<AttachmentImageSpan>() {
				@Override
				public int compare(AttachmentImageSpan a, AttachmentImageSpan b) {
					return spannableText.getSpanStart(a) - spannableText.getSpanStart(b);
				}
			});
			for (AttachmentImageSpan ais : spans) {
				if (Log.IS_LOG)
					Log.i(TAG, "next span " + ais);
				// getSpans can leave null slots; they are skipped.
				if (ais == null) {
					continue;
				}
				int spanStart = spannableText.getSpanStart(ais);
				int spanEnd = spannableText.getSpanEnd(ais);

				// Text is only written when there is a gap before the span, so adjacent spans
				// produce no empty files and textNum counts only the pieces actually written.
				if (spanStart > curIndex) {
					String textStr = spannableText.subSequence(curIndex, spanStart).toString();
					if (Log.IS_LOG)
						Log.i(TAG, "span " + textNum + " text : " + textStr);

					String name = FileUtils.createTextAttachmentFileName(msgId, textNum);
					String pathFile = FileUtils.createFile(FileUtils.getApplicationFolder("attachments", -1), name, textStr);
					_dbHelper.getAttachmentsTbl().addNewAttachment(msgId, 4, name, pathFile);
					attFileNames.add(name);
					textNum++;

				}

				// The next text piece starts right after this span's placeholder character.
				curIndex = spanEnd;

				String attImagePath = ais.getAttachmentUri().toString();
				_dbHelper.getAttachmentsTbl().addNewAttachment(msgId, ais.getAttachmentType(),
						ais.getAttachmentFileName(),
						attImagePath);
				// For span rows, the kept name is the file name taken from the URI, while the
				// stored row carries the span's own file name.
				attFileNames.add(FileUtils.getFileName(ais.getAttachmentUri()));
			}

			// The tail after the last span becomes one more text piece; a trailing placeholder
			// leaves nothing to add.
			if (curIndex < spannableText.length()) {
				String textStr = spannableText.subSequence(curIndex, spannableText.length()).toString();

				String name = FileUtils.createTextAttachmentFileName(msgId, textNum);
				String pathFile = FileUtils.createFile(FileUtils.getApplicationFolder("attachments", -1), name, textStr);
				_dbHelper.getAttachmentsTbl().addNewAttachment(msgId, 4, name, pathFile);
				attFileNames.add(name);
			}
			
			// Removes files for msgId whose names were not written or referenced in this pass.
			FileUtils.deleteUnusedAttachments(msgId, attFileNames);
			if (Log.IS_LOG) Log.i(TAG, "getMessageStringAndSaveAttachments return message: " + message.toString());
		}

		return message.toString();
	}

	private void initData() {
		if (Log.IS_LOG) Log.i(TAG, "initData ");
		initStatuses();
		initListsCounters();
	}

	/**
	 * Counts list types 1 and 2 plus the block list for _status_id. It runs again after every
	 * spinner change and after list screens return.
	 */
	protected void initListsCounters() {
		if (Log.IS_LOG) Log.i(TAG, "initListsCounters");
		initListCounters(1, _emergency_count);
		initListCounters(2, _personilized_count);
		initBlockCounter();
	}

	private void initBlockCounter() {
		int count = _dbHelper.getBlockListTbl().getCount(_status_id);
		if (Log.IS_LOG) Log.i(TAG, "initBlockCounter");
		_block_count.setText(String.valueOf(count));
	}

	private void initListCounters(int list_type, TextView textView) {
		if (Log.IS_LOG) Log.i(TAG, "initListCounters " + list_type);
		int count = _dbHelper.getContactListsTbl().getContactsCount(_status_id, list_type);
		textView.setText(String.valueOf(count));
	}

	/**
	 * Screen type. Values 1 to 4 select the scheduling screen in the set-time button, and the
	 * value is the type given to statuses created from this screen.
	 */
	abstract protected int getType();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Log.IS_LOG)
			Log.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

		if ((resultCode == Activity.RESULT_OK) || (requestCode != ADD_ATTACHMENT_REQUEST_CODE)) {
			switch (requestCode) {
			case ADD_ATTACHMENT_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The chooser reports the attachment type in "ExtraType"; 0 means it was
					// absent, which getAttachmentImageSpanByType turns into an error.
					int contentType = data.getIntExtra("ExtraType", 0);
					Uri resultUri = data.getData();
					String fileName = FileUtils.getMediaFileNameFor(_context, resultUri);
					addAttachment(contentType, fileName, resultUri);
				} else {
					showErrorAttachmentSnackbar(R.string.toast_attachment_error);
				}
				break;
			case SHOW_EDIT_LISTS_DIALOD:
				if (Log.IS_LOG)
					Log.i(TAG, "Lists edited.");
				break;
			case EDIT_SENDER_LIST:
				// Re-resolving the status and redrawing by its type refreshes the sender count
				// through initListCounters(3, ...).
				_currentStatus = getCurrentStatus();
				if (_currentStatus != null) {
					showScreenByStatusType(_currentStatus.getType());
				}
				break;
			case ADD_SUBSCR_REQUEST_CODE:
				// After the user creates a subscription, the adapter is rebuilt and opt-in is
				// ticked only when at least one offer now exists.
				initSubscriptionsOffers();
				if (_subscriptionsDataAdapter.isEmpty()) {
					_sendOptInCB.setChecked(false);
				} else {
					_sendOptInCB.setChecked(true);
				}
				break;
			default:
				initData();
				break;
			}
		} else {
			if (Log.IS_LOG)
				Log.i(TAG, "No attachment return.");
		}
	}

	private void showErrorAttachmentSnackbar(int res) {
		// show error snackbar
		Snackbar.make(findViewById(android.R.id.content), res, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Refuses a null URI and refuses a screen with no status. It checks the size and count limits
	 * against the current editor content plus the new file, then copies the file into the app
	 * folder under the status message id. A type outside 1 to 3 yields no span and shows the error
	 * snackbar.
	 */
	private void addAttachment(int contentType, String fileName, Uri resultUri) {
		if (resultUri == null || _currentStatus == null) {
			showErrorAttachmentSnackbar(R.string.toast_attachment_error);
		} else {
			if (Log.IS_LOG)
				Log.i(TAG, "addAttachment type " + contentType + " uri " + resultUri.toString());
			// check max attachments:
			if (isAttachmentsSizeOrCountExceeded(contentType, resultUri)) {
				showMessageDialogWithBtn(DlgStatic.DLG_ATTACHMENT_MAX_REACHED,
						R.string.toast_attachment_max_count_reached, R.string.btn_cancel);
			} else {
				int msg_id = _currentStatus.getMsgId();
				// copy files to our attachments folder:
				int imageOrientation = FileUtils.getOrientation(this, resultUri);
				Uri finalUri = FileUtils.copyToAppFolder(this, msg_id, contentType, resultUri, imageOrientation);
				AttachmentImageSpan ais = getAttachmentImageSpanByType(contentType, fileName, finalUri, imageOrientation);
				if (ais == null) {
					showErrorAttachmentSnackbar(R.string.toast_attachment_error);
				} else {
					addAttachmentToUi(ais);
				}
			}
		}
	}

	/**
	 * Checks the size first and the count only when the size is within limits.
	 */
	private boolean isAttachmentsSizeOrCountExceeded(int newAttType, Uri newAttUri) {
		SpannableStringBuilder spannableText = new CustomSpannableStringBuilder(_assign_msg.getEditableText());
		AttachmentImageSpan[] spans = (AttachmentImageSpan[]) spannableText.getSpans(0, spannableText.length(),
				AttachmentImageSpan.class);

		boolean result = isAttachmentsSizeExceeded(spans, newAttType, newAttUri);
		if (!result) {
			result = isMessageAttachmentCountExceeded(spans);
		}
		return result;
	}

	/**
	 * Sums the current spans plus the new file and refuses only when the total is strictly greater
	 * than UiConst.MAX_MMS_SIZE.
	 */
	private boolean isAttachmentsSizeExceeded(AttachmentImageSpan[] spans, int newAttType, Uri newAttUri) {
		int totalSize = 0;
		for (AttachmentImageSpan ais : spans) {
			long size = getAttachmentSize(ais.getAttachmentType(), ais.getAttachmentUri());
			totalSize += size;
		}
		long newAttSize = getAttachmentSize(newAttType, newAttUri);
		totalSize += newAttSize;
		
		boolean result = totalSize > UiConst.MAX_MMS_SIZE;
		if (Log.IS_LOG)
			Log.i(TAG, "isAttachmentsSizeExceeded " + result + " totalSize:" + totalSize + " max size:" + UiConst.MAX_MMS_SIZE);
		return result;
	}

	/**
	 * Types 1 and 3 use getImageSizeForUri; type 2 uses the original image size, capped at
	 * UiConst.IMAGE_MAX_SIZE; type 4 uses the plain file size. Any other type counts as 0 bytes.
	 */
	private long getAttachmentSize(int type, Uri uri) {
		long size = 0;
		switch (type) {
		case 1:
		case 3:
			size = FileUtils.getImageSizeForUri(this, uri);
			break;
		case 2:
			size = FileUtils.getOriginalImageSize(this, uri);
			if (size > UiConst.IMAGE_MAX_SIZE) {
				return UiConst.IMAGE_MAX_SIZE;
			}
			break;
		case 4:
			size = FileUtils.getFileSizeForUri(uri);
		default:
			if (Log.IS_LOG)
				Log.i(TAG, "Cannot get size from unknown type");
			break;
		}

		if (Log.IS_LOG)
			Log.i(TAG, "AttachmentSize " + uri.getPath() + " is " + size);
		return size;
	}

	/**
	 * Uses >=, so when MAX_ATTACHMENTS_COUNT spans are already in the text the new attachment is
	 * refused. A null array counts as zero.
	 */
	private boolean isMessageAttachmentCountExceeded(AttachmentImageSpan[] spans) {
		int attachment_count = 0;
		boolean result;
		if (spans != null) {
			attachment_count = spans.length;
		}
		result = attachment_count >= UiConst.MAX_ATTACHMENTS_COUNT;
		if (Log.IS_LOG)
			Log.i(TAG, "attachment count : " + attachment_count + " is exceeded " + result);
		return result;
	}

	/**
	 * Types 1 and 3 get fixed icons, and type 2 gets a thumbnail built from the image. Any other
	 * type returns null, which callers must handle.
	 */
	private AttachmentImageSpan getAttachmentImageSpanByType(int type, String fileName, Uri uri, int imageOrientation) {
		AttachmentImageSpan ais = null;
		switch (type) {
		case 1:
			ais = createAttachmentImageSpan(R.drawable.attachments_video, 1, uri);
			break;
		case 2:
			ais = createAttachmentImageSpan(fileName, uri, imageOrientation);
			break;
		case 3:
			ais = createAttachmentImageSpan(R.drawable.attachments_audio, 3, uri);
			break;
		}
		return ais;
	}

	private AttachmentImageSpan createAttachmentImageSpan(int imageResId, int attachmentType, Uri attachmentUri) {
		AttachmentImageSpan attSpan = new AttachmentImageSpan(this, imageResId);
		attSpan.setAttachmentType(attachmentType);
		attSpan.setAttachmentUri(attachmentUri);
		return attSpan;
	}

	/**
	 * Falls back to the default image drawable when no thumbnail can be decoded.
	 * initSpannableMessage passes orientation -1 when rebuilding saved messages.
	 */
	private AttachmentImageSpan createAttachmentImageSpan(String fileName, Uri imageUri, int imageOrientation) {
		if (Log.IS_LOG)
			Log.i(TAG, "createAttachmentImageSpan imageUri: " + imageUri.toString());
		Bitmap thumb = FileUtils.getBitmapTumbFromUri(this, imageUri, imageOrientation);
		if (thumb == null) {
			if (Log.IS_LOG)
				Log.i(TAG, "create default attachment image span bitmap");
			thumb = BitmapFactory.decodeResource(getResources(), R.drawable.attachments_image);
		}
		AttachmentImageSpan attSpan = new AttachmentImageSpan(this, thumb);
		attSpan.setAttachmentType(2);
		attSpan.setAttachmentFileName(fileName);
		attSpan.setAttachmentUri(imageUri);
		return attSpan;
	}

	/**
	 * Inserts the chosen tag's text at the cursor, or at the end when there is no selection, then
	 * sets the text back and moves the cursor past the insert. Example: a 6-character insert at
	 * position 5 leaves the cursor at 11.
	 */
	private void insertTag(int tagIndex) {
		CharSequence text = null;
		if (_assign_msg != null) {
			text = _assign_msg.getText();
		}
		SpannableStringBuilder ssb = new CustomSpannableStringBuilder(text);
		int pos = Selection.getSelectionEnd(text);
		if (pos < 0) {
			pos = text.length();
		}
		String insertText = TagHandler.getInsertText(tagIndex);
		ssb.insert(pos, insertText);
		_assign_msg.setText(ssb);
		_assign_msg.invalidate();
		Selection.setSelection((Spannable) _assign_msg.getEditableText(), pos + insertText.length());
	}

	/**
	 * Places each attachment on a line of its own as a one-character placeholder carrying the
	 * span. The first attachment always goes to position 0; later ones go to the cursor, or to the
	 * end when there is no selection.
	 */
	private void addAttachmentToUi(AttachmentImageSpan attSpan) {
		if (Log.IS_LOG)
			Log.i(TAG, "--addAttachmentToUi");
		CharSequence text = null;
		if (_assign_msg != null) {
			text = _assign_msg.getText();
		}
		SpannableStringBuilder ssb = new CustomSpannableStringBuilder(text);
		AttachmentImageSpan[] spans = (AttachmentImageSpan[]) ssb.getSpans(0, ssb.length(),
				AttachmentImageSpan.class);

		int pos = 0;

		// insert at the cursor only when the message already has attachments
		if (!(spans == null || spans.length == 0)) {
			pos = Selection.getSelectionEnd(text);
		}

		if (pos < 0) {
			pos = text.length();
		}

		if (pos > 0 && ssb.charAt(pos - 1) != UiConst.NEW_LINE_CHAR) {
			ssb.insert(pos++, UiConst.NEW_LINE);
		}
		// The span covers pos to pos+1 and the newline goes in at pos+1, so UiConst.TAG_IMAGE has
		// to be exactly one character.
		ssb.insert(pos, UiConst.TAG_IMAGE);
		ssb.insert(pos + 1, UiConst.NEW_LINE);
		ssb.setSpan(attSpan, pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (Log.IS_LOG)
			Log.i(TAG, "--addAttachmentToUi _assign_msg setText " + ssb);
		_assign_msg.setText(ssb);
		_assign_msg.invalidate();
		Selection.setSelection((Spannable) _assign_msg.getEditableText(), pos + 1);
	}

	/**
	 * Reloads the spinner from the database and re-selects _status_id. It returns early when the
	 * activity is finishing, since onPostExecute can call it as the screen closes. With no
	 * statuses, editing is disabled and the fields are cleared.
	 */
	private void initStatuses() {
		if (Log.IS_LOG)
			Log.i(TAG, "initStatuses _status_id " + _status_id + " type=" + getType());

		if (isFinishing()) {
			return;
		}

		// Create an ArrayAdapter using the statuses list and a default spinner
		// layout
		ArrayList<Status> statusesList = _dbHelper.getStatusesTbl().getStatusData(getType());

		if (statusesList == null || statusesList.isEmpty()) {
			setEditEnabled(false);
		} else {
			setEditEnabled(true);
		}

		_statusDataAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item, statusesList);
		// Specify the layout to use when the list of choices appears
		_statusDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		_statuses.setAdapter(_statusDataAdapter);

		// set selected item
		initSelectedData();
	}

	/**
	 * Rebuilds the offers spinner only when the subscription feature is on; otherwise
	 * _subscriptionsDataAdapter stays null.
	 */
	private void initSubscriptionsOffers() {
		if (UiConst.getHasSubscription(_context)) {
			ArrayList<SubscriptionData> subscriptionList = _dbHelper.getSubscriptionsTbl().getSubscriptions();
			_subscriptionsDataAdapter = new ArrayAdapter<SubscriptionData>(_context, android.R.layout.simple_spinner_item,
					subscriptionList);

			_subscriptionsDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_subscription_offers.setAdapter(_subscriptionsDataAdapter);
			_subscription_offers.setOnItemSelectedListener(new SubscriptionItemSelectedListener());
		}
	}
	
	/**
	 * Selects the offer matching the status's stored subscription id. Ids of 0 or less, or no
	 * status at all, select position 0.
	 */
	private void setSelectedSubscription() {
		if (UiConst.getHasSubscription(_context)) {
			if (_currentStatus != null && _currentStatus.getSubscrId() > 0) {
				int selectedPosition = getSubscriptionPosition(_currentStatus.getSubscrId());
				_subscription_offers.setSelection(selectedPosition);
			} else {
				_subscription_offers.setSelection(0);
			}
		}
	}
	
	/**
	 * Copies the chosen offer's id into _currentStatus, where saveData reads it as subscrId.
	 */
	protected class SubscriptionItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			if (Log.IS_LOG) Log.i(TAG, "SubscriptionItemSelectedListener.onItemSelected position=" + position + " id=" + id);
			if (_currentStatus != null) {
				_currentStatus.setSubscrId(_subscriptionsDataAdapter.getItem(position).getId());
			}				
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//stub		
		}
	}
	
	/**
	 * Disabling also clears the name, message and keywords so no text from a previous status stays
	 * on screen. The keywords field itself is not disabled.
	 */
	private void setEditEnabled(boolean enabled) {
		if (Log.IS_LOG)
			Log.i(TAG, "-- setEditEnabled enable=" + enabled);
		if (!enabled) {
			_set_name.setText("");
			_assign_msg.setText("");
			_keywords.setText("");
		}
		_set_name.setEnabled(enabled);
		_assign_msg.setEnabled(enabled);
		_save_button.setEnabled(enabled);
	}

	/**
	 * Resolves the current status and loads it into the form: name, message, keywords and
	 * subscription options. A message of type 1 is plain text, and any other type is rebuilt from
	 * its attachment rows. Without a status, the layout follows the screen's own type.
	 */
	private void initSelectedData() {
		if (Log.IS_LOG)
			Log.i(TAG, "--initSelectedData");
		_currentStatus = getCurrentStatus();
		if (Log.IS_LOG)
			Log.i(TAG, "--initSelectedData _currentStatus : "
					+ ((_currentStatus == null) ? "null" : _currentStatus.descString()));
		// The listener is set each time. onItemSelected always saves first and reloads only when
		// the selected id differs from _status_id, so re-selecting the same status just saves it.
		_statuses.setOnItemSelectedListener(this);
		if (_currentStatus != null) {
			_set_name.setText(_currentStatus.getName());
			showScreenByStatusType(_currentStatus.getType());

			Message msg = _dbHelper.getMessagesTbl().getMessageById(_currentStatus.getMsgId());

			if (msg != null) {
				if (msg.getType() == 1) {
					_assign_msg.setText(msg.getMessageText());
				} else {
					initSpannableMessage(_currentStatus.getMsgId());
				}
			} else {
				if (Log.IS_LOG)
					Log.i(TAG, "--initSelectedData clear _assign_msg text");
				_assign_msg.setText("");
			}

			// In type-1 and type-3 screens, the keywords field is shown and filled only when the
			// status itself is of type 3.
			if ((getType() == 1)
					|| (getType() == 3)) {
				if (_currentStatus.getType() == 3) {
					_keywords.setText(_currentStatus.getKeyWords());
					_keywordsView.setVisibility(View.VISIBLE);
				} else {
					_keywords.setText("");
					_keywordsView.setVisibility(View.GONE);
				}
			}
			
			initSubscriptionOptions();
			
		} else {
			showScreenByStatusType(getType());
		}
	}

	/**
	 * Only reached with a non-null _currentStatus. It sets each checkbox from the status, shows
	 * the offers spinner only while opt-in is on, and attaches listeners that warn when a required
	 * general text is missing.
	 */
	private void initSubscriptionOptions() {
		if (UiConst.getHasSubscription(_context)) {
			_sendOptInCB.setChecked(_currentStatus.isSendOptIn());
			_addLegalTextToOptInCB.setChecked(_currentStatus.isAddLegalText());
			_addPrivPolicyToOptInCB.setChecked(_currentStatus.isAddProvacyPolicy());
			_addOptOutMsgCB.setChecked(_currentStatus.isAddOptOut());

			if (hasAddSignature()) {
				_addSignaruteCB.setChecked(_currentStatus.isAddSignature());
			}
			int visibility = _currentStatus.isSendOptIn() ? View.VISIBLE
					: View.GONE;
			_subscription_offers.setVisibility(visibility);			
			_subscription_offer_text.setVisibility(visibility);

			// Ticking opt-in with no offers opens the create-subscription warning. The offers
			// spinner is shown either way, and cancelling that warning unticks the box again.
			_sendOptInCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (_subscriptionsDataAdapter.isEmpty()) {
							showWarningNoSubscriptionsDialog();
						}
						_subscription_offers.setVisibility(View.VISIBLE);			
						_subscription_offer_text.setVisibility(View.VISIBLE);
					} else {
						_subscription_offers.setVisibility(View.GONE);			
						_subscription_offer_text.setVisibility(View.GONE);
					}

				}
			});

			_addLegalTextToOptInCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						String legalText = GeneralSubscriptionData.getMessageByType(generalSubscrDataList, 4);
						if (TextUtils.isEmpty(legalText)) {
							showWarningGeneralLegalTextDialog();
						}
					}
				}
			});

			// Both parts of general entry type 7 are required; missing either one shows the
			// warning.
			_addPrivPolicyToOptInCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						String provacyPolicyMsg = GeneralSubscriptionData.getMessageByType(generalSubscrDataList, 7);
						String provacyPolicyLink = GeneralSubscriptionData.getKeywordByType(generalSubscrDataList, 7);
						if (TextUtils.isEmpty(provacyPolicyMsg) || TextUtils.isEmpty(provacyPolicyLink)) {
							showWarningGeneralPpLinkDialog();
						}
					}
				}
			});
			
			if (hasAddSignature()) {
				
				_addSignaruteCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// The signature is general entry type 5, the same type the signature
							// warning passes as "open_type".
							String signature = GeneralSubscriptionData.getMessageByType(generalSubscrDataList, 5);
							if (TextUtils.isEmpty(signature)) {
								showWarningGeneralSignatureDialog();
							}
						}
					}
				});
			}
			

		}
	}

	/**
	 * Type 1 shows the responder lists, except on type-3 screens. Type 2 shows the sender list and
	 * refreshes its count from list type 3. Any other type hides both lists and, with MMS on, the
	 * attachment button too.
	 */
	private void showScreenByStatusType(int type) {
		if (type == 1) {
			if (getType() == 3) {
				_responder_list_data.setVisibility(View.GONE);
			} else {
				_responder_list_data.setVisibility(View.VISIBLE);
			}
			_sender_list_data.setVisibility(View.GONE);
			if (UiConst.getHasMms(_context)) {
				_add_attachment_button.setVisibility(View.VISIBLE);
			}
		} else if (type == 2) {
			_sender_list_data.setVisibility(View.VISIBLE);
			_responder_list_data.setVisibility(View.GONE);
			initListCounters(3, _sender_count);
			if (UiConst.getHasMms(_context)) {
				_add_attachment_button.setVisibility(View.VISIBLE);
			}
		} else {
			_sender_list_data.setVisibility(View.GONE);
			_responder_list_data.setVisibility(View.GONE);
			if (UiConst.getHasMms(_context)) {
				_add_attachment_button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every tooltip except the sender one is anchored to the rlc view. The keyword tooltip only
	 * gets a listener when the keywords feature is on.
	 */
	private void initTooltip() {
		_emergency_tooltip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_emergency_tooltip, R.string.emergency_desc, findViewById(R.id.rlc));
			}
		});

		_personalized_tooltip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTooltip(_personalized_tooltip, R.string.personalized_desc, findViewById(R.id.rlc));
			}
		});

		_block_tooltip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTooltip(_block_tooltip, R.string.blocklist_desc, findViewById(R.id.rlc));
			}
		});

		if (UiConst.getHasKeywords(_context)) {
			_keyword_tooltip.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showTooltip(_keyword_tooltip, R.string.keyword_desc, findViewById(R.id.rlc));
				}
			});
		}
	}

	/**
	 * Rebuilds the editor from stored attachment rows, in the order the table returns them;
	 * saveMessageStringAndAttachments writes these rows. Text rows are read back from their files
	 * and appended; every other row becomes a one-space placeholder carrying its span. Empty text
	 * files add nothing.
	 */
	private void initSpannableMessage(int msgId) {
		if (Log.IS_LOG)
			Log.i(TAG, "initSpannableMessage msgId=" + msgId);
		ArrayList<Attachment> atts = _dbHelper.getAttachmentsTbl().getAttachmentsByMessageId(msgId);

		SpannableStringBuilder ssb = new CustomSpannableStringBuilder();
		if (atts != null) {
			for (Attachment nextAtt : atts) {
				if (nextAtt.getType() == 4) {

					String text = FileUtils.fileToString(nextAtt.getUrl());
					if (Log.IS_LOG)
						Log.i(TAG, "append text =" + text);
					if (!TextUtils.isEmpty(text)) {
						ssb.append(text);
					}
				} else {
					if (Log.IS_LOG)
						Log.i(TAG, "append image attachment: " + nextAtt.toString());

					AttachmentImageSpan attSpan = getAttachmentImageSpanByType(nextAtt.getType(), nextAtt.getFileName(), Uri.parse(nextAtt.getUrl()), -1);
					int pos = ssb.length();
					ssb.insert(pos, " ");
					ssb.setSpan(attSpan, pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		_assign_msg.setText(ssb);
		if (Log.IS_LOG)
			Log.i(TAG, "initSpannableMessage assign spannable message text=" + _assign_msg.getText());
	}

	/**
	 * With no id chosen and exactly one status in the adapter, that status is chosen
	 * automatically. Example: _status_id -1 and a single item with id 7 set _status_id to 7 and
	 * select position 0. The spinner is moved as a side effect, and null is returned when the id
	 * is not in the adapter.
	 */
	private Status getCurrentStatus() {
		Status st = null;
		if ((_status_id < 0) && (_statusDataAdapter.getCount() == 1)) {
			_status_id = _statusDataAdapter.getItem(0).getId();
		}
		if (_status_id >= 0) {
			int position = getPosition(_status_id);
			if (position >= 0) {
				_statuses.setSelection(position);
				st = _statusDataAdapter.getItem(position);
			}
		}
		return st;
	}

	/**
	 * @category OnItemSelectedListener implementation
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if (Log.IS_LOG)
			Log.i(TAG, "EditStatus.onItemSelected " + position + " " + id);

		// Saves before switching. _status_id still holds the old id at this point, so the edits
		// are written to the status being left.
		saveData(false, false);
		Status newSelected = _statusDataAdapter.getItem(position);
		if (_status_id != newSelected.getId()) {
			_status_id = newSelected.getId();
			initSelectedData();
			initListsCounters();
			setSelectedSubscription();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// stub
	}

	/**
	 * Linear search of the spinner adapter by status id; returns -1 when the id is absent.
	 */
	private int getPosition(int status_id) {
		for (int i = 0; i < _statusDataAdapter.getCount(); i++) {
			Status status = _statusDataAdapter.getItem(i);
			if (status.getId() == status_id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same search over the subscription offers; returns -1 when the id is absent.
	 */
	private int getSubscriptionPosition(int subscr_id) {
		for (int i = 0; i < _subscriptionsDataAdapter.getCount(); i++) {
			SubscriptionData subData= _subscriptionsDataAdapter.getItem(i);
			if (subData.getId() == subscr_id) {
				return i;
			}
		}
		return -1;
	}
	
	private void initButtonListeners() {
		// The sender list reuses the contact-list screen with list type 3. Its result redraws the
		// sender section.
		_sender_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Log.IS_LOG)
					Log.i(TAG, "_sender_edit.onClick --> open EditContactList listType=3");
				Intent intent = new Intent(_context, PersonalizedContactList.class);
				intent.putExtra("status_id", _status_id);
				intent.putExtra("list_type", 3);
				startActivityForResult(intent, EDIT_SENDER_LIST);
			}
		});

		_sender_tooltip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTooltip(_sender_tooltip, R.string.sender_list_tooltip);
			}
		});

		_add_tag_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showChooseTagsDialog();
			}
		});

		_add_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddStatusDialog();
			}
		});

		// Deletion is refused while the table reports active or default profilers for the status;
		// otherwise the user is asked to confirm.
		_delete_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Log.IS_LOG)
					Log.i(TAG, "_delete_button.onClick");
				Status status = getCurrentStatus();
				if (status != null) {
					int statusId = status.getId();
					if (statusId != -1) {
						if ((_dbHelper.getProfilersTbl().hasActiveOrDefaultProfilersByStatus(_context, status.getId()))) {
							showDeleteCurrentStatusErrorDialog();
						} else {
							showDeleteStatusDialog();
						}
					}
				}
			}
		});

		_save_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves with refresh but keeps the screen open.
				saveData(true, false);
			}
		});

		_cancel_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns RESULT_OK with the current status id before saving. Cancel therefore
				// still saves, then closes once the task ends.
				Intent response = new Intent();
				response.putExtra("status_id", _status_id);
				setResult(RESULT_OK, response);
				
				boolean saved = saveData(true, true);
				if (!saved) {
					finish();
				}
			}
		});

		// The attachment button only reacts when the MMS feature is on.
		if (_add_attachment_button != null && UiConst.getHasMms(_context)) {
			_add_attachment_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addAttachmentProcess();
				}
			});
		}

		_emergency.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openEmergencyList();
			}
		});

		_personalized.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openPersonilizedList();
			}
		});

		_block.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openBlockList();
			}
		});

		
		// Opens the scheduling screen that matches the screen type, passing the status id, and
		// finishes this one without going through saveData. A type outside 1 to 4 does nothing.
		_set_time_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Class setStatusClass = null;
				int type = getType();
				switch (type) {
				case 1:
					setStatusClass = CallsAutoresponderApplication.getSetResponderStatusClass(_context);
					break;
				case 2:
					setStatusClass = CallsAutoresponderApplication.getSetSenderStatusClass(_context);
					break;
				case 3:
					setStatusClass = CallsAutoresponderApplication.getSetKeywordResponderStatusClass(_context);
					break;
				case 4:
					setStatusClass = CallsAutoresponderApplication.getSetSubscriptionMessageClass(_context);
					break;
				}
				
				if (setStatusClass != null) {
					Intent intent = new Intent(_context, setStatusClass);
					intent.putExtra("status_id", _status_id);
					_activity.startActivity(intent);
					finish();
				}
			}
		});

		if (_send_test_button != null) {
			_send_test_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showSendMeTestDialog();
				}
			});
		}
	}

	private void openPersonilizedList() {
		Intent intent = new Intent(_context, PersonalizedContactList.class);
		intent.putExtra("status_id", _status_id);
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
		intent.putExtra("list_type", 1);
		startActivityForResult(intent, EDIT_EMERGENCY_LIST);
	}

	private void openAddAttachmentDialog() {
		Intent intent = new Intent(_context, AttachmentsChooser.class);
		startActivityForResult(intent, ADD_ATTACHMENT_REQUEST_CODE);
	}

	private void openEditStatusListsDialog() {
		Intent intent = new Intent(_context, ReplayStatusListsEditor.class);
		intent.putExtra("status_id", _status_id);
		startActivityForResult(intent, SHOW_EDIT_LISTS_DIALOD);
	}

	/**
	 * Its OK button reopens the number dialog, so the user is asked again until they enter a
	 * number or leave the dialog.
	 */
	private void showEmptySendMeTestNumber() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.error);
		alert.setMessage(R.string.empty_test_number_error);
		alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showSendMeTestDialog();
			}
		});
		alert.create().show();
	}

	/**
	 * Accepts digits only. An empty entry leads to the error dialog, and any other entry sends the
	 * test for _status_id and closes.
	 */
	private void showSendMeTestDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.send_test_title);
		alert.setMessage(R.string.enter_test_number_title);

		// Set an EditText view to get user input
		final EditText input = new EditText(_context);
		input.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		input.setHint(R.string.enter_test_number_default_text);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);
		alert.setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if (TextUtils.isEmpty(value)) {
					showEmptySendMeTestNumber();
                } else {
                	sendTest(value);
	                dialog.dismiss();
                }
			}
		});
		alert.create().show();
	}

	private void sendTest(String phoneNumber) {
		if (Log.IS_LOG)
			Log.i(TAG, "sendTest");
		StatusHandler.sentTest(_context, _status_id, phoneNumber);
	}

	/**
	 * OK marks the signature flag on the status and opens Subscription at entry type 5 so the text
	 * can be entered. Cancel unticks the checkbox.
	 */
	private void showWarningGeneralSignatureDialog() {
		if (Log.IS_LOG)
			Log.i(TAG, "createWarningGeneralSignatureDialog");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.warning);
		alert.setMessage(R.string.missing_signature_dlg_text);
		alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_currentStatus.setAddSignature(true);
				Intent intent = new Intent(_context, Subscription.class);
				intent.putExtra("open_type", 5);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_addSignaruteCB.setChecked(false);
				dialog.dismiss();
			}
		});

		alert.create().show();
	}
	/**
	 * OK keeps the privacy-policy flag and opens Subscription at entry type 7. onResume drops the
	 * flag again if the message or link is still empty.
	 */
	private void showWarningGeneralPpLinkDialog() {
		if (Log.IS_LOG)
			Log.i(TAG, "showWarningGeneralPpLinkDialog");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.warning);
		alert.setMessage(R.string.missing_pp_msg_or_link_dlg_text);
		alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_currentStatus.setAddProvacyPolicy(true);
				Intent intent = new Intent(_context, Subscription.class);
				intent.putExtra("open_type", 7);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_addPrivPolicyToOptInCB.setChecked(false);
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

	/**
	 * OK keeps the legal-text flag and opens Subscription at entry type 4. onResume drops the flag
	 * again if the text is still empty.
	 */
	private void showWarningGeneralLegalTextDialog() {
		if (Log.IS_LOG)
			Log.i(TAG, "createWarningGeneralSubscriptionDialog");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.warning);
		alert.setMessage(R.string.missing_legal_text_dlg_text);
		alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_currentStatus.setAddLegalText(true);
				Intent intent = new Intent(_context, Subscription.class);
				intent.putExtra("open_type", 4);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_addLegalTextToOptInCB.setChecked(false);
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

	/**
	 * Opened for a result, so that ADD_SUBSCR_REQUEST_CODE in onActivityResult rebuilds the offers
	 * and re-ticks opt-in if one was created.
	 */
	private void showWarningNoSubscriptionsDialog() {
		if (Log.IS_LOG)
			Log.i(TAG, "showWarningNoSubscriptionsDialog");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.warning);
		alert.setMessage(R.string.missing_subscriptions_dlg_text);
		alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_currentStatus.setSendOptIn(true);
				Intent addSubcrIntent = new Intent(_context, EditSubscriptionMessage.class);
				startActivityForResult(addSubcrIntent, ADD_SUBSCR_REQUEST_CODE);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_sendOptInCB.setChecked(false);
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

	private void showChooseTagsDialog() {
		if (Log.IS_LOG)
			Log.i(TAG, "showChooseTagsDialog");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.choose_tag_title);
		// The clicked row index is used as the tag index, so getTagsDesc and getInsertText must
		// list tags in the same order.
		alert.setItems(TagHandler.getTagsDesc(_context), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				insertTag(which);
			}
		});
		alert.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	private void openMmsClarificationDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(R.string.mms_first_clarification);

		// shownMmsClarification is already true at this point, so the repeated
		// addAttachmentProcess call goes on to the APN and permission checks.
		alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				addAttachmentProcess();
				dialog.dismiss();
			}
		});

		alert.create().show();
	}

	private void showNoDataEnabledDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(R.string.no_data_enabled);

		// Sends the user to the system wireless settings to turn mobile data on.
		alert.setPositiveButton(R.string.btn_set_data, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	private void showNoApnDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(R.string.apn_config_miss);

		// Opens the app's Settings screen with "open_view" 5.
		alert.setPositiveButton(R.string.btn_apn_config, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent showApnSettings = new Intent(_context, Settings.class);
				showApnSettings.putExtra("open_view", 5);
				startActivity(showApnSettings);
			}
		});

		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		
		alert.create().show();
	}

	/**
	 * An empty name or a name the table reports as existing shows a message dialog, and no status
	 * is created. On success, a status of this screen's type is created and its id becomes
	 * _status_id before initData reloads and selects it. Cancel and back both call
	 * closeEmptyEditStatusScreen.
	 */
	private void showAddStatusDialog() {
		LayoutInflater addStatusInflater = this.getLayoutInflater();
		final View dialoglayout = addStatusInflater.inflate(R.layout.add_status, null);


		final EditText input = (EditText) dialoglayout.findViewById(R.id.new_status_name);
		input.setHint(R.string.status_name);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.add_status_title);
		alert.setView(dialoglayout);

		alert.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				int cteate_status_type = getType();
				if (Log.IS_LOG)
					Log.i(TAG, "Enter new status: " + value);

				if (TextUtils.isEmpty(value)) {
					showMessageDialogWithBtn(DlgStatic.DLG_EMPTY_STATUS_NAME, R.string.edit_status_no_empty_name, R.string.btn_ok);
				} else if (_dbHelper.getStatusesTbl().existStatusName(value)) {
					showMessageDialogWithBtn(DlgStatic.DLG_DUPLICATE_NAME, R.string.edit_status_duplicate_name, R.string.btn_cancel);
				} else {
					_status_id = (int) _dbHelper.getStatusesTbl().createNewStatus(value, cteate_status_type);
					initData();
				}
			}
		});
		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeEmptyEditStatusScreen();
			}
		});
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (Log.IS_LOG) {
					Log.i(TAG, "onCancel dialog");
				}
				closeEmptyEditStatusScreen();
			}
		});
		alert.create().show();
	}
	
	/**
	 * Closes the screen only when there is still nothing to edit, so dismissing the add dialog
	 * does not leave an empty editor open.
	 */
	private void closeEmptyEditStatusScreen() {
		if (_status_id < 0 && _statusDataAdapter.isEmpty()) {
			EditStatus.this.finish();
		}
	}

	private void showDeleteCurrentStatusErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.delete_active_status);
        alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.create().show();
    }

	/**
	 * Deletes the status row and its profilers, then resets the id to -1. initData then
	 * auto-selects the remaining status if exactly one is left, and the profile screen is told to
	 * refresh.
	 */
	private void showDeleteStatusDialog() {
		Status status = getCurrentStatus();
		if (status != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.delete_title);
			String message = getString(R.string.delete_status_message);
			message = message.replace("%s", status.getName());
			alert.setMessage(message);

			alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					_dbHelper.getStatusesTbl().deleteStatus(_status_id);
					_dbHelper.getProfilersTbl().deleteProfilersByStatus(_status_id);
					_status_id = -1;
					initData();
					SetProfile.refreshScreen();
				}
			});
			alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alert.create().show();
		}
	}

	/**
	 * Runs the steps in order: mobile data must be on, the one-time clarification is shown, an MMS
	 * APN must be configured, and the storage permission must be granted. Only then does the
	 * chooser open. Each failing step shows its own dialog or prompt and stops.
	 */
	private void addAttachmentProcess() {
		if (!Utils.isMobileDataEnabled(_context)) {
			showNoDataEnabledDialog();
		} else if (!showMmsClarificationDialog()) {
			APNHelper apnHelper = APNHelper.getInstance(_context);
			APNHelper.Apn apn = apnHelper.getMmsApnFromSettings();
			if (apn == null || apn.isEmpty()) {
				showNoApnDialog();
			} else {
				if (ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(mActivity,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
				} else {
					openAddAttachmentDialog();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Log.IS_LOG)
			Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);

		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
				// An empty grantResults array counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openAddAttachmentDialog();
				} else {
					Snackbar.make(findViewById(android.R.id.content), R.string.external_storage_denied, Snackbar.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		if (Log.IS_LOG) {
			Log.i(TAG, "onDestroy");
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		_statusDataAdapter = null;
		_subscriptionsDataAdapter = null;
		generalSubscrDataList = null;
		_activity = null;

		super.onDestroy();
	}

	protected abstract boolean hasAddSignature();

	/**
	 * Inner task that reads the outer activity's fields and helpers. Its constructor captures the
	 * form values on the UI thread, doInBackground writes the message, attachments and status to
	 * the database, and onPostExecute updates the UI and optionally closes the screen.
	 */
	class SaveAsyncTask extends AsyncTask<Void, Void, Boolean> {
		public static final int TYPE_NO_DIALOG = 1;
		public static final int TYPE_DLG_SAVED = 2;
		public static final int TYPE_DLG_SEND_ME_TEST = 3;
		private String dialogMessage;
		private int _status_id;
		private int _msg_id;
		private String _statusName;
		private String _message;
		private SpannableStringBuilder _spannableText;
		private String _keywords;
		private boolean _refresh;
		private int _subscrId;
		private boolean _sendOptInCB;
		private boolean _addLegalTextToOptInCB;
		private boolean _addPrivPolicyToOptInCB;
		private boolean _addOptOutMsgCB;
		private boolean _addSignature;
		private boolean _closeAfterFinish;

		public SaveAsyncTask(Context context, boolean refresh, int status_id, int msg_id, String statusName, String message, SpannableStringBuilder spannableText,
				String keywords, int subscrId, boolean sendOptInCB, boolean addLegalTextToOptInCB, boolean addPrivPolicyToOptInCB,
				boolean addOptOutMsgCB, boolean addSignature, boolean closeAfterFinished) {
			if (Log.IS_LOG)
				Log.i(TAG, "SaveAsyncTask id=" + status_id + " keywords=" + keywords);
			_refresh = refresh;
			_status_id = status_id;
			_msg_id = msg_id;
			_statusName = statusName;
			_message = message;
			_spannableText = spannableText;
			_keywords = keywords;
			_subscrId = subscrId;
			_sendOptInCB = sendOptInCB;
			_addLegalTextToOptInCB = addLegalTextToOptInCB;
			_addPrivPolicyToOptInCB = addPrivPolicyToOptInCB;
			_addOptOutMsgCB = addOptOutMsgCB;
			_addSignature = addSignature;
			// Creates a new progress dialog and stores it in the activity's shared dialog field,
			// where onPostExecute and onDestroy find it.
			dialog = new ProgressDialog(context);
			dialogMessage = context.getResources().getString(R.string.wait);
			_closeAfterFinish = closeAfterFinished;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog, which cannot be cancelled, is shown only for refreshing saves;
			// saves triggered by a spinner change run silently.
			if (_refresh) {
				dialog.setMessage(dialogMessage);
				dialog.setCancelable(false);
				dialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (Log.IS_LOG)
				Log.i(TAG, "SaveAsyncTask.doInBackground message=" + _message + " keywords=" + _keywords);
			// A non-empty message replaces all attachment rows and then rebuilds them. An empty
			// message deletes its message row and leaves the status with message id -1.
			if (!TextUtils.isEmpty(_message)) {
				_dbHelper.getAttachmentsTbl().deleteAllAttachmentsByMessageId(_msg_id);
				
				// The task holds the editor text until it has run. Without it, the task returns
				// false without updating the message or the status.
				if (_spannableText == null) return false;
				
				SpannableStringBuilder spannableText = _spannableText;
				
				if (Log.IS_LOG)
					Log.i(TAG, "spannableText=" + spannableText.toString() + " length " + spannableText.length());
				AttachmentImageSpan[] spans = spannableText.getSpans(0, spannableText.length(),
						AttachmentImageSpan.class);
				// The message is type 2 when the text holds at least one attachment span, and type
				// 1 for plain text; initSelectedData uses this type to choose how to reload it.
				int msgType;
				if (spans != null && spans.length > 0) {
					msgType = 2;
				} else {
					msgType = 1;
				}

				// A status without a message row gets one inserted, and the new row id becomes
				// _msg_id so the attachment rows point at it.
				if (_msg_id <= 0) {
					_msg_id = (int) _dbHelper.getMessagesTbl().insertMessage(msgType, _message, _status_id);
				} else if (_msg_id > 0) {
					_dbHelper.getMessagesTbl().updateMessage(_msg_id, msgType, _message);
				}
				// The returned string replaces _message, but only _msg_id is passed on to
				// updateStatus.
				_message = saveMessageStringAndAttachments(_msg_id, spannableText, spans);
			} else {
				_dbHelper.getMessagesTbl().deleteMessage(_msg_id);
				_msg_id = -1;
			}

			// Writes every captured field to the status row, then has StatusHandler refresh the
			// current profile for that status.
			_dbHelper.getStatusesTbl().updateStatus(_status_id, _statusName, _msg_id, _keywords, _subscrId, _sendOptInCB,
					_addLegalTextToOptInCB, _addPrivPolicyToOptInCB, _addSignature, _addOptOutMsgCB);
			StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (isCancelled()) {
				return;
			}

			// Reloads the spinner when a refresh was asked for, or when the name changed so that
			// its label is current.
			if (_refresh || !_statusName.equals(_currentStatus.getName())) {
				initStatuses();
			}

			if (dialog != null && dialog.isShowing()) {
				// Dismisses only while the activity is alive and not finishing.
				if (!(_activity == null || _activity.isFinishing())) {
					dialog.dismiss();
				}
			}
			
			if (_closeAfterFinish) {
				if (_activity != null) {
					_activity.finish();	
				}
			}
			
		}
	}
	
	
	
	
}
