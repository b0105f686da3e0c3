/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * the root check done before playback. */
package pl.obvolor.player.utils;

import android.content.Context;

import java.io.File;

public class ObvoLorPlayerUtils {

    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/su/bin/"};

    /** A device counts as rooted when an su binary is present. */
    public static boolean isRooted(Context context) {
        for (String dir : SU_DIRS) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
