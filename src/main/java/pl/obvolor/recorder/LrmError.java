package pl.obvolor.recorder;

/**
 * Why an item's download or licence request failed. Codes: 0 no space left, 1 download failure,
 * 2 playlist could not be resolved (or nothing to resume from), 3 stream time past the duration,
 * 4 DRM licence failure, 6 manifest failure. Only 0 and 1 are recoverable: resuming the item may
 * then succeed.
 */
public class LrmError {
    private final int code;
    private final Exception cause;

    public LrmError(int code) {
        this(code, null);
    }

    public LrmError(int code, Exception cause) {
        this.code = code;
        this.cause = cause;
    }

    public boolean isRecoverable() {
        return code == 0 || code == 1;
    }

    @Override
    public String toString() {
        return "LrmError(code=" + code + ", cause=" + cause + ")";
    }
}
