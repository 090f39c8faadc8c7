package live.videosdk.rtc.android.character;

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
