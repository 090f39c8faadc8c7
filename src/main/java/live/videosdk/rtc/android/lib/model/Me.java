/*
 * Immutable record of the local participant: the id and display name are fixed by the constructor,
 * while the SDK name and version are constants that every instance reports the same.
 */
package live.videosdk.rtc.android.lib.model;

/** The local participant as the room store holds it. */
public class Me {
    private final String id;
    private final String displayName;

    public Me(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSdkName() {
        return "android";
    }

    public String getSdkVersion() {
        return "0.1.0";
    }
}
