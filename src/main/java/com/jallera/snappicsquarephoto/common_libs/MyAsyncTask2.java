package com.jallera.snappicsquarephoto.common_libs;

import android.os.AsyncTask;

/**
 * The cartoon art's AsyncTask: doInBackground runs off the main thread, onPostExecute on it.
 */
public abstract class MyAsyncTask2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
