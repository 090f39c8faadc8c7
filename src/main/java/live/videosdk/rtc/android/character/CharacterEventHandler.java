package live.videosdk.rtc.android.character;

/** Character events; every method has an empty body, so a handler overrides only what it needs. */
public class CharacterEventHandler {

    public void onInitCharacter(Character character) {
    }

    public void onCharacterJoined(Character character) {
    }

    public void onCharacterLeft() {
    }
}
