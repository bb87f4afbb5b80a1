/*
 * Abstract screen with a title, body text, five image slots and two buttons. initialization
 * inflates the layout and looks up the views, then lets the subclass fill them through
 * initTextsData and wires the buttons. The primary button calls the subclass's
 * onPrimaryButtonClick, and the cancel button finishes the screen unless a subclass overrides
 * onCancelButtonClick.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponderlib.R;

public abstract class Links extends BaseActivity {

    protected Button btnVisit;
    protected Button btnCancel;
    protected ImageView[] imgs;
    protected TextView textData;
    protected TextView textTitle;

    protected void initialization(Bundle savedInstanceState) {
        setContentView(R.layout.links);
        // Fixed at five slots, one for each of img_1 to img_5 in the layout.
        imgs = new ImageView[5];
        textTitle = (TextView) findViewById(R.id.links_title);
        textData = (TextView) findViewById(R.id.links_text);
        imgs[0] = (ImageView) findViewById(R.id.img_1);
        imgs[1] = (ImageView) findViewById(R.id.img_2);
        imgs[2] = (ImageView) findViewById(R.id.img_3);
        imgs[3] = (ImageView) findViewById(R.id.img_4);
        imgs[4] = (ImageView) findViewById(R.id.img_5);
        btnVisit = (Button) findViewById(R.id.btn_visit_web);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        // Runs after every view lookup, so the subclass can fill any field; initListeners comes
        // after it.
        initTextsData();
        initListeners();
    }

    protected abstract void initTextsData();

    protected void initListeners() {
        btnVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrimaryButtonClick();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelButtonClick();
            }
        });
    }

    protected abstract void onPrimaryButtonClick();

    /**
     * Default cancel action; subclasses override it to do more than close the screen.
     */
    protected void onCancelButtonClick() {
        finish();
    }
}
