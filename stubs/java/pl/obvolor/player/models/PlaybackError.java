/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * an error the player reports to ObvoLorPlayerListener.onError. Type 0 and 1 are playback errors the
 * app shows, 4 a licence error; the code tells the cause within the type. */
package pl.obvolor.player.models;

import java.util.Locale;

public class PlaybackError {

    private final int type;
    private final String msg;
    private final int code;
    private final Exception exception;
    private final boolean rooted;
    private final int responseCode;
    private final AtdsPlaybackError atdsError;

    public PlaybackError(int type, String msg, int code, Exception exception, boolean rooted,
                         int responseCode, AtdsPlaybackError atdsError) {
        this.type = type;
        this.msg = msg;
        this.code = code;
        this.exception = exception;
        this.rooted = rooted;
        this.responseCode = responseCode;
        this.atdsError = atdsError;
    }

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }

    /** Type and code as four digits, e.g. type 4 code 0 is "0400". */
    public String getDiagnosticCode() {
        return String.format(Locale.US, "%02d%02d", type, code);
    }

    /** The error kind's number, followed by the HTTP status when there was one. */
    public String getAtdsErrorCode() {
        int kind = atdsError == null ? 0 : atdsError.getCode();
        return responseCode == 0 ? String.valueOf(kind) : kind + "/" + responseCode;
    }

    @Override
    public String toString() {
        return "PlaybackError{type=" + type + ", code=" + code + ", msg=" + msg + ", atds=" + atdsError
                + ", responseCode=" + responseCode + ", rooted=" + rooted + ", exception=" + exception + "}";
    }
}
