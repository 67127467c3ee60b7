/*
 * Shows up to three HTML texts taken from the arguments: a hello, an update and an end-of-life
 * message, each in its own WebView with its own tab. onCreateView loads each non-empty message and
 * adds a tab tagged with that message's WebView, and onTabSelected then makes only that WebView
 * visible. The first tab added is selected, and the tab bar is hidden unless there are at least
 * two tabs. The back key walks back through the visible WebView's history before the press is
 * passed on.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.p4p.core.InappBrowserActivity;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.UnsupportedEncodingException;

public class HelloMessageDialog extends BaseDialog implements TabLayout.OnTabSelectedListener {

    protected TabLayout tabLayout;
    protected WebView helloWebView;
    protected WebView updateWebView;
    protected WebView eolWebView;
    /**
     * Each message holds HTML markup, not a URL; a null or empty message gets no tab.
     */
    protected String helloMessage;
    protected String updateMessage;
    protected String eolMessage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already read the layout and link settings; the message keys are
        // read after it.
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.updateMessage = arguments.getString("updateMessageString");
            this.helloMessage = arguments.getString("helloMessageString");
            this.eolMessage = arguments.getString("eolMessageString");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // layoutResId comes from the arguments read in BaseDialog.onCreate.
        View view = inflater.inflate(layoutResId, container, false);

        View topBar = view.findViewById(R.id.HelloMessageDialog_TopLayout);

        closeButton = view.findViewById(R.id.HelloMessageDialog_CloseButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(closeClickListener);
        }

        tabLayout = (TabLayout) view.findViewById(R.id.HelloMessageDialog_TabLayout);
        helloWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_HelloWebView);
        // All three WebViews start invisible; onTabSelected makes a tab's WebView visible.
        helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.setTag(this);
        helloWebView.getSettings().setAllowFileAccess(true);
        // When openInExternalBrowser is set, links leave the app through ExternalBrowserClient;
        // otherwise the in-app browser's link client is attached. The same choice is made for all
        // three WebViews.
        if (this.openInExternalBrowser == true) {
            helloWebView.setWebViewClient(new ExternalBrowserClient());
        } else {
            InappBrowserActivity.attachLinkClient(helloWebView, null, true);
        }
        updateWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.setVisibility(View.INVISIBLE);
        updateWebView.setTag(this);
        updateWebView.getSettings().setAllowFileAccess(true);
        if (this.openInExternalBrowser == true) {
            updateWebView.setWebViewClient(new ExternalBrowserClient());
        } else {
            InappBrowserActivity.attachLinkClient(updateWebView, null, true);
        }

        eolWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_EOLWebView);
        if (this.openInExternalBrowser == true) {
            eolWebView.setWebViewClient(new ExternalBrowserClient());
        } else {
            InappBrowserActivity.attachLinkClient(this.eolWebView, null, true);
        }
        eolWebView.setVisibility(View.INVISIBLE);
        eolWebView.setTag(this);
        eolWebView.getSettings().setAllowFileAccess(true);

        helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        // The listener is added before any tab, so selecting a tab inside addTab already calls
        // onTabSelected and shows its WebView.
        this.tabLayout.addOnTabSelectedListener(this);

        boolean firstTabAdded = false;
        if (this.helloMessage != null && this.helloMessage.length() > 0) {
            try {
                // The HTML is passed as base64 so characters such as '#' and '%' are not read as
                // URL syntax by loadData. Java requires UTF-8 support, so getBytes does not fail
                // here.
                String encodedHelloString = Base64.encodeToString(this.helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
                this.helloWebView.loadData(encodedHelloString, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            TabLayout.Tab helloTab = this.tabLayout.newTab();
            helloTab.setText(getString(R.string.hello_message));
            helloTab.setTag(this.helloWebView);
            // Always selected, since hello is the first tab that can be added.
            this.tabLayout.addTab(helloTab, true);
            firstTabAdded = true;

        }

        if (this.updateMessage != null && this.updateMessage.length() > 0) {
            try {
                String encodedUpdateString = Base64.encodeToString(this.updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
                this.updateWebView.loadData(encodedUpdateString, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            TabLayout.Tab updateTab = this.tabLayout.newTab();
            updateTab.setText(getString(R.string.update_message));
            updateTab.setTag(this.updateWebView);
            // Selected only when no hello tab exists. For example, with just update and
            // end-of-life messages, the update tab is shown first.
            this.tabLayout.addTab(updateTab, !firstTabAdded);
            firstTabAdded = true;

        }

        if (this.eolMessage != null && this.eolMessage.length() > 0) {
            try {
                String encodedEolString = Base64.encodeToString(this.eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
                this.eolWebView.loadData(encodedEolString, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            TabLayout.Tab updateTab = this.tabLayout.newTab();
            updateTab.setText(getString(R.string.eol_message));
            updateTab.setTag(this.eolWebView);
            // Selected only when it is the sole tab.
            this.tabLayout.addTab(updateTab, !firstTabAdded);
        }

        // With one tab there is nothing to switch, so the bar is hidden. With none, no WebView is
        // ever made visible and the content area stays blank.
        if (this.tabLayout.getTabCount() > 1) {
            this.tabLayout.setVisibility((View.VISIBLE));
        } else {
            this.tabLayout.setVisibility((View.GONE));
        }

        return view;
    }

    @Override
    public boolean interceptBack()
    {
        // onTabSelected keeps at most one WebView visible, so at most one branch applies. Returns
        // false when the visible page has no history, leaving the back press to the caller.
        if (this.helloWebView.getVisibility() == View.VISIBLE && this.helloWebView.canGoBack()) {
            this.helloWebView.goBack();
            return true;
        }
        else if (this.updateWebView.getVisibility() == View.VISIBLE && this.updateWebView.canGoBack()) {
            this.updateWebView.goBack();
            return true;
        }
        else if (this.eolWebView.getVisibility() == View.VISIBLE && this.eolWebView.canGoBack()) {
            this.eolWebView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }
    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        // A tab without a WebView tag changes nothing. All three are hidden before the chosen one
        // is shown, so switching tabs never leaves two visible.
        if (tab.getTag() != null && tab.getTag() instanceof WebView) {
            final WebView contentWebView = (WebView)tab.getTag();

            this.helloWebView.setVisibility(View.INVISIBLE);
            this.updateWebView.setVisibility(View.INVISIBLE);
            this.eolWebView.setVisibility(View.INVISIBLE);

            contentWebView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }
}
