package com.obnomex.events;

/**
 * Invoked on the main looper for each event name the listener registered for.
 */
public interface EventListener {

	/**
	 * @return false to be removed from dispatcher
	 */
	boolean onEvent(String eventName, Object data);

}
