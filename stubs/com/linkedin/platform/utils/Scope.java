// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.utils.Scope (the SDK is not served):
// OAuth permissions by their LinkedIn names; built scopes join them with spaces.
package com.linkedin.platform.utils;

public class Scope {
    public static final Scope R_BASICPROFILE = new Scope("r_basicprofile");
    public static final Scope R_EMAILADDRESS = new Scope("r_emailaddress");

    private final String name;

    private Scope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Scope build(Scope... permissions) {
        StringBuilder names = new StringBuilder();
        for (Scope permission : permissions) {
            names.append(names.length() > 0 ? " " : "").append(permission.getName());
        }
        return new Scope(names.toString());
    }
}
