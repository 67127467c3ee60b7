/*
 * Turns cloud data into CloudBookmark objects, and builds new cut-out bookmarks. Key-value entries
 * whose keys start with "bmp_" or "av_" are parsed from the key itself. Metadata records are read
 * through their named string fields. JSON produced elsewhere is rebuilt field by field. Each path
 * looks the issue up first in the current session and then in the stats state, to fill the
 * resource, release date and sometimes the group id. Every method catches any Throwable, prints it
 * and returns null, so callers must handle null for malformed or failing input.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.graphics.Bitmap;

import app.cloud.CloudItem;
import app.cloud.CloudKeyValue;
import app.cloud.CloudManager;
import app.magazine.group.Issue;

import com.obnomex.p4p.core.App;

import java.util.Calendar;
import java.util.Date;

import app.p4p.util.DateUtils;

import org.json.JSONObject;

public class CloudBookmarkConverter {

    public CloudBookmark createAvBookmark(CloudKeyValue raw) {
        try {
            // Deleted and wrongly prefixed entries give null without touching the entry.
            if (raw.isDeleted()) {
                return null;
            }
            if (!raw.getKey().startsWith("av_")) {
                return null;
            }

            final CloudBookmark result = new CloudBookmark();
            result.platform = "";
            result.cloudKv = raw;
            // The value is read as a long, with 0 as the default argument.
            result.timestamp = raw.getLongValue(0);

            // key format: av_<groupId>_<pdfId>_<articleId>
            final String[] av = raw.getKey().split("_", 4);

            // A key such as "av_12" gives only two parts, so the entry is marked deleted. A
            // non-numeric group or issue id instead throws in parseInt, lands in the outer catch
            // and is not marked.
            if (av.length != 4) {
                // invalid key -- expecting [av, groupId, pdfId, articleId]
                raw.markDeleted();
                return null;
            } else {
                final int avGroupId = Integer.parseInt(av[1]);
                final int avPdfId = Integer.parseInt(av[2]);
                final String avId = av[3];

                result.groupId = avGroupId;
                result.pdfId = avPdfId;
                result.articleId = avId;
                // Article bookmarks carry no page, so the page is set to -1.
                result.rawPageNo = -1;
                result.type = "av_bookmark";
                result.typeId = 6;
                result.requirePdf = true;

                // The session is tried first and the stats state second. If no issue is found,
                // groupId keeps the value parsed from the key and releaseDate stays null.
                Issue pdf = App.getInstance().getCurrentAppState().getSession().getDocumentById(avPdfId);
                if (pdf==null){
                	pdf = App.getInstance().getStatsManager().getState().getIssue(avPdfId);
                }                
                if (pdf!=null) {
                	result.resource = pdf;
                	result.groupId = pdf.getGroupId();
                	result.releaseDate = pdf.getReleaseDate();
                }


                // Calendar.DAY_OF_WEEK is Sunday-indexed.
                final Calendar c = DateUtils.getCalendar();
		            // A missing release date falls back to the epoch, so the calendar is never
		            // given null.
		            c.setTime(result.releaseDate == null ? new Date(0) : result.releaseDate);

                final int rYear = c.get(Calendar.YEAR);
                final int rMonth = c.get(Calendar.MONTH);
                final int rWeek = c.get(Calendar.DAY_OF_WEEK);
                final int rDay = c.get(Calendar.DAY_OF_MONTH);

            }

            return result;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Only the types cut_out, text_cut and text_article pass. A record without a Type field
     * defaults to "bookmark" and so returns null.
     */
    public CloudBookmark fromRecord(CloudItem read) {
        try {
            if (read.isDeleted()) {
                return null;
            }
            final CloudBookmark result = new CloudBookmark();
            String type = read.getMetadataString("Type", "bookmark");
            if (!type.equals("cut_out") && !type.equals("text_cut") && !type.equals("text_article")) {
                // currently unsupported
                return null;
            }
            result.setType(type);
            result.cloudFile = read;

            // A missing or non-numeric Timestamp makes parseLong throw, and the timestamp becomes
            // 0.
            String ts = read.getMetadataString("Timestamp", null);
            try {
                result.timestamp = Long.parseLong(ts);
            } catch (Throwable ignored) {
                result.timestamp = 0;
            }

            // A missing or unparsable Issueid becomes -1, and Articleid may stay null.
            result.pdfId = DateUtils.parseIntOr(read.getMetadataString("Issueid", null), -1);

            result.articleId = read.getMetadataString("Articleid", null);

            Issue pdf = App.getInstance().getCurrentAppState().getSession().getDocumentById(result.pdfId);
            if (pdf==null){
                pdf = App.getInstance().getStatsManager().getState().getIssue(result.pdfId);
            }               
            if (pdf!=null) {
            	result.resource = pdf;
            	result.releaseDate = pdf.getReleaseDate();
            }

            final Calendar c = DateUtils.getCalendar();
            c.setTime(result.releaseDate == null ? new Date(0) : result.releaseDate);

            final int rYear = c.get(Calendar.YEAR);
            final int rMonth = c.get(Calendar.MONTH);
            final int rWeek = c.get(Calendar.DAY_OF_WEEK);
            final int rDay = c.get(Calendar.DAY_OF_MONTH);


            // Pageid defaults to 1. createCutOut stores pages 1-based, so page index 0 comes back
            // as 1.
            result.rawPageNo = DateUtils.parseIntOr(read.getMetadataString("Pageid", null), 1);

            // Groupid defaults to -1. Unlike the key-value paths, the group id is not taken from
            // the found issue.
            result.groupId = DateUtils.parseIntOr(read.getMetadataString("Groupid", "-1"), -1);

            // Only 1/0/true/false, in any case, are recognised. Any other value leaves requirePdf
            // true, and so does a record without the field, since the default is "1".
            String rq = read.getMetadataString("Requireissue", "1");
            result.requirePdf = true;
            if (rq != null) {
                if (rq.equalsIgnoreCase("1")) {
                    result.requirePdf = true;
                } else if (rq.equalsIgnoreCase("0")) {
                    result.requirePdf = false;
                } else if (rq.equalsIgnoreCase("true")) {
                    result.requirePdf = true;
                } else if (rq.equalsIgnoreCase("false")) {
                    result.requirePdf = false;
                }
            }

            // Records without a Platform field are treated as coming from android.
            result.platform = read
                    .getMetadataString("Platform", "android");

            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Dispatches on the key prefix. Deleted entries and keys with any other prefix give null.
     */
    public CloudBookmark fromCloudKey(CloudKeyValue kv) {
        try {
            if (kv.isDeleted()) return null;
            if (kv.getKey().startsWith("bmp_")) {
                return createBmpBookmark(kv);
            } else if (kv.getKey().startsWith("av_")) {
                return createAvBookmark(kv);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public CloudBookmark createBmpBookmark(CloudKeyValue raw) {
        try {
            if (raw.isDeleted()) {
                return null;
            }
            if (!raw.getKey().startsWith("bmp_")) {
                return null;
            }

            final CloudBookmark result = new CloudBookmark();
            result.platform = "";
            result.cloudKv = raw;
            // The timestamp comes from the entry's value, while the issue and page come from the
            // key.
            result.timestamp = raw.getLongValue(0);

            // The split has no limit, so the key must be exactly bmp_<pdfId>_<pageNum>. "bmp_12_3"
            // passes. "bmp_12_3_x" has four parts and "bmp_12_" has two, because trailing empty
            // strings are dropped, and both are marked deleted.
            final String[] bmp = raw.getKey().split("_");

            if (bmp.length != 3) {
                // invalid key -- expecting [bmp, pdfId, pageNum]
                raw.markDeleted();
                return null;
            } else {
                final int bmpPdfId = Integer.parseInt(bmp[1]);
                final int bmpPageNum = Integer.parseInt(bmp[2]);

                result.pdfId = bmpPdfId;
                // The page number is kept exactly as written in the key.
                result.rawPageNo = bmpPageNum;
                result.type = "bookmark";
                result.typeId = 2;
                result.requirePdf = true;

                Issue pdf = App.getInstance().getCurrentAppState().getSession().getDocumentById(bmpPdfId);
                if (pdf==null){
                	pdf = App.getInstance().getStatsManager().getState().getIssue(bmpPdfId);
                }                
                if (pdf!=null) {
                	result.resource = pdf;
	                result.groupId = pdf.getGroupId();
	                result.releaseDate = pdf.getReleaseDate();
                }

                // Calendar.DAY_OF_WEEK is Sunday-indexed.
                final Calendar c = DateUtils.getCalendar();
		            c.setTime(result.releaseDate == null ? new Date(0) : result.releaseDate);

                final int rYear = c.get(Calendar.YEAR);
                final int rMonth = c.get(Calendar.MONTH);
                final int rWeek = c.get(Calendar.DAY_OF_WEEK);
                final int rDay = c.get(Calendar.DAY_OF_MONTH);

            }

            return result;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new cut-out bookmark and its cloud record from a 0-based page index. Any failure
     * yields null.
     */
    public CloudBookmark createCutOut(Bitmap bitmap, int pdfId, int groupId, Date releaseDate, int pageNo) {
        try {
            final CloudBookmark cutOut = new CloudBookmark();
            cutOut.type = "cut_out";
            cutOut.typeId = 3;

            cutOut.groupId = groupId;
            cutOut.pdfId = pdfId;
            cutOut.releaseDate = releaseDate;
            // we save page as 1-based count
            cutOut.rawPageNo = pageNo + 1;

            cutOut.platform = "android";
            cutOut.timestamp = currentTimestamp();

            // JSON record
            final JSONObject obj = new JSONObject();
            obj.put("Type", cutOut.type);
            obj.put("Groupid", Integer.toString(cutOut.groupId));
            obj.put("Issueid", Integer.toString(cutOut.pdfId));
            obj.put("Pageid", Integer.toString(cutOut.rawPageNo));
            obj.put("Platform", cutOut.platform);
            obj.put("Timestamp", Long.toString(cutOut.timestamp));

            // The record name is the current time in milliseconds, while the Timestamp field holds
            // seconds from currentTimestamp.
            cutOut.cloudFile = new CloudItem(null, Long.toString(System.currentTimeMillis()), new Date(), obj, false);
            // Without a current app state, the resource stays null.
            if (App.getInstance().getCurrentAppState()!=null)
                cutOut.resource = App.getInstance().getCurrentAppState().getSession().getDocumentById(cutOut.pdfId);
            cutOut.content = bitmap;

            return cutOut;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null; // failure
    }

    /**
     * Returns the app's current time in seconds.
     */
    public long currentTimestamp() {
        return App.getInstance().getCurrentTimeSeconds();
    }

    public CloudBookmark fromJsonString(String jsonString) {
        try {
            final JSONObject objs = new JSONObject(jsonString);
            return fromJson(objs);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds a bookmark from the cb-prefixed JSON fields. A missing required field (type, ids,
     * page, requirePdf, timestamp, release date or platform) throws and returns null, while
     * cbArticleId may be absent and becomes null.
     */
    public CloudBookmark fromJson(JSONObject objs) {
        try {
            final CloudBookmark b = new CloudBookmark();
            String type = objs.getString("cbType");
            b.setType(type);
            b.pdfId = objs.getInt("cbPdfId");
            b.articleId = objs.optString("cbArticleId", null);
            b.groupId = objs.getInt("cbPdfGroupId");
            b.rawPageNo = objs.getInt("cbRawPageNo");
            b.requirePdf = objs.getBoolean("cbRequirePdf");
            b.timestamp = objs.getLong("cbTimestamp");
            // cbReleaseDate holds milliseconds since the epoch.
            b.releaseDate = new Date(objs.getLong("cbReleaseDate"));
            b.platform = objs.getString("cbPlatform");

            CloudKeyValue cloudKV = null;
            // The key-value part is optional. If it is malformed, only that part is dropped and
            // the rest of the bookmark is still returned.
            final JSONObject obj = objs.optJSONObject("cbCloudKV");
            if (obj != null) {
                try {
                    cloudKV = new CloudKeyValue(CloudManager.getInstance(), obj.getString("key"), obj.getString("val"), obj.getBoolean("isSync"));
                    if (obj.getBoolean("isDeleted")) {
                        cloudKV.markDeleted();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    cloudKV = null;
                }
            }
            b.cloudKv = cloudKV;
            b.cloudFile = CloudItem.fromJson(objs.optJSONObject("cbCloudFile"));

            // The resource is looked up in the session only, and only when an app state exists.
            if (App.getInstance().getCurrentAppState() != null) {
                b.resource = App.getInstance().getCurrentAppState().getSession().getDocumentById(b.pdfId);
            }

            return b;
        } catch (Throwable fail) {
            fail.printStackTrace();
        }
        return null;
    }
}
