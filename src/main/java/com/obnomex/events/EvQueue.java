/*
 * Keeps, for each event name, a list of weakly held listeners and delivers each event to them on
 * the main thread, either right away or after a delay. The shared instance is created on first use
 * through EventPoster and registers itself with the application as a receiver. Broadcasts sent by
 * EventPoster.broadcast therefore arrive in onReceive and go through the same dispatch path. A
 * listener that returns false from onEvent has its reference cleared, and the next dispatch for
 * that name drops it from the list.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.core.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {

	private static EvQueue instance;

	private HashMap<String, LinkedList<WeakReference<EventListener>>> listeners = new HashMap<String, LinkedList<WeakReference<EventListener>>>();

	public EvQueue() {
		IntentFilter filter = new IntentFilter("com.obnomex.events.EVENT_RECEIVER");
		// From API 33 the receiver is registered as not exported, so only broadcasts from within
		// the app can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			App.getInstance().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			App.getInstance().registerReceiver(this, filter);
		}
	}

	protected static EvQueue getInstance() {
		if (instance == null) instance = new EvQueue();
		return instance;
	}

	protected void dispatch(final String eventName, final Object data, long delay) {

		if (App.getInstance() == null) return;

		LinkedList<WeakReference<EventListener>> list = null;

		// The map lock is held only for the lookup; each list has its own lock, so work on other
		// event names is not blocked while this list is walked.
		synchronized (listeners) {
			list = listeners.get(eventName);
		}
		if (list == null) return;

		synchronized (list) {
			if (list.isEmpty()) return;
			Handler handler = new Handler(Looper.getMainLooper());

			for (Iterator<WeakReference<EventListener>> iterator = list.iterator(); iterator.hasNext();) {
				final WeakReference<EventListener> ref = iterator.next();
				final EventListener listener = ref.get();
				// Listeners that were garbage collected, or cleared after returning false, are
				// pruned here during dispatch.
				if (listener == null) {
					iterator.remove();
					continue;
				}
				// Each listener runs later on the main looper, outside this lock; a false result
				// clears the reference so the next dispatch removes the entry.
				if (delay <= 0) handler.post(new Runnable() {
					public void run() {
						if (!listener.onEvent(eventName, data)) {
							ref.clear();
						}
					}
				});
				else handler.postDelayed(new Runnable() {
					public void run() {
						if (!listener.onEvent(eventName, data)) {
							ref.clear();
						}
					}
				}, delay);
			}
		}
	}

	protected void register(String eventName, EventListener listener) {

		if ((listener == null) || (eventName == null)) return;

		LinkedList<WeakReference<EventListener>> list = null;

		synchronized (listeners) {
			list = listeners.get(eventName);
			if (list == null) {
				list = new LinkedList<WeakReference<EventListener>>();
				listeners.put(eventName, list);
			}
		}

		synchronized (list) {
			// Duplicates are found by identity, so registering the same listener twice under one
			// name keeps a single entry.
			for (WeakReference<EventListener> ref : list) {
				if (ref.get() == listener) return;
			}
			list.add(new WeakReference<EventListener>(listener));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Data arrives as a string, or as null when the sender added none.
		String eventName = intent.getExtras().getString("broadcast_event_name_key");
		String data = intent.getExtras().getString("broadcast_event_data_key");
		if (eventName != null) {
			dispatch(eventName, data, 0);
		}
	}

}
