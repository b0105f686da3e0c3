package pl.prilatro.obvolor.portal.models;

/**
 * Body of ApiConnector.getApiVersion, /version.
 */
public class ApiVersion {
    int major;

    public int getMajor() {
        return major;
    }
}
