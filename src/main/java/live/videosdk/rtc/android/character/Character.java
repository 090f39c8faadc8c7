package live.videosdk.rtc.android.character;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import live.videosdk.rtc.android.Stream;

import org.json.JSONObject;

/** A character in the meeting, with the streams consumed from it keyed by stream id. */
public class Character {
    private final String characterId;
    private final String displayName;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    public Character(JSONObject data) {
        this.characterId = data.optString("id");
        this.displayName = data.optString("displayName");
    }

    public Character(CharacterConfig config) {
        this.characterId = config.getCharacterId();
        this.displayName = config.getDisplayName();
    }

    public String getCharacterId() {
        return characterId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, Stream> getStreams() {
        return streams;
    }

    public void addStream(Stream stream) {
        streams.put(stream.getId(), stream);
    }

    public Stream deleteStream(String streamId) {
        return streams.remove(streamId);
    }
}
