/*
 * Wraps a DownloadableIssue download in a ZipExtractProcessor bound to getFile(). After the
 * processor runs, it sets getFile()'s modification time so that isUpToDate() reflects the outcome:
 * the expected stamp when the response is ok, 0 otherwise.
 */
package app.magazine.group;

import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.FileUtils;

import java.text.ParseException;

public class CachedIssueDownload extends DownloadableIssue
{

    /**
     * The arguments go to the superclass in order. It keeps the first in url, downloads the second
     * as contentUrl, and parses the third as the date behind the stamp.
     */
    protected CachedIssueDownload(String groupName, String checksumUrl, String url) throws ParseException
    {
        super(groupName, checksumUrl, url);
    }

    @Override
    protected P4PHttp.ResponseProcessor createDownloadTarget()
    {
        return new P4PHttp.ZipExtractProcessor(getFile())
        {
            @Override
            public P4PHttp.Response process(P4PHttp.Response response)
            {
                super.process(response);


                if (response != null && response.isOk())
                {
                    // stamp the extracted content so isUpToDate() recognizes it
                    FileUtils.setModifiedTime(CachedIssueDownload.this.getFile(), CachedIssueDownload.this.expectedChecksum());
                }
                else
                {
                    // Resetting the time to 0 after a failed or missing response means content
                    // left at the path normally stops matching expectedChecksum(), so the next
                    // createDownload() requests it again.
                    if ((CachedIssueDownload.this.getFile().isDirectory() || CachedIssueDownload.this.getFile().isFile()) && CachedIssueDownload.this.getFile().exists())
                    {
                        FileUtils.setModifiedTime(CachedIssueDownload.this.getFile(), 0);
                    }
                }

                return response;
            }
        };


    }
}
