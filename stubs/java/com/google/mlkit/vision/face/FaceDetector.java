// Stand-in for ML Kit's FaceDetector: looks for faces in an image and answers them in a task.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface FaceDetector {
    Task<List<Face>> process(InputImage image);

    void close();
}
