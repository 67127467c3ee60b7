/*
 * Holds the process-wide application object that the rest of the app reaches through getInstance()
 * and its getters. onCreate stores the singleton, finds the process name, and in every process
 * sets up the network policy, storage paths, tracking core and tracking prefs. Only the main
 * process goes on to create the session store, license manager, activity tracker, push, bookmark
 * and other managers, so those fields stay null elsewhere. Executors and a few helpers are created
 * on first request. Subclasses supply the config and state loader and may override the factory
 * methods.
 */
package com.obnomex.p4p.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import app.cleanup.ObsoleteIssuesPolicy;
import app.cloud.CloudManager;
import app.cloud.OfflineCloudManagerFactory;
import app.access.PurchaseManager;
import app.bookmarks.BookmarkStore;
import app.deeplink2.DeeplinkHandler;
import app.p4p.device.DefaultSyncTask;
import app.p4p.device.DeviceRegistry;
import app.document.state.DocumentStateHolder;
import app.storage.CacheLoader;
import app.lifecycle.ActivityTracker;
import app.loader.BaseAppLoader;
import app.push.action.NotificationChannelHandler;
import app.push.action.NotificationRegistry;
import app.push2.PushChannelManager;
import app.push2.PushMessageHandler;
import app.push.base.PushBase;
import app.push.handler.PushHandler;
import app.push.handler.PushHandlerBase;
import app.reader.PurchaseReaderOpener;
import app.reader.ReaderLauncher;
import app.security.DefaultSecureDownloadPolicy;
import app.security.SecureDownloadPolicy;
import app.storage2.DefaultStoragePaths;
import app.storage2.DownloadStub;
import app.storage2.StoragePaths;
import app.edit.DialogFactory;
import app.base.tracking.AppCallbacks;
import app.tracking.AppCore;
import app.tracking.RequestHeaders;
import app.tracking.TrackingManager;

