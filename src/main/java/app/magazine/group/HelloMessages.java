/*
 * Defines a Product type on top of DownloadableIssue, built with null constructor arguments, and a
 * findProduct method over a map of such products that first requires the app's asset cache to be
 * present.
 */
package app.magazine.group;

import com.obnomex.p4p.core.App;

import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class HelloMessages {

    public class Product extends DownloadableIssue {
        protected Product() throws ParseException {
            super(null, null, null);
        }

        public void refresh() {
            throw null;
        }

        public boolean isAvailable() {
            throw null;
        }
    }

    public Product findProduct( Map<String,HelloMessages.Product> products ) {

        Objects.requireNonNull(App.getInstance().getAssetCache());
        Locale.getDefault().getLanguage().toLowerCase();

        Objects.requireNonNull(App.getInstance().getAssetCache());
        throw null;
    }

}
