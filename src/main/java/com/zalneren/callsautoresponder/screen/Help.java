/*
 * Shows one page of a paged help sequence. The page index arrives in the launching intent and
 * selects an image and a text from two parallel resource arrays. The back and next buttons
 * relaunch this same activity with the neighbouring index and finish the current one, so only one
 * help page is ever kept. The first-start flag travels with every relaunch, so the last page and
 * the Back key can send the user on to the app's first screen. The first page also requests fine
 * location permission, and a grant refreshes the dynamic menu data.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class Help extends BaseActivity {
    private static final String TAG = "Help";

    /**
     * Zero-based position into both help resource arrays; it is 0 when the intent carries no
     * "help_index" extra.
     */
    private int index;
    private Context _context;
    /**
     * True only when the sequence was opened with the "first_start" extra; it changes what the
     * last page's next button and the Back key do.
     */
    private boolean isFirstStartHelp;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 10;

    protected void initialization(Bundle savedInstanceState) {
        Intent intent = getIntent();

        index = intent.getIntExtra("help_index", 0);
        if (Log.IS_LOG) Log.i(TAG, "open help index " + index);
        isFirstStartHelp = intent.getBooleanExtra("first_start", false);
        _context = this;

        setContentView(R.layout.help);
        initToolBar(R.string.menu_help, R.drawable.ic_home_white, false);

        initData();
        // Only page 0 asks, and it asks again each time page 0 is reopened while the permission is
        // still not granted.
        if(index == 0 && ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        }
    }

    private void initData() {
        Resources res = getResources();
        // The TypedArray is recycled at the end of initData, after its length has been read to
        // find the last page.
        TypedArray ar = res.obtainTypedArray(R.array.help_images_array);
        String[] text = res.getStringArray(R.array.help_string_array);
        ImageView imageView = (ImageView) findViewById(R.id.help_img);
        TextView textView = (TextView) findViewById(R.id.help_text);

        // Both arrays are indexed with the same value, so their entries must line up; an index
        // past the end of the string array throws ArrayIndexOutOfBoundsException.
        imageView.setImageResource(ar.getResourceId(index, 0));
        textView.setText(text[index]);

        ImageView backButton = (ImageView) findViewById(R.id.btn_back);
        ImageView nextButton = (ImageView) findViewById(R.id.btn_next);
        // With five images, index 0 hides the back button and index 4 gets the finish listener;
        // every other index navigates both ways.
        if(index == 0) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setOnClickListener(new NavigationClickListener(index - 1));
        }
        // The last page is decided by the image array's length, not the text array's.
        if(index == ar.length() - 1) {
            nextButton.setOnClickListener(new FinishClickListener());
        } else {
            nextButton.setOnClickListener(new NavigationClickListener(index + 1));
        }
        ar.recycle();
    }

    /**
     * Each page is a fresh activity instance: onClick starts the neighbouring page and then
     * finishes this one.
     */
    private class NavigationClickListener implements View.OnClickListener {
        private int _next_index;

        protected NavigationClickListener(int next_index) {
            _next_index = next_index;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(_context, Help.class);
            intent.putExtra("help_index", _next_index);
            // The flag is forwarded so the first-start behaviour survives every page change.
            intent.putExtra("first_start", isFirstStartHelp);

            startActivity(intent);
            finish();
        }
    }

    private class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Outside the first-start flow, finishing simply returns to whatever opened the help.
            if(isFirstStartHelp) {
                CallsAutoresponderApplication.openFirstAppScreen(_context);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // During the first-start flow, Back asks for confirmation instead of leaving. The positive
        // answer is handled in doPositiveClick under the same id.
        if(isFirstStartHelp) {
            AlertDialogFragment dlg = AlertDialogFragment.newInstance(DlgStatic.DLG_EXIT
               ,0,R.string.dlg_help_exit_msg,R.string.btn_ok, R.string.btn_cancel);
            dlg.show(getSupportFragmentManager(), "alertdialog");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Log.IS_LOG) Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                // An empty result array means the request was interrupted, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DynamicMenuService.updateDynamicMenuData(_context, null);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void doPositiveClick(int id) {
        if (Log.IS_LOG) Log.i(TAG, "doPositiveClick id=" + id);
        switch (id) {
            // Positive answer to the exit dialog shown from onBackPressed; it ends the help the
            // same way the last page does in the first-start flow.
            case DlgStatic.DLG_EXIT:
                CallsAutoresponderApplication.openFirstAppScreen(_context);
                finish();
                break;
            default:
                super.doPositiveClick(id);
        }
    }
}
