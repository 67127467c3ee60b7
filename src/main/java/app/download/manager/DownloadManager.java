/*
 * Keeps one process-wide DownloadManager that queues download tasks found in or created under a
 * download directory. init or initForAccount builds the instance; reload then scans the directory,
 * queues interrupted tasks oldest first and starts the first one. The createTask methods return
 * the active task, a queued one, one rebuilt from an existing folder or a new one, while enqueue
 * and removeTask drop finished heads and start the next task. The queue and activeTask are shared
 * state, guarded by the instance monitor in the synchronized methods. getInstance returns null
 * until init or initForAccount has run.
 */
package app.download.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import app.storage2.StorageManager.StorageVolume;
import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

	public static final int STATE_NONE = 0;
	
	/** Implementation hint: single-thread executor means, calculations aren't performed in parallel */
	static ExecutorService executor = Executors.newSingleThreadExecutor();
	public static long deleteRecursive(File f) {
		return FileUtils.deleteRecursive(f);
	}
	/**
	 * Replaced as a whole on each init; readers see either the old or the new instance, never a
	 * half-built one.
	 */
	private static DownloadManager instance = null;
	private File downloadDir;
	private ConnectivityManager connectivityManager;
	private LinkedList<ZipIssueEntry> queue;
	private ZipIssueEntry activeTask = null;
	
	/**
	 * Get the DownloadManager singleton instance
	 */
	public static DownloadManager getInstance() {
		return instance;
	}
	
	public static Executor getExecutor() {
		return executor;
	}
	
	/**
	 * Init DlManager singleton instance
	 */
	public static void init(Context context, File downloadDir) {
		if(context == null) throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		// Any previous instance is discarded before the new one is built.
		if(instance != null) {
			instance = null;
			System.gc();
		}
		DownloadManager dlm = new DownloadManager();
		dlm.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		dlm.downloadDir = downloadDir;
		// reload runs before the instance is published, so the first resumed task is started by
		// the new manager; a failed scan leaves its queue null and init ignores the result.
		dlm.reload();
		instance = dlm;
	}
	
	/**
	 * Init DownloadManager with account relevant settings
	 */
	public static void initForAccount(Context context, StorageVolume manager) {
		// A writable volume gets a full manager whose download directory lies inside that volume.
		if(manager != null && manager.isWritable()) init(context, App.getInstance().getDownloadStore().getDownloadDirectoryIn(manager.getDir()));
		
		else {
			if(instance != null) {
				instance = null;
				System.gc();
			}
			// Otherwise a ZipEntryFactory is installed with only the connectivity manager set: no
			// download directory and no reload.
			DownloadManager dlm = new ZipEntryFactory();
			dlm.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			instance = dlm;
		}
	}
	
	public static boolean isIdle() {
		if(instance == null) return true;
		// Locks the same monitor as the synchronized instance methods, so activeTask is read
		// consistently with setCurrentTask and removeTask.
		synchronized (instance) {
			return instance.activeTask == null;
		}
	}
	
	static boolean isStorageMounted() {
		// Only the plain mounted state counts; a read-only mount returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns true only when scanning failed; callers treat that as "no tasks can be created".
	 */
	private synchronized boolean reload() {
		// Already loaded and the directory still exists: nothing to do. If the directory vanished,
		// the queue is rebuilt and earlier entries are dropped.
		if(queue != null && downloadDir.exists()) return false;
		queue = new LinkedList<ZipIssueEntry>();
		
		if(!downloadDir.exists()) downloadDir.mkdirs();
		try {
			// listFiles returns null when the path cannot be listed; the resulting exception
			// reaches the outer catch, which nulls the queue and returns true.
			for(File d: downloadDir.listFiles()) {
				// Template entries are neither queued nor deleted.
				if(!d.getName().startsWith("avHtmlTemplate")) {
					if(d.isDirectory()) {
						try {
							ZipIssueEntry task = new ZipIssueEntry(this, d);
							// Interrupted downloads (partial pack, state 4) are queued again. A
							// folder whose task cannot be built is deleted.
							if(task.getState() == 4) {
								queue.add(task);
							}
						}
						catch(Exception e) {
							FileUtils.deleteRecursive(d);
						}
					}			
				}
			}
			// Ascending by timestamp: entries stamped 200 and 100 end up with 100 first.
			Collections.sort(queue, new Comparator<ZipIssueEntry>() {
				
				@Override
				public int compare(ZipIssueEntry lhs, ZipIssueEntry rhs) {
					if(lhs.getTimestamp() - rhs.getTimestamp() < 0) return -1;
					else if(lhs.getTimestamp() - rhs.getTimestamp() > 0) return 1;
					return 0;
				}
			});
			
			if(queue.size() > 0) {
				// Only the oldest task is started; the rest wait for removeTask or enqueue to
				// advance the queue.
				queue.getFirst().getOrCreateHandle(true).start();
			}
			return false;
		}
		catch(Exception e) {
			queue = null;
			return true;
		}
	}
	
	/**
	 * Try to find a download task associated with the given filename/URI
	 */
	private synchronized ZipIssueEntry findTask(String name) {
		// Returns the first queued task whose file name equals name; a null name matches nothing.
		for(ZipIssueEntry curr: queue) {
			if(curr.getFileName().equals(name)) return curr;
		}
		return null;
	}
	
	synchronized void removeTask(Download dl) {
		// dl must be a ZipDownloadTask, otherwise a ClassCastException is thrown.
		queue.remove(((ZipDownloadTask) dl).getTask());
		// activeTask is cleared only when it is this very task.
		if(activeTask == ((ZipDownloadTask) dl).getTask())
			activeTask = null;
		// auto-start next download
		boolean success = false;
		// Heads that refuse to start are dropped. For a queue [A, B] where A.start() returns
		// false, A is polled and B is started, so the loop ends with a started head or an empty
		// queue.
		while(queue.size() > 0 && !success) {
			success = queue.getFirst().getOrCreateHandle(true).start();
			if(!success) queue.pollFirst();
		}
	}
	
	/**
	 * Create or find a download task for the given folder
	 * 
	 * @return the task, or null if it cannot be created
	 */
	public ZipIssueEntry createTask(String remoteFolder, String assetBundleKey, String localFilename, long fileSizeBytes) {
		// Lookup order: active task, queued task, existing folder, new folder.
		if(reload()) return null;

		if(activeTask != null && activeTask.getFileName().equals(remoteFolder)) return activeTask;
		ZipIssueEntry task = findTask(remoteFolder);
		if(task != null) {
			return task;
		}

		// if exists, return unscheduled existing
		File f = new File(downloadDir, remoteFolder);
		// An IllegalStateException gives null and keeps the folder; any other failure deletes the
		// folder and falls through to creating a fresh task.
		if(f.exists()) {
			try {
				task = new ZipIssueEntry(this, f, assetBundleKey, localFilename, fileSizeBytes);
				return task;
			}
			catch(IllegalStateException e) {
				return null;
			}
			catch(Exception e) {
				FileUtils.deleteRecursive(f);
			}
		}
		
		// else, create new
		try {
			return new ZipIssueEntry(this, downloadDir, remoteFolder, assetBundleKey, localFilename, fileSizeBytes);
		}
		catch(Exception e) {
			return null;
		}
	}

    /**
     * Same lookup order as createTask, but frame file URLs are passed in place of an asset bundle
     * key.
     */
    public ZipIssueEntry createTaskWithUrls(final String remoteFolder, final String[] frameFileUrls, final String localFilename, final long fileSizeBytes) {
        if(reload()) return null;
        if(activeTask != null && activeTask.getFileName().equals(remoteFolder)) return activeTask;
        ZipIssueEntry task = findTask(remoteFolder);
        if(task != null) {
            return task;
        }
        // if exists, return unscheduled existing
        File f = new File(downloadDir, remoteFolder);
        if(f.exists()) {
            try {
                task = new ZipIssueEntry(this, f, frameFileUrls, localFilename, fileSizeBytes);
                return task;
            }
            catch(IllegalStateException e) {
                return null;
            }
            catch(Exception e) {
                FileUtils.deleteRecursive(f);
            }
        }
        // else, create new
        try {
            return new ZipIssueEntry(this, downloadDir, remoteFolder, frameFileUrls, localFilename, fileSizeBytes);
        }
        catch(Exception e) {
            return null;
        }
    }

	boolean isNetworkAvailable() {
		NetworkInfo active = connectivityManager.getActiveNetworkInfo();
		// No active network yields false.
		return active != null && active.isAvailable() && active.isConnected();
	}

	/**
	 * Returns the task's queue position. For [A in state 2, B], enqueuing C removes A, starts B
	 * and appends C at index 1.
	 */
	synchronized int enqueue(ZipIssueEntry t) {
		if(queue.size() > 0 && queue.getFirst().getState() != 1 && queue.getFirst().getState() != 3) {
			queue.removeFirst();
			if(!queue.isEmpty()) {
				queue.getFirst().getOrCreateHandle(true).start();
			}
		}
		int idx = queue.size();
		// Duplicates are not added twice; the existing index is returned.
		if(idx > 0 && queue.contains(t)) {
			return queue.indexOf(t);
		}
		queue.add(t);
		return idx;
	}
	
	public synchronized void setCurrentTask(ZipIssueEntry task) {
		// The previous task is stopped even when it is the same object as task.
		if(activeTask != null) {
			activeTask.getOrCreateHandle(false).stop();
		}
		activeTask = task;
	}
	
	public synchronized void stopAll() {
		// errors while stopping are ignored, the queue is always drained
		if(activeTask != null) {
			try {
				activeTask.getHandle().stop();
			}
			catch(Throwable e) {}
		}
		// Tasks without a handle are removed without being stopped; activeTask itself stays set.
		while(!queue.isEmpty()) {
			try {
				ZipIssueEntry task = queue.pollFirst();
				if(task.getHandle() != null) {
					task.getHandle().stop();
				}
			}
			catch(Throwable e) {}
		}
	}
}
