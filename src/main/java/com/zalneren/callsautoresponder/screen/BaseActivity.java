/*
 * Serves as the common base for the app's screens. onCreate fills the shared fields first and then
 * calls the subclass's initialization, so subclasses do their setup there. The options menu is
 * rebuilt from deleteModeOn and the billing rows of the menu table. Turning delete mode on or off
 * updates the selection, calls the hooks onTurnDeleteMode and reQuery, and then invalidates the
 * menu. Dialog buttons report back through doPositiveClick or doNegativeClick with the dialog's
 * id, while billing, invites and analytics are passed on to helper classes.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.MenuTbl;
import com.zalneren.callsautoresponder.screen.dialog.ProgressDialogFragment;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.stubs.analytics.Tracker;
import com.zalneren.stubs.billing.BillingStandIn;
import com.zalneren.stubs.invites.AppInvites;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Base of every screen: the shared fields, the toolbar and the app's options menu, dialogs and
 * tooltips, the delete mode of list screens, and in-app billing, invites and analytics.
 */
public abstract class BaseActivity extends AppCompatActivity {
	private static final String TAG = "BaseActivity";

	/**
	 * Fixed item ids stay below MENU_BILLING_FIRST, so the default branch of onOptionsItemSelected
	 * can tell billing items apart from them.
	 */
	private static final int MENU_DELETE_MODE = 1;
	private static final int MENU_DELETE = 2;
	private static final int MENU_SELECT_ALL = 3;
	private static final int MENU_SETTINGS = 4;
	private static final int MENU_HELP = 5;
	private static final int MENU_ABOUT = 6;
	private static final int MENU_TELL_FRIEND = 7;
	private static final int MENU_SUBSCRIPTION = 8;
	private static final int MENU_FEATURE_REQUEST = 9;
	private static final int MENU_BUG_REPORT = 10;
	/** Dynamic menu items get ids from here on, in menu table order. */
	private static final int MENU_BILLING_FIRST = 100;

	protected Context _context;
	protected Activity mActivity;
	protected SettingsHandler mSettings;
	protected Handler mHandler;
	protected boolean createProcess;
	/**
	 * Holds the ids selected in delete mode. It is emptied when the mode ends and replaced by
	 * getSelectedAllIds on Select all, and processDelete works from it.
	 */
	protected ArrayList<Long> deleteList;
	protected boolean deleteModeOn;
	protected ProgressDialogFragment mProgressDialog;
	protected View _menuSelectedView;
	protected MenuTbl mMenuTbl;

