/*
 * Lists the profiles of one status type from the profile table and hands every action on them to
 * SetProfile, the host activity. getInstance packs the status type and the add button's text into
 * the arguments, onCreate reads them back, and onCreateView builds the list, its adapter and the
 * add button and then loads. load is the only path that fills the adapter. It runs after the view
 * is built, on refresh, after a delete and after a refused switch. Opening, adding, switching and
 * deleting all go through the SetProfile cast of getActivity, whose deleteList and deleteModeOn
 * this fragment shares.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * One tab of SetProfile: the profiles of one status type. A row's switch turns its profile on or
 * off, a tap opens it for editing, the button adds a profile, and the long-press menu edits or
 * deletes it. In delete mode the rows carry SetProfile's delete check boxes.
 */
public class ProfileFragment extends Fragment {

	private static final String TAG = "ProfileFragment";

	/**
	 * Argument keys written by getInstance and read back in onCreate.
	 */
	private static final String ARG_STATUS_TYPE = "status_type";
	private static final String ARG_ADD_TEXT = "add_text";

	/**
	 * Item ids of the long-press menu; the group id of each item is statusType.
	 */
	private static final int MENU_EDIT = 1;
	private static final int MENU_DELETE = 2;

	/**
	 * Indexed by the day index that getProfileTime passes to getRepeatByDay, 0 for Sunday through
	 * 6 for Saturday, so Profile.REPEAT_ON_COUNT must not exceed these seven entries.
	 */
	private static final int[] DAY_NAMES = { R.string.w0_sunday, R.string.w1_monday, R.string.w2_tuesday,
			R.string.w3_wednesday, R.string.w4_thursday, R.string.w5_friday, R.string.w6_saturday };

	/**
	 * Which profiles this tab loads; it is also the group id of its context menu items, so tabs
	 * can tell their own items apart.
	 */
	private int statusType;
	private int addTextRes;
	private ListView listView;
	private ProfilesAdapter adapter;
	/**
	 * The row highlighted while its context menu is open; null at other times.
	 */
	private View menuSelectedView;

