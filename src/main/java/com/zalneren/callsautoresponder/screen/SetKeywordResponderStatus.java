/*
 * Sets up SetResponderStatus for keywords by supplying type 3, the shared responder-status layout
 * and the keyword title.
 */
package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponderlib.R;

public class SetKeywordResponderStatus extends SetResponderStatus {

    @Override
    protected int getType() {
        return 3;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.set_responder_status;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.set_keyword_title;
    }

}
