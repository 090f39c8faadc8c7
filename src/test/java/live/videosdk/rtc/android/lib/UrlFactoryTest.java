package live.videosdk.rtc.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import live.videosdk.rtc.android.RemotePeer;
import live.videosdk.rtc.android.StandInMeeting;

import org.json.JSONObject;
import org.junit.Test;

public class UrlFactoryTest extends StandInMeeting {
    @Test
    public void serverConfigLeadsToTheSignalingWherePeersMeet() throws Exception {
        JSONObject config = UrlFactory.getServerConfig("room-1", "a", "token", "SEND_AND_RECV", "localhost:" + server.port());
        String socketUrl = config.getString("baseUrl");
        // The socket URL carries room, peer, token and mode as query parameters on a wss scheme.
        assertEquals("wss://" + socketUrl + "/?roomId=room-1&peerId=a&secret=token&mode=SEND_AND_RECV&lib=socket",
                config.getString("webSocketUrl"));
        assertTrue(config.getJSONArray("iceServers").getJSONObject(0).getString("urls").startsWith("stun:"));

        try (RemotePeer a = new RemotePeer(socketUrl, config.getString("socketPath"), "room-1", "a", "token");
             RemotePeer b = new RemotePeer(socketUrl, config.getString("socketPath"), "room-1", "b", "token")) {
            a.join("Ann");
            JSONObject joined = b.join("Bob");
            // b's join reply lists the peer already in the room, a; a in turn gets a newPeer for
            // b.
            assertEquals("a", joined.getJSONArray("peers").getJSONObject(0).getString("id"));
            assertEquals("Bob", a.await("newPeer").getString("displayName"));

            String producerId = a.produce("audio", new JSONObject());
            JSONObject consumer = b.await("newConsumer");
            assertEquals(producerId, consumer.getString("producerId"));
            assertEquals("a", consumer.getString("peerId"));
        }
    }

    @Test
    public void emptyTokenIsRefusedWithTheInvalidTokenCode() throws Exception {
        try {
            UrlFactory.getServerConfig("room-1", "a", "", "SEND_AND_RECV", "localhost:" + server.port());
            // Reached only if no ErrorException was thrown.
            fail();
        } catch (ErrorException e) {
            assertEquals(VideoSDKError.INVALID_TOKEN.getCode(), e.getCode());
        }
    }
}
