// Stand-in for the XING API client's com.xing.api.HttpError (not served by any registry): the error
// body of a failed API call.
package com.xing.api;

public class HttpError {
}
