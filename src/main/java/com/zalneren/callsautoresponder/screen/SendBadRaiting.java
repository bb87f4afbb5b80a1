package com.zalneren.callsautoresponder.screen;

/**
 * Feedback screen that SupportUs opens after a rating of 1 to 3 stars.
 */
public class SendBadRaiting extends Request {

    @Override
    protected void setType() {
        type = BAD_RATING_SEND_REQUEST;
    }
}
