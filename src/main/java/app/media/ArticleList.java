package app.media;

/**
 * The articles that a page's media list holds for the article view.
 */
public interface ArticleList {

    /**
     * An article that ArticleHtmlTemplate renders, keyed by the article itself.
     */
    interface Article extends ArticleHtmlTemplate.ViewKey {

        String getArticleId();

        String getContentString(String name);

        int getDocumentId();
    }
}
