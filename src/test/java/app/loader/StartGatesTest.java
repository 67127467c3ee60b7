/*
 * Starts MainActivity under Robolectric against the local server and checks two ways the start can
 * end. In the first, a required update halts the start with a dialog whose positive button opens
 * the store listing and finishes the activity. In the second, a restart over the same files with
 * the server failing shows a loaded-from-cache dialog and the cached kiosk. dialogSaying is
 * package-private and waits for a dialog showing an exact message; FirstStartWithoutServerTest
 * also uses it. AppHost.forgetLastApp runs after each test.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.CloneApp;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.p4p.core.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import de.motorpresse.ams.digimagkiosk.R;

/** What the app does at start when the server's config doesn't let it go on. */
@RunWith(RobolectricTestRunner.class)
public class StartGatesTest {

    /**
     * Runs once, before any test of the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void nextApp() throws Exception {
        AppHost.forgetLastApp();
    }

    /** The alert dialog on screen once it shows the given message. */
    static AlertDialog dialogSaying(String message) throws Exception {
        // All three conditions must hold in the same poll: the latest dialog is an AlertDialog, it
        // is showing, and its message view's text equals the given string exactly. A dialog with
        // any other text keeps the loop waiting until the 30000 ms run out, and then the assertion
        // fails.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 30000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aMinimumVersionNewerThanTheAppShowsTheUpdateDialogWithTheStoreLink() throws Exception {
        // The stand-in's config asks devices on Android 4.4 for app version 2.0; this app is 1.0.
        ShadowBuild.setVersionRelease("4.4.4");
        // Storage is mounted before the activity is built, so the start can reach its files.
        AppHost.mountStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog update = dialogSaying("A newer version of the app is needed.");
        // A null app state shows that the start stopped at the update gate before loading any
        // state.
        assertNull(App.getInstance().getCurrentAppState());

        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is never true, so the call simply runs queued work for 300 ms and its
        // result is ignored; this lets the click start the store activity.
        AppHost.runUntil(() -> false, 300);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The expected URI is built from the activity's own package name, so the test holds for
        // any application id.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLaterStartWithoutTheServerShowsTheCachedKiosk() throws Exception {
        AppHost.mountStorage();
        // Clears the KioskModel singleton through reflection, so this activity builds its kiosk
        // model anew instead of reusing one left over from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(KioskModel.class, "instance", null);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView firstKiosk = first.get().findViewById(R.id.kiosk_recycler_view);
        File files = App.getInstance().getDownloadStore().getDownloadDirectory();
        // Both "-opt-0" files must exist in the download directory before the first activity is
        // torn down, because the second start runs over that same directory while the server is
        // failing.
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null && firstKiosk.getChildCount() == 2
                && new File(files, "p4pAppData-opt-0").isFile() && new File(files, "p4pPdfPlaces-opt-0").isFile(), 30000));
        // What the first app posted (a SKU refresh, say) runs while it lives, as it would in its process.
        AppHost.runUntil(() -> false, 1000);
        // Drives the first activity through its full teardown before the new application is
        // created.
        first.pause().stop().destroy();

        // Later the app is started anew (a new process) over the same files, while the server can't be reached.
        try {
            // Makes the next five requests for the config and for pdfplaces.zip fail; the finally
            // block sets both back to zero so later tests get answers even if an assertion here
            // fails.
            AppHost.serverGet("admin/outage?path=/config/kiosk&count=5");
            AppHost.serverGet("admin/outage?path=/catalog/pdfplaces.zip&count=5");
            // The first application's base context is kept, so the new application works over the
            // same files and preferences.
            Application firstApp = RuntimeEnvironment.getApplication();
            AppHost.forgetLastApp();
            ReflectionHelpers.setStaticField(KioskModel.class, "instance", null);
            // Application.attach is not public, so reflection attaches the new CloneApp. It is
            // then installed as RuntimeEnvironment.application and onCreate is called by hand, as
            // a process start would do.
            CloneApp again = new CloneApp();
            ReflectionHelpers.callInstanceMethod(Application.class, again, "attach", ClassParameter.from(Context.class, firstApp.getBaseContext()));
            RuntimeEnvironment.application = again;
            again.onCreate();
            MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView kiosk = later.findViewById(R.id.kiosk_recycler_view);
            // The loaded-from-cache message must appear even though every config request fails.
            dialogSaying(later.getString(R.string.appLoadedFromCache));
            assertTrue(AppHost.runUntil(() -> kiosk.getChildCount() == 2, 5000));
            // The first kiosk cell's view tagged "title" must show the issue title saved during
            // the first start.
            assertEquals("3/2024", ((TextView) kiosk.getChildAt(0).findViewWithTag("title")).getText().toString());
        } finally {
            AppHost.serverGet("admin/outage?path=/config/kiosk&count=0");
            AppHost.serverGet("admin/outage?path=/catalog/pdfplaces.zip&count=0");
        }
    }
}
