package com.obnomex.baseapp;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.p4p.core.App;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.magazine.group.Issue;
import de.motorpresse.ams.digimagkiosk.R;

/** Steps the tab tests share: the app started until the kiosk shows, a sign-in, views found by tag. */
final class Tabs {

    private Tabs() {
    }

    /** The app started on a device on Wi-Fi (downloads wait for it unless mobile data is allowed). */
    static ActivityController<MainActivity> start() throws Exception {
        AppHost.mountStorage();
        AppHost.onWifi();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView kiosk = controller.get().findViewById(R.id.kiosk_recycler_view);
        View splash = controller.get().findViewById(R.id.splash_screen);
        assertTrue(AppHost.runUntil(() -> kiosk.getChildCount() == 2 && splash.getVisibility() == View.GONE, 30000));
        return controller;
    }

    static Issue issue(int id) {
        return App.getInstance().getCurrentAppState().getSession().getDocumentById(id);
    }

    /** Signs in with a stand-in subscription account as the sign-in screen does; waits until issueId is readable. */
    static void signIn(String email, String password, int issueId) throws Exception {
        App.getInstance().getSessionStore().trackExternalAbo(new AboLoginRequest(email, password));
        assertTrue(AppHost.runUntil(() -> App.getInstance().getSessionStore().hasAccess(issue(issueId)), 15000));
    }

    /** The first view under root whose comma-separated tag holds tag, or null. */
    static View tagged(View root, String tag) {
        if (root.getTag() instanceof String && Arrays.asList(((String) root.getTag()).split(",")).contains(tag)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tagged(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of the filter options overlay that shows text. */
    static void tapOption(MainActivity activity, String text) {
        RecyclerView options = activity.findViewById(R.id.dialog_recycler_view);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            TextView label = row.findViewById(R.id.option_checkbox) != null ? row.findViewById(R.id.option_checkbox) : row.findViewById(R.id.option_button);
            if (label.getText().toString().equals(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }
}
