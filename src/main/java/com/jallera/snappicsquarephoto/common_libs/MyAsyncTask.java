package com.jallera.snappicsquarephoto.common_libs;

import android.os.AsyncTask;

/**
 * The app's AsyncTask: doInBackground runs off the main thread, onPreExecute and onPostExecute on it.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
