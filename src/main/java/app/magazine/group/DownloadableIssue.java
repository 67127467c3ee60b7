/*
 * Describes a file or directory fetched from contentUrl and decides whether the local copy is
 * current. It does this by comparing the copy's modification time with the date parsed at
 * construction, cut to whole seconds. Subclasses supply getFile() and createDownloadTarget().
 * createDownload() builds a request only while isUpToDate() is false, and a subclass processor
 * such as the one in CachedIssueDownload writes the stamp afterwards.
 */
package app.magazine.group;

import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.FileUtils;
import com.obnomex.util.FontLoader;
import com.obnomex.util.GmtDateFormat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class DownloadableIssue
{
    /**
     * Parses the third constructor argument; text that does not match yyyy-MM-dd HH:mm:ss makes
     * the constructor throw ParseException.
     */
    private static final SimpleDateFormat DATE_FORMAT = new GmtDateFormat("yyyy-MM-dd HH:mm:ss");
    public final String contentUrl;
    public final String url;
    public final Date date;

    /**
     * The first argument is stored as url and the second as contentUrl, which is the address
     * createDownload() fetches.
     */
    protected DownloadableIssue(String checksumUrl, String url, String date) throws ParseException
    {
        this.url = checksumUrl;
        this.contentUrl = url;
        this.date = DATE_FORMAT.parse(date);
    }

    public String getChecksumText()
    {
        // Reads getFile() only while it carries the expected stamp; otherwise returns null.
        if (isUpToDate())
        {
            return FontLoader.readText(getFile());
        }
        else
        {
            return null;
        }
    }

    // the modification time stored on the file, truncated to whole seconds
    protected long expectedChecksum()
    {
        // Example: a date of 1234567 ms gives 1234000.
        return date.getTime() / 1000 * 1000;
    }

    public File getFile()
    {
        // The base class has no location, and throw null raises NullPointerException, so
        // subclasses must override this and createDownloadTarget().
        throw null;
    }

    public P4PHttp.Request createDownload()
    {
        P4PHttp.Request res = null;

        // Null comes back for a null or empty contentUrl or an already current copy; the caller
        // must send the returned request itself.
        if (contentUrl != null && contentUrl.length() > 0 && !isUpToDate())
        {
            P4PHttp ph = App.getInstance().getPushSettings();
            P4PHttp.RequestBuilder rb = ph.getRequest(Uri.parse(contentUrl), ph.createClient());
            rb.setProcessor(createDownloadTarget());
            res = rb.buildRequest();
        }

        return res;
    }

    protected P4PHttp.ResponseProcessor createDownloadTarget()
    {
        throw null;
    }

    public final boolean isUpToDate()
    {
        File f = getFile();

        if (f == null)
        {
            return false;
        }

        boolean isfile = f.isFile();
        boolean isdir = f.isDirectory();

        if (!isfile && !isdir)
        {
            return false;
        }

        if (!f.exists())
        {
            return false;
        }

        long mt = FileUtils.getModifiedTime(f);

        // Only the timestamp is checked, never the contents.
        return mt == expectedChecksum();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(contentUrl);
    }


}
