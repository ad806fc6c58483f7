package com.jallera.snappicsquarephoto.common_libs;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The cartoon art's AsyncTask: doInBackground runs off the main thread, onPostExecute on it.
 */
public abstract class MyAsyncTask2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Runs the task on the given executor (with no params).
     */
    public final AsyncTask<Params, Progress, Result> execute(Executor executor) {
        return executeOnExecutor(executor);
    }
}
