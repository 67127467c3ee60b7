/*
 * Decides which WebView link loads the app handles itself. It tries the sync manager's handleUrl
 * first, then a registered deeplink handler, then opens mailto links in an email app. Returning
 * true stops the WebView from loading the URL, and everything else falls to the default, which
 * lets the WebView load it.
 */
package app.edit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.deeplink.DeeplinkHandler;
import app.deeplink.DeeplinkRegistry;

import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.Objects;

public class UrlLoadingClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        app.deeplink2.DeeplinkHandler sync = App.getInstance().getSyncManager();
        // Throws at once when no sync manager exists, before any other handling.
        Objects.requireNonNull(sync);


        boolean wasHandled = false;
        try {
            // An error from handleUrl counts as not handled, so the deeplink and mailto checks
            // still run.
            wasHandled = sync.handleUrl(url);
        }
        catch (Throwable err) {

        }

        if (wasHandled) {
            return true;
        }

        // Deeplinks
        final DeeplinkHandler deeplinkHandler = DeeplinkRegistry.findHandler(url);
        if (deeplinkHandler != null) {
            deeplinkHandler.handle(url);

            return true;
        }

        // Custom: e-mail Link
        else if (url.startsWith("mailto:")) {
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse(url));

            try {

                App.getInstance().getCurrentActivity().startActivity(emailIntent);

                return true;
            }
            catch (ActivityNotFoundException ex) {

                // With no app for ACTION_SENDTO, a message dialog is shown and false is returned,
                // so the WebView goes on with the mailto URL itself.
                App.getInstance().getJsonParser().createBuilder(R.string.noEmailAppFound).show();
                return false;
            }
            catch (Throwable err) {

            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
