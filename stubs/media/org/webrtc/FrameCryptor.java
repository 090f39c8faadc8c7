// Stand-in for org.webrtc.FrameCryptor of the native WebRTC for Android library (webrtc-sdk flavour; an app brings
// the real one). Nothing is encrypted: once enabled it reports OK when its key provider holds a key for its
// participant, MISSINGKEY otherwise.
package org.webrtc;

public class FrameCryptor {
    public enum FrameCryptionState { NEW, OK, ENCRYPTIONFAILED, DECRYPTIONFAILED, MISSINGKEY, KEYRATCHETED, INTERNALERROR }

    public interface Observer {
        void onFrameCryptionStateChanged(String participantId, FrameCryptionState newState);
    }

    private final String participantId;
    private final FrameCryptorKeyProvider keyProvider;
    private volatile Observer observer;
    private volatile boolean disposed;

    FrameCryptor(String participantId, FrameCryptorKeyProvider keyProvider) {
        this.participantId = participantId;
        this.keyProvider = keyProvider;
    }

    public void setEnabled(boolean enabled) {
        checkNotDisposed();
        Observer current = observer;
        if (enabled && current != null) {
            current.onFrameCryptionStateChanged(participantId,
                    keyProvider.hasKey(participantId) ? FrameCryptionState.OK : FrameCryptionState.MISSINGKEY);
        }
    }

    public void setObserver(Observer observer) {
        checkNotDisposed();
        this.observer = observer;
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
        observer = null;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("FrameCryptor has been disposed.");
    }
}
