/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * switch for the playback tracker's log. */
package pl.obvolor.player.tracker;

public class Tracker {

    private static boolean logging;

    public static void setLogging(boolean logging) {
        Tracker.logging = logging;
    }

    public static boolean isLogging() {
        return logging;
    }
}
