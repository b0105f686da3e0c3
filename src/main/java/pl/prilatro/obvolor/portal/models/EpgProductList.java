/*
 * Pairs a reference time with a page of channel programme products, so their since and till times
 * can be compared against now.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class EpgProductList {
    Date now;
    EpgProducts epgs;

    @Override
    public String toString() {
        return "EpgProductList(now=" + this.getNow() + ", epgs=" + this.getEpgs() + ")";
    }

    public Date getNow() {
        return this.now;
    }

    public EpgProducts getEpgs() {
        return this.epgs;
    }
}
