// Stand-in for the XING API client's com.xing.api.data.profile.Address (not served by any
// registry): a business or private address of a profile.
package com.xing.api.data.profile;

public class Address {
    private Phone phone;
    private Phone mobilePhone;

    public Phone phone() {
        return phone;
    }

    public Phone mobilePhone() {
        return mobilePhone;
    }
}
