package live.videosdk.rtc.android.character;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;

import org.json.JSONObject;

/** A character in the meeting, with the streams consumed from it keyed by stream id. */
public class Character {
    private String characterId;
    private final String displayName;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    public Character(JSONObject data) {
        this.characterId = data.optString("id");
        this.displayName = data.optString("displayName");
    }

    /**
     * Asks the server to bring a character into the meeting. Once the server has given its id, every
     * character event handler's onInitCharacter gets it (Meeting's keeps it for the room events).
     */
    public Character(CharacterConfig config) {
        this.displayName = config.getDisplayName();
        Singleton.roomClient.createCharacter(config, new TaskCompletionListener<String, String>() {
            @Override
            public void onComplete(String id) {
                characterId = id;
                for (CharacterEventHandler handler : Singleton.getCharacterEventHandlers()) {
                    handler.onInitCharacter(Character.this);
                }
            }

            @Override
            public void onError(String error) {
                SdkTracer.error("createCharacter failed: " + error, ComponentCategory.MEETING);
            }
        });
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
