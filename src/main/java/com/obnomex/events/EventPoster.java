/*
 * Static entry points to the shared EvQueue. post and postDelayed deliver in process, register
 * adds a listener, and broadcast sends an intent limited to the app's own package that
 * EvQueue.onReceive turns back into a dispatch with string data. Errors are logged as warnings and
 * never thrown to the caller.
 */
package com.obnomex.events;

import android.content.Intent;

import com.obnomex.p4p.core.App;

public class EventPoster {

	public static void post(String eventName, Object data) {
		try {
			EvQueue.getInstance().dispatch(eventName, data, 0);
		} catch (Throwable thr) {
			App.logWarning("EV", "EV.post(..) error!", thr);
		}
	}

	public static void postDelayed(String eventName, Object data, long delay) {
		try {
			EvQueue.getInstance().dispatch(eventName, data, delay);
		} catch (Throwable thr) {
			App.logWarning("EV", "EV.post(..) error!", thr);
		}
	}

	public static void broadcast(String eventName, String data) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.obnomex.events.EVENT_RECEIVER");
			intent.putExtra("broadcast_event_name_key", eventName);
			if (data != null) {
				intent.putExtra("broadcast_event_data_key", data);
			}
			// getInstance creates and registers the receiver if it does not exist yet, so the
			// broadcast has somewhere to arrive.
			if (EvQueue.getInstance() != null) {
				if (App.getInstance() != null) {
					intent.setPackage(App.getInstance().getPackageName());
					App.getInstance().sendBroadcast(intent);
				}
			}
		} catch (Throwable thr) {
			App.logWarning("EV", "EV.post(..) error!", thr);
		}
	}

	public static void register(String eventName, EventListener listener) {
		try {
			EvQueue.getInstance().register(eventName, listener);
		} catch (Throwable thr) {
			App.logWarning("EV", "EV.post(..) error!", thr);
		}
	}

}
