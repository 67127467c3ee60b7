/*
 * Generic AsyncTask base that adds no behaviour of its own.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;

public abstract class BackgroundTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {
}
