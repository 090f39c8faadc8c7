/*
 * Draws random strings, taking each character from the 36 in CHARS through one shared
 * SecureRandom. Zero length gives an empty string, and a negative length throws.
 */
package live.videosdk.rtc.android.lib;

import java.security.SecureRandom;

public class Utils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
