// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.APIHelper (the SDK is not served):
// no LinkedIn session exists here, so every API request ends in an API error.
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;

public class APIHelper {
    private static APIHelper instance;

    private APIHelper() {
    }

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    public void getRequest(Context context, String url, ApiListener apiListener) {
        apiListener.onApiError(new LIApiError("not signed in to LinkedIn: " + url));
    }
}
