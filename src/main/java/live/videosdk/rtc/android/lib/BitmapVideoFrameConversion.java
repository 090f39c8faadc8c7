/*
 * Samples the I420 planes by nearest neighbour straight into an ARGB pixel array, converting each
 * sample to RGB. It then compresses the bitmap to JPEG at quality 90 and Base64-encodes the bytes
 * without line breaks.
 */
package live.videosdk.rtc.android.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

/**
 * Turns a captured I420 frame into a JPEG image, as a Base64 string. The image is scaled down,
 * keeping its aspect ratio, to fit the maximum height and width (0 means no maximum), and is
 * mirrored for the front camera.
 */
public class BitmapVideoFrameConversion {

    public String i420toBitmapConversion(VideoFrame.I420Buffer buffer, String cameraFace, int imageHeight,
                                         int imageWidth, Context context) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        float scale = 1f;
        // The scale starts at 1 and can only shrink, so the image is never enlarged. For example,
        // 1280x720 with a width limit of 640 and no height limit gives a scale of 0.5, which is
        // 640x360.
        if (imageWidth > 0) scale = Math.min(scale, (float) imageWidth / width);
        if (imageHeight > 0) scale = Math.min(scale, (float) imageHeight / height);
        // The output keeps at least one pixel in each direction, even at a tiny scale.
        int outWidth = Math.max(1, Math.round(width * scale));
        int outHeight = Math.max(1, Math.round(height * scale));
        boolean mirror = "front".equals(cameraFace);

        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();
        int[] pixels = new int[outWidth * outHeight];
        for (int row = 0; row < outHeight; row++) {
            // This is the source row for the output row; for example, output row 1 of 360 taken
            // from 720 rows reads source row 2.
            int y = row * height / outHeight;
            for (int col = 0; col < outWidth; col++) {
                // When mirrored, output columns count from the right, so output column 0 samples
                // the last source column.
                int x = (mirror ? outWidth - 1 - col : col) * width / outWidth;
                // BT.601 limited-range YUV to RGB
                float luma = 1.164f * ((dataY.get(y * buffer.getStrideY() + x) & 0xff) - 16);
                // I420 halves U and V in both directions, so one chroma sample serves a 2x2 block.
                // The & 0xff reads the byte as unsigned before it is centred on 128.
                int u = (dataU.get(y / 2 * buffer.getStrideU() + x / 2) & 0xff) - 128;
                int v = (dataV.get(y / 2 * buffer.getStrideV() + x / 2) & 0xff) - 128;
                pixels[row * outWidth + col] = 0xff000000
                        | clamp(luma + 1.596f * v) << 16
                        | clamp(luma - 0.813f * v - 0.391f * u) << 8
                        | clamp(luma + 2.018f * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The pixels are no longer needed once the JPEG bytes are written.
        bitmap.recycle();
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Rounds the value and pins it to 0..255, so a result out of range can't spill into the next
     * colour byte when packed.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
