// Stand-in for PhotoView's PhotoViewAttacher: takes over an ImageView's touches; a pinch zooms the
// image (1x to 3x) around the fingers, a drag pans a zoomed image, a double tap resets it, and a
// single tap goes to the click listener.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix suppMatrix = new Matrix();
    private float scale = 1f;
    private View.OnClickListener onClickListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onClickListener != null)
                    onClickListener.onClick(PhotoViewAttacher.this.imageView);
                return true;
            }

            // Only resets to 1x here; the library's double tap steps the zoom up to its medium and
            // then its maximum scale before it goes back to the minimum.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                suppMatrix.reset();
                scale = 1f;
                apply();
                return true;
            }

            // Pans by the raw scroll distance, with no fling and no limit at the image edges,
            // unlike the library, which keeps the image within the view's bounds and continues a
            // fling.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= MIN_SCALE)
                    return false;
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return handled || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /** Fits the image centred in the view, then applies the zoom and pan. */
    void apply() {
        Drawable d = imageView.getDrawable();
        int vw = imageView.getWidth(), vh = imageView.getHeight();
        Matrix m = new Matrix();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float fit = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
            m.postScale(fit, fit);
            m.postTranslate((vw - d.getIntrinsicWidth() * fit) / 2f, (vh - d.getIntrinsicHeight() * fit) / 2f);
        }
        m.postConcat(suppMatrix);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(m);
    }
}
