/*
 * Callback that a background job uses to report progress as it works and one coded result at its
 * end.
 */
package com.zalneren.callsautoresponder.service;

/**
 * Progress of a background job: onProgress with a percentage, then onFinish with code 1 (ok) or 2
 * (error, msg describes it). msg may carry a result such as a file name.
 */
public interface ProgressListener {

	void onProgress(int progress);

	void onFinish(int code, String msg);
}
