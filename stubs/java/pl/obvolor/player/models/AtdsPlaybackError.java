/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * the error kinds a PlaybackError carries, each with the number shown in the error dialog. */
package pl.obvolor.player.models;

public enum AtdsPlaybackError {
    FAILED_FETCH_PLAYLIST(1),
    FAILED_PLAYBACK(2),
    FAILED_FETCH_LICENSE(3);

    private final int code;

    AtdsPlaybackError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
