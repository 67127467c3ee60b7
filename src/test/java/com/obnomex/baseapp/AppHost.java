package com.obnomex.baseapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obnomex.baseapp.kiosk.KioskModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * The host's part of a start of the app here: starts the stand-in server from stubs/, lets
 * Robolectric create CloneApp from the manifest and launch MainActivity as the launcher, runs the
 * main looper until the config and catalogue are loaded, prints what the main screen shows, and
 * stops the server. Run: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static Process server;

    /** Starts stubs/server/server.py on the app's port (once per JVM) and trusts its certificate. */
    public static synchronized void startServer() throws Exception {
        forgetLastApp();
        if (server != null) return;
        File dir = new File("stubs/server");
        String runDir = System.getenv("STUB_RUN_DIR");
        File run = runDir != null ? new File(runDir) : new File(dir, "run");
        run.mkdirs();
        server = new ProcessBuilder("python3", "server.py", "8089").directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(run, "server.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(AppHost::stopServer));
        File trust = new File(run, "truststore.p12");
        for (int i = 0; i < 300; i++) {
            try {
                HttpURLConnection probe = (HttpURLConnection) new URL("http://127.0.0.1:8089/").openConnection();
                probe.getResponseCode();
                probe.disconnect();
                if (trust.isFile()) break;
            } catch (IOException notYet) {
            }
            Thread.sleep(100);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * Robolectric makes a new app (with new data dirs) for each test in one JVM, but static state
     * outlives it: Glide's "view tag used" flag (App.onCreate's ViewTarget.setTagId throws once it
     * is set), StorageManager's instance with the first app's storage volume, CloudManager's with its
     * bookmarks, the in-app message folder (InappMessageManager.cacheDir) in the first app's data
     * dir, FileProvider's roots. Cleared before each
     * app is made: by startServer in @BeforeClass, and from @After in classes with several tests.
     */
    public static void forgetLastApp() throws Exception {
        java.lang.reflect.Field used = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
        used.setAccessible(true);
        used.setBoolean(null, false);
        for (Class<?> single : new Class<?>[] {app.storage2.StorageManager.class, app.cloud.CloudManager.class, app.push.PushManager.class}) {
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        java.lang.reflect.Field inappDir = com.obnomex.p4p.inappmsg.InappMessageManager.class.getDeclaredField("cacheDir");
        inappDir.setAccessible(true);
        inappDir.set(null, null);
        // A SKU refresh the last app scheduled but never ran would hold off every later one.
        for (String pending : new String[] {"refreshTask", "pendingLoads"}) {
            java.lang.reflect.Field skus = app.magazine.group.AboProduct.class.getDeclaredField(pending);
            skus.setAccessible(true);
            skus.set(null, null);
        }
        // FileProvider keeps the first app's cache folders as the roots of its content URIs.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The last app's event listeners (EvQueue) and its background work end with it, as with
        // its process; otherwise every earlier app still answers, and posts, the next one's events.
        java.lang.reflect.Field events = com.obnomex.events.EvQueue.class.getDeclaredField("instance");
        events.setAccessible(true);
        events.set(null, null);
        // A request in flight ends before the next app exists; else its result (a device's UserId,
        // say) would be saved through App.getInstance() into the next app.
        com.obnomex.p4p.core.App last = com.obnomex.p4p.core.App.getInstance();
        if (last != null) {
            last.getIoExecutor().shutdownNow();
            last.getScheduledExecutor().shutdownNow();
            last.getIoExecutor().awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
            last.getScheduledExecutor().awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    /** What the stand-in has stored of what clients sent (its run dir's state.json). */
    public static org.json.JSONObject serverState() {
        String runDir = System.getenv("STUB_RUN_DIR");
        File state = new File(runDir != null ? new File(runDir) : new File("stubs/server/run"), "state.json");
        try {
            return state.isFile() ? new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(state.toPath()), "UTF-8")) : new org.json.JSONObject();
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GET to the stand-in started above (e.g. one of its /admin paths, which need no login); returns the body. */
    public static String serverGet(String pathAndQuery) throws IOException {
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8089/" + pathAndQuery).openConnection();
        try (java.io.InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            get.disconnect();
        }
    }

    /** Runs the main looper, in step with real time, until the condition holds or time is up. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The tabs, the kiosk's issues with their texts, and the dialog that is shown, if any. */
    public static String describe(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        if (nav != null) {
            Menu menu = nav.getMenu();
            out.append("Tabs:");
            for (int i = 0; i < menu.size(); i++) {
                out.append(menu.getItem(i).isChecked() ? " [" : " ").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? "]" : "");
            }
            out.append('\n');
        }
        RecyclerView kiosk = activity.findViewById(R.id.kiosk_recycler_view);
        out.append("Kiosk:\n");
        if (kiosk != null) {
            for (int i = 0; i < kiosk.getChildCount(); i++) {
                out.append("  -").append(texts(kiosk.getChildAt(i))).append(" state:").append(states(kiosk.getChildAt(i))).append('\n');
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        return out.toString();
    }

    /** The state names (IssueViewHolder's "state..." tags) of the views that are shown. */
    public static String states(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view.getTag() instanceof String) {
            for (String tag : ((String) view.getTag()).split(",")) {
                if (tag.startsWith("state") && out.indexOf(" " + tag.substring(5)) < 0) out.append(' ').append(tag.substring(5));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                for (String state : states(group.getChildAt(i)).split(" ")) {
                    if (!state.isEmpty() && out.indexOf(" " + state) < 0) out.append(' ').append(state);
                }
            }
        }
        return out.toString();
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null || text.length() == 0 ? "" : " \"" + text + "\"";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Runs before Robolectric creates the application, which starts loading at once.
     * -DnoServer=true starts the app without the stand-in.
     */
    @BeforeClass
    public static void serverUp() throws Exception {
        if (!Boolean.getBoolean("noServer")) startServer();
    }

    /** The device's part: it is on Wi-Fi (the app downloads issues only off the mobile network). */
    public static void onWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** The device's part: its shared storage is mounted, as on a phone in use. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    @Test
    public void start() throws Exception {
        mountStorage();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            runUntil(() -> KioskModel.getInstance() != null, 30000);
            runUntil(() -> false, 3000);
            System.out.println(describe(controller.get()));
        } finally {
            stopServer();
        }
    }
}
