/*
 * Callback that an import job reports to. The three lists carry line numbers only, so the caller
 * maps them back to lines of its own file.
 */
package com.zalneren.callsautoresponder.service;

import java.util.ArrayList;

/**
 * Result of a line-by-line import: the count of lines done, and the line numbers that were bad,
 * duplicated or failed. onError(code) when the job could not run (1: the file could not be read).
 */
public interface ProcessListener {

	void onFinish(int okCount, ArrayList<Integer> badLines, ArrayList<Integer> dupLines,
			ArrayList<Integer> errLines);

	void onError(int code);
}
