/*
 * Holds the recorder's settings. builder(Context) stores the context in a blank instance and hands
 * back a Builder through buildUpon. The Builder's setters fill debug, storage and forceExternal,
 * and build copies all four values into a new instance.
 */
package pl.obvolor.recorder;

import android.content.Context;

import java.io.File;

/**
 * Options of the LocalRecordManager, made only through Builder, since the constructor is private.
 * storage lists the storage directories: metadata always goes to the first; chunks go to the
 * second when forceExternal is set and there is one.
 */
public class LrmOptions {
    private Context context;
    private boolean debug;
    private File[] storage;
    private boolean forceExternal;

    private LrmOptions() { }

    /**
     * This is the only way the context is set, since Builder has no setter for it; buildUpon is
     * what carries it into the builder.
     */
    public static Builder builder(Context context) {
        LrmOptions lrmOptions = new LrmOptions();
        lrmOptions.context = context;
        return lrmOptions.buildUpon();
    }

    public Context getContext() {
        return this.context;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public File[] getStorage() {
        return this.storage;
    }

    public boolean isForceExternal() {
        return this.forceExternal;
    }

    public Builder buildUpon() {
        Builder builder = new Builder();

        builder.context = this.context;
        builder.debug = this.debug;
        // The storage array is assigned by reference, not copied, so these options and every
        // builder made from them share one array.
        builder.storage = this.storage;
        builder.forceExternal = this.forceExternal;

        return builder;
    }

    public class Builder {
        private Context context;
        private boolean debug;
        private File[] storage;
        private boolean forceExternal;

        private Builder() { }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * LocalRecordManager reads element 0 of this array for every item, so at least one
         * directory must be given before init; a null or empty array fails there.
         */
        public Builder storage(File[] storage) {
            this.storage = storage;
            return this;
        }

        public Builder forceExternal(boolean forceExternal) {
            this.forceExternal = forceExternal;
            return this;
        }

        public LrmOptions build() {
            LrmOptions lrmOptions = new LrmOptions();

            lrmOptions.context = this.context;
            lrmOptions.debug = this.debug;
            lrmOptions.storage = this.storage;
            lrmOptions.forceExternal = this.forceExternal;
            return lrmOptions;
        }
    }
}
