/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.drm.UnsupportedDrmException (ExoPlayer r1
 * is not served by any registry): DRM cannot be used, for the reason given. */
package com.google.android.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("unsupported DRM, reason " + reason);
        this.reason = reason;
    }
}
