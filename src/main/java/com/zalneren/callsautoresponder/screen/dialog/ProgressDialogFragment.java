/*
 * Shows a non-cancelable, indeterminate ProgressDialog. Its style, title and message resource ids
 * come from the arguments bundle, and a title or message id of -1 leaves that part out.
 * setProgress only logs, so nothing the caller reports changes the dialog.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalneren.utils.Log;

public class ProgressDialogFragment extends DialogFragment {
    
    private static String TAG = "ProgressDialogFragment";

    /**
     * Passed straight to ProgressDialog.setProgressStyle, so it is expected to be one of that
     * class's style constants.
     */
    private int mType;
    private int mTitle;
    private int mMessage;
    
    /**
     * The framework recreates the dialog with this constructor; the values come back from the
     * arguments.
     */
    public ProgressDialogFragment() {
    }

    public ProgressDialogFragment(int type, int title, int message) {
        if (Log.IS_LOG)
            Log.i(TAG,  "ProgressDialogFragment type=" + type);
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("title", title);
        args.putInt("message", message);
        setArguments(args);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getArguments().getInt("type");
        mTitle = getArguments().getInt("title");
        mMessage = getArguments().getInt("message");
        // Back presses and outside touches cannot close the dialog, so the caller has to dismiss
        // it.
        setCancelable(false);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Log.IS_LOG)
            Log.i(TAG, "onCreateDialog");

        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(mType);
        // Any negative id skips the title; 0 and above are used as a string resource id.
        if(mTitle > -1)
            dialog.setTitle(mTitle);
        
        // As with the title, a negative id means no message; otherwise the id is resolved to a
        // string here.
        if(mMessage > -1) {
            String waitMessage = this.getResources().getString(mMessage);
            dialog.setMessage(waitMessage);
        }
        
        return dialog;
    }
    
    /**
     * Only logs the value. The dialog is indeterminate, so no percentage is shown.
     */
    public void setProgress(int persent) {
        if (Log.IS_LOG)
            Log.i(TAG, "setProgress persent=" + persent);
    }

    /**
     * Commits with commitAllowingStateLoss, so a call after the activity saved its state does not
     * throw.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
        
    }

}
