/*
 * Immutable value object for one transcription line: who spoke (id and name), the text, a numeric
 * timestamp and a type string, all fixed in the constructor and exposed only through getters.
 * Nothing is checked, so null strings are stored as given.
 */
package live.videosdk.rtc.android.lib.transcription;

/** One line of realtime transcription spoken by a participant. */
public class TranscriptionText {
    private final String participantId;
    private final String participantName;
    private final String text;
    private final long timestamp;
    private final String type;

    public TranscriptionText(String participantId, String participantName, String text, long timestamp,
                             String type) {
        this.participantId = participantId;
        this.participantName = participantName;
        this.text = text;
        this.timestamp = timestamp;
        this.type = type;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getParticipantName() {
        return participantName;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }
}