	/**
	 * Values go into the arguments bundle rather than fields, so the framework can recreate the
	 * fragment with the same status type and button text.
	 */
	public static ProfileFragment getInstance(int statusType, int addTextRes) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_STATUS_TYPE, statusType);
		args.putInt(ARG_ADD_TEXT, addTextRes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusType = getArguments().getInt(ARG_STATUS_TYPE);
		addTextRes = getArguments().getInt(ARG_ADD_TEXT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.profiles_list);
		// With zero profiles the list hides and the empty view shows instead.
		listView.setEmptyView(view.findViewById(R.id.empty));
		adapter = new ProfilesAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// In delete mode a tap does not open the editor; rows are picked through their
				// delete check boxes instead.
				if (!getSetProfile().deleteModeOn) {
					openSetScreen(adapter.getItem(position));
				}
			}
		});
		// A long press now calls onCreateContextMenu with the row's AdapterContextMenuInfo.
		registerForContextMenu(listView);

		Button addButton = (Button) view.findViewById(R.id.add_profile);
		addButton.setText(addTextRes);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSetProfile().openAddProfileScreen(statusType);
			}
		});
		// Must come after the adapter is created, because load does nothing while adapter is null.
		load();
		return view;
	}

	@Override
	public void onDestroyView() {
		// With these cleared, a refresh or load that arrives after the view is gone returns at
		// once instead of touching a dead list.
		listView = null;
		adapter = null;
		super.onDestroyView();
	}

	public int getStatusType() {
		return statusType;
	}

	/**
	 * Throws ClassCastException if the fragment is hosted by anything other than SetProfile.
	 */
	private SetProfile getSetProfile() {
		return (SetProfile) getActivity();
	}

	/**
	 * Reloads the list. StatusHandler calls this from its worker thread, so the work is moved to
	 * the UI thread. A fragment whose view is not created yet loads when it is.
	 */
	public void refresh() {
		FragmentActivity activity = getActivity();
		// A detached fragment has no activity to post to, so the refresh is dropped.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
	}

	private void load() {
		// Skips the load when the view is not built yet or is already destroyed, or when the
		// fragment is detached.
		if (adapter == null || getActivity() == null) {
			return;
		}
		// Replaces the whole list with a fresh query result; notifyDataSetChanged then redraws
		// every visible row.
		adapter.profiles = DbHandler.getInstance(getActivity()).getProfilersTbl().getProfilersByType(statusType);
		adapter.notifyDataSetChanged();
	}

	private void openSetScreen(Profile profile) {
		// Hands SetProfile the tab's type, the profile id and the profile's status id.
		getSetProfile().openSetScreen(statusType, profile.getId(), profile.getStatusId());
	}

	/**
	 * Keeps SetProfile's deleteList in step with the row's delete check box.
	 */
	public void checkDeleteItem(int position, boolean isChecked) {
		// A position past the end is ignored; this covers a list that has shrunk since the box was
		// ticked.
		if (adapter == null || position >= adapter.getCount()) {
			return;
		}
		// Boxed as Long so that remove takes the remove(Object) overload and matches by value; a
		// primitive long would not do that.
		Long id = Long.valueOf(adapter.getItem(position).getId());
		ArrayList<Long> deleteList = getSetProfile().deleteList;
		if (isChecked) {
			// Keeps each id at most once, however many times the box is ticked.
			if (!deleteList.contains(id)) {
				deleteList.add(id);
			}
		} else {
			deleteList.remove(id);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Profile profile = adapter.getItem(info.position);
		menuSelectedView = info.targetView;
		// Highlights the pressed row until onContextMenuClosed restores its background.
		menuSelectedView.setBackgroundResource(R.color.selected_light_bg);
		menu.setHeaderTitle(getProfileName(profile));
		// The group is the status type: every tab of the pager receives the selection.
		menu.add(statusType, MENU_EDIT, 0, R.string.btn_edit);
		// A profile that is running now or is the default gets no delete item, so it can only be
		// edited from here.
		if (!profile.isWorkingNow() && !profile.getIsDefault()) {
			menu.add(statusType, MENU_DELETE, 1, R.string.delete_title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returning false leaves the item to the tab whose group matches; a null adapter means
		// this view is already gone.
		if (item.getGroupId() != statusType || adapter == null) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Profile profile = adapter.getItem(info.position);
		if (item.getItemId() == MENU_EDIT) {
			openSetScreen(profile);
		} else if (item.getItemId() == MENU_DELETE) {
			// The table's delete takes a list, so the single id is wrapped in one.
			ArrayList<Long> ids = new ArrayList<Long>();
			ids.add(Long.valueOf(profile.getId()));
			DbHandler.getInstance(getActivity()).getProfilersTbl().deleteProfilesArr(ids);
			// Reloads so the deleted row disappears from the list.
			load();
		}
		return true;
	}

	/**
	 * Undoes the highlight from onCreateContextMenu. The field is cleared afterwards, so a second
	 * call does nothing.
	 */
	public void onContextMenuClosed(Menu menu) {
		if (menuSelectedView != null) {
			menuSelectedView.setBackgroundResource(R.color.light_bg);
			menuSelectedView = null;
		}
	}

	/**
	 * RemoveAddsDialog returns its choice to this fragment, its target; SetProfile acts on it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.IS_LOG) Log.i(TAG, "onActivityResult requestCode=" + requestCode);
		// Only a result with data is passed on; anything else goes to the default handling.
		if (requestCode == SetProfile.REQUEST_CODE_REMOVE_ADDS_DIALOG && data != null) {
			getSetProfile().onRemoveAddsDialogClicked(data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private String getProfileName(Profile profile) {
		String name = profile.getStatus().getName();
		// For the default profile, the "%s" in the defaul_status_name string is replaced by the
		// status name; other profiles show the name alone.
		return profile.getIsDefault() ? getString(R.string.defaul_status_name).replace("%s", name) : name;
	}

	/**
	 * "start - end" for responders, the start alone for senders, then the date or the repeat.
	 */
	private String getProfileTime(Profile profile) {
		// The default profile shows no time line at all.
		if (profile.getIsDefault()) {
			return "";
		}
		StringBuilder buf = new StringBuilder(profile.getStartTimeStr());
		// Types 1 and 3 show a start and an end; type 2 shows only the start time.
		if (statusType == 1 || statusType == 3) {
			buf.append(" - ").append(profile.getEndTimeStr());
		}
		// Day repeats take priority over a date. For example, start 09:00, end 10:00 with Monday
		// and Friday set gives "09:00 - 10:00", two spaces, then the two day names, each followed
		// by a space.
		if (profile.hasRepeatByDays()) {
			buf.append("  ");
			for (int i = 0; i < Profile.REPEAT_ON_COUNT; i++) {
				if (profile.getRepeatByDay(i)) {
					buf.append(getString(DAY_NAMES[i])).append(' ');
				}
			}
		} else if (profile.getSenderType() == 1 && profile.getStartDateArr() != null) {
			int[] start = profile.getStartDateArr();
			buf.append("  ").append(Utils.getDateStringForDisplay(start[0], start[1], start[2]));
			int[] end = profile.getEndDateArr();
			// The end date is added only for types 1 and 3, and only when the profile has one.
			if ((statusType == 1 || statusType == 3) && end != null) {
				buf.append(" - ").append(Utils.getDateStringForDisplay(end[0], end[1], end[2]));
			}
		}
		// Monthly wins over yearly; only one of the two labels is ever appended.
		if (profile.getRepeatMonthly()) {
			buf.append("  ").append(getString(R.string.repeat_monthly));
		} else if (profile.getRepeatYearly()) {
			buf.append("  ").append(getString(R.string.repeat_yearly));
		}
		return buf.toString();
	}

	/**
	 * Adds the row's own views to the delete check box state filled in by initDeletable.
	 */
	protected class ViewHolder extends BaseActivity.DeletableViewHolder {
		TextView name;
		TextView time;
		CheckBox turnOn;
	}

	private class ProfilesAdapter extends BaseAdapter {

		/**
		 * Starts empty, so getCount is 0 before the first load; load replaces it as a whole rather
		 * than editing it in place.
		 */
		ArrayList<Profile> profiles = new ArrayList<Profile>();

		@Override
		public int getCount() {
			return profiles.size();
		}

		@Override
		public Profile getItem(int position) {
			return profiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the profile's database id.
			return profiles.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and tagged with their holder; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_list_item,
						parent, false);
				holder = new ViewHolder();
				holder.initDeletable(convertView);
				holder.name = (TextView) convertView.findViewById(R.id.profile_name);
				holder.time = (TextView) convertView.findViewById(R.id.profile_time);
				holder.turnOn = (CheckBox) convertView.findViewById(R.id.profile_on);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Profile profile = getItem(position);
			holder.name.setText(getProfileName(profile));
			// A profile that is running now shows its name in bold.
			holder.name.setTypeface(profile.isWorkingNow() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			holder.time.setText(getProfileTime(profile));
			// setChecked does not fire an OnClickListener, so binding a recycled row never turns a
			// profile on or off.
			holder.turnOn.setChecked(profile.getIsActive());
			holder.turnOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SetProfile activity = getSetProfile();
					// The row's profile is handed to SetProfile through selectedProfile before
					// turnProfile is called.
					activity.selectedProfile = profile;
					// A refused start (missing permission, start in the past) shows the row off again.
					if (!activity.turnProfile(((CheckBox) v).isChecked())) {
						load();
					}
				}
			});
			SetProfile activity = getSetProfile();
			// When bindMultipleDelete returns true, the delete box's state is taken from
			// deleteList, because a recycled row may still carry another profile's tick.
			if (activity.bindMultipleDelete(position, holder)) {
				holder.deleteCheckBox.setChecked(activity.deleteList.contains(Long.valueOf(profile.getId())));
			}
			// Resets the background because a recycled view may still show a context-menu
			// highlight.
			convertView.setBackgroundResource(R.color.light_bg);
			return convertView;
		}
	}
}
