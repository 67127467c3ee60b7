package com.obnomex.p4p.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * A one-shot background task: onPreExecute runs on the calling thread, doInBackground (by default
 * runTask) on the given executor, and onPostExecute with its result on the main thread.
 * awaitResult blocks until the background part has finished.
 */
public abstract class TaskBase {

    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile Boolean result;

    protected void onPreExecute() {
    }

    protected Boolean runTask() {
        return true;
    }

    protected Boolean doInBackground() {
        return runTask();
    }

    protected void onPostExecute(Boolean result) {
        onPostExecute((Object) result);
    }

    protected void onPostExecute(Object result) {
    }

    public final TaskBase executeOnExecutor(Executor executor, Object... params) {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    result = doInBackground();
                } finally {
                    finished.countDown();
                    final Boolean done = result;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(done);
                        }
                    });
                }
            }
        });
        return this;
    }

    /**
     * The background result; null when it failed with an exception or the wait was interrupted.
     */
    public final Boolean awaitResult() {
        try {
            finished.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return result;
    }
}
