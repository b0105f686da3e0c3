/*
 * Describes a registered device: maker, platform, OS and client agent with their versions, its
 * uid, when it was created, and the time and IP of its last login. The timestamps are kept as raw
 * strings, not parsed dates. Only getters are declared, so the fields can be changed only from
 * within the package.
 */
package pl.prilatro.obvolor.portal.models;

public class Device {
    String lastLoggedAt;
    String maker;
    String platform;
    String agent;
    String uid;
    String lastLoggedIp;
    String osVersion;
    String createdAt;
    String agentVersion;
    String os;

    public String getPlatform() {
        return platform;
    }

    public String getUid() {
        return uid;
    }

    public String getAgent() {
        return agent;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getMaker() {
        return maker;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLastLoggedIp() {
        return lastLoggedIp;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLastLoggedAt() {
        return lastLoggedAt;
    }
}
