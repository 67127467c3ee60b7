/*
 * Refreshes the CloudManager on the IO executor once an app state and a user id exist. Events
 * about the user id or the app being initialised are batched in 2000 ms windows.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.core.App;

import java.util.List;

import app.p4p.device.DeviceRegistry;
import app.cloud.CloudManager;

import com.obnomex.events.EventAccumulator;

public class CloudInitTrigger extends EventAccumulator {

	public CloudInitTrigger() {
		super(2000, "evUserIdEstablished",
				"evUserIdChanged",
				"evAppInitDone"
				);
		// Runs one check at once, so a user id that already exists does not wait for an event.
		processEvents(null);
	}

	@Override
	public void processEvents(List<EventAccumulator.AccumulatedEvent> items) {
		final DeviceRegistry.UserId userId = App.getInstance().getAccountManager().getUserId();		
		App app = App.getInstance();
		// With no app state or no user id, it returns before beginBatch, and nothing is
		// rescheduled.
		if (app.getCurrentAppState()==null) return;
		if (userId==null){
			return;
		}
		beginBatch();
		App.getInstance().getIoExecutor().execute( new Runnable() {
		
			@Override
			public void run() {
				// A refresh happens only when the user id reports a change, or when the
				// CloudManager has not been initialised yet.
				if ((userId!=null && userId.isChanged()) || (!CloudManager.isInitialized())){
					App.logInfo("P4PLib2", "Performing CloudManager.init() for " + userId);
					CloudManager.refresh();
				}
			}
		});	
		resetAndSchedule();
	}
}
