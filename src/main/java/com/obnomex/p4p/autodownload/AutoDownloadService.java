/*
 * Downloads a batch of issues for each DownloadTarget and shows their combined progress in one
 * notification with id 1. Targets wait in the static pendingDownloads list until an evAppInitDone
 * event brings a ready AppState. start3 then starts a DownloadTask and moves the target to
 * activeDownloads. The task keeps one entry per issue in a progress array on a 0..1000 scale,
 * where -1 marks an issue without access or one that failed. It updates that array from
 * evIssueDirUpdate events and page listeners. Every update goes through reportProgress, which
 * removes a finished target and stops the service once nothing is pending, active or downloading.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.magazine.group.Issue;
import app.security.DefaultSecureDownloadPolicy;
import app.storage2.DownloadItem;
import app.storage2.DownloadRecord;
import app.download.manager.DownloadManager;
import app.download.manager.ZipIssueEntry;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.TaskBase;
import com.obnomex.pdf.PdfPPDService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

public class AutoDownloadService extends Service implements EventListener {
	
	/**
	 * Passed to setProgress as both max and progress, with indeterminate false, to hide the
	 * progress bar on the completed notification.
	 */
	public static final int NONE = 0;
	
	/**
	 * Static, so it is shared by every service instance, and guarded by locking the list itself.
	 * An entry leaves it only when start3 succeeds in onEvent.
	 */
	protected static LinkedList<DownloadTarget> pendingDownloads = new LinkedList<>();
	
	/**
	 * Holds targets whose task has started. Removal happens in reportProgress once every issue of
	 * the target is at 1000 or negative.
	 */
	protected Set<DownloadTarget> activeDownloads = new HashSet<>();
	protected PowerManager.WakeLock wakeLock;
	/**
	 * Set in onCreate and cleared on destroy. The event handlers of the service and its tasks
	 * return false once it is false.
	 */
	protected boolean running;
	
	/**
	 * Counts each negative entry as a full 1000 and in fcount, then compares the sum with 1000 per
	 * issue. Example: {1000, -1, 500} gives 2500 of 3000, so a progress notification is posted.
	 * {1000, -1, 1000} gives 3000, so the target finishes with noerrors false. An empty array
	 * gives 0 == 0 and finishes at once. Returns true only when the target was removed.
	 */
	static boolean reportProgress(AutoDownloadService service, DownloadTarget target, int[] progress) {
		int ptotal = 0;
		int fcount = 0;
		for(int k=0; k<progress.length; k++) {
			if(progress[k] < 0) {
				ptotal += 1000;
				fcount++;
			} else {
				ptotal += progress[k];
			}
		}
		int max = 1000 * progress.length;
		NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
		
		boolean remove = false;
		Notification notification = null;
		if(ptotal == max) {
			service.activeDownloads.remove(target);
			service.stopIfIdle();
			remove = true;
			NotificationCompat.Builder builder = target.buildCompletedNotification(fcount == 0);
			if(builder != null) {
				builder.setProgress(NONE, NONE, false);
				builder.setAutoCancel(true);
				notification = builder.build();
			}
			// Both branches post under id 1, so the completed notification replaces the progress
			// one. A null builder posts nothing.
			if(notification != null)  notificationManager.notify(1, notification);
		} else {
			NotificationCompat.Builder builder = target.buildProgressNotification();
			if(builder != null) {
				builder.setProgress(max, ptotal, false);
				notification = builder.build();
			}
			if(notification != null)  notificationManager.notify(1, notification);
		}
		return remove;
	}
	
	/**
	 * Each size is read under its own collection's lock. The service stops only when
	 * DownloadManager is idle and both collections are empty. Returns true when stopped, and also
	 * when anything throws.
	 */
	private synchronized boolean stopIfIdle() {
		try {
			int pdsize;
			synchronized(pendingDownloads) {
				pdsize = pendingDownloads.size();
			}
			int adsize;
			synchronized(activeDownloads) {
				adsize = activeDownloads.size();
			}
			DefaultSecureDownloadPolicy lmanager = (DefaultSecureDownloadPolicy) App.getInstance().getLicenseManager();
			if(DownloadManager.isIdle() && pdsize == 0 && adsize == 0) {
				running = false;
				stopForeground(true);
				stopSelf();
				return true;
			}
			return false;
		} catch(Throwable ex) {
			return true;
		}
	}
	
	@Override
	public boolean onEvent(String event, Object data) {
		if(!running) return false;
		// Each pending target is offered the new state. start3 returns false while the state is
		// not ready, and that target stays queued for a later evAppInitDone.
		if(event.equals("evAppInitDone")) {
			if(data != null) {
				AppState state = (AppState) data;
				synchronized(pendingDownloads) {
					for(Iterator<DownloadTarget> it = pendingDownloads.iterator(); it.hasNext();) {
						DownloadTarget next = it.next();
						if(next.start3(this, state)) {
							it.remove();
							activeDownloads.add(next);
						}
					}
					// Answers false once nothing is pending. Otherwise control falls through and
					// returns running.
					if(pendingDownloads.isEmpty()) {
						return false;
					}
				}
			}
		} else if(event.equals("evIssueDirUpdate")) {
			// A directory update may leave the download manager idle, so the stop condition is
			// checked again.
			stopIfIdle();
		}
		return running;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		// Failures of either cleanup call are ignored, so the second call still runs.
		try {
			wakeLock.release();
		} catch(Throwable ex) {
		}
		try {
			scheduledTask.cancel(true);
		} catch(Throwable ex) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(intent.getAction() != null) {
				// The DISABLE action removes the foreground notification, cancels the scheduled
				// task and stops the service.
				if(intent.getAction().equals("com.obnomex.p4p.AutoDownloadService.DISABLE")) {
					stopForeground(true);
					try {
						scheduledTask.cancel(true);
					} catch(Throwable ex) {
					}
					stopSelf();
				}
			}
		}
		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// start intents are pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}
	
	ScheduledFuture<?> scheduledTask;
	
	/**
	 * Describes one batch of issues. Subclasses supply the issues and both notification builders,
	 * and start3 runs a DownloadTask for the batch.
	 */
	public static abstract class DownloadTarget {
		public abstract NotificationCompat.Builder buildProgressNotification();
		
		public abstract NotificationCompat.Builder buildCompletedNotification(boolean noerrors);
		
		public abstract Issue[] getDocuments(AppState state);
		
		protected Issue[] documents;
		private DownloadTask task;
		
		
		@Override
		public int hashCode() {
			// Identity hash, so each instance is a distinct key in hash sets such as
			// activeDownloads.
			return System.identityHashCode(this);
		}
		
		
		@Override
		public boolean equals(Object other) {
			if(other == null) return false;
			if(this == other) return true;
			if(DownloadTarget.class != other.getClass()) return false;
			DownloadTarget that = (DownloadTarget) other;
			throw new NullPointerException();
		}
		
		/**
		 * Starts only with a ready AppState whose creation time is not negative. It returns false
		 * otherwise, which keeps the target pending. The task is submitted to the app's
		 * single-thread IO executor.
		 */
		public final boolean start3(AutoDownloadService service, AppState state) {
			if(state.isReady() && state.getCreatedAt() >= 0) {
				task = new DownloadTask(service, this, state);
				task.executeOnExecutor(App.getInstance().getIoExecutor(), null);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Works on one target in the background: it checks access to each issue, starts or follows its
	 * download and keeps progress updated from events and page listeners.
	 */
	public static class DownloadTask extends TaskBase implements EventListener {
		
		protected AutoDownloadService service;
		protected DownloadTarget download;
		protected AppState appState;
		protected DownloadItem[] documents;
		protected ProgressListener[] listeners;
		protected int[] progress;
		
		public DownloadTask(AutoDownloadService service, DownloadTarget download, AppState appState) {
			this.service = service;
			this.download = download;
			this.appState = appState;
		}
		
		@Override
		protected final Boolean doInBackground() {
			try {
				// Also stored on the target, because onEvent matches records against
				// download.documents.
				download.documents = download.getDocuments(appState);
				if(download.documents != null) {
					this.documents = new DownloadItem[download.documents.length];
					this.listeners = new ProgressListener[download.documents.length];
					// progress[k] belongs to issue k. documents[k] and listeners[k] are set only
					// for page-by-page issues.
					progress = new int[download.documents.length];
					Arrays.fill(progress, 0);
					for(int k=0; k<download.documents.length; k++) {
						Issue doc = download.documents[k];
						
						// An issue without access is marked -1 and reported at once.
						if(!App.getInstance().getSessionStore().hasAccess(doc)) {
							progress[k] = -1;
							reportProgress(service, download, progress);
							continue;
						}
						
						// When ensureDownloaded returns true, the issue state is stamped with the
						// current time and the task subscribes to directory updates. Page-by-page
						// issues also get a page listener.
						if(App.getInstance().getTracker().ensureDownloaded(doc)) {
							
							App.getInstance().getTrackingPrefs().updateIssueState(doc.getId(), true, App.getInstance().getCurrentTimeSeconds());
							
							EventPoster.register("evIssueDirUpdate", this);
							
							if(doc.isPageByPage()) {
								documents[k] = doc.getPreviewItem();
								listeners[k] = new ProgressListener(this.service, k);
							}
						} else {
							DownloadItem item = doc.getPreviewItem();
							// Otherwise only a preview item in state 3 is handled. A page-by-page
							// issue gets a listener and the PDF service opens the item's file. Any
							// other issue counts as complete (1000).
							if(doc.getPreviewItem().getState() == 3) {
								
								if(doc.isPageByPage()) {
									documents[k] = item;
									listeners[k] = new ProgressListener(this.service, k);
									boolean unmodified = App.getInstance().getLicenseManager().isSecureDownload();
									PdfPPDService.startOpen(App.getInstance(), ((ZipIssueEntry) item).getFile(), doc.getPublishedPdfUrl(), doc.getZipNameTemplate(), unmodified, false);
								} else {
									progress[k] = 1000;
									reportProgress(service, download, progress);
								}
							}
						}
					}
				}
				// With no issues an empty array is reported, and that finishes the target
				// immediately.
				if(download.documents == null || download.documents.length == 0) {
					if(progress == null) {
						progress = new int[0];
					}
					reportProgress(service, download, progress);
				}
				
				
				return true;
			} catch(Throwable ex) {
				// On any failure every entry below 1000 becomes -1, so the report ends the target.
				// Without an array yet, one -1 entry is used.
				if(progress == null) {
					progress = new int[] {-1};
				}
				for(int k=0; k<progress.length; k++) {
					if(progress[k] < 1000) progress[k] = -1;
				}
				reportProgress(service, download, progress);
			}
			return false;
		}
		
		@Override
		public boolean onEvent(String event, Object data) {
			// Each branch matches the record against the target's issues with equals and updates
			// that issue's entry. Every branch returns false once the service has stopped.
			if(event.equals("evIssueDirUpdate")) {
				if(data != null) {
					DownloadRecord status = (DownloadRecord) data;
					// A pending record copies the item's part size on a 1000 scale and stays
					// subscribed while that value is below 1000.
					if(status.isPending()) {
						for(int k=0; k<download.documents.length; k++) {
							if(status.equals(download.documents[k])) {
								int oldProgress = status.getItem().getPartSize(1000);
								progress[k] = status.getItem().getPartSize(1000);
								reportProgress(service, download, progress);
								if(!service.running) {
									return false;
								}
								return oldProgress < 1000;
							}
						}
						return service.running;
					} else if(status.isActive()) {
						// An active record sets the entry to -1. If that finishes the target, the
						// page receiver of that issue is unregistered and the handler returns
						// false.
						for(int k=0; k<download.documents.length; k++) {
							if(status.equals(download.documents[k])) {
								progress[k] = -1;
								boolean removed = reportProgress(service, download, progress);
								if(removed && listeners != null && listeners[k] != null) {
									ProgressListener listener = listeners[k];
									try {
										service.unregisterReceiver(listener.receiver);
									} catch(Throwable ex) {
									}
								}
								if(!service.running) {
									return false;
								}
								return !removed;
							}
						}
						return service.running;
					} else {
						for(int k=0; k<download.documents.length; k++) {
							Issue doc = download.documents[k];
							if(status.equals(doc)) {
								// Without a page item the part size is copied directly. With one,
								// it is divided by the page count: 600 over 20 pages gives 30.
								if(documents[k] == null) {
									int oldProgress = status.getItem().getPartSize(1000);
									progress[k] = status.getItem().getPartSize(1000);
									reportProgress(service, download, progress);
									if(!service.running) {
										return false;
									}
									return oldProgress < 1000;
								} else {
									int ptotal = doc.getPages();
									int oldProgress = status.getItem().getPartSize(1000);
									progress[k] = oldProgress / ptotal;
									reportProgress(service, download, progress);
									if(!service.running) {
										return false;
									}
									return oldProgress < 1000;
								}
							}
						}
						return service.running;
					}
				}
			}
			// Other events and null data return false.
			return false;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean success = (Boolean) result;
		}
		
		
		@Override
		protected final void onPreExecute() {
			// Falls back to the app's current state when none was given. The exception for a
			// missing state is caught and dropped here.
			try {
				if(this.appState == null) {
					this.appState = App.getInstance().getCurrentAppState();
				}
				if(this.appState == null) {
					throw new IllegalStateException("no AppState!");
				}
			} catch(Throwable ex) {
			}
		}
		
		
		/**
		 * Follows page availability for one page-by-page issue and writes per-mille progress into
		 * progress[index]. The constructor registers a receiver on documents[index], so that slot
		 * must be filled before construction.
		 */
		class ProgressListener implements PdfPPDService.PageListener {
			
			PdfPPDService.PPDBroadcastReceiver receiver;
			protected int index;
			protected int completedCount = 0;
			
			ProgressListener(Context context, int index) {
				this.index = index;
				this.receiver = PdfPPDService.registerPageReceiver(context, documents[index].getFile(), this);
			}
			
			@Override
			public void onPagesAvailable(int totalCount, int fileCompleted, boolean[] available) {
				int completed = 0;
				try {
					// completedCount counts reported file completions whose page flag is still
					// false.
					if(fileCompleted >= 0 && available[fileCompleted] == false) {
						completedCount++;
					}
					for(int k=0; k<available.length; k++) {
						if(available[k]) completed++;
					}
					// Example: 8 of 20 pages available gives 8 * 1000 / 20 = 400.
					int newProgress = completed * 1000 / available.length;
					progress[index] = newProgress;
				} catch(Throwable ex) {
				}
				// Done when available pages plus completedCount cover every page, or when no file
				// index is given and every page is available. Any counted completion then turns
				// the entry into -1.
				boolean done = completed + completedCount == available.length || (fileCompleted < 0 && completed == available.length);
				if(done && completedCount > 0) {
					progress[index] = -1;
				}
				boolean removed = reportProgress(service, download, progress);
				if(removed || progress[index] == 1000 || done) {
					// the exception tells the caller to drop this listener
					throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
				}
			}
		}
	}
}
