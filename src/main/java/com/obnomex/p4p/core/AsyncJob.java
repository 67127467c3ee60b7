/*
 * Adapts AsyncTask so subclasses only implement runInBackground, run off the UI thread.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;

public abstract class AsyncJob extends AsyncTask<Void, Void, Boolean> {
    protected abstract Boolean runInBackground();

    @Override
    protected Boolean doInBackground(Void... obj) {
        return this.runInBackground();
    }
}
