/*
 * Pairs a social network type with the value given for it, and maps one-letter codes to SocialType
 * constants through fromCode. isValid depends only on whether GuideUriBuilder reports the type's
 * app as installed, never on the value.
 */
package de.teldatix.android.eyeguidecf.data.model;

import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

/**
 * Represents all kind of social network (e.g. facebook, xing, ...)
 */
public final class SocialLink {

    private SocialType type;

    private String value;

    public SocialLink(SocialType type, String value) {
        this.type = type;
        this.value = value;
    }

    public SocialLink() {
        this(SocialType.INVALID, "");
    }

    public SocialType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isValid() {
        return GuideUriBuilder.isSocialAppInstalled(this.getType());
    }

    public enum SocialType {

        INVALID(""),
        BLOG("B"),
        FACEBOOK("F"),
        TWITTER("T"),
        GOOGLEPLUS("G"),
        YOUTUBE("Y"),
        XING("X"),
        LINKEDIN("L"),
        PINTEREST("P"),
        INSTAGRAM("I"),
        KUNUNU("K"),
        VIMEO("V");
        private final String code;

        SocialType(String id) {
            this.code = id;
        }

        /**
         * Matching is exact and case-sensitive against each code: "F" gives FACEBOOK, while "f",
         * "Facebook" or an unknown letter give INVALID. The null check has to come first because
         * code.equals would otherwise throw.
         */
        public static SocialType fromCode(String code) {
            if (code == null || code.isEmpty()) {
                return INVALID;
            }

            for (SocialType type : SocialType.values()) {
                if (code.equals(type.toString())) {
                    return type;
                }
            }
            return INVALID;
        }

        @Override
        public String toString() {
            return code;
        }

    }
}
