/*
 * Checks that a link tapped inside an in-app message dialog's web view is taken over by the app
 * and opened in InappBrowserActivity instead of loading in place. The dialog is shown on a bare
 * FragmentActivity with only its layout argument, so no message is needed. The test calls the web
 * view's client directly through Robolectric's shadow. The intent that call starts is then used to
 * build the browser activity, whose web view must load the same URL with JavaScript enabled.
 */
package com.obnomex.p4p.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.baseapp.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.dialog.InAppMessageDialog;
import de.motorpresse.ams.digimagkiosk.R;

/** A link tapped in one of the app's web views opens in the app's own browser screen. */
@RunWith(RobolectricTestRunner.class)
public class InappBrowserTest {

    /**
     * Started once for the class, so the link below points at a running server.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void linkInAMessagesWebViewOpensInTheInappBrowser() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putInt("dialogLayoutResId", R.layout.dialog_inapp_message);
        InAppMessageDialog dialog = new InAppMessageDialog();
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "inappPopup");
        assertTrue(AppHost.runUntil(() -> dialog.getView() != null, 5000));
        WebView web = dialog.getView().findViewById(R.id.InAppMsgWebView);

        // The link lies under the app's server base URL, the same base its other requests use.
        String link = App.getInstance().getString(R.string.server_base_url) + "sso/password";
        // True means the client handled the URL itself rather than letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The intent is read from the application's shadow, not the host activity's.
        Intent open = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(InappBrowserActivity.class.getName(), open.getComponent().getClassName());

        // Building the browser from the captured intent passes the link through that intent's
        // extras or data.
        InappBrowserActivity browser = Robolectric.buildActivity(InappBrowserActivity.class, open).setup().get();
        WebView page = browser.findViewById(R.id.webView);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }
}
