/*
 * Lets FilterOptions travel in an Android Parcel. writeToParcel starts with a fresh set of written
 * identities and createFromParcel with a fresh identity map, so each object is written in full
 * once and any later occurrence becomes a back-reference by identity hash. Each record is the
 * identity int, then -1 for null, or 1 followed by available and favourite as 0 or 1; read must
 * consume the ints in exactly this order. getParcel hands back the wrapped options.
 */
package pl.prilatro.obvolor.portal.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class FilterOptions$$Parcelable
    implements Parcelable, ParcelWrapper<pl.prilatro.obvolor.portal.models.FilterOptions>
{

    private FilterOptions filterOptions$$0;
    /**
     * Android finds the factory of a Parcelable through this public static field named CREATOR.
     */
    public final static FilterOptions$$Parcelable.Creator$$0 CREATOR = new FilterOptions$$Parcelable.Creator$$0();

    public FilterOptions$$Parcelable(FilterOptions filterOptions) {
        filterOptions$$0 = filterOptions;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        FilterOptions$$Parcelable.write(filterOptions$$0, parcel, flags, new HashSet<Integer>());
    }

    public static void write(FilterOptions filterOptions, Parcel parcel, int flags, Set<Integer> written) {
        // identityHashCode returns 0 for null, so a null object is written as identity 0 followed
        // by -1.
        int identity = System.identityHashCode(filterOptions);
        parcel.writeInt(identity);
        // An identity that is already in the set is written alone, and read then returns whatever
        // it mapped to that identity earlier.
        if (!written.contains(identity)) {
            written.add(identity);
            if (filterOptions == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                parcel.writeInt(((filterOptions.available) ? 1 : 0));
                parcel.writeInt(((filterOptions.favourite) ? 1 : 0));
            }
        }
    }

    @Override
    public FilterOptions getParcel() {
        return filterOptions$$0;
    }

    public static FilterOptions read(Parcel parcel, Map<Integer, Object> identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            FilterOptions existing = ((FilterOptions) identityMap.get(identity));
            // A null entry under a nonzero identity means that object is still being built, so a
            // loop is reported. Identity 0 is a null read earlier, and null is returned.
            if ((existing == null) && (identity != 0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return existing;
        }
        if (parcel.readInt() == -1) {
            identityMap.put(identity, null);
        } else {
            FilterOptions filterOptions = null;
            // The null placeholder marks the identity as in progress before construction starts,
            // which lets the check above detect a loop.
            identityMap.put(identity, null);
            filterOptions = new FilterOptions();
            identityMap.put(identity, filterOptions);
            // Reads the values in write order, available and then favourite; any value other than
            // 1 counts as false.
            filterOptions.available = (parcel.readInt() == 1);
            filterOptions.favourite = (parcel.readInt() == 1);
            return filterOptions;
        }
        return null;
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are set.
        return 0;
    }

    public static final class Creator$$0
        implements Parcelable.Creator<FilterOptions$$Parcelable>
    {


        @Override
        public FilterOptions$$Parcelable createFromParcel(Parcel parcel) {
            return new FilterOptions$$Parcelable(FilterOptions$$Parcelable.read(parcel, new HashMap<Integer, Object>()));
        }

        @Override
        public FilterOptions$$Parcelable[] newArray(int size) {
            return new FilterOptions$$Parcelable[size] ;
        }

    }

}
