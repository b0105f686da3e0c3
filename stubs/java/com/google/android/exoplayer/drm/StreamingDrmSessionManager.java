/* Stand-in for ExoPlayer r1's com.google.android.exoplayer.drm.StreamingDrmSessionManager with the
 * maker's fork addition newLocalWidevineInstance (not served by any registry). There is no device
 * DRM framework here, so the session is kept by this class itself, as a software (L3) Widevine
 * module would: open() sends a key request made of the content's Widevine PSSH data, to the licence
 * server URL the content names, through the MediaDrmCallback on a background thread; a licence that
 * comes back is kept as an offline key set whose id (the licence itself) goes to the
 * OnKeyAddedListener, then onDrmKeysLoaded; a failed request goes to onDrmSessionManagerError.
 * Listeners are called on the eventHandler. */
package com.google.android.exoplayer.drm;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StreamingDrmSessionManager {

    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public interface EventListener {
        void onDrmKeysLoaded();

        void onDrmSessionManagerError(Exception e);
    }

    public interface OnKeyAddedListener {
        void keyAdded(byte[] keySetId);
    }

    private final MediaDrmCallback callback;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final OnKeyAddedListener onKeyAddedListener;
    private final Map<String, String> properties = new HashMap<>();
    private boolean opened;

    private StreamingDrmSessionManager(MediaDrmCallback callback, Handler eventHandler, EventListener eventListener,
            OnKeyAddedListener onKeyAddedListener) {
        this.callback = callback;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.onKeyAddedListener = onKeyAddedListener;
        // A software module, without a hardware-backed key store.
        properties.put("securityLevel", "L3");
    }

    /**
     * A manager for Widevine keys kept on the device (offline licences). optionalKeyRequestParameters
     * are not sent by this stand-in.
     */
    public static StreamingDrmSessionManager newLocalWidevineInstance(Looper playbackLooper, MediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler, EventListener eventListener,
            OnKeyAddedListener onKeyAddedListener) throws UnsupportedDrmException {
        return new StreamingDrmSessionManager(callback, eventHandler, eventListener, onKeyAddedListener);
    }

    public String getPropertyString(String key) {
        return properties.get(key);
    }

    /** Like MediaDrm, a property can no longer be changed once a session is open. */
    public void setPropertyString(String key, String value) {
        if (opened) {
            throw new IllegalStateException("session already open");
        }
        properties.put(key, value);
    }

    public void open(DrmInitData drmInitData) {
        opened = true;
        final DrmInitData.SchemeInitData schemeInitData = drmInitData.get(WIDEVINE_UUID);
        new Thread("DrmKeyRequest") {
            @Override
            public void run() {
                try {
                    if (schemeInitData == null) {
                        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
                    }
                    final byte[] licence = callback.executeKeyRequest(WIDEVINE_UUID,
                            new MediaDrmCallback.KeyRequest(schemeInitData.data, schemeInitData.licenseUrl));
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onKeyAddedListener.keyAdded(licence);
                            eventListener.onDrmKeysLoaded();
                        }
                    });
                } catch (final Exception e) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onDrmSessionManagerError(e);
                        }
                    });
                }
            }
        }.start();
    }

    /** Releases the session; properties can be changed again before the next open. */
    public void close() {
        opened = false;
    }
}
