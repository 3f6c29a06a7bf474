// Stand-in for CameraX's ImageInfo: facts about a camera image (its rotation).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
