package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.motorpresse.ams.digimagkiosk.R;

/** The kiosk tab: each publication's latest issue; a tap downloads, opens or offers it for sale. */
@RunWith(RobolectricTestRunner.class)
public class KioskTabTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private static String text(View item, String tag) {
        return ((TextView) Tabs.tagged(item, tag)).getText().toString();
    }

    @Test
    public void tapDownloadsOpensOrOffersTheIssue() throws Exception {
        MainActivity activity = Tabs.start().get();
        RecyclerView kiosk = activity.findViewById(R.id.kiosk_recycler_view);
        View classic = kiosk.getChildAt(0);
        View motor = kiosk.getChildAt(1);
        ImageView cover = (ImageView) Tabs.tagged(motor, "cover");
        // The stand-in's cover replaces the placeholder (60 px wide).
        assertTrue(AppHost.runUntil(() -> cover.getDrawable() != null && cover.getDrawable().getIntrinsicWidth() > 60, 10000));
        assertEquals("3/2024", text(motor, "title"));
        assertEquals("Issue 3/2024", text(motor, "date"));
        assertEquals(" NoAccess", AppHost.states(motor));

        Tabs.signIn("reader@example.com", "reader-pass", 1003);
        assertTrue(AppHost.runUntil(() -> AppHost.states(motor).equals(" Downloadable PartialDownloaded"), 5000));
        cover.performClick();
        // The tap's "started" report is queued before any later one, so the main looper is run
        // one task at a time until the progress shows.
        boolean downloading = false;
        while (!downloading && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            downloading = AppHost.states(motor).equals(" DownloadQueued Downloading");
        }
        assertTrue(downloading);
        assertTrue(AppHost.runUntil(() -> AppHost.states(motor).equals(" Downloaded UpdateAvail"), 15000));

        // A finished download opens the issue at once; a tap on the downloaded issue opens it again.
        assertEquals(1003, shadowOf(activity).getNextStartedActivity().getIntExtra("PDF_ISSUE_ID", 0));
        cover.performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(MPReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1003, reader.getIntExtra("PDF_ISSUE_ID", 0));

        assertEquals(" NoAccess", AppHost.states(classic));
        Tabs.tagged(classic, "cover").performClick();
        assertTrue(AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.class.getSimpleName()) != null, 5000));
        Fragment buy = activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.class.getSimpleName());
        assertEquals(2003, buy.getArguments().getInt("EXTRA_DOCUMENT_ID"));
    }
}
