/*
 * Holds two list filters, available-only and favourites-only, and is marked for Parceler so it can
 * be passed between Android components through its Parcelable wrapper.
 */
package pl.prilatro.obvolor.portal.models;

import org.parceler.Parcel;

@Parcel
public class FilterOptions {
    /**
     * Shared and non-final, and its fields can be assigned from within the package, so call copy()
     * before changing it.
     */
    public static FilterOptions DEFAULT = new FilterOptions(false, false);
    boolean available;
    boolean favourite;

    public FilterOptions(boolean available, boolean favourite) {
        this.available = available;
        this.favourite = favourite;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public boolean isFavourite() {
        return this.favourite;
    }

    /**
     * The no-argument constructor is the one read uses when it rebuilds options from a parcel.
     */
    public FilterOptions() {
    }

    public FilterOptions copy() {
        return new FilterOptions(available, favourite);
    }

    public String toString() {
        return "filter:{available=" + available + ", favourite=" + favourite + "}";
    }
}
