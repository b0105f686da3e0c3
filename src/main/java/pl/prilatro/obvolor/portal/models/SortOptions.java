/*
 * Pairs a sort field name with an order direction, offers three fixed presets, and is marked for
 * parcelling through its Parceler wrapper. Equality and hashing both use the two strings and treat
 * null as a value. So two instances holding the same strings, such as LATEST and a copy of it, are
 * equal and hash alike.
 */
package pl.prilatro.obvolor.portal.models;

import android.text.TextUtils;

import org.parceler.Parcel;

import timber.log.Timber;

@Parcel
public class SortOptions {
    String sort;
    String order;

    public static final SortOptions LATEST = new SortOptions("createdAt", "desc");
    public static final SortOptions YEAR = new SortOptions("year", "desc");
    public static final SortOptions TITLE = new SortOptions("title", "asc");

    public SortOptions(String sort, String order) {
        this.sort = sort;
        this.order = order;
    }

    public String getOrder() {
        return order;
    }

    public String getSort() {
        return sort;
    }

    public SortOptions() {
    }

    /**
     * Returns a new instance, so its fields can be changed without touching a shared preset.
     */
    public SortOptions copy() {
        return new SortOptions(sort, order);
    }

    @Override
    public String toString() {
        return "sort:{sort=" + sort + ", order=" + order + "}";
    }

    @Override
    public int hashCode() {
        int result = sort != null ? sort.hashCode() : 0;
        return 31 * result + (order != null ? order.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof SortOptions))  {
            return false;
        }
        SortOptions sortOptions = (SortOptions)o;
        Timber.i("XXXXX: " + sort + "/" + sortOptions.sort + " " + order + "/" + sortOptions.order);
        return eq(sort, sortOptions.sort) && eq(order, sortOptions.order);
    }

    /**
     * Null-aware string equality: two nulls are equal, and one null against a non-null is unequal.
     */
    private boolean eq(String s, String s1) {
        if(s == null && s1 == null) {
            return true;
        } else if(s != null) {
            return s.equals(s1);
        } else {
            return s1.equals(s);
        }
    }

    /**
     * True when both the sort field and the order are null or empty.
     */
    public boolean isNone() {
        return TextUtils.isEmpty(sort) && TextUtils.isEmpty(order);
    }
}
