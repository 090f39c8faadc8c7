/*
 * The room's state as RoomClient sees it: the local participant, the remote peers and the
 * consumers of their media. Peers and consumers are changed in place by RoomMessageHandler.
 */
package live.videosdk.rtc.android.lib.lv;

import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.model.Me;
import live.videosdk.rtc.android.lib.model.Peers;

public class RoomStore {
    private final SupplierMutableLiveData<Me> me = new SupplierMutableLiveData<>(() -> null);
    private final SupplierMutableLiveData<Peers> peers = new SupplierMutableLiveData<>(Peers::new);
    private final SupplierMutableLiveData<Consumers> consumers = new SupplierMutableLiveData<>(Consumers::new);

    public SupplierMutableLiveData<Me> getMe() {
        return me;
    }

    public SupplierMutableLiveData<Peers> getPeers() {
        return peers;
    }

    public SupplierMutableLiveData<Consumers> getConsumers() {
        return consumers;
    }
}
