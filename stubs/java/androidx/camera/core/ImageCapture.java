// Stand-in for CameraX's ImageCapture: takes a photo and hands it over as a JPEG image. The
// stand-in has no camera: once bound, a capture gives a plain grey 640x480 JPEG; unbound, the
// capture fails.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Ignores both captureMode and targetRotation: every bound capture gives the same frame, and its
 * image info always reports 0 degrees, whereas CameraX reflects the target rotation in the
 * rotation it reports.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private final int captureMode;
    private int targetRotation;

    private ImageCapture(int captureMode, int targetRotation) {
        this.captureMode = captureMode;
        this.targetRotation = targetRotation;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(int rotation) {
        this.targetRotation = rotation;
    }

    public void takePicture(Executor executor, final OnImageCapturedCallback callback) {
        if (!isBound()) {
            executor.execute(() -> callback.onError(new ImageCaptureException(
                    ImageCaptureException.ERROR_CAMERA_CLOSED, "Not bound to a camera", null)));
            return;
        }
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] jpeg = out.toByteArray();
        executor.execute(() -> callback.onCaptureSuccess(new JpegImage(jpeg, FRAME_WIDTH, FRAME_HEIGHT)));
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    // A captured JPEG: one plane holding the encoded bytes.
    private static final class JpegImage implements ImageProxy {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;

        JpegImage(byte[] jpeg, int width, int height) {
            this.buffer = ByteBuffer.wrap(jpeg);
            this.width = width;
            this.height = height;
        }

        @Override
        public void close() {
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }

        @Override
        public Image getImage() {
            return null;
        }
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private int targetRotation = 0;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode, targetRotation);
        }
    }
}
