package com.jallera.snappicsquarephoto.common_libs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kj.photo.editing.lab.p.R;

/**
 * Purchase check: the user is pro when the pro version's package is installed.
 */
public class ProVersionChecker {
    public static boolean isProVersion(Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getString(R.string.pro_package), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
