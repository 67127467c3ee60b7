/*
 * Collects events of the given names and hands them as one list to processEvents once a trigger
 * event, carrying this instance as its data, comes back through the event queue. With a positive
 * delay the trigger is posted from the app's scheduled executor after delayMillis; otherwise it is
 * posted straight away. Either way processEvents runs from onEvent, which the queue calls on the
 * main thread.
 */
package com.obnomex.events;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class EventAccumulator implements EventListener {
	
	protected final long delayMillis;
	protected boolean scheduled = false;
	protected boolean active = true;
	private Runnable trigger = new Runnable() {
		@Override
		public void run() {
			EventPoster.post("evEventAccumulatorTrigger", EventAccumulator.this);
		}
	};
	
	
	public synchronized void resetAndSchedule() {
		scheduled = false;
		scheduleFlush();
	}
	
	/**
	 * Sets scheduled and starts a fresh list; while scheduled is true, a trigger is ignored and
	 * incoming events schedule no further flush.
	 */
	protected synchronized void beginBatch() {
		if (scheduled) return;
		scheduled = true;
		pendingEvents = new ArrayList<EventAccumulator.AccumulatedEvent>();
	}
	
	protected List<AccumulatedEvent> pendingEvents;
	
	public EventAccumulator(long delayMillis, String... eventNames) {
		super();
		
		this.delayMillis = delayMillis;
		this.pendingEvents = new ArrayList<EventAccumulator.AccumulatedEvent>();
		
		EventPoster.register("evEventAccumulatorTrigger", EventAccumulator.this);
		for (int i = 0; i < eventNames.length; i++) {
			EventPoster.register(eventNames[i], EventAccumulator.this);
		}
	}
	
	
	@Override
	public final synchronized boolean onEvent(String eventName, Object data) {
		// Every accumulator listens to the same trigger name, so the data == this check picks out
		// the trigger meant for this instance; an empty list skips processing.
		if (data == this && !scheduled && eventName.equals("evEventAccumulatorTrigger")
				&& pendingEvents.size() > 0) {
			try {
				processEvents(pendingEvents);
			} catch (Throwable thr) {
				// scheduled is false on entry, so this retry happens only if processEvents set it,
				// for example through beginBatch.
				if (scheduled) resetAndSchedule();
			}
		} else if (!eventName.equals("evEventAccumulatorTrigger")) {
			pendingEvents.add(new AccumulatedEvent(eventName, data));
			if (!scheduled) scheduleFlush();
		}
		// After deactivate this returns false, and the queue drops the listener.
		return active;
	}

	protected void scheduleFlush() {
		if (delayMillis > 0)
			App.getInstance().getScheduledExecutor().schedule(trigger, delayMillis, TimeUnit.MILLISECONDS);
		else
			EventPoster.post("evEventAccumulatorTrigger", EventAccumulator.this);
	}
	
	public synchronized void deactivate() {
		this.active = false;
	}
	
	public abstract void processEvents(List<AccumulatedEvent> events);
	
	public class AccumulatedEvent {
		
		public final String eventName;
		public final Object data;
		
		public AccumulatedEvent(String eventName, Object data) {
			super();
			this.eventName = eventName;
			this.data = data;
		}
		
		@Override
		public String toString() {
			return "AccumulatedEvent{" +
					"eventName=" + eventName +
					'}';
		}
	}

}
