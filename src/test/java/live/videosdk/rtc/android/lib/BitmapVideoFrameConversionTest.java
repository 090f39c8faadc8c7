/*
 * Converts a known I420 frame to a base64 JPEG with BitmapVideoFrameConversion and decodes it back
 * through ImageIO to check size and orientation. The frame is split into a bright and a dark half,
 * so one pixel on each side shows whether the image was mirrored.
 */
package live.videosdk.rtc.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.JavaI420Buffer;

@RunWith(RobolectricTestRunner.class)
public class BitmapVideoFrameConversionTest {

    /** 64x48, white on the left half and black on the right. */
    private static JavaI420Buffer halfWhite() {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(64, 48);
        ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
        // Row-major luma: columns 0 to 31 of every row get 235 and the rest 16; the chroma planes
        // get the neutral 128.
        for (int i = 0; i < 64 * 48; i++) y.put((byte) (i % 64 < 32 ? 235 : 16));
        while (u.hasRemaining()) u.put((byte) 128);
        while (v.hasRemaining()) v.put((byte) 128);
        return buffer;
    }

    private static BufferedImage convert(String cameraFace, int maxHeight, int maxWidth) throws Exception {
        String jpeg = new BitmapVideoFrameConversion().i420toBitmapConversion(halfWhite(), cameraFace, maxHeight,
                maxWidth, RuntimeEnvironment.getApplication());
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(jpeg)));
    }

    private static int luma(BufferedImage image, int x) {
        // Reads the low byte, the blue channel, of a middle-row pixel, which for this grey image
        // stands for its brightness.
        return image.getRGB(x, image.getHeight() / 2) & 0xff;
    }

    @Test
    public void scalesDownToFitTheMaximumsKeepingTheAspectRatio() throws Exception {
        // Zero maximums keep 64x48; a height limit of 24 halves both sides to 32x24; limits of 480
        // high and 16 wide give 16x12, so the tighter side wins and nothing is scaled up.
        BufferedImage full = convert("back", 0, 0);
        assertEquals(64, full.getWidth());
        assertEquals(48, full.getHeight());
        BufferedImage byHeight = convert("back", 24, 0);
        assertEquals(32, byHeight.getWidth());
        assertEquals(24, byHeight.getHeight());
        BufferedImage byWidth = convert("back", 480, 16);
        assertEquals(16, byWidth.getWidth());
        assertEquals(12, byWidth.getHeight());
    }

    @Test
    public void mirrorsTheFrontCameraOnly() throws Exception {
        BufferedImage back = convert("back", 0, 0);
        assertTrue(luma(back, 4) > 200 && luma(back, 60) < 50);
        BufferedImage front = convert("front", 0, 0);
        assertTrue(luma(front, 4) < 50 && luma(front, 60) > 200);
    }
}
