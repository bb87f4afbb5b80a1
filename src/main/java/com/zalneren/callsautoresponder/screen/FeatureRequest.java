/*
 * Request screen whose setType sets the inherited type to SUPPORT_TYPE_FEATURE_REQUEST.
 */
package com.zalneren.callsautoresponder.screen;

/**
 * Feature request screen.
 */
public class FeatureRequest extends Request {

    @Override
    protected void setType() {
        type = SUPPORT_TYPE_FEATURE_REQUEST;
    }
}
