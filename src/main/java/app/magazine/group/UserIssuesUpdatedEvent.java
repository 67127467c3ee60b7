/*
 * Batches user-issue update events on the IO executor. When the number of listed product groups
 * changes, it starts async downloads of each group's page template that is missing or stale.
 */
package app.magazine.group;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.ExecutorEventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import java.util.ArrayList;
import java.util.List;

public class UserIssuesUpdatedEvent extends ExecutorEventAccumulator
{
    protected int lastIssueCount = 0;

    public UserIssuesUpdatedEvent()
    {
        super(App.getInstance().getIoExecutor(), 2000L, "evUserIssuesUpdated");
    }

    @Override
    protected synchronized void handleEvents(List<EventAccumulator.AccumulatedEvent> events)
    {
        beginBatch();

        ArrayList<IssueGroup> list = (ArrayList<IssueGroup>) App.getInstance().getStatsManager().getState().listProducts(null);
        boolean changed = false;

        // Counts as changed only for a non-empty list whose size differs from the last run. For
        // example, 0 to 5 triggers and 5 to 5 does not. 5 to 0 does not trigger either, but it
        // resets the count so the next non-empty list triggers.
        if (list.size() > 0 && list.size() != lastIssueCount)
        {
            changed = true;
        }

        lastIssueCount = list.size();

        if (!changed)
        {
            resetAndSchedule();

            return;
        }

        // fetch the templates of all groups that are missing or outdated
        for (IssueGroup g : list)
        {
            DownloadableIssue da = null;

            try
            {
                if (g.avTemplateZipUrl != null && g.lastModifiedText != null)
                {
                    da = new TemplateIssue(g);
                }
            } catch (Throwable e)
            {}

            // A group whose lastModifiedText fails to parse leaves da null and is skipped.
            if (da != null && !da.isUpToDate())
            {
                P4PHttp.Request r = da.createDownload();

                if (r != null)
                {
                    r.sendAsync();
                }
            }
        }

        resetAndSchedule();
    }
}
