/*
 * Carries a single e-mail address, set once in the constructor and printed by toString.
 */
package pl.prilatro.obvolor.portal.models;

public class RecoverRequest {
    String email;

    public RecoverRequest(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "RecoverRequest(" +
                "email=" + getEmail() +
                ")";
    }
}
