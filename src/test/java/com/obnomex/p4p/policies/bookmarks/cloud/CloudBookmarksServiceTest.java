/*
 * Checks that bookmark operations called through CloudBookmarksService's binder act on the same
 * CloudBookmarkManager the test process holds. The test takes the service's stub from onBind and
 * wraps it in a Binder that hides any local interface and forwards every transaction to the stub.
 * It registers that wrapper with the shadow application so bindService hands it to the client.
 * Each set and unset is then checked twice: on the local manager and on the answer that comes back
 * through the client. Last, a cut-out stored through the client is looked for among the issue's
 * bookmarks.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.obnomex.baseapp.AppHost;
import com.obnomex.p4p.core.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** CloudBookmarksService serves the bookmark operations to a client bound from another process. */
@RunWith(RobolectricTestRunner.class)
public class CloudBookmarksServiceTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void boundClientSetsAndUnsetsWhatTheServiceProcessSees() throws Exception {
        // Waits, through CloudBookmarksTest.startApp, until the first cloud sync has fetched its
        // index, so the manager the service works on is ready before any call.
        CloudBookmarksTest.startApp();
        Context app = App.getInstance();
        Intent intent = new Intent(app, CloudBookmarksService.class);
        IBinder stub = Robolectric.setupService(CloudBookmarksService.class).onBind(intent);
        // As from another process: calls go through the binder's transactions.
        IBinder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null means the client cannot take the stub as a local object, so by
                // the usual AIDL convention it builds a proxy and sends each call as a Parcel
                // transaction.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Each transaction goes on to the real stub, whose onTransact reads the Parcel and
                // runs the service method, writing the result into reply.
                return stub.transact(code, data, reply, flags);
            }
        };
        // Robolectric answers a bindService for this component with the forwarding wrapper rather
        // than the stub itself.
        shadowOf(App.getInstance()).setComponentNameAndServiceForBindService(new ComponentName(app, CloudBookmarksService.class), remote);
        CloudServiceConnection client = new CloudServiceConnection();
        app.bindService(intent, client.connection, Context.BIND_AUTO_CREATE);
        // The connection callback arrives through the looper, so the test keeps it running until
        // the client holds its service, for up to five seconds.
        assertTrue(AppHost.runUntil(() -> client.service != null, 5000));
        CloudBookmarkManager local = CloudBookmarkManager.getInstance();

        client.setBookmark(1003, 101, new Date(), 5);
        // Both sides must agree for issue 1003, page 5: the manager in this process and the answer
        // read back over the binder.
        assertTrue(local.hasBookmark(1003, 5) && client.hasBookmark(1003, 5));
        client.unsetBookmark(1003, 5);
        assertFalse(local.hasBookmark(1003, 5) || client.hasBookmark(1003, 5));

        client.setAvBookmark(1003, 2, "article-7");
        assertTrue(local.hasAvBookmark(1003, 2, "article-7") && client.hasAvBookmark(1003, 2, "article-7"));
        client.unsetAvBookmark(1003, 2, "article-7");
        assertFalse(local.hasAvBookmark(1003, 2, "article-7") || client.hasAvBookmark(1003, 2, "article-7"));

        client.setLastReadPage(1003, 7);
        assertEquals(7, local.getLastReadPage(1003));
        assertEquals(7, client.getLastReadPage(1003));

        // A cut-out: the service files it and names the file, the client writes the picture there.
        CloudBookmark cutOut = CloudBookmarkManager.getConverter().createCutOut(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 1003, 101, new Date(), 0);
        // storeBookmark must return true, and the issue's bookmarks must then hold a cut_out whose
        // file is not empty.
        assertTrue(client.storeBookmark(cutOut));
        assertTrue(local.getBookmarksForIssue(1003).stream().anyMatch(b -> b.type.equals("cut_out") && b.getFile().length() > 0));
    }
}
