/*
 * Holds the fields of a login request that carries a pong value plus device and app details. The
 * nested builder collects each value through chained setters, and build hands all seven to the
 * package-private constructor. The built object renders itself through ToStringHelper.toJson,
 * while the builder prints its own fields inline. The class exposes no getters for its private
 * fields.
 */
package pl.prilatro.obvolor.portal.models;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class MmLoginRequest {

    private String pong;
    private String agent;
    private String uid;
    private String os;
    private String osVersion;
    private String maker;
    private String appVersion;

    /**
     * Parameter order, with pong first and appVersion last, must stay aligned with build, because
     * all seven are Strings and a mix-up would compile silently.
     */
    MmLoginRequest(String pong, String agent, String uid, String os, String osVersion, String maker, String appVersion) {
        this.pong = pong;
        this.agent = agent;
        this.uid = uid;
        this.os = os;
        this.osVersion = osVersion;
        this.maker = maker;
        this.appVersion = appVersion;
    }

    public static MmLoginRequestBuilder builder() {
        return new MmLoginRequestBuilder();
    }

    public String toString() {
        return ToStringHelper.toJson(this);
    }


    public static class MmLoginRequestBuilder {
        private String agent;
        private String appVersion;
        private String maker;
        private String os;
        private String osVersion;
        private String pong;
        private String uid;

        MmLoginRequestBuilder() {
        }

        public MmLoginRequestBuilder agent(String agent) {
            this.agent = agent;
            return this;
        }

        public MmLoginRequestBuilder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /**
         * Unset values reach the constructor as null. build does not reset the builder, so each
         * call yields a new request with the builder's current values.
         */
        public MmLoginRequest build() {
            return new MmLoginRequest(this.pong, this.agent, this.uid, this.os, this.osVersion, this.maker, this.appVersion);
        }

        public MmLoginRequestBuilder maker(String maker) {
            this.maker = maker;
            return this;
        }

        public MmLoginRequestBuilder os(String os) {
            this.os = os;
            return this;
        }

        public MmLoginRequestBuilder osVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public MmLoginRequestBuilder pong(String pong) {
            this.pong = pong;
            return this;
        }

        public String toString() {
            return "MmLoginRequest.MmLoginRequestBuilder(pong=" + this.pong + ", agent=" + this.agent + ", uid=" + this.uid + ", os=" + this.os + ", osVersion=" + this.osVersion + ", maker=" + this.maker + ", appVersion=" + this.appVersion + ")";
        }

        public MmLoginRequestBuilder uid(String uid) {
            this.uid = uid;
            return this;
        }
    }
}
