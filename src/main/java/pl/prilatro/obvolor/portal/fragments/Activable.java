/*
 * Single-method interface for objects that can be told to activate.
 */
package pl.prilatro.obvolor.portal.fragments;

public interface Activable {
    void activate();
}
