/*
 * Deletes old downloaded issues in the background when the user's issues change and auto-delete is
 * on in preferences. The constructor subscribes to the app-init event, after which onEvent creates
 * one IssuesUpdateListener; that listener batches update events and starts run on a new thread.
 * run asks the subclass for obsolete issues, removes them from a builder copy of the issue store,
 * flushes each issue's zip entry and saves the store. After a run that deletes issues, the
 * listener is dropped.
 */
package app.cleanup;

import app.download.manager.ZipIssueEntry;
import app.document.state.IssueStore;
import app.magazine.group.Issue;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import java.util.Date;
import java.util.List;

public abstract class ObsoleteIssuesPolicy implements EventListener, Runnable {

    private IssuesUpdateListener listener = null;

    public ObsoleteIssuesPolicy() {
        EventPoster.register("evAppInitDone", this);
    }

    public boolean isAutoDeleteEnabled() {
        return App.getInstance().getPrefs().getBoolean("autoDeleteOldIssuesEnabled", false);
    }

    /**
     * Clamps the count to 1 through 30 before storing it, so 0 becomes 1 and 45 becomes 30; the
     * clamped value is returned.
     */
    public int setKeepIssuesCount(int keepCount) {
        if (keepCount < 1)
            keepCount = 1;
        if (keepCount > 30)
            keepCount = 30;
        App.getInstance().getPrefs().edit().putInt("autoDeleteOldIssuesNumber", keepCount).commit();
        return keepCount;
    }

    // impl API :
    abstract public int getStorageLimit();

    /**
     * @param from
     * @param keepDays
     * @return the issues that may be deleted, given the reference date and the days to keep
     */
    abstract public List<Issue> getObsoleteIssues(Date from, int keepDays);

    @Override
    public boolean onEvent(String event, Object o) {
        // The null check keeps a repeated init event from creating a second listener.
        if( event.equals("evAppInitDone") && listener==null ) {
            listener = new IssuesUpdateListener();
        }
        return true;
    }

    protected class IssuesUpdateListener extends EventAccumulator {

        public IssuesUpdateListener() {
            super(2000, "evUserIssuesUpdated");
        }

        @Override
        public void processEvents(List<AccumulatedEvent> data) {
            beginBatch();

            // run does file and store work, so it starts on its own thread rather than inside the
            // event callback.
            new Thread(ObsoleteIssuesPolicy.this).start();
        }
    }

    @Override
    public final void run() {
        // A run that removes nothing re-arms the listener for the user's next issue change.
        if( !isAutoDeleteEnabled() ) {
            if( listener != null ) listener.resetAndSchedule();
            return;
        }

        List<Issue> obsoletes = null;
        try {
            // The days setting defaults to 7 when unset; an exception from the subclass is only
            // logged and leaves obsoletes null, which is handled like an empty list.
            obsoletes = getObsoleteIssues(new Date(), App.getInstance().getPrefs().getInt("autoDeleteOldIssuesDays", 7));
        }
        catch (Throwable ex) {
            App.logWarning("P4PLib2", "getObsoleteIssuesList exception", ex);
        }
        if (obsoletes == null || obsoletes.isEmpty()) {
            if( listener != null ) listener.resetAndSchedule();
            return;
        }

        try {
            IssueStore store = App.getInstance().getStatsManager().getState().toBuilder();
            for( Issue k: obsoletes ) {
                store.removeIssue(k.getId());
                // The preview item must be a ZipIssueEntry; any throw in this loop jumps to the
                // catch below and skips store.save.
                long freeBytes = ((ZipIssueEntry)k.getPreviewItem()).flushIssue();
                if (freeBytes > 0) {
                    App.logInfo("P4PLib2", "Removed issue: " + k);
                }
            }
            store.save(true);

            // After a deleting run the listener is deactivated and cleared, so later issue updates
            // start no further runs unless onEvent sees the init event again.
            if( listener != null ) {
                listener.resetAndSchedule();
                listener.deactivate();
                listener = null;
            }
        }
        catch (Throwable ex) {
            App.logWarning("P4PLib2", "DeleteObsoleteIssuesPolicy run exception", ex);
        }
    }

}
