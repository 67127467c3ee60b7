/*
 * Keeps a static, ordered list of deeplink handlers, filled once in the static initializer with
 * the coupon handler.
 */
package app.deeplink;

import java.util.ArrayList;
import java.util.List;

public abstract class DeeplinkRegistry {

    private static List<DeeplinkHandler> handlers;

    static {

        handlers = new ArrayList<>();
        handlers.add(new CouponDeeplinkHandler());

    }

    /**
     * Returns the first handler whose prefix starts the url, or null when none matches; a null url
     * throws.
     */
    public static DeeplinkHandler findHandler(final String url) {

        synchronized (handlers){
            for (int i = 0;  i < handlers.size(); i++)
            {
                final DeeplinkHandler handler = handlers.get(i);

                if (url.startsWith(handler.prefix))
                    return handler;
            }
        }

        return null;
    }

}
