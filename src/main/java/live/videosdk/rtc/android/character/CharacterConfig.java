package live.videosdk.rtc.android.character;

/** What the server's character service brings into the meeting: which character, and the name it shows. */
public class CharacterConfig {
    private final String characterId;
    private final String displayName;

    public CharacterConfig(String characterId, String displayName) {
        this.characterId = characterId;
        this.displayName = displayName;
    }

    public String getCharacterId() {
        return characterId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
