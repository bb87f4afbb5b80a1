/*
 * Edits seven auto-reply subscription texts: opt-out message, opt-out reply, opt-in, legal text,
 * signature, help reply and privacy notice. Each sits in a collapsible section and is stored as a
 * GeneralSubscriptionData row whose type code, 1 to 7, picks the section. initialization finds the
 * views, wires the listeners, fills the fields from the database and, when the launching intent
 * carries OPEN_TYPE, expands that section. The same type code ties fields together across
 * initSubscription, openLayoutType and save, so renumbering a section means changing all three.
 * Save writes all seven rows at once and closes; restore writes only the legal row, straight away.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.ui.ExpandListener;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class Subscription extends BaseActivity{

	/**
	 * Intent extra key holding a section type code from 1 to 7; the section with that code is
	 * expanded when the screen opens.
	 */
	public static final String OPEN_TYPE = "open_type";
	private static final String TAG = "Subscription";
	private Button				saveBtn;
	private Button				cancelBtn;
	private Button				restoreBtn;
	private Button				validateBtn;

	private ImageView			expandOptOut;
	private ImageView			expandOptOutReplay;
	private ImageView			expandOptIn;
	private ImageView			expandLegal;
	private ImageView			expandSignature;
	private ImageView			expandHelpReplay;
	private ImageView 			expandPrivacy;
	private View				optOutView;
	private View				optOutReplayView;
	private View				optInView;
	private View				legalView;
	private View				signatureView;
	private View				helpReplyView;
	private View				privacyView;
	private TextView			optOutTitle;
	private TextView			optOutReplayTitle;
	private TextView			optInTitle;
	private TextView			legalTitle;
	private TextView			signatureTitle;
	private TextView			helpReplyTitle;
	private TextView			privacyTitle;
	
	private EditText			optOutMsg;
	private EditText			optOutReplMsg;
	private EditText			optOutReplKeywords;
	private EditText			optInMsg;
	private EditText			optInKeywords;
	private ImageView			optOutTooltip;
	private ImageView			optOutReplTooltip;
	private ImageView			optInTooltip;
	private EditText			legalMsg;
	private EditText			signatureMsg;
	private EditText			helpReplyMsg;
	private EditText			helpReplyKeywords;
	private ImageView			legalTooltip;
	private ImageView			signatureTooltip;
	private ImageView			helpReplyTooltip;
	private ImageView			privacyTooltip;
	private EditText			privacyLink;
	private EditText			privacyMsg;

	/**
	 * Created in initListeners, one per section; each is attached to both the arrow image and the
	 * title of its section, so a tap on either toggles the same listener. openLayoutType reuses
	 * them to expand a section from code.
	 */
	ExpandListener optOutExpandListener;
	ExpandListener optOutReplExpandListener;
	ExpandListener optInExpandListener;
	ExpandListener legalExpandListener;
	ExpandListener signatureExpandListener;
	ExpandListener helpReplayListener;
	ExpandListener privacyExpandListener;

	/**
	 * Singleton handle from DbHandler.getInstance; its general subscription table is the only
	 * store this screen reads and writes.
	 */
	DbHandler dbHandler;
	
	@Override
	protected void initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initialization Subscription");
		}
		 dbHandler  = DbHandler.getInstance(this);
		 Intent intent = getIntent();
		 // A missing OPEN_TYPE extra yields -1, which fails the openType > -1 test below and skips
		 // openLayoutType.
		 int openType  = intent.getIntExtra(OPEN_TYPE, -1);

		 setContentView(R.layout.general_subscription);
		 initToolBar(R.string.menu_subscription, R.drawable.ic_home_white, false);

		 // Every view must be looked up before initListeners runs, since that method calls
		 // setOnClickListener on these references and builds the ExpandListeners from them.
		 optOutMsg = (EditText)findViewById(R.id.opt_out_msg);
		 optOutReplMsg = (EditText)findViewById(R.id.opt_out_replay_msg);
		 optOutReplKeywords = (EditText)findViewById(R.id.opt_out_replay_keywords);
		 optInMsg = (EditText)findViewById(R.id.opt_in_msg);
		 optInKeywords = (EditText)findViewById(R.id.opt_in_keywords);
		 optOutTooltip = (ImageView)findViewById(R.id.opt_out_tooltip);
		 optOutReplTooltip = (ImageView)findViewById(R.id.opt_out_replay_tooltip);
		 optInTooltip = (ImageView)findViewById(R.id.opt_in_tooltip);
		 legalTooltip = (ImageView)findViewById(R.id.legal_tooltip);
		 signatureTooltip = (ImageView)findViewById(R.id.signature_tooltip);
		 helpReplyTooltip = (ImageView)findViewById(R.id.help_replay_tooltip);
		 privacyTooltip = (ImageView)findViewById(R.id.privacy_tooltip);
		 legalMsg = (EditText)findViewById(R.id.legal_msg);
		 signatureMsg = (EditText)findViewById(R.id.signature_msg);
		 helpReplyMsg = (EditText)findViewById(R.id.help_replay_msg);
		 helpReplyKeywords = (EditText)findViewById(R.id.help_replay_keywords);
		 privacyMsg = (EditText)findViewById(R.id.privacy_msg);
		 privacyLink = (EditText)findViewById(R.id.privacy_link);

		 optOutTitle = (TextView)findViewById(R.id.opt_out_title);
		 optOutReplayTitle = (TextView)findViewById(R.id.opt_out_replay_title);
		 optInTitle = (TextView)findViewById(R.id.opt_in_title);
		 legalTitle = (TextView)findViewById(R.id.legal_title);
		 signatureTitle = (TextView)findViewById(R.id.signature_title);
		 helpReplyTitle = (TextView)findViewById(R.id.help_replay_title);
		 privacyTitle = (TextView)findViewById(R.id.privacy_title);

		 expandOptOut = (ImageView)findViewById(R.id.expand_opt_out_settings);
		 expandOptOutReplay= (ImageView)findViewById(R.id.expand_opt_out_replay_settings);
		 expandOptIn = (ImageView)findViewById(R.id.expand_opt_in_settings);
		 expandLegal = (ImageView)findViewById(R.id.expand_legal_settings);
		 expandSignature = (ImageView)findViewById(R.id.expand_signature_settings);
		 expandHelpReplay = (ImageView)findViewById(R.id.expand_help_replay_settings);
		 expandPrivacy = (ImageView)findViewById(R.id.expand_privacy_settings);
		 optOutView = findViewById(R.id.opt_out_settings);
		 optOutReplayView = findViewById(R.id.opt_out_replay_settings);
		 optInView = findViewById(R.id.opt_in_settings);
		 legalView = findViewById(R.id.legal_settings);
		 signatureView = findViewById(R.id.signature_settings);
		 helpReplyView = findViewById(R.id.help_replay_settings);
		 privacyView = findViewById(R.id.privacy_settings);

		 saveBtn = (Button)findViewById(R.id.btn_save);
		 cancelBtn = (Button)findViewById(R.id.btn_cancel);
		 restoreBtn = (Button)findViewById(R.id.btn_restore);
		 validateBtn = (Button)findViewById(R.id.btn_validate);
	
		 // Order matters: initListeners creates the ExpandListener fields that openLayoutType
		 // reads, so calling openLayoutType first would find only nulls and expand nothing.
		 initListeners();
		 initSubscription();
		 if (openType > -1) {
			 openLayoutType(openType);
		 }
	}

	/**
	 * Maps a type code to its section's listener and simulates a tap only when isOpen reports
	 * false, so repeated calls never collapse an open section. For example, OPEN_TYPE 4 expands
	 * the legal section, while 0 or 8 leaves the listener null and nothing happens.
	 */
	private void openLayoutType(int openType) {
		ExpandListener openListenerType = null;

		switch (openType) {
		case 1:
			openListenerType = optOutExpandListener;
			break;

		case 2:
			openListenerType = optOutReplExpandListener;
			break;

		case 3:
			openListenerType = optInExpandListener;
			break;

		case 4:
			openListenerType = legalExpandListener;
			break;

		case 5:
			openListenerType = signatureExpandListener;
			break;

		case 6:
			openListenerType = helpReplayListener;
			break;

		case 7:
			openListenerType = privacyExpandListener;
			break;

		default:
			break;
		}
		
		if  (openListenerType != null && !openListenerType.isOpen())  {
			openListenerType.click();
		}
	}

	
	/**
	 * Asks the table for subscriptions with the argument -1, the same value save puts in each
	 * row's second slot, and copies each row's text into the section its type picks. For types 2,
	 * 3 and 6 getKeywords fills the keywords field; for type 7 it fills the privacy link instead.
	 * Rows with other types are skipped, a later row of the same type overwrites an earlier one,
	 * and a section with no row keeps the text the layout gave it.
	 */
	private void initSubscription() {
		if (Log.IS_LOG)  {
			Log.i(TAG, "initSubscription");
		}
		ArrayList<GeneralSubscriptionData> list = 	dbHandler.getGeneralSubscriptionTbl().getSubscriptions(-1);
		for (GeneralSubscriptionData generalSubscriptionData : list) {
			if (generalSubscriptionData.getType() == 1) {
				optOutMsg.setText(generalSubscriptionData.getMessage());
			} else if (generalSubscriptionData.getType() == 2) {
				optOutReplKeywords.setText(generalSubscriptionData.getKeywords());
				optOutReplMsg.setText(generalSubscriptionData.getMessage());
			} else if (generalSubscriptionData.getType() == 3) {
				optInKeywords.setText(generalSubscriptionData.getKeywords());
				optInMsg.setText(generalSubscriptionData.getMessage());
			}  else if (generalSubscriptionData.getType() == 4) {
				legalMsg.setText(generalSubscriptionData.getMessage());
			}  else if (generalSubscriptionData.getType() == 5) {
				signatureMsg.setText(generalSubscriptionData.getMessage());
			}  else if (generalSubscriptionData.getType() == 6) {
				helpReplyKeywords.setText(generalSubscriptionData.getKeywords());
				helpReplyMsg.setText(generalSubscriptionData.getMessage());
			}  else if (generalSubscriptionData.getType() == 7) {
				privacyLink.setText(generalSubscriptionData.getKeywords());
				privacyMsg.setText(generalSubscriptionData.getMessage());
			}
		}
	}

	/**
	 * Besides the expand listeners, each tooltip icon passes itself and its description string to
	 * showTooltip, and the four buttons are wired. Cancel only finishes, so unsaved edits are
	 * dropped.
	 */
	private void initListeners() {
		if (Log.IS_LOG)  {
			Log.i(TAG, "initListeners");
		}

		// All seven sections are built with the same false flag; openLayoutType later asks each
		// listener isOpen before clicking it.
		optOutExpandListener = new ExpandListener(expandOptOut, optOutView, false);
		optOutReplExpandListener = new ExpandListener(expandOptOutReplay, optOutReplayView, false);
		optInExpandListener = new ExpandListener(expandOptIn, optInView, false);
		legalExpandListener = new ExpandListener(expandLegal, legalView, false);
		signatureExpandListener = new ExpandListener(expandSignature, signatureView, false);
		helpReplayListener = new ExpandListener(expandHelpReplay, helpReplyView, false);
		privacyExpandListener = new ExpandListener(expandPrivacy, privacyView, false);

		expandOptOut.setOnClickListener(optOutExpandListener);
		optOutTitle.setOnClickListener(optOutExpandListener);
		expandOptOutReplay.setOnClickListener(optOutReplExpandListener);
		optOutReplayTitle.setOnClickListener(optOutReplExpandListener);
		expandOptIn.setOnClickListener(optInExpandListener);
		optInTitle.setOnClickListener(optInExpandListener);
		expandLegal.setOnClickListener(legalExpandListener);
		legalTitle.setOnClickListener(legalExpandListener);
		expandSignature.setOnClickListener(signatureExpandListener);
		signatureTitle.setOnClickListener(signatureExpandListener);
		expandHelpReplay.setOnClickListener(helpReplayListener);
		helpReplyTitle.setOnClickListener(helpReplayListener);
		expandPrivacy .setOnClickListener(privacyExpandListener);
		privacyTitle.setOnClickListener(privacyExpandListener);

		optOutTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltip(optOutTooltip, R.string.opt_out_tooltip_desc);
			}
		});
		optOutReplTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltip(optOutReplTooltip, R.string.opt_out_replay_tooltip_desc);
			}
		});
		optInTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltip(optInTooltip, R.string.opt_in_tooltip_desc);
			}
		});
		legalTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltip(legalTooltip, R.string.legal_tooltip_desc);
			}
		});
		signatureTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltip(signatureTooltip, R.string.signature_tooltip_desc);
			}
		});
		helpReplyTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltip(helpReplyTooltip, R.string.help_replay_tooltip_desc);
			}
		});
		privacyTooltip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTooltip(privacyTooltip, R.string.privacy_tooltip_desc);
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		restoreBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restoreDefaultLegal();
			}
		});
		validateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateLink();
			}
		});


	}

	protected void validateLink() {
		if (Log.IS_LOG) {
			Log.i(TAG, "validateLink");
		}
		String url = privacyLink.getText().toString();
		if (TextUtils.isEmpty(url)) {
			showMessageDialog(DlgStatic.DLG_EMPTY_LINK, R.string.error, R.string.empty_pp_link);
		} else if (!url.startsWith("http://") && !url.startsWith("https://")) {
			showMessageDialog(DlgStatic.DLG_WRONG_LINK, R.string.error, R.string.wrong_pp_link);
			privacyLink.setText(R.string.link_start);
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
	}

	/**
	 * Writes the default legal text to the database immediately, outside save, so the restored
	 * text persists even if the user then presses cancel. The field is then set from the same
	 * resource so screen and database match.
	 */
	protected void restoreDefaultLegal() {
		if (Log.IS_LOG) {
			Log.i(TAG, "restoreDefaultLegal");
		}
		final String defaultText = getResources().getString(R.string.legal_msg_default);
		dbHandler.getGeneralSubscriptionTbl().saveSubscriptionData(new GeneralSubscriptionData(4, -1, defaultText));
		legalMsg.setText(R.string.legal_msg_default);
	}

	/**
	 * Collects all seven sections, with empty fields saved as empty strings, and hands them to
	 * saveSubscriptions in one call before finishing. Sections that have keywords use the
	 * four-argument constructor with keywords before message, matching how initSubscription reads
	 * them back; type 7 puts the privacy link in that keywords slot.
	 */
	protected void save() {
		if (Log.IS_LOG) {
			Log.i(TAG, "save");
		}
		ArrayList<GeneralSubscriptionData> dataList = new ArrayList<GeneralSubscriptionData>();
		
		GeneralSubscriptionData outData = new GeneralSubscriptionData(1, -1, optOutMsg.getText().toString());
		dataList.add(outData);
		
		GeneralSubscriptionData outReplayData = new GeneralSubscriptionData(2, -1, optOutReplKeywords.getText().toString(), optOutReplMsg.getText().toString());
		dataList.add(outReplayData);
		
		GeneralSubscriptionData inData = new GeneralSubscriptionData(3, -1, optInKeywords.getText().toString(), optInMsg.getText().toString());
		dataList.add(inData);
		
		GeneralSubscriptionData legalData = new GeneralSubscriptionData(4, -1, legalMsg.getText().toString());
		dataList.add(legalData);
		
		GeneralSubscriptionData signatureData = new GeneralSubscriptionData(5, -1, signatureMsg.getText().toString());
		dataList.add(signatureData);
		
		GeneralSubscriptionData helpData = new GeneralSubscriptionData(6, -1, helpReplyKeywords.getText().toString(), helpReplyMsg.getText().toString());
		dataList.add(helpData);
		
		GeneralSubscriptionData privacyData = new GeneralSubscriptionData(7, -1, privacyLink.getText().toString(), privacyMsg.getText().toString());
		dataList.add(privacyData);
		
		dbHandler.getGeneralSubscriptionTbl().saveSubscriptions(dataList);
		finish();
	}

}
