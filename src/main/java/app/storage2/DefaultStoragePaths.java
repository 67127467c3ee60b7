/*
 * Builds the download entry for an issue or its preview, and sets up the DownloadManager on the
 * download directory as soon as it is constructed. For a full issue it picks either the whole file
 * or only the first page, based on the issue's own flag and on the group setting for HTML or
 * non-HTML issues. When a published URL exists it is offered first, with the regular URL as the
 * second alternative. Otherwise a single-URL task is created. When the license manager reports
 * secure download, issue entries are flagged to need a refresh.
 */
package app.storage2;

import text.util.TextUtils2;
import app.download.manager.DownloadManager;
import app.download.manager.ZipIssueEntry;
import app.magazine.group.Issue;

import com.obnomex.p4p.core.App;

public class DefaultStoragePaths extends StoragePaths {

        public DefaultStoragePaths() {
            // The manager is initialised as a side effect of construction, using the primary
            // storage volume's download directory if one is available.
            DownloadManager.init(App.getInstance().getApplicationContext(), this.getDownloadDirectory());
        }

        @Override
        public DownloadItem getIssueEntry(Issue issue) {
            boolean async = App.getInstance().getLicenseManager().isSecureDownload();

            // HTML issues follow the group's HTML page-by-page setting, and other issues follow
            // the general one.
            boolean usePageByPage = issue.isHtml() ? issue.getGroup().getGroupProperties().isPageByPageHtmlDownload() : issue.getGroup().getGroupProperties().isPageByPageDownload();
            ZipIssueEntry ret;
            if (!issue.isPageByPage() || !usePageByPage) {// whole file
                final String alt1 = issue.getPublishedUrl();

                // Whole-file tasks take their pack size from getPdfSizeOrThrow, so a missing size
                // throws out of this method.
                ret = alt1 == null ? DownloadManager.getInstance().createTask(issue.getIdString(), issue.getFileUrl(), issue.getVersionKey(), issue.getPdfSizeOrThrow()) :
                        DownloadManager.getInstance().createTaskWithUrls(issue.getIdString(), new String[]{alt1, issue.getFileUrl()}, issue.getVersionKey(), issue.getPdfSizeOrThrow());

            } else {// page by page
                final String baseUrl = issue.getPublishedPdfUrl();
                // The published PDF URL is a format pattern with one placeholder, filled here with
                // "1" for the first page.
                String page1_alt = baseUrl == null ? null : String.format(baseUrl, Integer.toString(1));
                // Page-by-page tasks pass 0 as pack size, so getPartSize in state 4 returns 0 for
                // them.
                ret = page1_alt == null ? DownloadManager.getInstance().createTask(issue.getIdString(), issue.getPageFileUrl(1), issue.getVersionKey(), 0) :
                        DownloadManager.getInstance().createTaskWithUrls(issue.getIdString(), new String[]{page1_alt, issue.getPageFileUrl(1)}, issue.getVersionKey(), 0);
            }
            // The manager may return null, so the flag is set only on a real entry.
            if (ret != null && async) {
                ret.setNeedsRefresh(async);
            }
            return ret;
        }

        @Override
        public DownloadItem getPreviewEntry(Issue issue) {
            final String publishedUrl = issue.getPublishedUrl();
            // The preview location is the published URL with ".preview.zip" appended. It is tried
            // before the regular preview URL.
            final String previewUrl_alt = publishedUrl == null ? null : TextUtils2.concat(publishedUrl, ".preview.zip");
            return previewUrl_alt == null ? DownloadManager.getInstance().createTask(issue.getPreviewZipName(), issue.getPreviewUrl(), issue.getVersionKey(), 0) :
                    DownloadManager.getInstance().createTaskWithUrls(issue.getPreviewZipName(), new String[]{previewUrl_alt, issue.getPreviewUrl()}, issue.getVersionKey(), 0);
        }
    }
