/* Stand-in for the maker's player library (pl.obvolor.player, not served by any registry):
 * what ObvoLorPlayer reports to the app, always on the main thread. States are ExoPlayer's STATE_*. */
package pl.obvolor.player;

import pl.obvolor.player.models.PlaybackError;

public interface ObvoLorPlayerListener {

    /** The stream resolved: its manifest URL, kind (0 DASH, 1 Smooth Streaming, 2 HLS) and content id. */
    void onUrl(String url, int type, String streamId);

    void onStateChange(int state);

    /** Called once playback first runs after playVideo (or after prepare resumed a released player). */
    void onPlaybackStarted();

    void onPlaybackEnd();

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    void onDrmKeysLoaded();

    void onDrmKeysLoadError(Exception e);

    void onError(PlaybackError error);
}
