/*
 * Contract for setting a shared or per-participant key and getting the resulting frame-crypto key
 * provider.
 */
package live.videosdk.rtc.android.lib.e2ee;

import org.webrtc.FrameCryptorKeyProvider;

public interface KeyProvider {
    void setSharedKey(String key);
    void setKey(String participantId, String key);
    FrameCryptorKeyProvider getKeyProvider();
}
