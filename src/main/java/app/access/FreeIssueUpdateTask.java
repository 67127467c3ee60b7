/*
 * Adds a free-issue subscription for a purchase handle. It computes the period through the session
 * store, adds an item to a copy of the current entitlements and publishes the copy through
 * updateSnapshot. If the item is synced and claim is set, it reports the claim; any throwable
 * calls onFreeSessionFailed. The status event is posted in every case.
 */
package app.access;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

class FreeIssueUpdateTask implements Runnable {

	final PurchaseManager.PurchaseHandle request;
	final boolean claim;

	FreeIssueUpdateTask(PurchaseManager.PurchaseHandle pr, boolean claim) {
		this.request = pr;
		this.claim = claim;
	}
	@Override
	public void run() {
		try {
			PeriodInfo info = App.getInstance().getSessionStore().computePeriod(request.purchase, App.getInstance().getCurrentDate(), request.doc);
			PurchaseStore nw = App.getInstance().getSessionStore().getEntitlements().toAccessCache();
			AccessItem it = nw.addAbo(request.purchase, info, request.doc, "");
			nw.updateSnapshot();
			// The claim is reported only when the newly added item is marked as synced.
			if(it.mSync && claim) {
				App.getInstance().getTracker().claimFreeIssue(request.doc);
				request.onFreeSessionClaimed();
			}
		} catch(Throwable ignore) {
			request.onFreeSessionFailed();
		}
		// Posted after success and after failure alike, so listeners always learn the outcome.
		EventPoster.post("evFreeIssueStatusUpdate", request);
	}
}
