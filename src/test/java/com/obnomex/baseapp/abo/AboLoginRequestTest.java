package com.obnomex.baseapp.abo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.core.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.magazine.group.Issue;
import app.magazine.group.IssueGroup;

/** The subscription login's status for the login server's replies, and the keys it gives an issue. */
@RunWith(RobolectricTestRunner.class)
public class AboLoginRequestTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private ActivityController<MainActivity> controller;

    @After
    public void close() throws Exception {
        // Events still queued reach this app's views now; once it is closed, none reach them in the next test's app.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        AppHost.forgetLastApp();
    }

    @Test
    public void statusPerReplyAndKeysOfAnAllowedIssue() throws Exception {
        AppHost.mountStorage();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null, 30000);
        // 2: a definitive answer (401, wrong password); 3: try again later (503); 1: logged in (200) with its keys.
        assertEquals(2, new AboLoginRequest("reader@example.com", "wrong-pass").getSyncStatus());
        AppHost.serverGet("admin/outage?path=/sso/login&count=1");
        assertEquals(3, new AboLoginRequest("reader@example.com", "reader-pass").getSyncStatus());
        AboLoginRequest login = new AboLoginRequest("reader@example.com", "reader-pass");
        assertEquals(1, login.getSyncStatus());
        assertEquals(3, login.countAllowed());

        // Motor Weekly 3/2024 is allowed by the account's key "mw_2024_3": its key is "<short name>-<release day>".
        Issue march = App.getInstance().getCurrentAppState().getSession().getDocumentById(1003);
        Field shortName = IssueGroup.class.getDeclaredField("shortName");
        shortName.setAccessible(true);
        shortName.set(march.getGroup(), "MW");
        assertArrayEquals(new String[] {"mw-2024-03-06"}, login.getKeys(march));
        assertArrayEquals(new String[0], login.getKeys(App.getInstance().getCurrentAppState().getSession().getDocumentById(2003)));
    }

    @Test
    public void loginSavedBeforeAnyProductListLoadsBack() throws Exception {
        AppHost.mountStorage();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null, 30000);
        // saved before its first sync: no token and no product list yet (written as empty strings)
        assertTrue(new AboLoginRequest("reader@example.com", "reader-pass").save());
        AboLoginRequest saved = new AboLoginRequest();
        assertTrue(saved.load());
        assertEquals("reader@example.com", saved.getLogin());
    }
}
