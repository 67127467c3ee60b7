/*
 * Sends a "rich_media" tracking event for URL and video media on a PDF page. track rejects any
 * other media and any media without a type or a non-empty source. It reads rmId from the media
 * JSON and takes the section name from the first article on the same page with a non-empty value.
 * Subclasses supply getResort and getPageNumber. The reader activity is held weakly, so tracking
 * still works without it, but then the section is empty.
 */
package app.pdf.tracking;

import app.media.PageMediaList;

import app.tracking.AppCore;

import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public abstract class RichMediaTracker {
    protected WeakReference<PdfReaderActivity> activityRef;

    public RichMediaTracker(PdfReaderActivity activity) {
        activityRef = new WeakReference<PdfReaderActivity>(activity);
    }

    /**
     * Returns true only when the event was sent.
     */
    public boolean track(PageMediaList.Media media, boolean interactive) {
        if (!(media instanceof PageMediaList.UrlMedia) && !(media instanceof PageMediaList.VideoMedia)) {
            return false;
        }

        String rmType = media.getType();
        if (rmType == null) {
            return false;
        }

        String source = media.getSource();
        if (source == null || source.length() == 0) {
            return false;
        }

        int page = media.getPage();
        JSONObject json = media.getJson();
        int rmId = -1;
        if (json != null) {
            // An rmId that is missing or not a number gives -1.
            rmId = media.getJson().optInt("rmId", -1);
        }

        int pageNumber = getPageNumber(media);

        String ressort = null;
        List<PageMediaList.Media> mediaItems = null;
        
        if (activityRef.get() != null) {
            mediaItems = activityRef.get().getArticleItems(media.getPageIndex());

            if (mediaItems != null) {
                for (PageMediaList.Media item : mediaItems) {
                    if (item instanceof PageMediaList.ArticleMedia) {
                        ressort = getResort((PageMediaList.ArticleMedia) item);
                        if (ressort != null && ressort.length() > 0) {
                            break;
                        }
                    }
                }
            }
        }

        // With no article section found, the event carries an empty, uppercased section rather
        // than null.
        if (ressort == null) {
            ressort = "";
        }

        ressort = ressort.toUpperCase();

        // Sends the time in whole seconds, with the flag 0 for interactive and 1 for automatic
        // playback.
        AppCore.getInstance().track("rich_media", rmType, pageNumber, ressort, page, System.currentTimeMillis() / 1000L, interactive ? 0 : 1, 0, source, rmId);
        return true;
    }

    public abstract String getResort(PageMediaList.ArticleMedia article);

    public abstract int getPageNumber(PageMediaList.Media media);
}
