package lib.core.tasks;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks off the UI thread. A task started for an activity that is already finishing does
 * not run.
 */
public class BackgroundExecutor {

	/** Tasks of this kind share one pool of background threads. */
	public static final int DEFAULT = 0;

	private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

	private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BackgroundExecutor");
			t.setDaemon(true);
			return t;
		}
	});

	public static BackgroundExecutor getInstance() {
		return INSTANCE;
	}

	public Task newTask(int kind) {
		return new Task();
	}

	public class Task {
		private Runnable action;

		public Task setAction(Runnable action) {
			this.action = action;
			return this;
		}

		public void start(Activity activity) {
			if (action == null || (activity != null && activity.isFinishing())) {
				return;
			}
			pool.execute(action);
		}
	}
}
