/*
 * Holds the per-product state that ProductDetails reads: a bookmark value, a paid flag with its
 * end date, a favourite flag and a watching progress that may be null.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.Date;

public class Status {
    int bookmark;
    boolean paid;
    boolean favourite;
    Integer progressWatching;
    Date paidTill;

    public boolean isFavourite() {
        return favourite;
    }

    public boolean isPaid() {
        return paid;
    }

    public int getBookmark() {
        return bookmark;
    }

    public Integer getProgressWatching() {
        return progressWatching;
    }

    public Date getPaidTill() {
        return paidTill;
    }
}
