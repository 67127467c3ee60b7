package app.deeplink;

/**
 * Base of the deeplinks handled inside the app's WebViews. DeeplinkRegistry picks a handler by
 * its url prefix; handle then lets the handler act on the url.
 */
public abstract class DeeplinkHandler
{

    protected final String prefix;

    public DeeplinkHandler(String prefix)
    {
        this.prefix = prefix;
    }

    /**
     * Acts on the url; returns false when the handler could not take it.
     */
    public abstract boolean canHandle(String url);

    public boolean handle(String url)
    {
        return canHandle(url);
    }
}
