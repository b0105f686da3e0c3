/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultAllocator (ExoPlayer r1
 * is not served by any registry): hands out buffers of one fixed size. */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator {

    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    public byte[] allocate() {
        return new byte[individualAllocationSize];
    }
}
