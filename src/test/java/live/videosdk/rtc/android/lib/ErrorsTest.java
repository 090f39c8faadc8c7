/*
 * Checks the error table lookup: a listed code yields a JSON object with its code, name and
 * message, and a code the table lacks yields null.
 */
package live.videosdk.rtc.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {

    @Test
    public void knownCodeGivesCodeNameAndMessage() throws Exception {
        JSONObject error = Errors.getErrors(3013);

        assertEquals(3013, error.getInt("code"));
        assertEquals("OPERATION_TIMEOUT", error.getString("name"));
        assertEquals("Operation timeout.", error.getString("message"));
    }

    @Test
    public void unknownCodeGivesNull() {
        assertNull(Errors.getErrors(4060));
    }
}
