// Stand-in for org.webrtc.FrameCryptorKeyProvider of the native WebRTC for Android library (webrtc-sdk flavour; an
// app brings the real one). It keeps the keys it is given.
package org.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrameCryptorKeyProvider {
    private final boolean sharedKeyMode;
    private volatile byte[] sharedKey;
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();

    FrameCryptorKeyProvider(boolean sharedKeyMode) {
        this.sharedKeyMode = sharedKeyMode;
    }

    public boolean setSharedKey(int index, byte[] key) {
        sharedKey = key;
        return true;
    }

    public boolean setKey(String participantId, int index, byte[] key) {
        keys.put(participantId, key);
        return true;
    }

    boolean hasKey(String participantId) {
        return sharedKeyMode && sharedKey != null || keys.containsKey(participantId);
    }
}
