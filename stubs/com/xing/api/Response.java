// Stand-in for the XING API client's com.xing.api.Response (not served by any registry): an API
// answer with its body.
package com.xing.api;

public class Response<RT, ET> {
    private final RT body;

    public Response(RT body) {
        this.body = body;
    }

    public RT body() {
        return body;
    }
}
