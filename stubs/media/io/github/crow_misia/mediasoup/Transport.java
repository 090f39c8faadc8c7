// Stand-in for io.github.crow_misia.mediasoup.Transport of the native mediasoup client for Android (an app brings
// the real one). On its first produce or consume it calls onConnect with the client's DTLS parameters and then
// reports "connected"; closing it closes its producers and consumers.
package io.github.crow_misia.mediasoup;

public abstract class Transport {
    public interface Listener {
        String onConnect(Transport transport, String dtlsParameters);

        void onConnectionStateChange(Transport transport, String newState);
    }

    private static final String DTLS_PARAMETERS = "{\"role\":\"client\",\"fingerprints\":[{\"algorithm\":\"sha-256\","
            + "\"value\":\"00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\"}]}";

    private final Listener listener;
    private final String id;
    private volatile String connectionState = "new";
    private volatile boolean closed;
    private volatile String stats = "[]";

    Transport(Listener listener, String id) {
        this.listener = listener;
        this.id = id;
    }

    public String getId() { return id; }

    public boolean getClosed() { return closed; }

    public String getStats() { return stats; }

    /** Stand-in only: the stats JSON array that getStats returns. */
    public void setStats(String stats) { this.stats = stats; }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            connectionState = "closed";
        }
        closeChildren();
    }

    abstract void closeChildren();

    synchronized void connectIfNeeded() {
        if (closed) throw new IllegalStateException("closed");
        if (!"new".equals(connectionState)) return;
        listener.onConnect(this, DTLS_PARAMETERS);
        connectionState = "connected";
        listener.onConnectionStateChange(this, connectionState);
    }
}
