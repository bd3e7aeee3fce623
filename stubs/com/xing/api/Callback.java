// Stand-in for the XING API client's com.xing.api.Callback (not served by any registry): the answer
// to an enqueued call.
package com.xing.api;

public interface Callback<RT, ET> {
    void onResponse(Response<RT, ET> response);

    void onFailure(Throwable t);
}
