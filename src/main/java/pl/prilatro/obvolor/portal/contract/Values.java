/*
 * Two integer caps on result counts, 50 for tabs and 20 for phones.
 */
package pl.prilatro.obvolor.portal.contract;

public interface Values {
    int MAX_TAB_RESULTS = 50;
    int MAX_PHONE_RESULTS = 20;
}
