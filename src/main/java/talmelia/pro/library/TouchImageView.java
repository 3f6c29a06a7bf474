/*
 * Shows an image fitted and centered inside the view and lets the user drag it with one finger and
 * pinch-zoom it between minZoom and maxZoom. onMeasure computes the fit scale, the margins and the
 * fitted content size. onTouch passes each event to the ScaleGestureDetector first, then handles
 * dragging and taps, while the inner ScaleDetector changes currentZoom and the matrix. All three
 * share imageMatrix, currentZoom and the maxScroll limits, which keep the translation between
 * -maxScroll and 0 on each axis that overflows the view. The matrix is rebuilt from scratch only
 * in onMeasure, so a new image is fitted the next time onMeasure runs.
 */
package talmelia.pro.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import res.OnTouchMoveListener;

public class TouchImageView extends ImageView implements View.OnTouchListener {
    /**
     * Holds fit scale, zoom and translation together; each change is posted onto it and handed to
     * the view with setImageMatrix.
     */
    Matrix imageMatrix;
    // We can be in one of these 3 states
    int touchMode = 0;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    // Remember touch positions for dragging and click detection
    PointF lastTouch;
    /**
     * Down position, kept for the whole gesture so ACTION_UP can tell a tap from a drag; lastTouch
     * moves on every drag step, so its deltas are per event.
     */
    PointF startTouch;
    /**
     * Zoom values are multiples of the fitted size, not of the bitmap's pixel size; currentZoom 1
     * means fitted.
     */
    float minZoom = 1f, maxZoom = 3f;
    float currentZoom = 1f;
    /**
     * Scratch array for Matrix.getValues, reused to read the current translation.
     */
    float[] matrixValues;
    Context context;
    ScaleGestureDetector scaleDetector;
    // Size of view
    float viewWidth, viewHeight;
    // Size of the bitmap
    float imageWidth, imageHeight;
    // Size of margin between edge of image and edge of imageView
    float marginX, marginY;
    // Scroll limits and size of the fitted image
    float maxScrollX, maxScrollY, contentWidth, contentHeight;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;
        lastTouch = new PointF();
        startTouch = new PointF();
        scaleDetector = new ScaleGestureDetector(context, new ScaleDetector());
        imageMatrix = new Matrix();
        // onMeasure replaces this translation once an image size is known, because setScale resets
        // the whole matrix.
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // The MATRIX scale type makes the ImageView draw with imageMatrix instead of fitting the
        // image itself.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        Drawable drawable = getDrawable();
        // Positive drawable intrinsic sizes win; otherwise the sizes recorded by setImageBitmap
        // are kept.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
        // With no known size there is nothing to fit, and the matrix is left as it was.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        // Fit the image inside the view and center it
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        // Every measure pass resets the zoom to the fitted size, so any earlier pinch or drag is
        // dropped.
        currentZoom = 1;
        marginY = ((viewHeight - (imageHeight * scale)) / 2);
        marginX = ((viewWidth - (imageWidth * scale)) / 2);
        imageMatrix.postTranslate(marginX, marginY);
        contentWidth = viewWidth - marginX * 2;
        contentHeight = viewHeight - marginY * 2;
        // This reduces to content size times zoom minus view size, the amount the image overhangs
        // the view: in the example it is 0 across and -1000 down at zoom 1, and 2000 and 1000 at
        // zoom 3.
        maxScrollX = viewWidth * currentZoom - viewWidth - marginX * 2 * currentZoom;
        maxScrollY = viewHeight * currentZoom - viewHeight - marginY * 2 * currentZoom;
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent touch) {
        // The detector sees every event first, so onScaleBegin can switch to ZOOM before the
        // switch below handles the same ACTION_MOVE.
        scaleDetector.onTouchEvent(touch);
        // Translation from before this event, used as the base for clamping the drag.
        imageMatrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float ex = 0, ey;
        try {
            ex = touch.getX();
            ey = touch.getY();
        } catch (Exception e) {
            ey = 0;
        }
        PointF point = new PointF(ex, ey);
        switch (touch.getAction()) {
  
            case MotionEvent.ACTION_DOWN:
            	lastTouch.set(ex, ey);
                startTouch.set(lastTouch);
                touchMode = DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    float dx = point.x - lastTouch.x;
                    float dy = point.y - lastTouch.y;
                    // Scaled content size, rounded, so a size within half a pixel of the view
                    // counts as filling it.
                    float scaleWidth = Math.round(contentWidth * currentZoom);
                    float scaleHeight = Math.round(contentHeight * currentZoom);

                    // An image narrower than the view stays centered horizontally, so dx is
                    // dropped and only the vertical offset is clamped.
                    if (scaleWidth < viewWidth) { // Only scroll vertical
                        dx = 0;
                        // The clamp keeps transY within [-maxScrollY, 0]; transY -100 with dy 150
                        // gives dy 100, so the translation ends at 0.
                        if ((transY + dy) > 0)
                            dy = -transY;
                        else if ((transY + dy) < -maxScrollY)
                            dy = -(transY + maxScrollY);
                    } else if (scaleHeight < viewHeight) {   // Only scroll horizontal
                        dy = 0;
                        if ((transX + dx) > 0)
                            dx = -transX;
                        else if ((transX + dx) < -maxScrollX)
                            dx = -(transX + maxScrollX);
                    } else { // Scroll both horizontal and vertical
                        // Both axes overflow, so each one is clamped separately in the same way.
                        if ((transX + dx) > 0)
                            dx = -transX;
                        else if ((transX + dx) < -maxScrollX)
                            dx = -(transX + maxScrollX);

                        if ((transY + dy) > 0)
                            dy = -transY;
                        else if ((transY + dy) < -maxScrollY)
                            dy = -(transY + maxScrollY);
                    }

                    // Posted after the fit scale and the zoom, so dx and dy move the image in view
                    // pixels.
                    imageMatrix.postTranslate(dx, dy);
                    lastTouch.set(point.x, point.y);
                }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = NONE;
                // A tap is a release less than 3 pixels from the down point on both axes after
                // truncation, so a 2.9 pixel move still counts.
                int xDiff = (int) Math.abs(point.x - startTouch.x);
                int yDiff = (int) Math.abs(point.y - startTouch.y);
                if (xDiff < 3 && yDiff < 3) {
                    this.performClick();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a pinch finger ends the drag, so the remaining finger moves nothing
                // until the next ACTION_DOWN.
                touchMode = NONE;
                break;
        }

        // The matrix is reapplied and the view redrawn after every event, which includes changes
        // ScaleDetector made during this call.
        setImageMatrix(imageMatrix);
        invalidate();
        return true; // indicate event was handled
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap keeps the sizes of the previous image.
        if (bm == null) {
        	return;
        }
        // Remember the bitmap size for fitting in onMeasure
        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();
    }
  
    public void setOnTouchMoveListsner(OnTouchMoveListener listener){
    }
    /**
     * Only later pinches see the new limit; the current zoom is not clamped here.
     */
    public void setMaxZoom(float x) {
        maxZoom = x;
    }

    private class ScaleDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops ACTION_MOVE from dragging until a pointer lifts.
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each event's step is held between 0.95 and 1.05, so a fast pinch zooms gradually.
            float mScaleFactor = (float) Math.min(Math.max(0.95f, detector.getScaleFactor()), 1.05);
            float originalScale = currentZoom;
            currentZoom *= mScaleFactor;

            // At a limit the step is recomputed so zoom and matrix agree: zoom 2.9 times 1.05 is
            // 3.045, so zoom becomes 3 and the step 3 / 2.9, about 1.034.
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                mScaleFactor = maxZoom / originalScale;
            } else if (currentZoom < minZoom) {
                currentZoom = minZoom;
                mScaleFactor = minZoom / originalScale;
            }

            // The limits follow the new zoom before any clamping below.
            maxScrollX = viewWidth * currentZoom - viewWidth - marginX * 2 * currentZoom;
            maxScrollY = viewHeight * currentZoom - viewHeight - marginY * 2 * currentZoom;

            //imageView is smaller than screen
            if ((contentWidth * currentZoom) <= viewWidth || (contentHeight * currentZoom) <= viewHeight) {
                // While either axis still fits the view, scaling about the view center keeps the
                // fitting axis centered.
                imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

                // Only a shrink is followed by pulling the overflowing axis back into [-maxScroll,
                // 0].
                if (mScaleFactor < 1) {
                    imageMatrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];

                    if (mScaleFactor < 1) {
                        // If the scaled width fits, only y is clamped; otherwise only x is.
                        if (Math.round(contentWidth * currentZoom) < viewWidth) {
                            if (y < -maxScrollY)
                                imageMatrix.postTranslate(0, -(y + maxScrollY));
                            else if (y > 0)
                                imageMatrix.postTranslate(0, -y);
                        } else {
                            if (x < -maxScrollX)
                                imageMatrix.postTranslate(-(x + maxScrollX), 0);
                            else if (x > 0)
                                imageMatrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                // Both axes overflow, so the zoom follows the pinch focus point.
                imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];

                // After a shrink, each axis is clamped back into [-maxScroll, 0] on its own.
                if (mScaleFactor < 1) {
                    if (x < -maxScrollX)
                        imageMatrix.postTranslate(-(x + maxScrollX), 0);
                    else if (x > 0)
                        imageMatrix.postTranslate(-x, 0);

                    if (y < -maxScrollY)
                        imageMatrix.postTranslate(0, -(y + maxScrollY));
                    else if (y > 0)
                        imageMatrix.postTranslate(0, -y);
                }
            }

            // Returning true makes the detector measure the next factor from this event.
            return true;

        }

    }

}
