/*
 * Keeps remote peers in a concurrent map keyed by the id passed to addPeer, not the id inside the
 * JSON, so adding an existing id replaces that peer.
 */
package live.videosdk.rtc.android.lib.model;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** The remote peers of the room, by id. */
public class Peers {
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();

    public void addPeer(String id, JSONObject info) {
        peers.put(id, new Peer(info));
    }

    public void removePeer(String id) {
        peers.remove(id);
    }

    public Collection<Peer> getAllPeers() {
        return peers.values();
    }
}
