/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * where the player sends its named playback events for server-side logging. */
package pl.obvolor.player.utils;

import java.util.HashMap;

public interface PlayerEventLogger {

    void logEvent(String eventName, HashMap<String, String> params);
}
