/*
 * Holds incoming texts in waiting until the TextToSpeech engine calls onInit. It then queues them
 * in the engine with QUEUE_ADD and counts them in pending. Each finished or failed utterance
 * lowers the count, and when it reaches zero with nothing waiting, the service stops. If the
 * engine fails to start, the service stops and the queued texts are dropped.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads texts aloud (a received SMS, who sent an MMS) with the platform TextToSpeech. Texts that
 * arrive before the engine is ready wait for it; the service stops when the last one is spoken.
 */
public class TextToSpeachService extends Service implements TextToSpeech.OnInitListener {

	private static final String TAG = "TextToSpeachService";

	private TextToSpeech tts;
	private boolean ready;
	private int lastStartId;
	private int pending;
	private final ArrayList<Object[]> waiting = new ArrayList<Object[]>();

	public static void speak(Context context, float speechRate, String text) {
		Intent intent = new Intent(context, TextToSpeachService.class);
		intent.putExtra("speech_rate", speechRate);
		intent.putExtra("text", text);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the newest start id is kept, so stopSelf(lastStartId) does not stop the service
		// while a newer start request exists.
		lastStartId = startId;
		if (intent != null) {
			synchronized (waiting) {
				// Each entry is {rate, text}; the rate defaults to 1f, normal speed.
				waiting.add(new Object[] { intent.getFloatExtra("speech_rate", 1f), intent.getStringExtra("text") });
			}
		}
		// The engine is created on the first start. Later starts before onInit only queue their
		// text, since ready is still false.
		if (tts == null) {
			tts = new TextToSpeech(getApplicationContext(), this);
		} else if (ready) {
			speakWaiting();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onInit(int status) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onInit status=" + status);
		}
		if (status != TextToSpeech.SUCCESS) {
			stopSelf();
			return;
		}
		ready = true;
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				utteranceEnded();
			}

			@Override
			public void onError(String utteranceId) {
				utteranceEnded();
			}
		});
		speakWaiting();
	}

	@SuppressWarnings("deprecation")
	private void speakWaiting() {
		synchronized (waiting) {
			for (Object[] next : waiting) {
				tts.setSpeechRate((Float) next[0]);
				HashMap<String, String> params = new HashMap<String, String>();
				// The ids count up with pending, so each utterance gets a distinct id; the ids are
				// never read back.
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(++pending));
				tts.speak((String) next[1], TextToSpeech.QUEUE_ADD, params);
			}
			waiting.clear();
		}
	}

	private void utteranceEnded() {
		synchronized (waiting) {
			// Called from the engine's listener, so it takes the same lock as speakWaiting. Using
			// <= 0 keeps an extra callback from leaving the count below zero and the service
			// running.
			if (--pending <= 0 && waiting.isEmpty()) {
				stopSelf(lastStartId);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (tts != null) {
			// shutdown releases the engine along with any text still queued in it.
			tts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
