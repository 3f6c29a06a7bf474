// Stand-in for CameraX's ImageProxy: a camera image, its planes of bytes and its facts; it is
// closed when done with.
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {

    @Override
    void close();

    int getWidth();

    int getHeight();

    int getFormat();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    /** The platform image behind this one, or null when there is none. */
    Image getImage();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
