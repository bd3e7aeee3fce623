// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.internals.LIAppVersion (the SDK is
// not served): tells whether a current LinkedIn app is installed.
package com.linkedin.platform.internals;

import android.content.Context;
import android.content.pm.PackageManager;

public class LIAppVersion {
    public static boolean isLIAppCurrent(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.linkedin.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
