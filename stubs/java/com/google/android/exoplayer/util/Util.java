/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.util.Util (ExoPlayer r1 is not served by
 * any registry): only the SDK level of the device. */
package com.google.android.exoplayer.util;

import android.os.Build;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
