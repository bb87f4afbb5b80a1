/*
 * The app's main menu. On initialization it may first send the user to the help tutorial on first
 * run, or to another screen set as the first app screen; otherwise it inflates the menu and wires
 * its click handlers. The create, set-time and activate entries either use the app's single status
 * type directly or show a single-choice dialog. That dialog stores the pick in _coosed_type,
 * turning the shown name into a numeric type through getChoosedType. Subscription entries are
 * wired only when that feature is enabled, and the deep-link receiver is registered from onStart
 * to onStop.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    private final static String TAG = "MainActivity";

    /**
     * Request code for the activate screen, checked in onActivityResult so that screen can close
     * this menu as well.
     */
    private final static int OPEN_ACTIVE_SCREEN = 10;

    protected int getLayoutResId() {
        return R.layout.main;
    }

    /**
     * Not assigned in this class, so it keeps its default 0 and the first listed type is
     * preselected in the dialog.
     */
    private int _firstIndex;
    /**
     * Numeric status type picked in the choose-type dialog, where -1 means none; the
     * positive-button handlers reset it to -1 after use.
     */
    private int _coosed_type;
    private View _createView;
    private View _setTimeView;
    private View _activateView;
    private View _groupManagement;
    private View _subscrManagement;
    private View _buyCredits;
    private View _rewardsProgram;
    private View _layoutSubcriptionOptions;
    private View _reports;
    private View _help;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.IS_LOG) Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only a result of -10 from the activate screen closes the menu; every other result goes
        // to the base class.
        if (requestCode == OPEN_ACTIVE_SCREEN && resultCode == -10) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG) Log.i(TAG, "initialization");

        respondToInvitation(savedInstanceState);

        // The tutorial opens only when UiConst allows it and the first_run flag is still true,
        // which is also the default when the flag was never saved.
        boolean isShowHelp = UiConst.needShowHelpScreenOnStart(_context) && mSettings.getBooleanFromSettings("first_run", true);
        if (isShowHelp) {
            Intent showTutorial = new Intent(_context, Help.class);
            showTutorial.putExtra("first_start", true);
            startActivity(showTutorial);
            // The flag is cleared before finishing, so the next launch skips the tutorial and
            // reaches the menu.
            mSettings.saveInSettings("first_run", false, true);
            finish();
            return;
        }
        // As the launcher, opens the first app screen instead when another screen was chosen as home.
        if (CallsAutoresponderApplication.getFirstAppActivityClass(_context) != MainActivity.class) {
            // This screen finishes after the redirect so it does not stay under the chosen first
            // screen.
            CallsAutoresponderApplication.openFirstAppScreen(this);
            finish();
            return;
        }

        // The layout is inflated only after both redirect checks, so a finished activity never
        // builds its views.
        setContentView(getLayoutResId());

        initToolBar(-1, R.drawable.ic_exit_white, false);

        _createView = findViewById(R.id.create_layout);
        _setTimeView = findViewById(R.id.set_time_layout);
        _activateView = findViewById(R.id.activate_layout);
        _groupManagement = findViewById(R.id.groups_management);
        _subscrManagement = findViewById(R.id.subscr_management);
        _buyCredits = findViewById(R.id.buy_credits);
        _rewardsProgram = findViewById(R.id.rewards_program);
        _reports = findViewById(R.id.reports);
        _help = findViewById(R.id.help);
        _layoutSubcriptionOptions = findViewById(R.id.subscription_layout);

        _createView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Log.IS_LOG) Log.i(TAG, "onClick on create");
                // With one status type there is nothing to choose, so the dialog is skipped and
                // that type is used directly.
                if (CallsAutoresponderApplication.isOneStatusTypeApp(_context)) {
                    openCreateView(CallsAutoresponderApplication.getOneType(_context));
                } else {
                    showChooseTypeDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a resolved type opens a screen; resetting afterwards stops a
                            // later dialog from reusing an old choice.
                            if (_coosed_type != -1) {
                                openCreateView(_coosed_type);
                                _coosed_type = -1;
                            }
                            if (dialog != null) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            }
        });
        _setTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Log.IS_LOG) Log.i(TAG, "onClick on set time");
                if (CallsAutoresponderApplication.isOneStatusTypeApp(_context)) {
                    openSetTimeView(CallsAutoresponderApplication.getOneType(_context));
                } else {
                    showChooseTypeDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logs the resolved type before it is used and then reset.
                            if (Log.IS_LOG)Log.i(TAG, "onClick _coosed_type=" + _coosed_type);
                            if (_coosed_type != -1) {
                                openSetTimeView(_coosed_type);
                                _coosed_type = -1;
                            }
                            if (dialog != null) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            }
        });
        _activateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Log.IS_LOG) Log.i(TAG, "onClick on activate");
                if (CallsAutoresponderApplication.isOneStatusTypeApp(_context)) {
                    openActivateView(CallsAutoresponderApplication.getOneType(_context));
                } else {
                    showChooseTypeDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (_coosed_type != -1) {
                                openActivateView(_coosed_type);
                                _coosed_type = -1;
                            }
                            if (dialog != null) {
                                dialog.cancel();
                            }
                        }
                    });
                }
            }
        });

        // Without the subscription feature the whole subscription block is hidden instead of being
        // wired.
        if (UiConst.getHasSubscription(_context)) {
            _groupManagement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(_context, GroupChooser.class));
                }
            });
            _subscrManagement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(_context, EditSubscriptionMessage.class));
                }
            });
            _buyCredits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            _rewardsProgram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            // The section layout is hidden along with each of its entries.
            _layoutSubcriptionOptions.setVisibility(View.GONE);
            _groupManagement.setVisibility(View.GONE);
            _subscrManagement.setVisibility(View.GONE);
            _buyCredits.setVisibility(View.GONE);
            _rewardsProgram.setVisibility(View.GONE);
        }

        _reports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(_context, SentList.class));
            }
        });

        _help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(_context, Help.class));
            }
        });

        // The one-time update news dialog appears only when the new-in-version dialog was not
        // shown. Its flag defaults to false and is cleared once shown, so it shows at most once.
        if (!showNewInVersionDlgIfNeed()) {
            if (mSettings.getBooleanFromSettings("show_ver_51_upd_news_dialog", false)) {
                showMessageDialog(DlgStatic.DLG_SHOW_UPDATE_TO_51, R.string.info_title, R.string.new_main_screen_msg);
                mSettings.saveInSettings("show_ver_51_upd_news_dialog", false, true);
            }
        }
    }

    @Override
    protected boolean clickOnHomeBtn() {
        // Pressing the toolbar's exit icon closes the menu; returning true marks the press as
        // handled here.
        finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so the receiver is active only while the
        // screen is visible.
        registerDeepLinkReceiver();
    }

    @Override
    protected void onStop() {
        unregisterDeepLinkReceiver();
        super.onStop();
    }

    private void showChooseTypeDialog(DialogInterface.OnClickListener positiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_status_type);
        final CharSequence[] typesNames = getTypesArr();
        // The preselected item's type is stored before the dialog opens, so pressing OK without
        // touching the list still gives a type.
        _coosed_type = getChoosedType(typesNames, _firstIndex);
        builder.setSingleChoiceItems(typesNames, _firstIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each tap in the list replaces the stored type; the caller's positive listener
                // then reads _coosed_type.
                _coosed_type = getChoosedType(typesNames, which);
            }
        });
        builder.setPositiveButton(R.string.btn_ok, positiveClickListener);
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(dialog != null) {
                    dialog.cancel();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the dialog's names from the status_types_names array, keeping only enabled features
     * in a fixed order: responder, keywords, sender, subscription. For example, with only
     * responder and subscription enabled, the result is [namesArr[0], namesArr[3]].
     */
    private CharSequence[] getTypesArr() {
        ArrayList<String> list = new ArrayList<String>();
        String[] namesArr = getResources().getStringArray(R.array.status_types_names);
        if (UiConst.getIsResponder(_context)) {
            list.add(namesArr[0]);
        }
        if (UiConst.getHasKeywords(_context)) {
            list.add(namesArr[1]);
        }
        if (UiConst.getIsSender(_context)) {
            list.add(namesArr[2]);
        }
        if (UiConst.getHasSubscription(_context)) {
            list.add(namesArr[3]);
        }
        return list.toArray(new CharSequence[list.size()]);
    }

    /**
     * Maps by comparing the name text rather than the position, because the list positions shift
     * when features are left out. Name indexes 0, 1, 2 and 3 give types 1, 3, 2 and 4. In the
     * example above, which=1 is namesArr[3], so the result is 4. A negative which, or a name
     * matching none, gives -1.
     */
    private int getChoosedType(CharSequence[] typesNames, int which) {
        if(Log.IS_LOG)Log.i(TAG, "getChoosedType which=" + which);
        int result = -1;
        if (which >= 0) {
            final CharSequence typeName = typesNames[which];
            String[] namesArr = getResources().getStringArray(R.array.status_types_names);
            if (typeName.equals(namesArr[0])) {
                result = 1;
            } else if (typeName.equals(namesArr[1])) {
                result = 3;
            } else if (typeName.equals(namesArr[2])) {
                result = 2;
            } else if (typeName.equals(namesArr[3])) {
                result = 4;
            }
        }
        return result;
    }

    protected void openCreateView(int type) {
        if(Log.IS_LOG)Log.i(TAG, "openCreateView type=" + type);
        // The editor class comes from the type; when no class is returned nothing is started.
        final Class createEditClass = CallsAutoresponderApplication.getEditStatusClass(type);
        if (createEditClass != null) {
            startActivity(new Intent(_context, createEditClass));
        }
    }

    protected void openSetTimeView(int type) {
        if(Log.IS_LOG)Log.i(TAG, "openSetTimeView type=" + type);
        // Unlike the editor lookup, the set-time class lookup also takes the context.
        final Class createEditClass = CallsAutoresponderApplication.getSetStatusTimeClass(_context, type);
        if (createEditClass != null) {
            startActivity(new Intent(_context, createEditClass));
        }
    }

    protected void openActivateView(int type) {
        if(Log.IS_LOG)Log.i(TAG, "openActivateView type=" + type);
        // The activate class is chosen without the type, so the type travels as the "status_type"
        // extra. Starting it for a result with OPEN_ACTIVE_SCREEN lets onActivityResult finish the
        // menu when that screen returns -10.
        final Class className = CallsAutoresponderApplication.getActivateProfileClass(_context);
        Intent intent = new Intent(_context, className);
        intent.putExtra("status_type", type);
        startActivityForResult(intent, OPEN_ACTIVE_SCREEN);
    }
}
