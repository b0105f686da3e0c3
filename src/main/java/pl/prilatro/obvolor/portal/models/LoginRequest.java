/*
 * Holds login credentials together with device details and a remember-me flag. Instances come from
 * the nested builder: builder() returns an empty one, each setter stores one value and returns the
 * same builder for chaining, and build passes all eight values to the package-private constructor.
 * Only email, password and rememberMe have getters, and toString renders the object through
 * ToStringHelper.toJson.
 */
package pl.prilatro.obvolor.portal.models;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class LoginRequest {

    String email;
    String password;
    String agent;
    String uid;
    String os;
    String osVersion;
    String maker;
    boolean rememberMe;

    /**
     * Takes values by position, so this order must match the argument order in the builder's build
     * call. Several neighbouring parameters are Strings, so a swap would still compile.
     */
    LoginRequest(String email, String password, String agent, String uid, String os, String osVersion, String maker, boolean rememberMe) {
        this.email = email;
        this.password = password;
        this.agent = agent;
        this.uid = uid;
        this.os = os;
        this.osVersion = osVersion;
        this.maker = maker;
        this.rememberMe = rememberMe;
    }

    public static LoginRequestBuilder builder() {
        return new LoginRequestBuilder();
    }

    public String getEmail() {
        return this.email;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isRememberMe() {
        return this.rememberMe;
    }

    public String toString() {
        return ToStringHelper.toJson(this);
    }


    public static class LoginRequestBuilder {
        private String agent;
        private String email;
        private String maker;
        private String os;
        private String osVersion;
        private String password;
        private boolean rememberMe;
        private String uid;

        LoginRequestBuilder() {
        }

        public LoginRequestBuilder agent(String agent) {
            this.agent = agent;
            return this;
        }

        /**
         * A field never set on the builder is passed as null, or false for rememberMe. build does
         * not reset the builder, so it can be called again after changing single values.
         */
        public LoginRequest build() {
            return new LoginRequest(this.email, this.password, this.agent, this.uid, this.os, this.osVersion, this.maker, this.rememberMe);
        }

        public LoginRequestBuilder email(String email) {
            this.email = email;
            return this;
        }

        public LoginRequestBuilder maker(String maker) {
            this.maker = maker;
            return this;
        }

        public LoginRequestBuilder os(String os) {
            this.os = os;
            return this;
        }

        public LoginRequestBuilder osVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public LoginRequestBuilder password(String password) {
            this.password = password;
            return this;
        }

        public LoginRequestBuilder rememberMe(boolean rememberMe) {
            this.rememberMe = rememberMe;
            return this;
        }

        public String toString() {
            return "LoginRequest.LoginRequestBuilder(email=" + this.email + ", password=" + this.password + ", agent=" + this.agent + ", uid=" + this.uid + ", os=" + this.os + ", osVersion=" + this.osVersion + ", maker=" + this.maker + ", rememberMe=" + this.rememberMe + ")";
        }

        public LoginRequestBuilder uid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
