package com.jallera.snappicsquarephoto.common_libs;

import android.app.Application;

/**
 * The app's Application, named in the manifest.
 */
public class MyApplicationForGoogleAnalytics extends Application {
}
