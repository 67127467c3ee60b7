package com.obnomex.events;

import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class ExecutorEventAccumulator extends EventAccumulator {
	
	protected ExecutorService executor;
	
	public ExecutorEventAccumulator(ExecutorService executor, long millis, String... eventNames) {
		super(millis, eventNames);
		this.executor = executor;
	}
	
	/**
	 * Runs handleEvents on the executor rather than the main thread, passing the same list
	 * instance. Exceptions thrown by handleEvents are discarded.
	 */
	public final void processEvents(List<AccumulatedEvent> events) {
		
		final Runnable task = new Runnable() {
			
			@Override
			public void run() {
				try {
					handleEvents(events);
				}
				catch (Throwable thr) {
				}
			}
		};
		this.executor.execute(task);
	}
	
	protected abstract void handleEvents(List<AccumulatedEvent> events);
	
}
