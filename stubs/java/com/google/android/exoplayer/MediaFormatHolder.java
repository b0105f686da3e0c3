/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaFormatHolder (ExoPlayer r1 is not
 * served by any registry): filled by readData with a track's format and its DRM init data. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.drm.DrmInitData;

public final class MediaFormatHolder {

    public MediaFormat format;
    public DrmInitData drmInitData;
}
