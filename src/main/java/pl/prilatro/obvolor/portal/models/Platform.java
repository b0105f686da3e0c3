/*
 * Holds a platform name, read through getName.
 */
package pl.prilatro.obvolor.portal.models;

public class Platform {
    String name;

    public String getName() {
        return name;
    }
}
