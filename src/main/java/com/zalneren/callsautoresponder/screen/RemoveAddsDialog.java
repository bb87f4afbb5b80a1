/*
 * Dialog that lets the user choose between upgrading and sending invites to remove ads, and counts
 * its showings in settings. From the third showing it offers a "don't show again" checkbox that
 * saves a flag. The positive button passes the checked option to the target fragment through
 * onActivityResult under the TYPE extra. show commits while allowing state loss, and the target is
 * dropped once state is saved.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class RemoveAddsDialog extends DialogFragment {
    private static String TAG = "RemoveAddsDialog";
    
    private SettingsHandler settHandler;
    private RadioGroup radioGroup;
    private RadioButton upgradeButton;
    private RadioButton inviteButton;
    
    /**
     * Values placed under TYPE; the extra is absent when the radio group is hidden or nothing is
     * checked.
     */
    public static final int TYPE_UPGRADE_TO_PRO = 100;
    public static final int TYPE_SENT_INVITE = 200;
    public static final String TYPE = "remove_adds_type";
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	if(Log.IS_LOG){
	    Log.i(TAG, "onCreateDialog");
	}
	settHandler = SettingsHandler.getInstance(getActivity());
	// The counter is raised and saved each time the dialog is built, including when it is
	// recreated.
	int showCount = settHandler.getIntFromSettings("count_remove_adds", 0);
	showCount++;
	settHandler.saveInSettings("count_remove_adds", showCount, true);

	LayoutInflater inflater = getActivity().getLayoutInflater();
	View dialoglayout = inflater.inflate(R.layout.remove_adds, null);

	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setTitle(R.string.choose_remove_adds_type);
	builder.setMessage(R.string.choose_remove_adds_type_msg);
	
	radioGroup = (RadioGroup) dialoglayout.findViewById(R.id.radioGroup); 
	upgradeButton = (RadioButton) dialoglayout.findViewById(R.id.radioButton1); 
	inviteButton = (RadioButton) dialoglayout.findViewById(R.id.radioButton2); 
	
	// the choice is shown only when both options have text
	String upgradeText = getResources().getString(R.string.upgrade_to_pro_version);
	String inviteText = getResources().getString(R.string.send_invite);
	// The choice is hidden when either label is empty.
	if (!TextUtils.isEmpty(upgradeText) && !TextUtils.isEmpty(inviteText)) {
	    radioGroup.setVisibility(View.VISIBLE);
	} else {
	    radioGroup.setVisibility(View.GONE);
	}
	
	CheckBox checkBox = (CheckBox) dialoglayout.findViewById(R.id.checkbox);
	// For example, on the third showing the count goes from 2 to 3 and the checkbox appears.
	if(showCount >= 3){
	    checkBox.setText(R.string.dont_show_again);
	    checkBox.setVisibility(View.VISIBLE);
	    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    // Saved on every toggle, so unchecking clears the flag again.
		    settHandler.saveInSettings("dont_show_remove_adds_reminder", isChecked, true);
		}
	    });
	}else{
	    checkBox.setVisibility(View.GONE);
	}

	builder.setView(dialoglayout);
	
	builder.setPositiveButton(R.string.btn_invite,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if(Log.IS_LOG){
		    	    Log.i(TAG, "onClick btn_invite");
		    	}
			Intent intent = new Intent();
			if(radioGroup.getVisibility() == View.VISIBLE){
			    int selected = radioGroup.getCheckedRadioButtonId();
			    if(selected == upgradeButton.getId()){
				intent.putExtra(TYPE, TYPE_UPGRADE_TO_PRO);
			    }else if (selected == inviteButton.getId()){
				intent.putExtra(TYPE, TYPE_SENT_INVITE);
			    }
			}
			
			// With no target, the choice is dropped and the dialog just closes.
			Fragment fragment = getTargetFragment();
		        if (fragment != null) {
		            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		        }
			dismiss();
		    }
		});

	builder.setNegativeButton(R.string.btn_later,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			dismiss();
		    }
		});

	return builder.create();
    }
    
    @Override
    public void show(FragmentManager manager, String tag) {
	FragmentTransaction ft = manager.beginTransaction();
	ft.add(this, tag);
	// A plain commit throws once the host has saved its state; this commit does not, but the add
	// may be lost if the state is restored.
	ft.commitAllowingStateLoss();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Once state is saved the target is cleared, so a later click delivers no result.
		setTargetFragment(null, -1);
	}

}
