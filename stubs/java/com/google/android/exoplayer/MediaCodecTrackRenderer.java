/* Stand-in for the maker's ExoPlayer r1 fork of com.google.android.exoplayer.MediaCodecTrackRenderer
 * (not served by any registry): only the fork's switch that forces a decoder error. While it is set,
 * ObvoLorPlayer fails playback with decoder error 13 (the app clears it before recreating the player). */
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer {

    public static boolean forceDecoderError;
}
