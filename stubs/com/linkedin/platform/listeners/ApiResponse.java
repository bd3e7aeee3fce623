// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.listeners.ApiResponse (the SDK is not
// served): the body of a successful API request.
package com.linkedin.platform.listeners;

public class ApiResponse {
    private final String responseData;

    public ApiResponse(String responseData) {
        this.responseData = responseData;
    }

    public String getResponseDataAsString() {
        return responseData;
    }
}
