/*
 * Keeps an account's sync timestamps in an encrypted cache file per id and runs sync() against a
 * subclass's getSyncStatus(). After retrying, sync() acts on the mapped result in one of three
 * ways. It records lastSync and tracks a login, or removes this object and its cache file, or
 * notes the time of an attempt. needsRefresh() uses lastSync and lastAttempt to decide when to
 * sync again. save() and load() write and read both timestamps, followed by the subclass's extra
 * data in the same order.
 */
package app.magazine.group;

import app.tracking.AppCore;

import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;

import support.sync.status.StatusMapper;

public abstract class PersistentSyncState
{
    private int id;
    private boolean auto;
    /**
     * Starts equal to auto and is cleared after the first case-0 sync. It sets the tracked login
     * flag and decides whether case 1 logs out.
     */
    private boolean pending;
    protected Date lastSync = null;
    protected Date lastAttempt = null;

    public PersistentSyncState(int id, boolean auto)
    {
        if (id < 0)
        {
            // id names the cache file extabo-<id>, so it must not be negative.
            throw new IllegalArgumentException("supplied id must be >= 0!");
        }

        this.id = id;
        this.auto = auto;
        this.pending = auto;
    }

    private File cacheFile()
    {
        return new File(App.getInstance().getDownloadStore().getDataDirectory(), "extabo-" + id);
    }

    protected abstract int getSyncStatus();

    public int sync()
    {
        // a status of 3 is retried, at most three times with a pause in between
        int status = 3;
        // When every attempt returns 3, the three attempts block the thread for about 15 seconds,
        // because the pause also follows the last attempt. An exception keeps the previous status,
        // so on the first try it counts as 3.
        int tries = 3;

        for (int i=0; i<tries; i++)
        {
            try
            {
                status = getSyncStatus();
            } catch (Throwable t)
            {
            }

            if (status != 3)
            {
                break;
            }
            else try
            {
                Thread.sleep(5000);
            }
            catch (Throwable t)
            {

            }
        }

        // Ordinals other than 0, 1 and 2 change nothing, and the raw status, not the ordinal, is
        // returned in every case.
        switch (StatusMapper.ordinalOf(status))
        {
            case 0:
            {
                this.lastSync = now();
                this.lastAttempt = null;
                // Persisted before the group scan and tracking run.
                save();
                JSONArray orderIds = new JSONArray();

                try
                {
                    for (IssueGroup group : App.getInstance().getCurrentAppState().getSession().groups)
                    {
                        Issue i = group.latestIssue;

                        // Assumes the subclass is an AboLoginRequest. A failed cast or lookup is
                        // swallowed and leaves orderIds with whatever groups were added before it.
                        if (((AboLoginRequest) this).isAllowed(i))
                        {
                            orderIds.put(group.groupId);
                        }
                    }
                } catch (Throwable t)
                {
                }

                Date cachedDate = getCachedDate();
                String tag = getTag();

                AppCore.getInstance().track("login", pending ? 1 : 0, orderIds.toString(),
                    cachedDate == null ? 0 : cachedDate.getTime() / 1000, tag == null ? "" : tag,
                    App.getInstance().getTrackingPrefs().getAutologinParam());
                // Later syncs report the login flag as 0.
                pending = false;
            }
            break;

            case 1:
            {
                cacheFile().delete();
                App.getInstance().getSessionStore().removeExternalAbo(this);

                // Logout happens only once the account has left the pending state.
                if (!pending)
                {
                    App.getInstance().getTrackingPrefs().logout(false);
                }

            }
            break;

            case 2:
            {
                // Only the first attempt after a sync is stamped; later ones keep that time until
                // case 0 clears it.
                if (lastSync != null && lastAttempt == null)
                {
                    lastAttempt = now();
                    save();
                }
            }
            break;
        }

        return status;
    }

    protected Date now()
    {
        return App.getInstance().getCurrentDate();
    }

    public int getId()
    {
        return id;
    }

    public boolean isAuto()
    {
        return auto;
    }

    public final boolean load()
    {
        File cf = cacheFile();

        // Reads in the order save() writes: lastSync, lastAttempt, then the subclass data, where a
        // stored 0 means null. Any failure returns false, possibly after lastSync or lastAttempt
        // were already replaced.
        try (DataInputStream din = new DataInputStream(FileUtils.openDecrypted(cf, App.getInstance().getAppConfig().getCryptoKey())))
        {
            long t = din.readLong();

            if (t == 0)
            {
                lastSync = null;
            }
            else
            {
                lastSync = new Date(t);
            }

            t = din.readLong();

            if (t == 0)
            {
                lastAttempt = null;
            }
            else
            {
                lastAttempt = new Date(t);
            }

            readExtra(din);

            return true;
        } catch (Throwable t)
        {

        }

        return false;
    }

    public void clear()
    {
        // Unlike case 1 of sync(), this always logs out and passes true.
        cacheFile().delete();
        App.getInstance().getSessionStore().removeExternalAbo(this);
        App.getInstance().getTrackingPrefs().logout(true);
    }

    public boolean needsRefresh()
    {
        boolean refresh = true;

        // A clock behind lastSync gives a negative difference and forces a refresh. A recorded
        // lastAttempt forces one on every call until a case-0 sync clears it.
        if (lastSync != null && lastAttempt == null)
        {
            long diff = now().getTime() - lastSync.getTime();
            // a successful sync stays valid for one day
            refresh = diff < 0 || diff > 86400000L;
        }

        return refresh;
    }

    public final boolean save()
    {
        File cf = cacheFile();

        try (DataOutputStream dout = new DataOutputStream(FileUtils.openEncrypted(cf, App.getInstance().getAppConfig().getCryptoKey())))
        {
            // 0 stands for null, so a Date exactly at the epoch would read back as null.
            dout.writeLong(lastSync == null ? 0 : lastSync.getTime());
            dout.writeLong(lastAttempt == null ? 0 : lastAttempt.getTime());

            writeExtra(dout);

            dout.flush();

            // Any failure, including one in writeExtra, returns false.
            return true;
        } catch (Throwable t)
        {

        }

        return false;
    }

    public void setAuto(boolean auto)
    {
        this.auto = auto;
    }

    protected abstract boolean readExtra(DataInput din) throws IOException;

    protected abstract boolean writeExtra(DataOutput dout) throws IOException;

    protected abstract String getTag();

    protected abstract Date getCachedDate();

    @Override
    public String toString()
    {
        return "";
    }
}
