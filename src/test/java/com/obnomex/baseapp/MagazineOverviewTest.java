/*
 * Checks navigation from the kiosk's logo strip into a publication's overview fragment and back.
 * Once both logos are laid out, the second is tapped. The overview must show newest issue 3/2024
 * and then two older issues in descending order. The back button must then remove both the
 * overview's views and the fragment tagged MagazineOverviewFragment.TAG.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.motorpresse.ams.digimagkiosk.R;

/** A publication's logo on the kiosk opens its overview; back returns to the kiosk. */
@RunWith(RobolectricTestRunner.class)
public class MagazineOverviewTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void logoOpensTheOverviewAndBackReturns() throws Exception {
        MainActivity activity = Tabs.start().get();
        RecyclerView logos = activity.findViewById(R.id.magazines_logos_recycler_view);
        // Two logos, one for each served publication, must be laid out before one can be tapped.
        assertTrue(AppHost.runUntil(() -> logos.getChildCount() == 2, 5000));
        // splash_icon_values puts "mk" (Classic Drive) before "ams" (Motor Weekly).
        logos.getChildAt(1).performClick();
        // The overview counts as open once its newest-issue view is in the hierarchy.
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.magazine_newest_issue) != null, 5000));

        assertEquals("3/2024", ((TextView) Tabs.tagged(activity.findViewById(R.id.magazine_newest_issue), "title")).getText().toString());
        RecyclerView others = activity.findViewById(R.id.other_issues_recycler_view);
        // The older issues are listed newest first: 2/2024, then 1/2024.
        assertTrue(AppHost.runUntil(() -> others.getChildCount() == 2, 5000));
        assertEquals("Issue 2/2024", ((TextView) Tabs.tagged(others.getChildAt(0), "date")).getText().toString());
        assertEquals("Issue 1/2024", ((TextView) Tabs.tagged(others.getChildAt(1), "date")).getText().toString());

        activity.findViewById(R.id.back_button).performClick();
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.magazine_newest_issue) == null, 5000));
        // Checks that the fragment itself is gone from the manager, not only its views.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MagazineOverviewFragment.TAG));
    }
}
