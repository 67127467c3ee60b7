/*
 * Dialog action that asks the activity registry to exit the app; the parent argument is not kept.
 */
package app.loader;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DialogAction;

class CloseAction extends DialogAction {

    CloseAction(BaseAppLoader parent) {
    }

    @Override
    public void execute() {
        App.getInstance().getActivityRegistry().requestExit();
    }
}
