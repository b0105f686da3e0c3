/*
 * Wraps SortOptions so it can travel in an Android Parcel, writing and reading its sort and order
 * strings. Each object is written as its identity hash, followed either by -1 for null or by 1 and
 * the two strings. An object already seen in the same write is written as the identity alone.
 * Reading mirrors this with a map from identity to the object already built, so a repeated
 * identity returns the same instance. The write and read sides must keep the same field order.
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

public class SortOptions$$Parcelable implements Parcelable, ParcelWrapper<SortOptions> {

    private SortOptions sortOptions;

    public SortOptions$$Parcelable(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(sortOptions, parcel, flags, new HashSet<Integer>());
    }

    public static void write(SortOptions sortOptions, Parcel parcel, int flags, Set<Integer> seen) {
        // Uses the identity hash rather than hashCode, because SortOptions instances with equal
        // values are still separate objects here.
        int identity = System.identityHashCode(sortOptions);
        parcel.writeInt(identity);
        // For an object already seen, only its identity was written, and the reader resolves it
        // from its own map.
        if (!seen.contains(identity)) {
            seen.add(identity);
            if (sortOptions == null) {
                // -1 marks null, and read checks for it before reading any strings.
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                parcel.writeString(sortOptions.sort);
                parcel.writeString(sortOptions.order);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public SortOptions getParcel() {
        return sortOptions;
    }

    public static final Creator$$1 CREATOR = new Creator$$1();

    public static final class Creator$$1 implements Parcelable.Creator<SortOptions$$Parcelable> {

        @Override
        public SortOptions$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level read starts with an empty map, matching the empty set used by
            // writeToParcel.
            return new SortOptions$$Parcelable(SortOptions$$Parcelable.read(parcel, new HashMap<Integer, Object>()));
        }

        @Override
        public SortOptions$$Parcelable[] newArray(int size) {
            return new SortOptions$$Parcelable[size];
        }
    }

    public static SortOptions read(Parcel parcel, Map<Integer, Object> seen) {
        int identity = parcel.readInt();
        if (seen.containsKey(identity)) {
            SortOptions sortOptions1 = (SortOptions) seen.get(identity);
            // An identity in the map with a null value means its object is still being built.
            // Identity 0 is exempt because a null reference has identity hash 0 and is stored as
            // null.
            if (sortOptions1 == null && identity != 0) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return sortOptions1;
        }
        int nextId = parcel.readInt();
        SortOptions result;
        if (nextId == -1) {
            result = null;
            seen.put(identity, result);
            return result;
        }
        // Reserves the identity with null before building, so a self-reference met during
        // construction is caught by the check above. The real instance then replaces it.
        seen.put(identity, null);
        result = new SortOptions();
        seen.put(identity, result);
        result.sort = parcel.readString();
        result.order = parcel.readString();
        return result;
    }

}
