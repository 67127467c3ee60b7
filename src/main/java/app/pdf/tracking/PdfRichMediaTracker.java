/*
 * Fills in the PDF-specific parts of RichMediaTracker. The id it reports is the reader activity's
 * issue id when that is positive, otherwise a positive document id of an article media, otherwise
 * -1. The section name is the first non-empty value among "resortTracking", "resort",
 * "subheadline" and "ressort". If none of these has a value, "category" is returned as it is, even
 * when it is null or empty.
 */
package app.pdf.tracking;

import app.media.PageMediaList;

import com.obnomex.pdf.PdfReaderActivity;

public class PdfRichMediaTracker extends RichMediaTracker {

    public PdfRichMediaTracker(PdfReaderActivity activity) {
        super(activity);
    }

    @Override
    public int getPageNumber(PageMediaList.Media media) {
        // The activity is held weakly and may already be gone, in which case the media is used
        // instead.
        if (activityRef.get() != null && activityRef.get().getIssueId() > 0) {
            return activityRef.get().getIssueId();
        }
        if (media instanceof PageMediaList.ArticleMedia) {
            int id = ((PageMediaList.ArticleMedia) media).getDocumentId();
            if (id > 0) {
                return id;
            }
        }
        return -1;
    }

    @Override
    public String getResort(PageMediaList.ArticleMedia article) {
        String ressort = article.getContentString("resortTracking");
        if (ressort != null && ressort.length() > 0) {
            return ressort;
        } else {
            ressort = article.getContentString("resort");
            if (ressort != null && ressort.length() > 0) {
                return ressort;
            } else {
                ressort = article.getContentString("subheadline");
                if (ressort != null && ressort.length() > 0) {
                    return ressort;
                } else {
                    ressort = article.getContentString("ressort");
                    if (ressort != null && ressort.length() > 0) {
                        return ressort;
                    } else {
                        // Last fallback, returned unchecked, so callers must handle null.
                        ressort = article.getContentString("category");
                    }
                }
            }
        }
        return ressort;
    }
}
