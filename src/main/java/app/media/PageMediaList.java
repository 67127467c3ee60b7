/*
 * Parses a page-indexed media index into typed media objects and caches them per page.
 * getPageMedia looks up the array stored under the 1-based page number and hands it to parseMedia,
 * which picks a Media subclass from each entry's media_type; a non-null result is then cached. The
 * media classes are inner classes, so each resolves its files against the enclosing list's
 * mediaDir; OverlayCache.loadMediaList fills mediaDir and mediaJson before the list is returned.
 * Media also keeps RectF objects that its bounds methods overwrite and return.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMediaList {
    protected File mediaDir;
    /**
     * Keys are page numbers counted from 1, each mapped to an array of media definitions.
     */
    protected JSONObject mediaJson;
    /**
     * Keyed by 0-based page; only non-null parses are stored, so pages that yield null are looked
     * up again on each call.
     */
    protected HashMap<Integer, List<Media>> cache = new HashMap<>();

    PageMediaList() {

    }

    public List<Media> parseMedia(JSONArray mediaArray, int pageIndex) {
        // Counts every array entry, including skipped types, so each Media's index is its position
        // in the source array.
        int index = 0;
        try {
            List<Media> result = new ArrayList<>(5);
            while (index < mediaArray.length()) {
                JSONObject mediaJson = mediaArray.getJSONObject(index);

                String mediaType = mediaJson.getString("media_type");

                // An unlisted media_type adds nothing; any exception from one entry, such as a
                // missing required key, discards the whole page and returns null.
                if (mediaType.equals("article_html")) {
                    result.add(new ArticleHtmlMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("video_embedded")
                    || mediaType.equals("video")
                    || mediaType.equals("youtube_video")) {
                    result.add(new VideoMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("video_embedded_auto") || mediaType.equals("video_auto")) {
                    // The auto types use the four-argument constructor, which resolves the video
                    // file the same way as the other video types.
                    result.add(new VideoMedia(mediaJson, index, pageIndex, true));
                } else if (mediaType.equals("html5")) {
                    result.add(new Html5Media(mediaJson, index, pageIndex));
                } else if (mediaType.equals("url") || mediaType.equals("marketing_url")) {
                    result.add(new UrlMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("pdf_page")) {
                    result.add(new PdfPageMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("article_json")) {
                    result.add(new ArticleMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("black_box")) {
                    result.add(new BlackBoxMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("photo")) {
                    result.add(new PhotoMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("gallery")) {
                    result.add(new GalleryMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("gallery_embedded")) {
                    result.add(new GalleryEmbeddedMedia(mediaJson, index, pageIndex));
                } else if (mediaType.equals("brightcove")) {
                    result.add(new BrightcoveMedia(mediaJson, index, pageIndex));
                }
                index++;
            }
            return result;
        } catch (Throwable e) {
        }
        return null;
    }

    public List<Media> getPageMedia(int page) {
        List<Media> media = cache.get(page);
        if (media != null) return media;

        try {
            // page is 0-based, so page 0 reads key "1"; a missing key throws JSONException and
            // yields null, and an empty array returns null without caching.
            JSONArray mediaArray = mediaJson.getJSONArray(Integer.toString(page + 1));
            if (mediaArray.length() == 0) return null;
            media = parseMedia(mediaArray, page);
            if (media != null) cache.put(page, media);
            return media;
        } catch (JSONException e) {
        }
        return null;
    }

    public static Comparator<Media> AREA_COMPARATOR = new Comparator<Media>() {

        @Override
        public int compare(Media lhs, Media rhs) {
            // Sorts ascending by area: a 10×20 media (200) comes before a 30×10 one (300) because
            // 200 − 300 is negative.
            return (lhs.width * lhs.height) - (rhs.width * rhs.height);
        }
    };

    /**
     * Base for all parsed media, holding position, size, page and the optional sources and
     * properties that subclasses read.
     */
    public class Media {
        protected RectF bounds = new RectF();
        protected RectF offsetBounds = new RectF();
        protected JSONObject json;

        protected String type;
        protected int width;
        protected int height;
        protected int x;
        protected int y;
        protected int page;
        protected int index = 0;
        protected int pageIndex;
        protected String[] sources;
        protected String mediaSource;
        protected JSONObject properties;

        /**
         * width, height, x, y and page are required; getInt throws JSONException when any is
         * missing, which parseMedia turns into a null page.
         */
        public Media(JSONObject json, int index, int pageIndex) throws JSONException {
            this.json = json;
            type = json.getString("media_type");
            width = json.getInt("width");
            height = json.getInt("height");
            x = json.getInt("x");
            y = json.getInt("y");
            page = json.getInt("page");
            this.index = index;
            this.pageIndex = pageIndex;
            // When media_source is an array, sources gets its entries; when it is a plain string,
            // getJSONArray throws, the error is swallowed and sources stays null. mediaSource is
            // read in both cases.
            if (json.has("media_source")) {
                try {
                    JSONArray sourcesArray = json.getJSONArray("media_source");
                    sources = new String[sourcesArray.length()];
                    for (int i = 0; i < sourcesArray.length(); i++) {
                        sources[i] = sourcesArray.getString(i);
                    }
                } catch (Throwable e) {
                }
                mediaSource = json.getString("media_source");
            }
            if (json.has("properties")) {
                properties = json.getJSONObject("properties");
            }
        }

        public JSONObject getJson() {
            return json;
        }

        public RectF getBounds() {

            return bounds;
        }

        /**
         * scale equals max(originalWidth/768, originalHeight/1024), stretching the 768×1024 layout
         * coordinates to the original size; for a 1536×1024 original, scaleX is 0.5 and scaleY 1,
         * so scale is 2 and x = 10 maps to 20. The same RectF is overwritten on each call and is
         * also what getBounds returns.
         */
        public RectF getScaledBounds(float originalWidth, float originalHeight) {
            float scaleX = 768f / originalWidth;
            float scaleY = 1024f / originalHeight;
            float scale = 1f / Math.min(scaleX, scaleY);


            bounds.set(x * scale, y * scale, (x * scale) + (width * scale), (y * scale) + (height * scale));
            return bounds;
        }

        /**
         * Shifts a copy of the bounds into the page rectangle's coordinates; with
         * originalBounds.left 100 and pageRect.left 40, the result's left is 60. offsetBounds is
         * reused, so an earlier result changes on the next call.
         */
        public RectF updateOffsetBounds(RectF originalBounds, Rect pageRect) {
            offsetBounds.set(originalBounds);
            offsetBounds.offset(-pageRect.left, -pageRect.top);

            return offsetBounds;
        }

        public String getSource() {
            return mediaSource;
        }

        public String getType() {
            return type;
        }

        public int getPage() {
            return page;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }

    public class UrlMedia extends Media {
        protected UrlMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);
        }

        public boolean open(Context ctx) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(mediaSource);
                intent.setData(data);
                ctx.startActivity(intent);
                return true;
            } catch (Throwable e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data = Uri.parse("http://" + mediaSource);
                    intent.setData(data);
                    ctx.startActivity(intent);
                    return true;
                } catch (Throwable e2) {
                }
            }
            return false;
        }
    }

    public class VideoMedia extends Media {
        /**
         * Path of mediaSource inside the enclosing list's mediaDir.
         */
        protected File videoFile;

        protected VideoMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);
            videoFile = new File(mediaDir, mediaSource);
        }

        protected VideoMedia(JSONObject json, int index, int pageIndex, boolean auto) throws JSONException {
            super(json, index, pageIndex);
            videoFile = new File(mediaDir, mediaSource);
        }

        /**
         * youtube_video uses mediaSource directly as the URI, while other types use the local file
         * only if it exists. The intent is wrapped in a chooser titled with title, and any
         * exception gives false.
         */
        public boolean play(Context ctx, CharSequence title) {
            try {
                Uri data = null;
                if(type.equalsIgnoreCase("youtube_video")){
                    data = Uri.parse(mediaSource);

                }else if (videoFile.exists()) {
                    data = Uri.parse("file://" + videoFile.getAbsolutePath());

                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(data,
                    "video/*");
                ctx.startActivity(Intent.createChooser(intent, title));
                return true;
            } catch (Throwable e) {
            }
            return false;
        }
    }

    public class ArticleHtmlMedia extends Media {
        protected File defaultFile;
        protected String defaultUrl;
        protected File smallFile;
        protected String smallUrl;
        protected File bigFile;
        protected String bigUrl;

        protected ArticleHtmlMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);
            if (!type.equalsIgnoreCase("article_html")) throw new JSONException("Bad media type!");
            JSONArray array = new JSONArray(mediaSource);
            // Checks run in order, so a name containing both "big" and "small" counts as big; a
            // later name of the same kind replaces an earlier one, and a kind with no name stays
            // null.
            for (int i = 0; i < array.length(); i++) {
                String file = array.getString(i);
                if (file.contains("big")) {
                    bigFile = new File(mediaDir, file);
                    bigUrl = "file://" + bigFile.getAbsolutePath();
                } else if (file.contains("small")) {
                    smallFile = new File(mediaDir, file);
                    smallUrl = "file://" + smallFile.getAbsolutePath();
                } else {
                    defaultFile = new File(mediaDir, file);
                    defaultUrl = "file://" + defaultFile.getAbsolutePath();
                }
            }
        }

        /**
         * Returns the default variant's URL instead of the raw media_source; it is null when every
         * name contained "big" or "small".
         */
        @Override public String getSource() {
            return defaultUrl;
        }

        public String getBigUrl() {
            return bigUrl;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }

        public String getSmallUrl() {
            return smallUrl;
        }
    }

    public class ArticleMedia extends Media implements ArticleList.Article {
        private JSONObject json2;
        private int articleIntId;
        private String articleId;
        private int documentId;
        private JSONObject content;

        protected ArticleMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);
            if (!type.equalsIgnoreCase("article_json")) throw new JSONException("Bad media type!");
            json2 = json;
            // The same key is read both as a number and as a string: a non-numeric value leaves
            // articleIntId at -1, and a missing key falls back to hermesId, which gives an empty
            // string when that is absent too.
            articleIntId = json.optInt("articleId", -1);
            articleId = json.optString("articleId", null);
            if (articleId == null) {
                articleId = json.optString("hermesId");
            }
            documentId = json.optInt("documentId", -1);
            content = json.optJSONObject("content");
            // With media index 2 on page 5 the derived id is (2 << 16) | 5 = 131077; only the low
            // 16 bits of pageIndex are kept.
            if (articleIntId == -1) {
                // no numeric id: derive one from the media index and page
                articleIntId = (index << 16) | (0xFFFF & pageIndex);
            }
        }

        public String getArticleId() {
            // A non-empty string id wins; otherwise the numeric id is returned as text.
            return (articleId == null || articleId.isEmpty()) ? Integer.toString(articleIntId) : articleId;
        }

        /**
         * Looks in the content object first, then in the top-level definition; null when neither
         * has the name.
         */
        public String getContentString(String name) {
            String str = null;
            if (content != null) {
                str = content.optString(name, null);
            }
            if (str == null && json2 != null) {
                str = json2.optString(name, null);
            }
            return str;
        }

        public int getDocumentId() {
            return documentId;
        }


    }

    public class PhotoMedia extends Media {
        /**
         * Field initializers run after the super constructor returns, so mediaSource is already
         * set when this path is built.
         */
        protected File photoFile = new File(mediaDir, mediaSource);

        protected PhotoMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);
        }

        public File getPhotoFile() {
            return photoFile;
        }
    }

    public class GalleryMedia extends Media {
        protected String[] titles;
        protected String[] descriptions;
        protected File[] files;

        /**
         * An array media_source (sources) takes precedence over a single mediaSource, and each
         * file name is also its key into properties. With sources ["a.jpg","b.jpg"] and properties
         * {"a.jpg":{"title":"A"}}, titles becomes ["A", null]. If neither is set, all three arrays
         * stay null.
         */
        public GalleryMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);
            if (sources != null) {
                files = new File[sources.length];
                titles = new String[sources.length];
                descriptions = new String[sources.length];
                for (int i = 0; i < sources.length; i++) {
                    files[i] = new File(mediaDir, sources[i]);
                    if (properties != null) {
                        JSONObject subProperties = properties.optJSONObject(sources[i]);
                        if (subProperties != null) {
                            titles[i] = subProperties.optString("title", null);
                            descriptions[i] = subProperties.optString("description", null);
                        }
                    }
                }
            } else if (mediaSource != null) {
                files = new File[1];
                titles = new String[1];
                descriptions = new String[1];

                files[0] = new File(mediaDir, mediaSource);
                if (properties != null) {
                    JSONObject subProperties = properties.optJSONObject(mediaSource);
                    if (subProperties != null) {
                        titles[0] = subProperties.optString("title", null);
                        descriptions[0] = subProperties.optString("description", null);
                    }
                }
            }
        }

        public String[] getDescriptions() {
            return descriptions;
        }

        public File[] getFiles() {
            return files;
        }

        public String[] getTitles() {
            return titles;
        }
    }

    /**
     * Parsed exactly like GalleryMedia; it differs only in its type.
     */
    public class GalleryEmbeddedMedia extends GalleryMedia {

        public GalleryEmbeddedMedia(JSONObject json, int index, int pageIndex)
            throws JSONException {
            super(json, index, pageIndex);
        }

    }

    public class Html5Media extends Media {
        protected File indexFile;

        protected Html5Media(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);
            // Dots in the source become underscores to name the content folder, so "intro.zip"
            // resolves to intro_zip/index.html under mediaDir.
            File dir = new File(mediaDir, mediaSource.replace('.', '_'));
            indexFile = new File(dir, "index.html");

        }
    }

    public class BrightcoveMedia extends Media {

        private String videoId;

        protected BrightcoveMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);

            // The media_source value is taken unchanged as the video id.
            videoId = mediaSource;
        }

        public String getVideoId() {
            return videoId;
        }

    }

    public class BlackBoxMedia extends Media {

        protected BlackBoxMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);
        }

    }

    public class PdfPageMedia extends Media {
        private int pageIndex2 = 0;

        protected PdfPageMedia(JSONObject json, int index, int pageIndex) throws JSONException {
            super(json, index, pageIndex);

            // A goToPage of 3 becomes 2, while 0 or an absent key stays 0 and negative values are
            // kept unchanged.
            if (json.has("goToPage")) pageIndex2 = json.getInt("goToPage");
            // goToPage is 1-based
            if (pageIndex2 > 0) pageIndex2--;
        }

        public int getGoToPage() {
            return pageIndex2;
        }

    }
}
