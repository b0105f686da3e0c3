/*
 * Holds a generated uid and its uid_pub value; uid_pub is read through getUidPub and printed
 * directly in toString.
 */
package pl.prilatro.obvolor.portal.models;

public class GenerateUidResponse {

    private String uid;
    private String uid_pub;

    @Override
    public String toString() {
        return "GenerateUidResponse(uid=" + this.getUid() + ", uid_pub=" + this.uid_pub + ")";
    }

    public String getUid() {
        return this.uid;
    }

    public String getUidPub() {
        return this.uid_pub;
    }
}
