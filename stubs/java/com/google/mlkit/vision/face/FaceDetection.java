// Stand-in for ML Kit's FaceDetection: hands out detectors. Without the detection model, the
// stand-in's detector finds one face, upright, over the middle of every image (a box of half
// its width and half its height, centred), so the callers' checks of the face run on.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(final FaceDetectorOptions options) {
        return new FaceDetector() {
            private boolean closed = false;

            @Override
            public Task<List<Face>> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("The detector is closed"));
                }
                int w = image.getWidth();
                int h = image.getHeight();
                int rotation = image.getRotationDegrees();
                // A frame turned by 90 or 270 degrees is upright with its sides exchanged.
                if (rotation == 90 || rotation == 270) {
                    int t = w;
                    w = h;
                    h = t;
                }
                List<Face> faces = new ArrayList<Face>();
                faces.add(new Face(new Rect(w / 4, h / 4, w - w / 4, h - h / 4), 0f, 0f));
                return Tasks.forResult(faces);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
