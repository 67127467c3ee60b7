/*
 * Turns an HTML article template on disk into per-article pages: the constructor loads index.html,
 * or template.html, from the base directory, points its base-URL token at that directory and
 * records every {{key}} placeholder. RenderedPage fills those placeholders from an ArticleMedia's
 * content strings and appends a font-size style, and loadToWebView caches one rendered page per
 * media key before loading it into a WebView. The last applied font-size index is shared through
 * fontSizeIndex, so a newly rendered page starts at the size most recently chosen.
 */
package app.media;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.FontLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleHtmlTemplate{
    private static final String TAG = "a";
    protected File baseDir;
    protected File templateFile;
    protected File imageDir;
    protected String baseUrl;
    protected String imageBaseUrl;
    protected String[] fontSizes;
    protected String templateHtml;
    protected List<TemplateBlock> blocks;
    protected Pattern PLACEHOLDER_PATTERN = null;
    protected int fontSizeIndex = 0;
    /**
     * Rendered pages keyed by their ArticleMedia, so returning to an article reuses its filled
     * HTML.
     */
    protected HashMap<Object, RenderedPage> renderedPages = new HashMap<Object, RenderedPage>();


    class TemplateBlock {

        String jsonKey;
        String placeholder;
        String htmlBlockRegex;
        /**
         * Example: the match "{{title}}" gives jsonKey title and a regex matching the literal
         * {{title}}.
         */
        TemplateBlock(Matcher match) {
            this.placeholder = match.toMatchResult().group();
            this.jsonKey = placeholder.substring(2, placeholder.length() - 2);
            htmlBlockRegex = String.format("\\{\\{%1$s\\}\\}", jsonKey);
        }

        @Override
        public String toString() {
            return "Block [jsonKey=" + jsonKey + ", htmlKey=" + placeholder + ", htmlBlockRegex=" + htmlBlockRegex + "]";
        }
    }

    public class RenderedPage {

        public String html;
        protected int sizeIndex = -1;
        public String htmlWork;
        /**
         * Only PageMediaList.ArticleMedia keys are accepted; any other ViewKey fails the cast,
         * which loadToWebView catches and logs.
         */
        public RenderedPage(ViewKey key) {
            this.htmlWork = templateHtml;
            // A placeholder that occurs twice yields two blocks, but the first replace already
            // covers every occurrence, so the second finds nothing.
            for(int i = 0; i < blocks.size(); i++){
                TemplateBlock block = blocks.get(i);
                String val = ((PageMediaList.ArticleMedia)key).getContentString(block.jsonKey);

                if (block.placeholder.equals("{{image}}")) {
                    if (val != null && !val.isEmpty()) {
                        if (val.startsWith("http://") || val.startsWith("https://") || val.startsWith("data:image")) {
                            htmlWork = htmlWork.replace(block.placeholder, val);
                        } else {
                            File imgFile = new File(imageDir, val);
                            if (imgFile.exists()) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("file://");
                                sb.append(imgFile.getAbsolutePath());
                                htmlWork = htmlWork.replace(block.placeholder, sb.toString());
                            } else {
                                // remove image tag
                                htmlWork = htmlWork.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                            }
                        }
                    } else {
                        // remove image tag
                        htmlWork = htmlWork.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                    }
                } else {
                    // A null value deletes the placeholder; non-null text goes in through replace,
                    // not replaceAll, so $ or backslashes in the content are not treated as
                    // replacement syntax.
                    if (val == null)
                        htmlWork = htmlWork.replaceAll(block.htmlBlockRegex, "");
                    else
                        htmlWork = htmlWork.replace(block.placeholder, val);

                }
            }
            applyFontSize(fontSizeIndex);
        }

        public void applyFontSize(int fontSizeIndex) {
            // Rebuilds html only on the first call or when the index changes; e.g. with
            // fontSizes[1] = "120%", index 1 inserts a style setting the html font-size to 120%
            // just before </html>, and a template without </html> gets no style.
            if(sizeIndex != fontSizeIndex || html == null){
                html = htmlWork.replace("</html>", String.format("<style type='text/css'>html { font-size:%1$s; }</style></html>", fontSizes[fontSizeIndex]));
                sizeIndex = fontSizeIndex;
                ArticleHtmlTemplate.this.fontSizeIndex = fontSizeIndex;
            }
        }
    }

    public interface ViewKey {

    }




	public ArticleHtmlTemplate(final File baseDir, final File imageDir,  final String[] fontSizes, int initialFontSizeIndex) {

		this.baseDir = baseDir;
        StringBuilder sb = new StringBuilder();
        sb.append("file://");
        sb.append(baseDir.getAbsolutePath());
        sb.append("/");
        this.baseUrl = sb.toString();
        this.templateFile = new File(baseDir, "index.html");
        if(!templateFile.exists())
            this.templateFile = new File(baseDir, "template.html");

        this.imageDir = imageDir;
        sb = new StringBuilder();
        sb.append("file://");
        sb.append(imageDir.getAbsolutePath());
        sb.append("/");
		this.imageBaseUrl = sb.toString();

        this.fontSizes = fontSizes;
		this.fontSizeIndex = initialFontSizeIndex;

		this.templateHtml = FontLoader.readText(templateFile);
		// Done before the placeholder scan so the base-URL token is not collected as a block; the
		// token's trailing slash is consumed because baseUrl already ends with one.
		templateHtml = templateHtml.replace("{{AV_TEMPLATE_BASE_URL}}/", baseUrl);

        if(PLACEHOLDER_PATTERN == null){
            // Matches {{, then characters other than angle brackets and braces, then }}.
            PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
        }

        Matcher match = PLACEHOLDER_PATTERN.matcher(templateHtml);
        ArrayList<TemplateBlock> list = new ArrayList<TemplateBlock>();
        while(match.find()){
            list.add(new TemplateBlock(match));
        }
        blocks = list;

	}

    public RenderedPage loadToWebView(ViewKey key, WebView webViewHead, int fontIndex){
        try {
            RenderedPage rp = renderedPages.get((PageMediaList.ArticleMedia)key);
            if(rp ==null){
                rp = new RenderedPage(key);
                renderedPages.put((PageMediaList.ArticleMedia)key, rp);
            }
            rp.applyFontSize(fontIndex);

            int startIndex = PdfArticleViewActivity.DEFAULT_START_INDEX;

            // A null WebView still renders and caches the page, which is returned for later use.
            if(webViewHead != null){
                // imageBaseUrl is the page's base, so relative references in the HTML resolve
                // against the image directory.
                webViewHead.loadDataWithBaseURL(imageBaseUrl, rp.html, "text/html", "utf-8", null);
            }

            return rp;
        } catch (Throwable t){
            // Any failure, such as an out-of-range font index or an unsupported key, is logged and
            // yields null.
            Log.d(TAG, "loadToWebView ERROR", t);
        }
        return null;
    }
}
