/*
 * Base for modal dialog fragments configured through their arguments: a layout resource, a
 * full-screen flag and whether WebView links open in an external app. Subclasses inflate
 * layoutResId, wire closeButton to closeClickListener and use ExternalBrowserClient when
 * openInExternalBrowser is set.
 */
package app.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.edit.UrlLoadingClient;

import com.obnomex.p4p.core.BackAwareDialogFragment;

import de.motorpresse.ams.digimagkiosk.R;

public class BaseDialog extends BackAwareDialogFragment {

    protected int layoutResId;
    protected boolean fullScreen = false;
    protected View closeButton;
    protected boolean openInExternalBrowser = false;

    protected View.OnClickListener closeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            BaseDialog.this.dismiss();
        }
    };

    public BaseDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // Missing keys read as 0 and false, so a dialog without these arguments gets layout id
            // 0 and the non-full-screen style.
            layoutResId = args.getInt("dialogLayoutResId");
            fullScreen = args.getBoolean("shouldDialogBeFullScreen");
            openInExternalBrowser = args.getBoolean("shouldOpenExternalBrowser");
        }

        // Must run in onCreate, before the dialog window is created, for the style to apply.
        this.setStyle(
                STYLE_NO_FRAME,
                fullScreen ? R.style.AppTheme_ModalFullScreenDialog : R.style.AppTheme_ModalDialog
        );
    }

    /**
     * An inner class, so it can start activities through this fragment. A URL the base client
     * leaves alone goes to an ACTION_VIEW intent. True is returned only when that intent starts;
     * otherwise the WebView loads the URL itself.
     */
    public class ExternalBrowserClient extends UrlLoadingClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (super.shouldOverrideUrlLoading(view, url)) {

                return true;
            }

            // anything not handled above is opened in an external app
            boolean internal = (url != null);
            if (internal) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                } catch (Throwable err) {
                    internal = false;
                }
            }


            return internal;
        }
    }
}
