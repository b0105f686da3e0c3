/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.dash.mpd.Period (ExoPlayer r1 is not
 * served by any registry): one period of an MPD and its adaptation sets. */
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class Period {

    public final String id;
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;

    public Period(String id, long startMs, List<AdaptationSet> adaptationSets) {
        this.id = id;
        this.startMs = startMs;
        this.adaptationSets = adaptationSets;
    }
}
