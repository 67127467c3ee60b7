/*
 * Checks the app's first start: with storage mounted, the main activity is polled until the splash
 * screen is gone and the kiosk binds two rows, one per publication. Each row must show issue
 * 3/2024 and the state NoAccess.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.motorpresse.ams.digimagkiosk.R;

/** The app started as its host starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once, before the activity is built.
        AppHost.startServer();
    }

    @Test
    public void kioskListsTheLatestIssueOfEachPublication() throws Exception {
        AppHost.mountStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView kiosk = activity.findViewById(R.id.kiosk_recycler_view);
        View splash = activity.findViewById(R.id.splash_screen);
        // Both conditions must hold at the same poll; up to 30 s.
        assertTrue(AppHost.runUntil(() -> kiosk.getChildCount() == 2 && splash.getVisibility() == View.GONE, 30000));
        // The newest issue of each of the stand-in's two publications, which the user doesn't own.
        for (int i = 0; i < 2; i++) {
            View item = kiosk.getChildAt(i);
            assertEquals("3/2024", ((TextView) item.findViewWithTag("title")).getText().toString());
            assertEquals(" NoAccess", AppHost.states(item));
        }
    }
}
