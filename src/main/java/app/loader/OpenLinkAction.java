/*
 * Dialog action that opens the given URL, in the update dialog the store link, and then requests
 * app exit.
 */
package app.loader;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DialogAction;

class OpenLinkAction extends DialogAction {

    final String url;

    OpenLinkAction(BaseAppLoader parent, String url) {
        this.url = url;
    }

    @Override
    public void execute() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            // NEW_TASK starts the view in its own task. A failure, such as having no current
            // activity, is swallowed so the exit below is still requested.
            App.getInstance().getCurrentActivity().startActivity(i);
        } catch (Throwable t) {
            // the app exits in any case
        }
        App.getInstance().getActivityRegistry().requestExit();
    }
}
