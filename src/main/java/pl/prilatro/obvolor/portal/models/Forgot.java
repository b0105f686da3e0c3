/*
 * Carries a single email address, which is set once in the constructor, has no setter, and is
 * shown by toString.
 */
package pl.prilatro.obvolor.portal.models;

public class Forgot {
    String email;

    public Forgot(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "Forgot(email=" + this.getEmail() + ")";
    }

    public String getEmail() {
        return this.email;
    }
}