	private Toolbar mToolbar;
	private boolean mDeleteEnabled;
	private BroadcastReceiver mDeepLinkReceiver;
	/**
	 * Holds the billing rows as of the last menu build. Item id MENU_BILLING_FIRST + i indexes
	 * into this list, so it is reloaded only where the menu is rebuilt.
	 */
	private ArrayList<MenuData> mBillingItems = new ArrayList<MenuData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		mActivity = this;
		mSettings = SettingsHandler.getInstance(this);
		mHandler = new Handler();
		createProcess = true;
		deleteList = new ArrayList<Long>();
		mMenuTbl = DbHandler.getInstance(this).getMenuTbl();
		// Runs last, so subclasses can use every field set above.
		initialization(savedInstanceState);
	}

	protected abstract void initialization(Bundle savedInstanceState);

	// ---- toolbar ----

	/**
	 * titleRes -1: no title; navIconRes -1: no home button; deleteEnabled: the toolbar offers delete mode.
	 */
	protected void initToolBar(int titleRes, int navIconRes, boolean deleteEnabled) {
		// A resource id of 0 or -1 both mean no title, and the resolved string goes on to the
		// String overload.
		initToolBar(titleRes > 0 ? getString(titleRes) : null, navIconRes, deleteEnabled);
	}

	/**
	 * Must be called after setContentView with a layout holding R.id.toolbar, because
	 * getSupportActionBar is used right after. deleteEnabled is kept for onCreateOptionsMenu.
	 */
	protected void initToolBar(String title, int navIconRes, boolean deleteEnabled) {
		mDeleteEnabled = deleteEnabled;
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		if (title != null) {
			getSupportActionBar().setTitle(title);
		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		// Set after the action bar, which clears the navigation icon when its options change.
		if (navIconRes > 0) {
			mToolbar.setNavigationIcon(navIconRes);
			// Taps go to onHomeBtn, so in delete mode the icon ends delete mode instead of
			// navigating.
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHomeBtn();
				}
			});
		}
	}

	protected void changeToolBarHomeBtn(int iconRes) {
		// Does nothing before initToolBar has run.
		if (mToolbar != null) {
			mToolbar.setNavigationIcon(iconRes);
		}
	}

	private void onHomeBtn() {
		if (deleteModeOn) {
			turnDeleteMode(false);
		} else {
			clickOnHomeBtn();
		}
	}

	/**
	 * The home button goes back to the app's first screen.
	 */
	protected boolean clickOnHomeBtn() {
		// CLEAR_TOP with SINGLE_TOP reuses the first screen when it is already in the task and
		// removes the screens above it. finish also ends this screen when it is not among them.
		Intent intent = new Intent(this, CallsAutoresponderApplication.getFirstAppActivityClass(this));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back ends delete mode first, and only a second press leaves the screen.
		if (deleteModeOn) {
			turnDeleteMode(false);
		} else {
			super.onBackPressed();
		}
	}

	// ---- options menu ----

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In delete mode the menu holds only Delete and Select all. The usual items come back when
		// turnDeleteMode invalidates the menu.
		if (deleteModeOn) {
			menu.add(Menu.NONE, MENU_DELETE, 0, R.string.menu_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, MENU_SELECT_ALL, 1, R.string.menu_select_all)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}
		if (mDeleteEnabled) {
			// The same Delete label opens delete mode here (MENU_DELETE_MODE), while inside the
			// mode it deletes (MENU_DELETE).
			menu.add(Menu.NONE, MENU_DELETE_MODE, 0, R.string.menu_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		menu.add(Menu.NONE, MENU_SETTINGS, 1, R.string.settings_title);
		menu.add(Menu.NONE, MENU_HELP, 2, R.string.menu_help);
		menu.add(Menu.NONE, MENU_ABOUT, 3, R.string.menu_about);
		if (UiConst.getShowLinks(this)) {
			menu.add(Menu.NONE, MENU_TELL_FRIEND, 4, R.string.tell_header);
		}
		if (UiConst.getHasSubscription(this)) {
			menu.add(Menu.NONE, MENU_SUBSCRIPTION, 5, R.string.menu_subscription);
		}
		menu.add(Menu.NONE, MENU_FEATURE_REQUEST, 6, R.string.request_feature_title);
		menu.add(Menu.NONE, MENU_BUG_REPORT, 7, R.string.bug_report_title);
		// Reloaded on every build, so the items follow the menu table's current rows.
		mBillingItems = mMenuTbl.getBillingMenuItems();
		for (int i = 0; i < mBillingItems.size(); i++) {
			MenuData item = mBillingItems.get(i);
			// For example, the third billing row gets id 102 and order 10, after the fixed items
			// with orders 0 to 7. An empty or null title falls back to the row's name.
			menu.add(Menu.NONE, MENU_BILLING_FIRST + i, 8 + i,
					item.getTitle() == null || item.getTitle().isEmpty() ? item.getName() : item.getTitle());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (Log.IS_LOG) Log.i(TAG, "onOptionsItemSelected id=" + id);
		switch (id) {
			case android.R.id.home:
				onHomeBtn();
				return true;
			case MENU_DELETE_MODE:
				turnDeleteMode(true);
				return true;
			case MENU_DELETE:
				// With nothing selected, delete mode simply ends; otherwise it ends only when
				// processDelete returns true.
				if (deleteList.isEmpty() || processDelete()) {
					turnDeleteMode(false);
				}
				return true;
			case MENU_SELECT_ALL:
				// Replaces the selection with getSelectedAllIds and redraws through reQuery.
				deleteList.clear();
				deleteList.addAll(getSelectedAllIds());
				reQuery();
				return true;
			case MENU_SETTINGS:
				startActivity(new Intent(this, Settings.class));
				return true;
			case MENU_HELP:
				startActivity(new Intent(this, Help.class));
				return true;
			case MENU_ABOUT:
				startActivity(new Intent(this, About.class));
				return true;
			case MENU_TELL_FRIEND:
				startActivity(new Intent(this, TellFrend.class));
				return true;
			case MENU_SUBSCRIPTION:
				startActivity(new Intent(this, Subscription.class));
				return true;
			case MENU_FEATURE_REQUEST:
				startActivity(new Intent(this, FeatureRequest.class));
				return true;
			case MENU_BUG_REPORT:
				startActivity(new Intent(this, BugReport.class));
				return true;
			default:
				// For example, id 101 maps to mBillingItems index 1, while an id past the end of
				// the list falls through to the superclass.
				if (id >= MENU_BILLING_FIRST && id - MENU_BILLING_FIRST < mBillingItems.size()) {
					runInAppBilling(mBillingItems.get(id - MENU_BILLING_FIRST));
					return true;
				}
				return super.onOptionsItemSelected(item);
		}
	}

	// ---- delete mode ----

	protected void turnDeleteMode(boolean on) {
		if (Log.IS_LOG) Log.i(TAG, "turnDeleteMode on=" + on);
		// The flag is set before onTurnDeleteMode and reQuery so both see the new mode, and the
		// selection is dropped only when the mode ends.
		deleteModeOn = on;
		if (!on) {
			deleteList.clear();
		}
		onTurnDeleteMode(on);
		// Redraws the rows with or without their delete check boxes.
		reQuery();
		// Rebuilds the options menu, so onCreateOptionsMenu switches between the delete-mode items
		// and the normal items.
		supportInvalidateOptionsMenu();
	}

	protected void onTurnDeleteMode(boolean toOn) {
	}

	protected boolean isDeleteAvailable() {
		return false;
	}

	/**
	 * Deletes the rows in deleteList. True when done here, so delete mode ends; false when the
	 * screen ends it itself later.
	 */
	protected boolean processDelete() {
		return true;
	}

	protected void reQuery() {
	}

	/**
	 * The default is an empty list, so Select all clears the selection on screens that don't
	 * override it.
	 */
	protected ArrayList<Long> getSelectedAllIds() {
		return new ArrayList<Long>();
	}

	protected void checkDeleteItem(int position, boolean isChecked) {
	}

	/**
	 * Shows the row's delete check box in delete mode (true) and hides it otherwise (false).
	 */
	protected boolean bindMultipleDelete(final int position, DeletableViewHolder holder) {
		// Rows whose layout has no delete box return false and are left unchanged.
		if (holder.deleteCheckBox == null) {
			return false;
		}
		int visibility = deleteModeOn ? View.VISIBLE : View.GONE;
		holder.deleteCheckBox.setVisibility(visibility);
		if (holder.checkBoxDelimiter != null) {
			holder.checkBoxDelimiter.setVisibility(visibility);
		}
		// Outside delete mode the listener is removed, so a reused holder keeps no listener from
		// delete mode. The final position is captured for checkDeleteItem.
		holder.deleteCheckBox.setOnClickListener(!deleteModeOn ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkDeleteItem(position, ((CheckBox) v).isChecked());
			}
		});
		return deleteModeOn;
	}

	public static class DeletableViewHolder {
		public CheckBox deleteCheckBox;
		public View checkBoxDelimiter;

		public void initDeletable(View row) {
			// Either view may be missing from the row layout and then stays null, which
			// bindMultipleDelete checks.
			deleteCheckBox = (CheckBox) row.findViewById(R.id.delete_id);
			checkBoxDelimiter = row.findViewById(R.id.checkbox_delim);
		}
	}

	// ---- dialogs ----

	protected void doPositiveClick(int id) {
		// The default only logs. Screens override it to act on the id passed by
		// AlertDialogFragment or by the empty-status dialog.
		if (Log.IS_LOG) Log.i(TAG, "doPositiveClick id=" + id);
	}

	protected void doNegativeClick(int id) {
		if (Log.IS_LOG) Log.i(TAG, "doNegativeClick id=" + id);
	}

	protected void showMessageDialog(int id, int titleRes, int msgRes) {
		// The OK button calls doPositiveClick(id), and passing 0 leaves out the negative button.
		AlertDialogFragment.newInstance(id, titleRes, msgRes, R.string.btn_ok, 0)
				.show(getSupportFragmentManager(), "alertdialog");
	}

	protected void showMessageDialogWithBtn(int id, int msgRes, int btnRes) {
		// Shows no title and no negative button, and the given button calls doPositiveClick(id).
		AlertDialogFragment.newInstance(id, 0, msgRes, btnRes, 0)
				.show(getSupportFragmentManager(), "alertdialog");
	}

	/**
	 * Shows the news of this version once after an update. True if it was shown.
	 */
	protected boolean showNewInVersionDlgIfNeed() {
		// Versions are compared as strings, so any change, a downgrade included, counts as new.
		String version = CallsAutoresponderApplication.getVersion(this);
		String shownVersion = mSettings.getStringFromSettings("new_in_version_shown", null);
		if (version.equals(shownVersion)) {
			return false;
		}
		// The version is saved before the dialog shows, so the news appears at most once per
		// version even if the screen then closes.
		mSettings.saveInSettings("new_in_version_shown", version, true);
		// No saved version means a first install, so the version is recorded and no news is shown.
		if (shownVersion == null) {
			return false;
		}
		showMessageDialog(DlgStatic.DLG_NEW_IN_VERSION, R.string.info_title, R.string.new_in_version_msg);
		return true;
	}

	/**
	 * The dialogs shown through showDialog(int) that no screen builds itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// These dialogs belong to the platform's showDialog mechanism, which creates each id once
		// and reuses it.
		switch (id) {
			case DlgStatic.DLG_SHOW_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.wait));
				progress.setIndeterminate(true);
				// Not cancelable, so it stays until the screen dismisses it.
				progress.setCancelable(false);
				return progress;
			case DlgStatic.EMPTY_STATUS_LIST_DIALOG:
				return new AlertDialog.Builder(this).setTitle(R.string.warning)
						.setMessage(R.string.no_status_error_msg)
						.setPositiveButton(R.string.btn_go_add_status, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doPositiveClick(DlgStatic.EMPTY_STATUS_LIST_DIALOG);
							}
						}).setNegativeButton(R.string.btn_cancel, null).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * A message dialog whose buttons call the host's doPositiveClick / doNegativeClick with its id.
	 * Title 0: no title; button 0: no such button.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		public static AlertDialogFragment newInstance(int id, int titleRes, int msgRes, int posBtnRes,
				int negBtnRes) {
			// Reuses the String overload with a null message and then stores msg_res, which
			// onCreateDialog prefers when it is above 0.
			AlertDialogFragment fragment = newInstance(id, titleRes, null, posBtnRes, negBtnRes);
			fragment.getArguments().putInt("msg_res", msgRes);
			return fragment;
		}

		public static AlertDialogFragment newInstance(int id, int titleRes, String msg, int posBtnRes,
				int negBtnRes) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			Bundle args = new Bundle();
			// The settings travel in the arguments rather than in fields, so the fragment rebuilds
			// the same dialog after recreation.
			args.putInt("id", id);
			args.putInt("title", titleRes);
			args.putString("msg", msg);
			args.putInt("pos", posBtnRes);
			args.putInt("neg", negBtnRes);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			final int id = args.getInt("id");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (args.getInt("title") > 0) {
				builder.setTitle(args.getInt("title"));
			}
			// The String overload never sets msg_res, so getInt returns 0 and the String message
			// is used.
			if (args.getInt("msg_res") > 0) {
				builder.setMessage(args.getInt("msg_res"));
			} else {
				builder.setMessage(args.getString("msg"));
			}
			if (args.getInt("pos") > 0) {
				// The host is looked up at click time, not captured, so after recreation the
				// callback reaches the current activity. That activity must be a BaseActivity.
				builder.setPositiveButton(args.getInt("pos"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BaseActivity) getActivity()).doPositiveClick(id);
					}
				});
			}
			if (args.getInt("neg") > 0) {
				builder.setNegativeButton(args.getInt("neg"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BaseActivity) getActivity()).doNegativeClick(id);
					}
				});
			}
			return builder.create();
		}
	}

	// ---- progress, tooltip, keyboard ----

	/**
	 * style: ProgressDialog.STYLE_SPINNER (0) or STYLE_HORIZONTAL (1); msgRes -1: no message.
	 */
	protected void showProgressDialog(int style, int msgRes) {
		// Closes any progress dialog already shown first, so at most one exists.
		dismissProgressDialog();
		mProgressDialog = new ProgressDialogFragment(style, -1, msgRes);
		// ProgressDialogFragment.show commits allowing state loss.
		mProgressDialog.show(getSupportFragmentManager(), "progress_dialog");
	}

	protected void showStateLossProgressDialog(int style, int msgRes) {
		showProgressDialog(style, msgRes);
	}

	protected void dismissProgressDialog() {
		// After a recreation the dialog shown before it comes back from the fragment manager.
		if (mProgressDialog == null) {
			mProgressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
		}
		if (mProgressDialog != null) {
			// dismissAllowingStateLoss lets this run after onSaveInstanceState without throwing.
			mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
	}

	protected void showTooltip(View anchor, int textRes) {
		showTooltip(anchor, textRes, null);
	}

	/**
	 * Shows the text under the anchor, as wide as the container when one is given; a tap closes it.
	 */
	protected void showTooltip(View anchor, int textRes, View container) {
		TextView text = new TextView(this);
		text.setText(textRes);
		// The padding values are raw pixels, not dp.
		text.setPadding(24, 16, 24, 16);
		// A container that is not yet laid out has width 0, so the tooltip then sizes to its text.
		int width = container != null && container.getWidth() > 0 ? container.getWidth()
				: ViewGroup.LayoutParams.WRAP_CONTENT;
		final PopupWindow tooltip = new PopupWindow(text, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		tooltip.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.light_bg)));
		// With the background set above, a touch outside also closes the tooltip, alongside the
		// tap on the text.
		tooltip.setOutsideTouchable(true);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tooltip.dismiss();
			}
		});
		tooltip.showAsDropDown(anchor);
	}

	protected void closeKeyboard(IBinder windowToken) {
		// The null check covers an unavailable service. Flags 0 hide the keyboard even when the
		// user opened it explicitly.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	// ---- billing, invites, analytics (stand-ins under stubs/) ----

	/**
	 * Buys the menu item's in-app billing feature; a purchase turns the feature's settings on. The
	 * result message comes from UiConst.getMsgByBillingName.
	 */
	protected void runInAppBilling(MenuData menuData) {
		// Does nothing but log when no menu data is given.
		if (menuData == null) {
			if (Log.IS_LOG) Log.i(TAG, "runInAppBilling: no menu data");
			return;
		}
		BillingStandIn.launchPurchaseFlow(menuData.getIaBillingName(), new BillingStandIn.PurchaseListener() {
			@Override
			public void onPurchaseFinished(String productName, boolean purchased) {
				if (Log.IS_LOG) Log.i(TAG, "onPurchaseFinished " + productName + " purchased=" + purchased);
				if (purchased) {
					// Only a purchase changes settings, but either outcome can still show a
					// message.
					UiConst.updateUiConstByBillingName(_context, productName, true);
				}
				// A message id of 0 shows no dialog, and the title is Info after a purchase and
				// Error otherwise.
				int msgId = UiConst.getMsgByBillingName(productName, purchased);
				if (msgId != 0) {
					showMessageDialog(DlgStatic.SHOW_BILLING_FINISH_DLG, purchased ? R.string.info_title : R.string.error, msgId);
				}
			}
		});
	}

	protected void onInviteClicked() {
		String pkg = CallsAutoresponderApplication.getAppPackageName(this);
		// Uses plain replace rather than String.format, so every %s becomes the package name and
		// any other percent signs stay as written.
		String message = getString(R.string.share_string).replace("%s", pkg)
				+ getString(R.string.share_string2).replace("%s", pkg);
		startActivity(AppInvites.createInviteIntent(getString(R.string.send_invite), message));
		// The event is tracked once the share screen is started, whether or not anything is sent.
		sendTrackEvent(UiConst.TR_CATEGORY_INVITE, UiConst.TR_ACTION_SEND_INVITE, UiConst.TR_LABEL_SHARE);
	}

	/**
	 * On a fresh start, takes the invitation the app was opened from.
	 */
	protected void respondToInvitation(Bundle savedInstanceState) {
		// A restored instance has already handled its launch intent, so the invitation is read
		// only on a fresh start.
		if (savedInstanceState == null) {
			onInvitation(getIntent());
		}
	}

	protected void registerDeepLinkReceiver() {
		// Receives invitations that arrive while the screen is running. It must be paired with
		// unregisterDeepLinkReceiver in the matching lifecycle callback.
		mDeepLinkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onInvitation(intent);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeepLinkReceiver,
				new IntentFilter(AppInvites.ACTION_DEEP_LINK));
	}

	protected void unregisterDeepLinkReceiver() {
		// Does nothing when no receiver is registered, and clearing the field makes a second call
		// do nothing as well.
		if (mDeepLinkReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeepLinkReceiver);
			mDeepLinkReceiver = null;
		}
	}

	private void onInvitation(Intent intent) {
		// The deep link is only logged, and nothing else here acts on it.
		Uri link = AppInvites.getInvitationDeepLink(intent);
		if (link != null && Log.IS_LOG) Log.i(TAG, "invitation deep link " + link);
	}

	protected void sendTrackEvent(String category, String action, String label) {
		Tracker.sendEvent(category, action, label);
	}
}
