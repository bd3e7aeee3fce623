// Stand-in for the XING API client's com.xing.api.data.profile.ProfessionalExperience (not served by
// any registry): the companies of a profile.
package com.xing.api.data.profile;

public class ProfessionalExperience {
    private Company primaryCompany;

    public Company primaryCompany() {
        return primaryCompany;
    }
}
