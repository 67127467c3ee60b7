package com.obnomex.p4p.policies.bookmarks.cloud;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import app.cloud.CloudManager;
import app.cloud.SyncTask;
import app.magazine.group.Issue;

/** Bookmarks, last-read pages and cut-outs sync to the server, come back in a fresh install and follow a login. */
@RunWith(RobolectricTestRunner.class)
public class CloudBookmarksTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
        // The device starts without account (before the app is made): any earlier link is reset.
        JSONObject devices = AppHost.serverState().optJSONObject("devices");
        for (int i = 0; devices != null && i < devices.names().length(); i++) {
            AppHost.serverGet("admin/device/reset?udid=" + devices.names().getString(i));
        }
    }

    private static JSONObject stored(String bucket, String key) {
        JSONObject all = AppHost.serverState().optJSONObject(bucket);
        JSONObject one = all == null ? null : all.optJSONObject(key);
        return one == null ? new JSONObject() : one;
    }

    private static String folder(String owner) {
        return CryptoUtil.md5Hex(owner + App.getInstance().getConfiguration().appInfo.secret);
    }

    private static boolean pageMarkAndCutOut(int pdfId, int page) {
        boolean mark = false, cutOut = false;
        for (CloudBookmark b : CloudBookmarkManager.getInstance().getBookmarksForIssue(pdfId)) {
            mark |= b.type.equals("bookmark") && b.getNumber() == page;
            cutOut |= b.type.equals("cut_out") && b.getFile() != null && b.getFile().length() > 0;
        }
        return mark && cutOut;
    }

    private static final boolean[] fetched = {false};
    /** Held here: the event queue keeps its listeners only weakly. */
    private static final EventListener firstSync = (name, task) -> !(fetched[0] = ((SyncTask) task).getStatus() == 2 && ((SyncTask) task).isIndexFetched());

    /** Starts the app and waits until its first start has fetched the cloud's content. */
    static void startApp() throws InterruptedException {
        AppHost.mountStorage();
        fetched[0] = false;
        EventPoster.register("evCloudManagerSync", firstSync);
        assertTrue(AppHost.runUntil(() -> fetched[0], 30000));
    }

    @Test
    public void readerMarksSyncComeBackInAFreshInstallAndMergeIntoTheAccountAfterLogin() throws Exception {
        startApp();
        String appId = App.getInstance().getAccountManager().getUserId().appId;
        Issue issue = App.getInstance().getCurrentAppState().getSession().getDocumentById(1003);

        // What the reader stores: a page bookmark, the last-read page and a cut-out (as BookmarkActions does).
        CloudBookmarkManager manager = CloudBookmarkManager.getInstance();
        manager.setBookmark(1003, 101, issue.getReleaseDate(), 2);
        manager.setLastReadPage(1003, 4);
        CloudBookmark cutOut = CloudBookmarkManager.getConverter().createCutOut(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 1003, 101, issue.getReleaseDate(), 1);
        CloudBookmark stored = CloudBookmarkManager.getConverter().fromJsonString(cutOut.toJson().toString());
        cutOut.saveContent(stored.getCloudFile().getFile().getAbsolutePath());
        manager.storeBookmark(stored);
        manager.syncCloud();
        assertTrue(AppHost.runUntil(() -> stored("kv", appId).has("bmp_1003_3") && "5".equals(stored("kv", appId).optString("lrp_1003"))
                && stored("files", folder(appId)).length() == 1, 20000));

        // A fresh install of the same user: no local cloud data, a new CloudManager.
        for (File dir : App.getInstance().getDownloadStore().getDataDirectory().listFiles((d, name) -> name.startsWith("cm"))) {
            for (File f : dir.listFiles()) f.delete();
        }
        Field instance = CloudManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CloudManager.refresh();
        assertTrue(AppHost.runUntil(() -> pageMarkAndCutOut(1003, 2) && manager.getLastReadPage(1003) == 4, 20000));

        // After a subscription login the device belongs to the account (next registration), and the cloud merges.
        App.getInstance().getSessionStore().trackExternalAbo(new AboLoginRequest("reader@example.com", "reader-pass"));
        assertTrue(AppHost.runUntil(() -> AppHost.serverState().optJSONObject("ssoTokens").length() > 0, 20000));
        EventPoster.post("evAppInitDone", App.getInstance().getCurrentAppState());
        assertTrue(AppHost.runUntil(() -> App.getInstance().getAccountManager().getUserId().p4pSsoId != null, 20000));
        String ssoId = App.getInstance().getAccountManager().getUserId().p4pSsoId;
        assertTrue(AppHost.runUntil(() -> stored("kv", ssoId).has("bmp_1003_3") && !stored("kv", appId).has("bmp_1003_3")
                && CloudManager.isInitialized() && pageMarkAndCutOut(1003, 2), 30000));
    }
}
