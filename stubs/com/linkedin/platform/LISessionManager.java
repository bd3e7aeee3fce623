// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.LISessionManager (the SDK is not
// served): there is no LinkedIn app to sign in with, so every sign-in ends in an auth error.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {
    private static LISessionManager instance;

    private LISessionManager() {
    }

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public void init(Activity activity, Scope scope, AuthListener callback, boolean showGoToAppStoreDialog) {
        callback.onAuthError(new LIAuthError("LinkedIn app not installed, scope " + scope.getName() + " not granted"));
    }
}