import com.obnomex.p4p.policies.bookmarks.cloud.CloudInitTrigger;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager2;
import com.obnomex.p4p.policies.images.glide.GlideImageLoader;
import com.obnomex.p4p.policies.network.NetworkPolicy;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public abstract class App extends Application implements AppCallbacks {
	
	/**
	 * Set at the start of onCreate, and null before that.
	 */
	public static App getInstance() {
		return instance;
	}
	
	
	/**
	 * Called only in the main process. The loader's onAppCreated is the final step of onCreate.
	 */
	protected abstract BaseAppLoader createAppStateProvider();
	
	
	
	/**
	 * With no push provider, fillTrackingParams reports push as disabled.
	 */
	protected PushMessageHandler createPushProvider() {
		return null;
	}
	
	
	/**
	 * Called in secondary processes just before onCreate returns early.
	 */
	protected boolean skipMainInit() {
		return false;
	}
	
	protected PurchaseManager createSessionStore() {
		return new PurchaseManager();
	}
	
	public static void logInfo(String source, String message) {
	}
	
	/**
	 * An AssertionError passed in is rethrown. Messages and all other errors are discarded.
	 */
	public static void logError(String source, String message, Throwable error) {
		if(error != null && error instanceof AssertionError) {
			throw (AssertionError) error;
		}
	}
	
	public static void logDebug(String source, String message) {
	}
	
	/**
	 * Same rule as logError.
	 */
	public static void logWarning(String source, String message, Throwable error) {
		if(error != null && error instanceof AssertionError) {
			throw (AssertionError) error;
		}
	}
	
	private static App instance;


	private AppBootstrapGuard configuration = null;
	
	public AppBootstrapGuard getConfiguration() {
		return configuration;
	}
	
	protected abstract AppConfig createAppConfig();
	
	
	private AppConfig appConfig = null;
	
	public AppConfig getAppConfig() {
		return appConfig;
	}
	
	/**
	 * instance is set first so that getInstance works for code run during setup. The later steps
	 * keep the order described by the comments below.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		long totalTime = System.currentTimeMillis();
		this.configuration = new AppBootstrapGuard();
		this.appConfig = createAppConfig();
		
		//find process name
		ActivityManager.RunningAppProcessInfo processInfo = null;
		try {
			// Finds this process's entry by pid. On failure the name stays "???", which
			// isMainProcess treats as a secondary process.
			int processId = android.os.Process.myPid();
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			for(ActivityManager.RunningAppProcessInfo info: processes) {
				if(info.pid == processId) {
					processInfo = info;
					break;
				}
			}
		} catch(Throwable ex) {
			logWarning("P4PLib2", "getRunningProcessInfo EX", ex);
		}
		String processName = processInfo == null ? "???" : processInfo.processName;
		this.processName = processName;
		boolean mainProcess = isMainProcess();
		
		// From Android P on, WebView data directories cannot be shared between processes. Each
		// secondary process therefore uses its name after the 31-character main process name as
		// the suffix, or its whole name if it lacks that prefix.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if(!isMainProcess()) {
				String suffix = processName;
				if(processName.startsWith("com.example.newsstand.appreader")) {
					suffix = processName.substring(31);
				}
				Log.i("P4PLib2", "WebView.setDataDirectorySuffix(" + suffix + ")");
				WebView.setDataDirectorySuffix(suffix);
			}
		}
		
		// The download store's first reload resumes interrupted downloads, which ask the network
		// policy, so that policy exists first.
		this.networkPolicy = createNetworkPolicy();
		this.downloadStore = new DefaultStoragePaths();

		//init Tracking
		TrackingManager.init(this);
		// The tracking core is built in every process with the header list and API URL. Secondary
		// processes are flagged through setNotInMainProcess.
		AppCore.Builder appCoreBuilder = AppCore.create(this, this, true);
		appCoreBuilder.setHeaders(RequestHeaders.Values.SECTION, new String[] {RequestHeaders.Values.APP_ID, RequestHeaders.Values.APP_VERSION, RequestHeaders.Values.SSO_ID});
		appCoreBuilder.setServerUrl(appConfig.getApiUrl());
		appCoreBuilder.setDebug(false);
		if(!mainProcess) {
			Log.e(AppCore.TAG, "setNotInMainProcess(), now is: " + processName);
			appCoreBuilder.setNotInMainProcess();
		}
		appCoreBuilder.build();
		// Created before the main-process check, so getTrackingPrefs returns this handler in every
		// process.
		this.trackingConfig = new TrackingEventHandler(this, false);
		
		if(!mainProcess) {
			skipMainInit();
			return;
		}
		
		totalTime = System.currentTimeMillis();
		this.settingsStore = new PushHandler();
		this.assetCache = new PushBase();
		this.appStateProvider = createAppStateProvider();
		this.downloadCache = new DownloadStub();
		this.imageLoader = new GlideImageLoader();
		this.jsonParser = new DialogFactory();
		this.accountManager = new DefaultSyncTask();
		this.sessionStore = createSessionStore();
		this.pushProvider = createPushProvider();
		this.licenseManager = new DefaultSecureDownloadPolicy();
		this.activityStack = new ActivityTracker();
		this.statsManager = createStatsManager();
		this.syncManager = new DeeplinkHandler();
		this.tracker = createTracker();
		this.statsManager = createStatsManager();
		// Runs before createBookmarkStore, so the cloud factory is set when the store is created.
		initBookmarkCloud();
		this.bookmarkStore = createBookmarkStore();
		this.notificationConfig = createNotificationConfig();
		this.trackingHelper = createTrackingHelper();

		// Checks that the installed versionName starts with the configured version: "2.3" passes
		// for "2.3.1" but throws an AssertionError for "2.4.0". If the package lookup fails,
		// "0.0.0" is compared instead.
		String versionInfo = "0.0.0";
		try {
			PackageInfo packageInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_META_DATA);;
			versionInfo = packageInfo.versionName;
		} catch(Throwable ex) {
		}
		String buildVesionInfo = appConfig.getAppVersion();
		boolean correctVersion = versionInfo.startsWith(buildVesionInfo);
		String message = "app version IS: " + buildVesionInfo + " SHOULD BE: " + versionInfo;
		if(!correctVersion) {
			throw new AssertionError(message);
		}
		
		InappBrowserActivity.verifyManifestDeclaration(this);
		
		// The final steps notify the state loader and then schedule the user id load.
		appStateProvider.onAppCreated();
		this.accountManager.scheduleUserIdLoad();
	}
		
	protected void initBookmarkCloud() {
		CloudManager.setFactory(new OfflineCloudManagerFactory());
		// The cloud factory is set on every call, but the CloudInitTrigger is created only once.
		if(bookmarkCloud == null) {
			bookmarkCloud = new CloudInitTrigger();
		}
	}
	
	protected DocumentStateHolder createStatsManager() {
		return new DocumentStateHolder();
	}

	protected ReaderLauncher createTracker() {
		return new PurchaseReaderOpener();
	}

	protected BookmarkStore createBookmarkStore() {
		return new CloudBookmarkManager2();
	}
	
	
	private ActivityTracker activityStack = null;
	private BaseAppLoader appStateProvider = null;
	private TrackingEventHandler trackingConfig = null;
	private P4PSessionRegistry juxtRegistry = null;
	private BaseRequestParams analyticsConfig = null;
	private final P4PHttp pushSettings = new P4PHttp();
	
	/**
	 * Always the private "defprefs" preferences file.
	 */
	public final SharedPreferences getPrefs() {
		return getSharedPreferences("defprefs", MODE_PRIVATE);
	}
	
	
	/**
	 * The manager is looked up once and then cached. Any failure, such as having no current
	 * activity, is ignored.
	 */
	public void hideKeyboard() {
		try {
			if (inputMethodManager == null) {
				inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			}
			inputMethodManager.hideSoftInputFromWindow(getCurrentActivity().getWindow().getDecorView().getWindowToken(), 0);
		} catch(Throwable ex) {
		}
	}
	
	private InputMethodManager inputMethodManager;
	protected ScheduledExecutorService singleThreadExecutor;
	
	
	/**
	 * Created on first call. It runs submitted work one task at a time in submission order, on a
	 * non-daemon thread at maximum priority, and DownloadTask runs here.
	 */
	public ScheduledExecutorService getIoExecutor() {
		if(singleThreadExecutor == null) {
			singleThreadExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable run) {
					Thread thread = new Thread(run);
					thread.setPriority(Thread.MAX_PRIORITY);
					thread.setDaemon(false);
					return thread;
				}
			});
		}
		return singleThreadExecutor;
	}
	
	/**
	 * Needs the main process, because activityStack is only set there.
	 */
	public boolean isInForeground() {
		return activityStack.isSessionActive();
	}
	
	/**
	 * Only an exact match with the main process name counts. Suffixed names and the "???" fallback
	 * count as secondary.
	 */
	public boolean isMainProcess() {
		return processName.equals("com.example.newsstand.appreader");
	}
	
	public final BaseAppLoader getAppStateProvider() {
		return appStateProvider;
	}
	

	protected ScheduledExecutorService scheduledExecutor;
	private String processName;	
	private ObsoleteIssuesPolicy trackingHelper;

	/**
	 * A two-thread scheduled pool, created on first call.
	 */
	public ScheduledExecutorService getScheduledExecutor() {
		if(scheduledExecutor == null) {
			this.scheduledExecutor = Executors.newScheduledThreadPool(2);
		}
		return scheduledExecutor;
	}
	
	private CacheLoader imageLoader;
	private NetworkPolicy networkPolicy;
	private DeeplinkHandler syncManager;
	private PushMessageHandler pushProvider;
	
	private ReaderLauncher tracker;
	public ReaderLauncher getTracker() {
		return tracker;
	}

	public CacheLoader getImageLoader() {
		return imageLoader;
	}
	
	private CloudInitTrigger bookmarkCloud;
	
	protected NetworkPolicy createNetworkPolicy() {
		return new NetworkPolicy();
	}
	
	public NetworkPolicy getNetworkPolicy() {
		return networkPolicy;
	}
	
	public DeeplinkHandler getSyncManager() {
		return syncManager;
	}
	
	private SecureDownloadPolicy licenseManager;
	
	public SecureDownloadPolicy getLicenseManager() {
		return licenseManager;
	}
	
	public PushMessageHandler getPushProvider() {
		return pushProvider;
	}
	
	private DownloadStub downloadCache;
	public DownloadStub getDownloadCache() {
		return downloadCache;
	}
	
	public StoragePaths getDownloadStore() {
		return downloadStore;
	}
	
	private StoragePaths downloadStore;
	
	/**
	 * Throws IllegalStateException until the account manager has a user id, then returns that id's
	 * udid.
	 */
	public String getAppId() {
		if(accountManager.getUserId() == null) {
			throw new IllegalStateException();
		}
		return accountManager.getUserId().udid;
	}
	
	
	/**
	 * Truncates to whole seconds: 12345 ms gives 12.
	 */
	public long getCurrentTimeSeconds() {
		return System.currentTimeMillis() / 1000l;
	}
	
	
	private DeviceRegistry accountManager;
	public DeviceRegistry getAccountManager() {
		return accountManager;
	}
	
	private PurchaseManager sessionStore;
	public PurchaseManager getSessionStore() {
		return sessionStore;
	}
	
	private DialogFactory jsonParser;
	
	public DialogFactory getJsonParser() {
		return jsonParser;
	}
	
	private PushBase assetCache;
	
	public PushBase getAssetCache() {
		return assetCache;
	}
	
	private PushHandlerBase settingsStore;
	
	public PushHandlerBase getSettingsStore() {
		return settingsStore;
	}
	
	private DocumentStateHolder statsManager;
	private NotificationRegistry notificationConfig;

	public final DocumentStateHolder getStatsManager() {
		return statsManager;
	}
	
	/**
	 * Drops the milliseconds: 12345 ms becomes 12000.
	 */
	public Date getCurrentDate() {
		final Date time = new Date();
		time.setTime((time.getTime() / 1000l) * 1000l);
		return time;
	}
	
	/**
	 * Returns null in secondary processes, where appStateProvider is never created.
	 */
	public AppState getCurrentAppState() {
		if (appStateProvider != null) {
			return appStateProvider.getState();
		}
		return null;
	}
	
	
	/**
	 * The default config uses the app name as title and the system error icon.
	 */
	protected NotificationRegistry createNotificationConfig() {
		return new NotificationChannelHandler() {
			@Override
			public String getDefaultTitle() {
				return getInstance().getString(R.string.app_name);
			}
			
			@Override
			public int getSmallIconRes() {
				return android.R.drawable.stat_notify_error;
			}
		};
	}
	
	public NotificationRegistry getNotificationConfig() {
		return notificationConfig;
	}
	
	
	/**
	 * Throws IllegalStateException without a user id. Flags are "0" or "1" strings. anonymous
	 * reads the stored preference and falls back to the handler's default. Missing ids become
	 * empty strings.
	 */
	public void fillTrackingParams(Map<String, Object> params) {
		
		DeviceRegistry.UserId userId = getAccountManager().getUserId();
		if(userId == null) {
			throw new IllegalStateException();
		}
		String pushStatus;
		if(getPushProvider() == null || !getPushProvider().isPushEnabled()) {
			pushStatus = "0";
		} else {
			pushStatus = "1";
		}
		String buildTypeString = Integer.toString(0);
		TrackingEventHandler trackingPrefs = getTrackingPrefs();
		boolean anonymized = trackingPrefs.prefs.getBoolean("p4pTrackingAnonymized", trackingPrefs.anonymizedDefault);
		String anonimizedStr = anonymized
				? "1"
				: "0";
		
		String category = "p4p";
		params.put("app_type", category);
		params.put("app_build_type", buildTypeString);
		params.put("push_enabled", pushStatus);
		params.put("app_id", userId.appId != null ? userId.appId : "");
		params.put("sso_id", userId.p4pSsoId != null ? userId.p4pSsoId : "");
		params.put("anonymous", anonimizedStr);

		// Subscribed channel ids are joined by commas and the trailing comma is cut: channels a
		// and c give "a,c", and none gives "".
		if(getPushProvider() != null && getPushProvider() instanceof PushChannelManager) {
			PushChannelManager manager = (PushChannelManager) getPushProvider();
			List<PushChannelManager.PushChannel> channels = manager.getChannels();
			StringBuilder activeChannels = new StringBuilder();
			for(PushChannelManager.PushChannel channel : channels) {
				if(channel.isSubscribed()) {
					activeChannels.append(channel.getId());
					activeChannels.append(',');
				}
			}
			if(activeChannels.length() > 0) {
				activeChannels.setLength(activeChannels.length() - 1);
			}
			params.put("active_push_channels", activeChannels.toString());
		}
	}
	
	
	public final ActivityTracker getActivityRegistry() {
		return activityStack;
	}
	
	/**
	 * Created on first call and then reused.
	 */
	public P4PSessionRegistry getJuxtRegistry() {
		if(juxtRegistry == null) {
			juxtRegistry = new P4PSessionRegistry();
		}
		return this.juxtRegistry;
	}
	
	public BaseRequestParams getAnalyticsConfig() {
		if(this.analyticsConfig == null) {
			this.analyticsConfig = new BaseRequestParams();
		}
		return this.analyticsConfig;
	}
	
	/**
	 * The one HTTP helper of the app; its clients are shared by all requests.
	 */
	public P4PHttp getPushSettings() {
		return pushSettings;
	}
	
	public TrackingEventHandler getTrackingPrefs() {
		return trackingConfig;
	}
	
	private BookmarkStore bookmarkStore;

	public BookmarkStore getBookmarkStore() {
		return bookmarkStore;
	}

	/**
	 * The default is null, so getTrackingHelper returns null unless a subclass overrides this.
	 */
	public ObsoleteIssuesPolicy createTrackingHelper() {
		return null;
	}

	public ObsoleteIssuesPolicy getTrackingHelper() {
		return this.trackingHelper;
	}
	
	/**
	 * Needs the main process, because activityStack is only set there.
	 */
	public P4PBaseActivity getCurrentActivity() {
		return activityStack.getCurrentActivity();
	}
}
