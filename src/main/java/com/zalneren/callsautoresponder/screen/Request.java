/*
 * Base screen for sending a feature request, a bug report or a bad-rating message to the server. A
 * subclass sets the type first. The type then chooses the toolbar title, the explanation text and
 * the icon. On Send, the user's text is joined with the operator's mcc and mnc and an optional
 * email, then sent through ServerRequestService with a "feature" or "bug" tag. The screen closes
 * after Send or Cancel.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponderlib.R;

public abstract class Request extends BaseActivity {

    public static final int SUPPORT_TYPE_FEATURE_REQUEST = 1;
    public static final int SUPPORT_TYPE_BUG_REPORT = 2;
    public static final int BAD_RATING_SEND_REQUEST = 3;
    protected int type;

    EditText editText;
    EditText emailText;

    /**
     * Must set type. It is called before the layout is built, so the later steps see the final
     * value.
     */
    protected abstract void setType();

    @Override
    protected void initialization(Bundle savedInstanceState) {
        setType();
        setContentView(R.layout.request);
        initData();
        editText = (EditText) findViewById(R.id.user_msg);
        emailText = (EditText) findViewById(R.id.email);
        initButtonListeners();
    }

    private void initData() {
        final TextView text = (TextView) findViewById(R.id.text);
        final ImageView image = (ImageView) findViewById(R.id.type_image);
        // If type matches none of the three constants, the title stays -1 and the text and icon
        // keep their layout defaults.
        int title = -1;
        if (type == SUPPORT_TYPE_FEATURE_REQUEST) {
            title = R.string.request_feature_title;
            text.setText(R.string.request_feature_text);
            image.setImageResource(R.drawable.ic_menu_feature_request);
        } else if (type == SUPPORT_TYPE_BUG_REPORT) {
            title = R.string.bug_report_title;
            text.setText(R.string.bug_report_text);
            image.setImageResource(R.drawable.ic_menu_bug_report);
        } else if (type == BAD_RATING_SEND_REQUEST) {
            title = R.string.bad_rating_title;
            text.setText(R.string.bad_rating_text);
            image.setImageResource(R.drawable.ic_menu_bug_report);
        }
        initToolBar(title, -1, false);
    }

    private void send() {
        if (editText == null || editText.getText() == null || TextUtils.isEmpty(editText.getText().toString())) {
            finish();
        }

        String sendType;
        // Only feature requests get the "feature" tag. Bug reports and bad-rating messages are
        // both sent as "bug".
        if (type == SUPPORT_TYPE_FEATURE_REQUEST) {
            sendType = "feature";
        } else {
            sendType = "bug";
        }
        String text = editText.getText().toString();
        String email =null;
        if(emailText!=null && emailText.getText()!=null)
        {
            email =emailText.getText().toString();
        }
        // The message is built in this order: operator ids, then email, then text. For example,
        // operator ids {"a","b"}, email "e" and text "hi" give " mcc:a mnc:b email: e hi".
        final StringBuilder buf= new StringBuilder();
        // operator identifiers: [0] = mcc, [1] = mnc
        final String[] operatorIdent= APNHelper.getInstance(_context).getOperatorIdentifyerProperties();
        // The operator part is left out when the helper returns null. When present, the array is
        // read at indexes 0 and 1.
        if(operatorIdent!=null)
        {
            buf.append(" mcc:");
            buf.append(operatorIdent[0]);
            buf.append(" mnc:");
            buf.append(operatorIdent[1]);
        }
        if(!TextUtils.isEmpty(email)) {
            buf.append(" email: ");
            buf.append(email);
            buf.append(" ");
        }
        buf.append(text);

        // The server call and the confirmation snackbar happen only for non-empty text. The
        // activity finishes either way.
        if(!TextUtils.isEmpty(text)) {
            ServerRequestService.sendMessageToServer(this,sendType, buf.toString());
            Snackbar.make(findViewById(android.R.id.content), R.string.toast_report_sent, Snackbar.LENGTH_SHORT).show();
        }
        this.finish();
    }


    private void initButtonListeners() {
        Button sendButton = (Button) findViewById(R.id.btn_send);
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }

        });

        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Closes the screen without sending anything.
                Request.this.finish();
            }
        });
    }


}
