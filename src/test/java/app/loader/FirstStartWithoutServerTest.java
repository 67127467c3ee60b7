package app.loader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.core.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.motorpresse.ams.digimagkiosk.R;

/** A first start while the server can't be reached: there is nothing to show, so the app says so and closes. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartWithoutServerTest {

    /** Before the app is made and asks for its config: the server doesn't answer it. */
    @BeforeClass
    public static void serverDown() throws Exception {
        AppHost.startServer();
        AppHost.serverGet("admin/outage?path=/config/kiosk&count=3");
    }

    @AfterClass
    public static void serverUp() throws Exception {
        AppHost.serverGet("admin/outage?path=/config/kiosk&count=0");
    }

    @Test
    public void noNetworkDialogClosesTheApp() throws Exception {
        AppHost.mountStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog noNetwork = StartGatesTest.dialogSaying(activity.getString(R.string.errorLoadingAppNoNetwork));
        assertNull(App.getInstance().getCurrentAppState());

        noNetwork.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(activity::isFinishing, 2000));
    }
}
