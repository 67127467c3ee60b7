package app.kiosk.analytics;

import app.tracking.AppCore;

/**
 * Tracks user actions in the reader (such as "<prefix>_article" for an opened article) through
 * the app's tracking client. Nothing is sent before the client is created.
 */
public class ActionTracker {

	private static final ActionTracker INSTANCE = new ActionTracker();

	public static ActionTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Sends the action with its name, page number, subtitle, title, time in seconds and three
	 * counters as the event's arguments.
	 */
	public void trackAction(String actionId, String actionName, int pageNo, String subtitle, String title,
			long timeSecs, int value1, int value2, int value3) {
		AppCore core = AppCore.getInstance();
		if (core != null) {
			core.track(actionId, actionName, pageNo, subtitle, title, timeSecs, value1, value2, value3);
		}
	}
}
