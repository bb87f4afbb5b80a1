/*
 * Runs started intents on one background thread in priority order. onStartCommand wraps each
 * intent with its priority and a rising sequence number into a shared PriorityQueue and wakes the
 * worker. The worker takes the smallest item, calls onHandleIntent outside the lock, then stops
 * the service if nothing is left. Every queue field is guarded by the queue's monitor, and
 * onDestroy sets the quit flag so the worker exits at its next check; an intent already being
 * handled runs to its end.
 */
package com.zalneren.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.PriorityQueue;

/**
 * Like IntentService, but the queued intents run by their int extra "priority", lowest first, and
 * in arrival order within one priority. One worker thread handles one intent at a time; the
 * service stops itself when the queue is empty.
 */
public abstract class PriorityIntentService extends Service {

	private final String mName;
	private final PriorityQueue<Item> mQueue = new PriorityQueue<Item>();
	/**
	 * Ties on priority fall back to this counter, so two intents at priority 0 run in the order
	 * they arrived.
	 */
	private long mSequence;
	/**
	 * stopSelf with this id stops the service only if no newer start has come in, so a start that
	 * races the empty check still gets handled.
	 */
	private int mLastStartId;
	private boolean mQuit;
	private Thread mWorker;

	private static class Item implements Comparable<Item> {
		final int priority;
		final long sequence;
		final Intent intent;

		Item(int priority, long sequence, Intent intent) {
			this.priority = priority;
			this.sequence = sequence;
			this.intent = intent;
		}

		@Override
		public int compareTo(Item other) {
			if (priority != other.priority) {
				return priority < other.priority ? -1 : 1;
			}
			// For example, (priority 1, sequence 5) sorts before (2, 0), and (0, 3) before (0, 7).
			return sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1);
		}
	}

	public PriorityIntentService(String name) {
		super();
		mName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWorker = new Thread("PriorityIntentService[" + mName + "]") {
			@Override
			public void run() {
				while (true) {
					Item item;
					synchronized (mQueue) {
						// The loop guards against spurious wakeups; once quit is set the worker
						// returns even if items are still queued.
						while (mQueue.isEmpty() && !mQuit) {
							try {
								mQueue.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						if (mQuit) {
							return;
						}
						item = mQueue.poll();
					}
					// Handled outside the lock, so onStartCommand can keep queueing while this
					// runs.
					onHandleIntent(item.intent);
					synchronized (mQueue) {
						if (mQueue.isEmpty()) {
							stopSelf(mLastStartId);
						}
					}
				}
			}
		};
		mWorker.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is queued at priority 0 and handed to onHandleIntent as null.
		int priority = intent == null ? 0 : intent.getIntExtra("priority", 0);
		synchronized (mQueue) {
			mLastStartId = startId;
			mQueue.add(new Item(priority, mSequence++, intent));
			mQueue.notify();
		}
		// Not sticky: if the process is killed, the system does not recreate the service, and
		// intents still queued are lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (mQueue) {
			mQuit = true;
			mQueue.notify();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}
