/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.dash.DefaultDashTrackSelector (ExoPlayer
 * r1 is not served by any registry): the tracks of a period a DashChunkSource can enable, each given
 * as an adaptation set holding the representations it chooses from. Audio: one track per
 * representation of every audio set. Video: one track of the first video set's representations,
 * without those above 1280x720 when the set is protected and filterProtectedHdContent is set.
 * (filterVideoRepresentations, filtering for this device's display, is not done: what is recorded
 * is chosen by bitrate.) */
package com.google.android.exoplayer.dash;

import android.content.Context;

import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DefaultDashTrackSelector {

    private final int type;
    private final boolean filterProtectedHdContent;

    private DefaultDashTrackSelector(int type, boolean filterProtectedHdContent) {
        this.type = type;
        this.filterProtectedHdContent = filterProtectedHdContent;
    }

    public static DefaultDashTrackSelector newAudioInstance() {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_AUDIO, false);
    }

    public static DefaultDashTrackSelector newVideoInstance(Context context, boolean filterVideoRepresentations,
            boolean filterProtectedHdContent) {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_VIDEO, filterProtectedHdContent);
    }

    List<AdaptationSet> selectTracks(Period period) {
        List<AdaptationSet> tracks = new ArrayList<>();
        for (AdaptationSet set : period.adaptationSets) {
            if (set.type != type) {
                continue;
            }
            if (type == AdaptationSet.TYPE_AUDIO) {
                for (Representation representation : set.representations) {
                    tracks.add(new AdaptationSet(set.id, set.type, Collections.singletonList(representation),
                            set.contentProtections));
                }
            } else {
                List<Representation> representations = new ArrayList<>();
                for (Representation representation : set.representations) {
                    boolean hd = representation.format.width > 1280 || representation.format.height > 720;
                    if (!(hd && filterProtectedHdContent && set.hasContentProtection())) {
                        representations.add(representation);
                    }
                }
                tracks.add(new AdaptationSet(set.id, set.type, representations, set.contentProtections));
                break;
            }
        }
        return tracks;
    }
}
