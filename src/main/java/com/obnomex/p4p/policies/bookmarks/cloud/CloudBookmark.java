/*
 * Holds one bookmark synced through the cloud, backed by a key-value record, a cloud file, or
 * both, and exposes it through the IssueItem interface. The type string set by setType decides the
 * numeric typeId and which file getFile returns. rawPageNo is one-based, so getNumber, getSize and
 * the thumbnail name subtract one from it. saveContent writes a pending payload to disk, and
 * toJson flattens the fields and both cloud records for transfer.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.graphics.Bitmap;

import app.cloud.CloudItem;
import app.cloud.CloudKeyValue;
import app.bookmarks.IssueItem;
import app.storage2.DownloadItem;
import app.download.manager.ZipIssueEntry;
import app.magazine.group.Issue;

import common.util.enums.EnumUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark implements IssueItem
{

    protected String articleId;
    protected int pdfId;
    protected int groupId;
    /**
     * One-based page number; getNumber, getSize and the thumbnail name use rawPageNo - 1, while
     * getVersion returns it unchanged.
     */
    protected int rawPageNo;
    /**
     * Sort key for BookmarkTimeComparator; larger values sort earlier.
     */
    protected long timestamp;
    protected String type;
    protected int typeId;
    protected Date releaseDate;
    protected String platform;
    protected boolean requirePdf;

    /**
     * The backing cloud records; the manager stores or deletes whichever of the two is non-null.
     */
    protected CloudKeyValue cloudKv;
    protected CloudItem cloudFile;

    protected Issue resource;
    /**
     * Payload waiting for saveContent: a Bitmap is written as PNG, anything else as UTF-8 text of
     * its toString.
     */
    protected Object content;

    protected CloudBookmark()
    {

    }

    @Override
    public int getId()
    {
        return pdfId;
    }

    @Override
    public Issue getIssue()
    {
        return resource;
    }

    @Override
    public File getFile()
    {
        try
        {
            // Clipping types are backed by a cloud file; without one this falls through to the
            // final return of null.
            if (type.equals("cut_out") || type.equals("text_cut") || type.equals("text_article"))
            {
                if (cloudFile != null)
                {
                    return cloudFile.getFile();
                }

            } else if (type.equals("bookmark"))
            {
                if (resource == null)
                {
                    return null;
                }

                // A page bookmark resolves to the page thumbnail in the preview item's cache
                // directory, so rawPageNo 5 gives "4.thumb"; a preview item that is not a
                // ZipIssueEntry throws here and ends as null.
                DownloadItem pr = resource.getPreviewItem();
                File cacheDir = ((ZipIssueEntry) pr).getCacheDirectory();
                String thumbName = Integer.toString(rawPageNo - 1) + ".thumb";
                return new File(cacheDir, thumbName);
            }

        } catch (Throwable err)
        {
            // Any failure, including a null type, is printed and yields null.
            err.printStackTrace();
        }

        return null;
    }

    @Override
    public int getNumber()
    {
        return rawPageNo - 1;
    }

    @Override
    public long getSize()
    {
        //  pdf id
        //      raw page number
        //      type code

        long value = (long) pdfId;
        // Puts the id in the high 32 bits, the zero-based page shifted left by 4 in the low word,
        // and ORs the type code into the lowest bits; pdfId 7 and rawPageNo 3 give (7 << 32) | 32
        // | code. The mask keeps a negative shifted page from sign-extending into the id bits.
        value = value << 32l;

        value |= ((rawPageNo - 1) << 4) & 0xFFFFFFFFL;
        value |= (long) EnumUtils.getTypeCode(typeId);

        return value;
    }

    @Override
    public Date getReleaseDate()
    {
        return releaseDate;
    }

    @Override
    public int getVersion()
    {
        return rawPageNo;
    }

    @Override
    public int getGroupId()
    {
        return groupId;
    }

    @Override
    public boolean isDownloaded()
    {
        // bookmark or cut_out
        return typeId == 2 || typeId == 3;
    }

    public CloudItem getCloudFile()
    {
        return cloudFile;
    }

    public boolean isCutOut()
    {
        if (resource == null)
        {
            return false;
        }

        // True only when the issue's preview item is in state 3; without a resource the result is
        // false.
        DownloadItem res = resource.getPreviewItem();
        if (res.getState() == 3)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public boolean saveContent(String file)
    {
        if (content == null)
        {
            return false;
        }

        FileOutputStream stream = null;

        try
        {
            File f = new File(file);
            stream = new FileOutputStream(f);

            if (content instanceof Bitmap)
            {
                Bitmap bitmap = (Bitmap) content;
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // A Bitmap is dropped after one write, so a later call returns false; text content
                // is kept and can be saved again.
                content = null;

            } else
            {
                // The writer is flushed but not closed; closing the underlying stream in the
                // finally block ends the file.
                OutputStreamWriter w = new OutputStreamWriter(stream, "utf-8");
                w.write(content.toString());
                w.flush();
            }

            return true;

        } catch (Throwable e)
        {
            e.printStackTrace();
            return false;

        } finally
        {
            // Close errors are ignored so they cannot change the returned result.
            try
            {
                if (stream != null)
                {
                    stream.close();
                }

            } catch (Throwable err)
            {
            }
        }
    }

    void setType(String type)
    {
        this.type = type;

        // Matching ignores case and maps the five known types to typeIds 2 to 6; an unknown type
        // keeps the previous typeId.
        if (this.type.equalsIgnoreCase("bookmark"))
        {
            this.typeId = 2;

        } else if (this.type.equalsIgnoreCase("cut_out"))
        {
            this.typeId = 3;

        } else if (this.type.equalsIgnoreCase("text_cut"))
        {
            this.typeId = 4;

        } else if (this.type.equalsIgnoreCase("text_article"))
        {
            this.typeId = 5;

        } else if (this.type.equalsIgnoreCase("av_bookmark"))
        {
            this.typeId = 6;
        }
    }

    /**
     * A null releaseDate is written as 0. If any field fails to serialize, an empty object is returned
     * rather than a partial one.
     */
    public JSONObject toJson()
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("cbType", this.type);
            object.put("cbPdfId", this.pdfId);
            object.put("cbArticleId", this.articleId);
            object.put("cbPdfGroupId", this.groupId);
            object.put("cbRawPageNo", this.rawPageNo);
            object.put("cbRequirePdf", this.requirePdf);
            object.put("cbTimestamp", this.timestamp);
            object.put("cbReleaseDate", this.releaseDate == null ? 0L : this.releaseDate.getTime());
            object.put("cbPlatform", this.platform);

            if (cloudKv != null)
            {
                // Each cloud record is nested only when present, so its key is absent otherwise.
                object.put("cbCloudKV", cloudKv.toJson());
            }

            if (cloudFile != null)
            {
                object.put("cbCloudFile", cloudFile.toJson());
            }

            return object;

        } catch (Throwable err)
        {
            err.printStackTrace();
        }

        return new JSONObject();
    }

}
