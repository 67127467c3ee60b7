package app.magazine.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.paylib.SkuItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The payload a store purchase carries: written for the product and issue bought, read back when the store returns it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTagTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Events still queued reach this app's views now; once it is closed, none reach them in the next test's app.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    @Test
    public void payloadReadsBackTheIssueProductAndPrice() throws Exception {
        AppHost.mountStorage();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null, 30000));
        Issue march = App.getInstance().getCurrentAppState().getSession().getDocumentById(1003);
        AboProduct product = march.getMainProduct(true);
        product.skuDetails = new SkuItem(product.getProductId(), 2, false);
        product.skuDetails.setPrice("4,99 €", "EUR", 4.99);
        String payload = new GooglePlayPurchaseTag(product, march).payload;

        // As the store hands it back, alone or behind the SKU.
        for (String stored : new String[] {payload, product.getProductId() + "&" + payload}) {
            GooglePlayPurchaseTag read = new GooglePlayPurchaseTag(1L, "GPA.1", "token-1", product.getProductId(), stored, false);
            assertEquals(payload, read.payload);
            assertEquals(1003, read.getMode());
            assertEquals(101, read.getKind());
            assertEquals(march.getReleaseDate(), read.getDate());
            assertEquals("issue.mw.2024_03_06", read.getProductIdString());
            assertEquals(1, read.getSubscriptionPeriod());
            assertEquals(4.99, read.getPrice(), 0);
            assertEquals("EUR", read.getCurrency());
        }
    }
}
