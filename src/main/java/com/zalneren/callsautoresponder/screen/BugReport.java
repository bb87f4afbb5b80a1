/*
 * Request screen whose setType sets the inherited type to SUPPORT_TYPE_BUG_REPORT.
 */
package com.zalneren.callsautoresponder.screen;

/**
 * Bug report screen.
 */
public class BugReport extends Request {

    @Override
    protected void setType() {
        type = SUPPORT_TYPE_BUG_REPORT;
    }
}
