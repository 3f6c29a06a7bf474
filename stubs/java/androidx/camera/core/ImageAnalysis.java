// Stand-in for CameraX's ImageAnalysis: hands camera frames to an analyzer. The stand-in has no
// camera: while bound, it hands the analyzer a 640x480 image without pixels, and the next one
// about 30 ms after the analyzer closes the last, as a camera keeps sending frames.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    /**
     * The strategy is only stored in this stub, and frames come one per close whatever it is.
     */
    private final int backpressureStrategy;
    private Executor executor = null;
    private Analyzer analyzer = null;

    private ImageAnalysis(int backpressureStrategy) {
        this.backpressureStrategy = backpressureStrategy;
    }

    public int getBackpressureStrategy() {
        return backpressureStrategy;
    }

    /**
     * Setting an analyzer after onBind gives no frames in this stub, because only onBind starts
     * them; CameraX starts delivering frames to an analyzer set at any time while bound.
     */
    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void onBind(CameraSelector selector) {
        super.onBind(selector);
        final Analyzer frameAnalyzer = analyzer;
        if (selector != null && frameAnalyzer != null) {
            executor.execute(() -> frameAnalyzer.analyze(new Frame()));
        }
    }

    private void nextFrame() {
        final Analyzer frameAnalyzer = analyzer;
        if (!isBound() || frameAnalyzer == null) {
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
                frameAnalyzer.analyze(new Frame());
            });
        } catch (RejectedExecutionException e) {
            // the analyzer's executor was shut down: no more frames
        }
    }

    // The stand-in's camera frame: its size and rotation, no planes.
    private final class Frame implements ImageProxy {
        private final Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 640; }
            @Override public int getHeight() { return 480; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[0]; }
            @Override public void close() { }
        };

        @Override public void close() { nextFrame(); }
        @Override public int getWidth() { return image.getWidth(); }
        @Override public int getHeight() { return image.getHeight(); }
        @Override public int getFormat() { return image.getFormat(); }
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[0]; }
        @Override public ImageInfo getImageInfo() { return () -> 0; }
        @Override public Image getImage() { return image; }
    }

    public void clearAnalyzer() {
        this.executor = null;
        this.analyzer = null;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(backpressureStrategy);
        }
    }
}
