// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.errors.LIApiError (the SDK is not
// served): a failed API request.
package com.linkedin.platform.errors;

public class LIApiError extends Exception {
    public LIApiError(String message) {
        super(message);
    }
}
