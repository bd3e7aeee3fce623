// Stand-in for the XING API client's com.xing.api.data.profile.Phone (not served by any registry):
// a phone number in its parts, written as "country|area|number".
package com.xing.api.data.profile;

public class Phone {
    private final String countryCode;
    private final String areaCode;
    private final String number;

    public Phone(String countryCode, String areaCode, String number) {
        this.countryCode = countryCode;
        this.areaCode = areaCode;
        this.number = number;
    }

    @Override
    public String toString() {
        return countryCode + '|' + areaCode + '|' + number;
    }
}
