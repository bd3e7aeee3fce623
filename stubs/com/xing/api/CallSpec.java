// Stand-in for the XING API client's com.xing.api.CallSpec (not served by any registry): one API
// call. With no XING server here it always fails: not signed in, or the server cannot be reached.
package com.xing.api;

import java.io.IOException;

public class CallSpec<RT, ET> {
    private final XingApi api;
    private final String path;

    public CallSpec(XingApi api, String path) {
        this.api = api;
        this.path = path;
    }

    public void enqueue(Callback<RT, ET> callback) {
        callback.onFailure(new IOException(api.isSignedIn()
                ? "XING API not reachable: " + path : "not signed in to XING: " + path));
    }
}
