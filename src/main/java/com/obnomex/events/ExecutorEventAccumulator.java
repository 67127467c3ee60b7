package com.obnomex.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class ExecutorEventAccumulator extends EventAccumulator {
	
	protected ExecutorService executor;
	
	public ExecutorEventAccumulator(ExecutorService executor, long millis, String... eventNames) {
		super(millis, eventNames);
		this.executor = executor;
	}
	
	/**
	 * Runs handleEvents on the executor rather than the main thread, passing a copy of the
	 * list. Exceptions thrown by handleEvents are discarded.
	 */
	public final void processEvents(List<AccumulatedEvent> events) {
		final List<AccumulatedEvent> snapshot = new ArrayList<AccumulatedEvent>(events);
		
		final Runnable task = new Runnable() {
			
			@Override
			public void run() {
				try {
					handleEvents(snapshot);
				}
				catch (Throwable thr) {
				}
			}
		};
		this.executor.execute(task);
	}
	
	protected abstract void handleEvents(List<AccumulatedEvent> events);
	
}
