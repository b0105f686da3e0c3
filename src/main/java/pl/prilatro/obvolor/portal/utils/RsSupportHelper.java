/*
 * Checks whether a support RenderScript context can be created, and caches the answer in a static
 * field for the rest of the process.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.support.v8.renderscript.RenderScript;

public class RsSupportHelper {
    private static Boolean rsAvailable = null;

    public static boolean isRsAvailable(Context ctx) {
        if (rsAvailable == null) {
            try {
                // Creating a context and destroying it at once is the probe. Any exception marks
                // RenderScript as unavailable, and that result is cached too.
                RenderScript.create(ctx).destroy();
                rsAvailable = true;
            } catch (Exception ex) {
                rsAvailable = false;
            }
        }
        return rsAvailable;
    }
}
