// Stand-in for the XING API client's com.xing.api.data.profile.Company (not served by any
// registry): a company of a profile with the user's title there.
package com.xing.api.data.profile;

public class Company {
    private String name;
    private String title;

    public String name() {
        return name;
    }

    public String title() {
        return title;
    }
}
