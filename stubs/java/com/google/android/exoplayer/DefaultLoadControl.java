/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.DefaultLoadControl (ExoPlayer r1 is not
 * served by any registry): a LoadControl over the allocator given. */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {

    private final DefaultAllocator allocator;

    public DefaultLoadControl(DefaultAllocator allocator) {
        this.allocator = allocator;
    }

    @Override
    public DefaultAllocator getAllocator() {
        return allocator;
    }
}
