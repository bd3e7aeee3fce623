// Stand-in for the XING API client's com.xing.api.XingApi (not served by any registry): holds the
// OAuth 1 credentials and hands out resources; there is no XING server to answer them here.
package com.xing.api;

public class XingApi {
    final String consumerKey;
    final String consumerSecret;
    final String accessToken;
    final String accessSecret;

    XingApi(Builder builder) {
        consumerKey = builder.consumerKey;
        consumerSecret = builder.consumerSecret;
        accessToken = builder.accessToken;
        accessSecret = builder.accessSecret;
    }

    /** A resource object of the given class, bound to this client. */
    public <T> T resource(Class<T> type) {
        try {
            return type.getConstructor(XingApi.class).newInstance(this);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a resource: " + type, e);
        }
    }

    /** True when both the consumer and the user credentials are set. */
    public boolean isSignedIn() {
        return !isEmpty(consumerKey) && !isEmpty(consumerSecret) && !isEmpty(accessToken) && !isEmpty(accessSecret);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static class Builder {
        private String consumerKey;
        private String consumerSecret;
        private String accessToken;
        private String accessSecret;

        public Builder consumerKey(String consumerKey) {
            this.consumerKey = consumerKey;
            return this;
        }

        public Builder consumerSecret(String consumerSecret) {
            this.consumerSecret = consumerSecret;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder accessSecret(String accessSecret) {
            this.accessSecret = accessSecret;
            return this;
        }

        public XingApi build() {
            return new XingApi(this);
        }
    }
}
