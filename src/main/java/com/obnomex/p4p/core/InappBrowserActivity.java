/*
 * Shows a web page or inline HTML in a WebView inside its own activity, which open starts with the
 * URL, an optional title and a zoom flag as intent extras. onCreate configures the WebView and
 * gives it a HistoryWebViewClient. That client records visited URLs on a stack, toggles the
 * progress bar, fills in the title from the page when none was passed, and shows a dialog on load
 * errors. InappLinkClient is for other WebViews and sends their http links into a new instance of
 * this activity. verifyManifestDeclaration lets the app check that the activity is registered.
 */
package com.obnomex.p4p.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.edit.UrlLoadingClient;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends P4PBaseActivity {

    /**
     * Component targeted by both open and verifyManifestDeclaration.
     */
    private static Class<?> activityClass = InappBrowserActivity.class;

    /**
     * Created in the constructor, so it already exists when onCreate installs it on the WebView.
     */
    private InappBrowserActivity.HistoryWebViewClient historyClient;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;

    /**
     * Stays null when no EXTRA_TITLE was passed, which makes onPageFinished take the title from
     * each loaded page.
     */
    private String pageTitle = null;
    private String currentUrl = null;


    public InappBrowserActivity() {
        this.historyClient = new InappBrowserActivity.HistoryWebViewClient();
    }

    @Override
    public void finish() {
        // Stops any page load still running before the activity closes.
        webView.stopLoading();
        super.finish();
    }

    /**
     * Installs an InappLinkClient with a null title, so pages it opens get their title from the
     * loaded page rather than from screenTitle.
     */
    public static InappLinkClient attachLinkClient(WebView webView, String screenTitle, boolean zoomAllowed) {
        InappLinkClient c = new InappLinkClient(null, zoomAllowed);
        webView.setWebViewClient(c);
        return c;
    }

    /**
     * Checkt den Browser und Manifest Declare!!
     */
    public static void verifyManifestDeclaration(Context ctx) {
        ComponentName cn = new ComponentName(ctx.getApplicationContext(), InappBrowserActivity.activityClass);
        boolean declared = false;
        try {
            // getActivityInfo throws when the component is not declared; any Throwable here leaves
            // declared false and leads to the IllegalStateException.
            ctx.getApplicationContext().getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
            declared = true;
        } catch (Throwable t) {

        }
        if (!declared) {
            throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
        }
    }

    public static void open(Context ctx, String url, String title, boolean zoomAllowed) {
        Intent i = new Intent(ctx.getApplicationContext(), InappBrowserActivity.activityClass);
        i.putExtra("EXTRA_URL", url);
        // EXTRA_TITLE is added only when non-null, so onCreate's hasExtra check tells whether a
        // fixed title was given.
        if (title != null) i.putExtra("EXTRA_TITLE", title);
        i.putExtra("EXTRA_ZOOM_ALLOWED", zoomAllowed);
        ctx.startActivity(i);

    }

    public void closeActivity(View v) {
        this.finish();
    }

    /**
     * Returns true for every item, so items other than Home count as handled without any action.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_inapp_browser);

        this.webView = (WebView) this.findViewById(R.id.webView);

        this.webView.setWebViewClient(this.historyClient);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        // File URLs may be loaded (setAllowFileAccess above), but their scripts cannot read other
        // files or cross-origin content.
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Zoom controls default to enabled when the intent has no EXTRA_ZOOM_ALLOWED;
        // setDisplayZoomControls(false) keeps pinch zoom without the on-screen buttons.
        this.webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));
        this.webView.getSettings().setDisplayZoomControls(false);

        this.progressBar = (ProgressBar) this.findViewById(R.id.webViewProgressBar);
        this.titleView = (TextView) this.findViewById(R.id.webViewTitleTextView);

        if (this.getIntent().hasExtra("EXTRA_TITLE")) {
            pageTitle = this.getIntent().getStringExtra("EXTRA_TITLE");
        }

        if (titleView != null) {
            titleView.setText(pageTitle);
        }

        // Without EXTRA_URL, the EXTRA_DATA string is rendered as UTF-8 HTML instead; open always
        // sets EXTRA_URL, so this path serves intents built elsewhere.
        currentUrl = this.getIntent().getStringExtra("EXTRA_URL");
        if (currentUrl != null) {
            this.webView.loadUrl(currentUrl);
        } else {
            String data = this.getIntent().getStringExtra("EXTRA_DATA");
            this.webView.loadData(data, "text/html; charset=UTF-8", null);

        }

        // toolbar
        View toolbarView = this.findViewById(R.id.webviewToolbar);
        // The toolbar is optional in the layout; when present, it becomes the action bar with an
        // Up arrow and shows the fixed title.
        if (toolbarView != null && toolbarView instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) toolbarView;
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setTitle(pageTitle);
            }
        }
    }

    /**
     * Hook called after the history state was checked
     */
    protected void onHistoryChecked() {
    }

    /**
     * Posted to the UI thread each time a new URL is pushed onto the history, then runs the
     * onHistoryChecked hook that subclasses may override.
     */
    class ContentReadyRunnable implements Runnable {
        public void run() {
            if (historyClient != null) {
                historyClient.hasHistory();
            }
            onHistoryChecked();
        }
    }

    class HistoryWebViewClient extends UrlLoadingClient {

        /**
         * Visited URLs, guarded by synchronizing on the stack itself while pushing.
         */
        private Stack<String> history;
        /**
         * URL to page title, filled only when no fixed title was passed.
         */
        private HashMap<String, String> titles;

        public HistoryWebViewClient() {
            super();
            history = new Stack<String>();
            titles = new HashMap<String, String>();
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            synchronized (history) {
                // A URL equal to the top of the stack is not pushed again and does not trigger the
                // hook; for example, with "a" on top, loading "a" leaves the stack unchanged.
                if (!history.empty() && history.peek().equals(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    history.push(url);
                }
            }
            InappBrowserActivity.this.runOnUiThread(new ContentReadyRunnable());
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the progress bar that onPageStarted showed.
            progressBar.setVisibility(View.INVISIBLE);

            if (pageTitle == null) {
                if (titleView != null) {
                    titleView.setText(view.getTitle());
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(view.getTitle());
                }
                titles.put(url, view.getTitle());
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
            if (description == null) {
                // A null description is replaced by a generic message string so the dialog text
                // always has content.
                description = getString(R.string.unknown_browser_error);
            }
            // The dialog cannot be cancelled by back or outside touch; the OK button only
            // dismisses it.
            builder.setMessage(getString(R.string.browser_error, description))
                    .setCancelable(false)
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Returns true if there is any history
         */
        public synchronized boolean hasHistory() {
            return !this.history.isEmpty();
        }
    }

    /**
     * Used on WebViews outside this activity to open their http links in a new
     * InappBrowserActivity with the stored title and zoom setting.
     */
    public static class InappLinkClient extends UrlLoadingClient {

        protected String title;
        protected boolean zoomAllowed;

        public InappLinkClient(String title, boolean zoomAllowed) {
            this.title = title;
            this.zoomAllowed = zoomAllowed;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The base client's decision comes first; only URLs it does not consume are checked
            // here.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            // Matches both http and https; other schemes return false so the WebView loads them
            // itself.
            if (url.startsWith("http")) {
                // Prefers the current activity as the starting context, falling back to the
                // WebView's own context when none is known.
                Context ctx = App.getInstance().getCurrentActivity();
                if (ctx == null) {
                    ctx = view.getContext();
                }
                open(ctx, url, title, zoomAllowed);
                return true;
            }

            return false;
        }

    }
}
