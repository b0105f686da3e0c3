/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * the exception the app wraps a cause in before reporting it to the developers. */
package pl.obvolor.player.exceptions;

public class NotifyDeveloperException extends Exception {

    public NotifyDeveloperException(String message, Throwable cause) {
        super(message, cause);
    }
}
