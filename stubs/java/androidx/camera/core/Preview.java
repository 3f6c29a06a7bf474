// Stand-in for CameraX's Preview: the live picture, drawn on the surface provider it is given
// (the stand-in has no camera, so nothing is drawn).
package androidx.camera.core;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider = null;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** Where the preview is drawn. */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
