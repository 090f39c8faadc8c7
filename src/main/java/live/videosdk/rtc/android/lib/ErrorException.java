package live.videosdk.rtc.android.lib;

/**
 * A failure that the server reports with one of the codes of {@link VideoSDKError}.
 */
public class ErrorException extends Exception {
    private final int code;

    public ErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
