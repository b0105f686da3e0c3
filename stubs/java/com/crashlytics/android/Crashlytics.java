/* Stand-in for Fabric Crashlytics (com.crashlytics.android, not served by any registry):
 * reports nothing anywhere; exceptions handed to it are only written to the local log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "exception (not reported)", throwable);
    }
}
