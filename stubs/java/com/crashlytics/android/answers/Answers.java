/* Stand-in for Fabric Answers (com.crashlytics.android.answers, not served by any registry):
 * reports nothing anywhere; custom events are only written to the local log. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "event (not reported): " + event);
    }
}
