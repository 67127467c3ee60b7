/*
 * Drives a web view's link client as a page in the app would. A buy link must open the buy screen
 * with group 101 and issue 1003 in its arguments, though the link names only the group and a
 * product. A mailto link must start a send-to intent. Both calls must return true so the web view
 * leaves the link alone.
 */
package app.deeplink2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.BuyFragment;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.InappBrowserActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links in the app's web views (e.g. an in-app message) that the app handles itself. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Returns the first BuyFragment that is added to the activity, or null while there is none.
     * The test polls it because the screen appears after the link is handled.
     */
    private static BuyFragment buyScreen(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BuyFragment && f.isAdded()) return (BuyFragment) f;
        }
        return null;
    }

    @Test
    public void buyLinkOpensTheBuyScreenOfTheProductsLatestIssueAndMailLinkOpensAMailApp() throws Exception {
        AppHost.mountStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both the loaded app state and this activity being the current one are awaited before any
        // link is handed over.
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null && App.getInstance().getCurrentActivity() == activity, 30000));
        WebView page = new WebView(activity);
        // The client is used directly: the test calls its shouldOverrideUrlLoading instead of
        // loading a page.
        WebViewClient links = InappBrowserActivity.attachLinkClient(page, null, true);

        // Handled here (true): the web view must not load the link itself.
        assertTrue(links.shouldOverrideUrlLoading(page, "obnomex://engine/buy/101/abo.mw.month"));
        assertTrue(AppHost.runUntil(() -> buyScreen(activity) != null, 5000));
        assertEquals(101, buyScreen(activity).getArguments().getInt("EXTRA_GROUP_ID"));
        assertEquals(1003, buyScreen(activity).getArguments().getInt("EXTRA_DOCUMENT_ID"));

        assertTrue(links.shouldOverrideUrlLoading(page, "mailto:leser@example.com"));
        // Robolectric records the started intent rather than starting a mail app, so the intent
        // can be read back here.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:leser@example.com", mail.getDataString());
    }
}
