// Stand-in for the XING API client's com.xing.api.resources.UserProfilesResource (not served by any
// registry): the user profile calls.
package com.xing.api.resources;

import com.xing.api.CallSpec;
import com.xing.api.HttpError;
import com.xing.api.XingApi;
import com.xing.api.data.profile.XingUser;

public class UserProfilesResource {
    private final XingApi api;

    public UserProfilesResource(XingApi api) {
        this.api = api;
    }

    public CallSpec<XingUser, HttpError> getOwnProfile() {
        return new CallSpec<XingUser, HttpError>(api, "/v1/users/me");
    }
}
