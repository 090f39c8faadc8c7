/*
 * Turns string keys into a WebRTC FrameCryptorKeyProvider for frame encryption, using a fixed
 * ratchet salt and a ratchet window of 0. Each successful setSharedKey or setKey call builds a new
 * provider that replaces the previous one, so getKeyProvider reflects only the latest call.
 */
package live.videosdk.rtc.android.lib.e2ee;

import java.util.HashMap;

import org.webrtc.FrameCryptorFactory;
import org.webrtc.FrameCryptorKeyProvider;

public class BaseKeyProvider implements KeyProvider {

    private static final byte[] DEFAULT_RATCHET_SALT = "VideoSDKEncryptionRatchetSalt".getBytes();
    private static final int DEFAULT_RATCHET_WINDOW_SIZE = 0;
    public byte [] sharedKey;
    public String key;
    public HashMap<String,String> keyMap = new HashMap<>();
    private FrameCryptorKeyProvider keyProvider;
    @Override
    public void setSharedKey(String key) {
        // The key's bytes come from the platform default charset. A null or empty key throws
        // IllegalArgumentException and leaves the previous provider in place.
        if(key!=null && !key.isEmpty()) {
            this.sharedKey = key.getBytes();
            this.keyProvider = createFrameCryptorKeyProvider(this.sharedKey, true);
        }else {
            throw new IllegalArgumentException("Key can't be Null or Empty");
        }
    }
    @Override
    public void setKey(String participantId, String key) {
        if(key!=null && !key.isEmpty()) {
            this.key = key;
            // A repeated participantId overwrites its earlier entry. The new provider is built
            // from this key alone, not from the keys already in keyMap.
            this.keyMap.put(participantId, this.key);
            this.keyProvider = createFrameCryptorKeyProvider(key.getBytes(), false);
        }else {
            throw new IllegalArgumentException("Key can't be Null or Empty");
        }
    }

    private FrameCryptorKeyProvider createFrameCryptorKeyProvider(byte[] keyBytes, boolean isSharedKey){
        return FrameCryptorFactory.createFrameCryptorKeyProvider(
                isSharedKey,
                DEFAULT_RATCHET_SALT,
                DEFAULT_RATCHET_WINDOW_SIZE,
                keyBytes);
    }

    @Override
    public FrameCryptorKeyProvider getKeyProvider(){
        return keyProvider;
    }
}
