/*
 * Static one-line wrappers for MediaCodec output handling and two view settings.
 */
package unnamed;

import android.media.MediaCodec;
import android.widget.ImageView;

public abstract class CodecHelper {
    public static int dequeueOutput(MediaCodec mediaCodec, MediaCodec.BufferInfo bufferInfo) {
        // The timeout is in microseconds (10 ms), and the result may be a negative status code
        // instead of an index.
        return mediaCodec.dequeueOutputBuffer(bufferInfo, 10000L);
    }

    public static void makeAccessible(LayoutAttrs view) {
        // 1 is IMPORTANT_FOR_ACCESSIBILITY_YES.
        view.setImportantForAccessibility(1);
    }

    public static void clearBufferSize(MediaCodec.BufferInfo bufferInfo) {
        bufferInfo.size = 0;
    }

    public static void releaseOutput(MediaCodec mediaCodec, int i) {
        // false releases the buffer without rendering it.
        mediaCodec.releaseOutputBuffer(i, false);
    }

    public static void dimImage(ImageView imageView) {
        imageView.setImageAlpha(150);
    }
}
