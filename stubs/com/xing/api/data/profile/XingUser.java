// Stand-in for the XING API client's com.xing.api.data.profile.XingUser (not served by any
// registry): a XING profile.
package com.xing.api.data.profile;

/**
 * Nothing in this stub fills these fields, while the XING client fills them from the API's JSON
 * answer.
 */
public class XingUser {
    private String firstName;
    private String lastName;
    private String activeEmail;
    private Address businessAddress;
    private Address privateAddress;
    private ProfessionalExperience professionalExperience;
    private String permalink;

    public String firstName() {
        return firstName;
    }

    public String lastName() {
        return lastName;
    }

    public String activeEmail() {
        return activeEmail;
    }

    public Address businessAddress() {
        return businessAddress;
    }

    public Address privateAddress() {
        return privateAddress;
    }

    public ProfessionalExperience professionalExperience() {
        return professionalExperience;
    }

    public String permalink() {
        return permalink;
    }
}
