/*
 * Runs a photo-picking screen that gets one image from a gallery chooser or from a CameraX
 * capture, then sends it through an optional brightness and single-face check and an optional
 * server-side content check, and finally writes it to a file whose path and bitmap are published
 * in static AppUtils fields. Most processing steps test AppUtils.isMainThread and, when called on
 * the UI thread, start themselves again on a new Thread, so each step can be entered from either
 * side. With selfie validation, a live analyzer runs face detection on preview frames, compares
 * the face with an oval guide, and shows the take-photo panel only while the face fits; after the
 * first photo is saved, a second capture is saved as the selfie. Each error is shown as a dialog
 * whose tag carries a request code, and onResult maps that code to cancelling, retrying the source
 * or going back to the preview. The activity finishes with RESULT_OK when the user confirms and
 * with RESULT_CANCELED otherwise.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;
import app.net.HttpClient;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Size;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.DialogResultListener;

import androidx.camera.core.CameraSelector;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.common.util.concurrent.ListenableFuture;

import com.google.android.gms.tasks.Task;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;


/*
 Lets the user pick a photo from the gallery or take one with the camera, optionally
 followed by a selfie. Depending on the intent extras the photo is checked for brightness,
 the number of faces and inappropriate content before it is saved to a file.
*/
public class CProCameraPhoto extends FragmentActivity implements View.OnClickListener, DialogResultListener {

    /**
     * The mode is chosen from the intent extras in onCreate and decides whether startPhotoSource
     * opens the gallery or the camera, and whether the review button reads Reselect or Retake.
     */
    enum CaptureMode {CAMERA_MODE, GALLERY_MODE}
    /**
     * Selects which review panel updateReviewUi shows: the prompt to take a selfie, or the choice
     * between using the image and taking another.
     */
    enum FaceStep {SELFIE_NEEDED, USE_RETAKE}
    enum PreviewShape {ROUND, RECTANGLE}
    enum ButtonLabel {NONE, RETAKE, RESELECT}

    /**
     * One detector serves both the live frame analysis and the check on the finished photo; it is
     * closed in onDestroy.
     */
    FaceDetector faceDetector;
    /**
     * Holds the slide-to-dismiss attachment returned by Slidr.attach in onCreate.
     */
    SlidrInterface imageLabeler;

    PreviewView previewView;
    RelativeLayout cameraLayout;
    TextView hintText;
    ImageCapture imageCapture;
    ImageView rectPhotoView;
    ShapeableImageView roundPhotoView;

    /**
     * finished is set as soon as the activity starts finishing; pending fade callbacks and
     * content-check results test it and then do nothing.
     */
    boolean overlayVisible = false, finished = false;
    /**
     * Screen-pixel bounds of the oval frame, kept current by the layout listener added in onCreate
     * and read by checkFaceBounds on every analyzed frame.
     */
    Rect ovalRect = new Rect(0, 0, 0, 0);
    /**
     * animating drops new fade requests while a fade runs; captureInProgress freezes the panel and
     * hides the face outline while a shot is being taken.
     */
    boolean animating = false, captureInProgress = false;
    /**
     * Time of the last request to show the panel, used by animateOverlay to keep it up for at
     * least 750 ms.
     */
    long overlayShownTime = 0;

    String alignHint = "Please align your head with the oval outline and a green 'take photo' button will appear.";
    boolean faceCentered = false;
    RelativeLayout loadingLayout = null;
    /**
     * The image currently passing through the checks; each gallery load or capture replaces it,
     * and it is read from several threads along the chain.
     */
    Bitmap capturedBitmap = null;
    /**
     * An empty value means that no file has been written for the current image.
     */
    String photoPath = "";

    /**
     * Single-thread executor that receives both analyzer frames and capture callbacks, so they
     * never run at the same time; it is shut down in onDestroy.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Screen size in pixels, read in onCreate; it sizes the outline bitmap and is the target when
     * face boxes are scaled from image to screen coordinates.
     */
    int screenWidth = 1, screenHeight = 1;

    /**
     * Set from intent extras in onCreate; selfieValidation is cleared again in updatePreview once
     * the selfie has been saved.
     */
    boolean selfieValidation = false, faceDetectionNeeded = false, profilePhotoSelection = false;
    /**
     * selfieTaken stays true from saving the main photo until saving the selfie; cameraBound keeps
     * startCamera from binding the camera twice.
     */
    boolean selfieTaken = false, cameraBound = false;


    /**
     * Size limits passed to the AppUtils decode helpers for both gallery and camera images; the
     * extras MAX_PHOTO_W and MAX_PHOTO_H override them.
     */
    int maxPhotoWidth = 1024, maxPhotoHeight = 1024;
    boolean nsfwCheck = false;

    CaptureMode mode = CaptureMode.GALLERY_MODE;

    /**
     * Compared with the result of averageBrightness, which lies between 0 and 1; any photo below
     * it is rejected as too dark.
     */
    float brightnessThreshold = 0.15f;

    /**
     * Error messages use request code 2, which onResult turns into cancelling the activity; other
     * messages use code 1, which onResult ignores.
     */
    private void showMessageAndReturn(String message, boolean isError) {
        hideLoading();
        showDialog((isError ? 2 : 1), "", message, true, false);
    }

    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the take-photo panel again and clears captureInProgress, so the overlay can animate
     * and a new capture can start.
     */
    private void resetToPreview() {
        hideLoading();
        findViewById(R.id.takePhotoPanel).setVisibility(View.VISIBLE);
        captureInProgress = false;
    }

    /**
     * Used by the Retake or Reselect button: startPhotoSource reopens the gallery or restarts the
     * camera, depending on the mode.
     */
    private void restartCapture() {
        startPhotoSource();
    }

    /**
     * Sizes the oval to 45% of the screen width with a 1.5 height ratio, capped at 45% of the
     * screen height. On a 1080x2340 screen: width 486, height 729, which is under 1053 and so
     * kept, and the top margin is (2340-729)*0.4, about 644.
     */
    private void layoutOval() {
        // Relative layout to contain the oval dashed border
        RelativeLayout ovalLayout = findViewById(R.id.ovalFrame);

        // Size of oval relative to screen size, portrait type
        float width = 0.45f * (float) getResources().getDisplayMetrics().widthPixels ;
        float height = width * 1.5f;
        // in case the height is greater than 45% of the screen height
        if (height > 0.45f * (float) getResources().getDisplayMetrics().heightPixels) {
            // When the cap applies, the width is derived from the capped height, so the oval keeps
            // its 1:1.5 shape.
            height = 0.45f * (float) getResources().getDisplayMetrics().heightPixels;
            width = height / 1.5f ;
        }

        // Places the oval 40% of the way down the free vertical space, which puts it slightly
        // above the centre.
        float margin = ((float) getResources().getDisplayMetrics().heightPixels - height) * 0.40f;

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams((int)width, (int)height);
        lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lParams.setMargins(0, (int) margin, 0, 0);
        ovalLayout.setLayoutParams(lParams);
        ovalLayout.requestLayout();
    }

    /**
     * finished is set before finish(), so fades and content-check results that end later leave the
     * UI alone.
     */
    private void finishWithResult(boolean success) {
        finished = true;
        if (!success) {
            // Only the cancel path notifies AppUtils; both paths return an empty Intent, so the
            // caller reads the result from the static AppUtils fields.
            AppUtils.onPhotoCanceled();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Launches a system chooser with request code 8118, which onActivityResult checks. If it
     * cannot start, the error dialog (code 2) cancels the activity.
     */
    private void openGallery() {
        showLoading();
        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            Intent chooser = Intent.createChooser(intent, "Select Photo");
            startActivityForResult(chooser, 8118);
        } catch (Exception e) {
            showMessageAndReturn("Unable to access the Photo Gallery.", true);
        }
    }

    /**
     * Ignores requests that would not change the state, that arrive during a fade, or that arrive
     * during a capture. A hide is also dropped if the panel was shown less than 750 ms ago, so a
     * single frame without an aligned face does not make it flicker.
     */
    private void animateOverlay(boolean show) {
        if (overlayVisible == show || animating || captureInProgress) {
            return;
        }
        long now = System.currentTimeMillis();
        if (show) {
            overlayShownTime = now;
        } else if ((now - overlayShownTime) < 750) {
            return;
        }

        animating = true;
        final RelativeLayout overlay = findViewById(R.id.takePhotoPanel);
        float fromAlpha = (show ? 0f : 1f);
        float toAlpha = (show ? 1f : 0f);
        // The start alpha is applied and the view made visible before the fade, so a fade-in is
        // actually seen.
        overlay.setAlpha(fromAlpha);
        overlay.setVisibility(View.VISIBLE);
        overlay.clearAnimation();
        AlphaAnimation fade = new AlphaAnimation(fromAlpha, toAlpha);
        fade.setDuration(250);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener may fire after finishWithResult; it then leaves the view and the
                // flags unchanged.
                if (finished) return;
                overlay.setVisibility(show ? View.VISIBLE : View.GONE);
                // overlayVisible changes only here, at the end of the 250 ms fade; until then the
                // animating guard drops further requests.
                overlay.setAlpha(1f);
                animating = false;
                overlayVisible = show;
            }
        });
        overlay.startAnimation(fade);
    }

    /**
     * Called on the UI thread, it restarts itself on a new thread through detectFaceAsync. Off the
     * UI thread it first rejects dark photos, then runs face detection.
     */
    private void detectFace() {
        if (AppUtils.isMainThread()) {
            new Thread(this::detectFaceAsync).start();
            return;
        }
        // Samples every fourth pixel; a photo darker than brightnessThreshold never reaches the
        // detector.
        if (averageBrightness(capturedBitmap, 4) < brightnessThreshold) {
            runOnUiThread(this::showTooDark);
            return;
        }
        // Rotation 0 is passed because camera photos are already turned upright in
        // decodeCapturedImage before they reach this point.
        InputImage image = InputImage.fromBitmap(capturedBitmap, 0);
        // A detector failure is shown as the no-face dialog (code 3), which sends the user back to
        // the photo source.
        faceDetector.process(image)
                .addOnSuccessListener(this::handleFaces)
                .addOnFailureListener(this::onFaceError)
                .addOnCompleteListener(CProCameraPhoto::ignoreError);
    }

    /**
     * A round preview is used for profile photos and for selfie validation, a rectangle otherwise.
     * Gallery mode labels the button Reselect, camera mode Retake, and the matching placeholder
     * drawable is set.
     */
    private void updateReviewUi(FaceStep step) {
        PreviewShape shape = (profilePhotoSelection || selfieValidation ? PreviewShape.ROUND : PreviewShape.RECTANGLE);
        ButtonLabel label = (mode == CaptureMode.GALLERY_MODE ? ButtonLabel.RESELECT : ButtonLabel.RETAKE);

        CardView actionCard = findViewById(R.id.retakeCard);
        CardView previewCard = findViewById(R.id.usePhotoCard);
        CardView hintCard = findViewById(R.id.selfieCard);
        TextView messageView = findViewById(R.id.reviewMessage);
        RelativeLayout roundFrame = findViewById(R.id.roundPhotoFrame);
        Button actionButton = findViewById(R.id.retakeButton);

        // At the selfie step the use and retake cards are hidden, so the only way forward is the
        // selfie card, which shows the camera.
        if (step == FaceStep.SELFIE_NEEDED) {
            actionCard.setVisibility(View.GONE);
            previewCard.setVisibility(View.GONE);
            hintCard.setVisibility(View.VISIBLE);
            messageView.setText("Take a selfie to verify your profile photo. Your selfie will not be shown publicly.");
            roundPhotoView.setImageBitmap(null);
            roundPhotoView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.selfiePlaceholder, null));
        } else {
            actionCard.setVisibility(View.VISIBLE);
            previewCard.setVisibility(View.VISIBLE);
            hintCard.setVisibility(View.GONE);
            actionButton.setText(label == ButtonLabel.RETAKE ? "Retake" : "Reselect");
            messageView.setText("Would you like to use this image, or would you prefer to choose another one?");
            if (label == ButtonLabel.RETAKE) {
                roundPhotoView.setImageBitmap(null);
                rectPhotoView.setImageBitmap(null);
                roundPhotoView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cameraPlaceholder, null));
                rectPhotoView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cameraPlaceholder, null));
            } else {
                roundPhotoView.setImageBitmap(null);
                rectPhotoView.setImageBitmap(null);
                roundPhotoView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.galleryPlaceholder, null));
                rectPhotoView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.galleryPlaceholder, null));
            }
        }

        if (shape == PreviewShape.ROUND) {
            roundPhotoView.setVisibility(View.VISIBLE);
            roundFrame.setVisibility(View.VISIBLE);
            rectPhotoView.setVisibility(View.GONE);
        } else {
            roundPhotoView.setVisibility(View.GONE);
            roundFrame.setVisibility(View.GONE);
            rectPhotoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null rectangle clears the outline; otherwise an ellipse is stroked inside the given box.
     */
    private void drawOval(Rect faceRect) {
        Bitmap bitmap = null;
        if (faceRect != null) {
            // The bitmap is screen-sized, so face boxes already scaled to screen pixels by
            // checkFaceBounds can be drawn without further mapping.
            bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float oL = faceRect.left;
            float oT = faceRect.top;
            float oR = faceRect.right;
            float oB = faceRect.bottom;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#aaaaaa"));
            // A 0 to 360 degree arc without the centre gives the full ellipse inscribed in the
            // box.
            canvas.drawArc(oL, oT, oR, oB, 0, 360, false, paint);
        }
        ((ImageView) findViewById(R.id.faceOutline)).setImageBitmap(bitmap);
    }

    /**
     * With checkNSFW set, the upload task is started from the UI thread; otherwise the photo goes
     * straight to saving. Either way the work starts off the UI thread.
     */
    private void checkNsfw() {
        if (AppUtils.isMainThread()) {
            new Thread(this::checkNsfwAsync).start();
            return;
        }
        if (nsfwCheck) {
            runOnUiThread(this::runNsfwCheck);
            return;
        }
        prepareSave();
    }

    private void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Thread wrapper: on the UI thread it restarts through saveAsync; otherwise it calls
     * saveToFile directly.
     */
    private void prepareSave() {
        if (AppUtils.isMainThread()) {
            new Thread(this::saveAsync).start();
            return;
        }
        saveToFile();
    }

    /**
     * Gets the camera provider asynchronously and binds the use cases on the main executor once
     * the provider is ready.
     */
    private void startCamera() {
        if (cameraBound) {
            return;
        }
        // The flag is set before the provider is ready, so a call in the meantime does nothing;
        // bindCamera clears it if binding fails.
        cameraBound = true;
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        providerFuture.addListener(
                () -> bindCamera(providerFuture),
                ContextCompat.getMainExecutor(this));
    }

    /**
     * Runs on the analyzer executor for each preview frame. The image size is given in upright
     * orientation so that checkFaceBounds can compare it with the screen.
     */
    private void detectFacesOnImage(ImageProxy imageProxy) {
        Image mediaImage = imageProxy.getImage();
        if (mediaImage != null) {
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            InputImage image = InputImage.fromMediaImage(mediaImage, rotationDegrees);
            int w, h;
            // For rotations near 90 or 270 degrees the frame is sideways, so width and height are
            // swapped. For example, a 640x480 frame at 270 becomes 480x640.
            if ((rotationDegrees > 45 && rotationDegrees < 135) || (rotationDegrees > 225 && rotationDegrees < 315)) {
                w = image.getHeight();
                h = image.getWidth();
            } else {
                w = image.getWidth();
                h = image.getHeight();
            }
            Size imageSize = new Size(w, h);
            // Closing in the complete listener releases the frame after success and after failure
            // alike; ImageAnalysis delivers the next frame only after the current one is closed.
            faceDetector.process(image)
                    .addOnSuccessListener(faces -> onFacesDetected(imageSize, rotationDegrees, faces))
                    .addOnFailureListener(this::onProcessError)
                    .addOnCompleteListener(error -> closeImage(imageProxy, mediaImage, error));
        } else {
            // Frames without an image are closed at once, so analysis keeps running.
            imageProxy.close();
        }
    }

    /**
     * A tap before the camera is bound only starts the binding; the user has to tap again once
     * imageCapture exists.
     */
    private void takePhoto() {
        if (imageCapture == null) {
            startCamera();
            return;
        }
        hideOverlayForCapture();
        takePicture();
    }

    /**
     * The dialog tag is "alert:" plus the request code, which onResult parses back. Any failure to
     * show the dialog is swallowed, and the flow then stays where it is.
     */
    private void showDialog(int requestCode, String title, String messageText, boolean okOnly, boolean cancel) {
        try {
            AlertDialogFragment.newMessageAlert(title, messageText, okOnly, cancel).show(getSupportFragmentManager().beginTransaction(), "alert:" + requestCode);
        } catch (Exception ignored) {
        }
    }

    /**
     * The capture callback runs on the single-thread executor and hands the image to the UI
     * thread, where decodeCapturedImage moves the decoding to a new thread.
     */
    private void takePicture() {
        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
            private void processCapturedImage(ImageProxy imageProxy) {
                decodeCapturedImage(imageProxy);
            }

            @Override
            public void onCaptureSuccess(ImageProxy imageProxy) {
                super.onCaptureSuccess(imageProxy);
                runOnUiThread(() -> processCapturedImage(imageProxy));
            }

            @Override
            public void onError(ImageCaptureException e) {
                super.onError(e);
                // A failed capture only restores the preview, without a dialog.
                runOnUiThread(() -> resetToPreview());
            }
        });
    }

    /**
     * Writes capturedBitmap to a new file path from AppUtils, then publishes the bitmap and path
     * as the main photo or as the selfie. An empty path shows the save error (code 3).
     */
    private void saveToFile() {
        if (AppUtils.isMainThread()) {
            new Thread(this::saveOnBackground).start();
            return;
        }
        // Cleared first, so a path from an earlier image is never published.
        photoPath = "";
        if (capturedBitmap != null)
            if (!"".equals(photoPath = AppUtils.createPhotoFilePath(this))) {
                AppUtils.saveBitmap(photoPath, capturedBitmap);
            }
        if ("".equals(photoPath)) {
            runOnUiThread(this::showSaveError);
            return;
        }
        // The first save of a selfie flow sees selfieTaken still false and fills the photo fields;
        // updatePreview then sets selfieTaken, so the next save fills the selfie fields.
        if (!selfieTaken) {
            AppUtils.photoBitmap = capturedBitmap;
            AppUtils.photoPath = photoPath;
        } else {
            AppUtils.selfieBitmap = capturedBitmap;
            AppUtils.selfiePath = photoPath;
        }
        // updatePreview moves itself to the UI thread.
        updatePreview();
    }

    private void showCameraLayout() {
        cameraLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Analyzer entry point, called on the executor thread for each frame.
     */
    private void onFrame(ImageProxy imageProxy) {
        detectFacesOnImage(imageProxy);
    }

    private void confirm() {
        finishWithResult(true);
    }

    private void detectFaceAsync() {
        detectFace();
    }

    private void showTooDark() {
        showDialog(3, "", "This photo is too dark. Please use another one.", true, false);
    }

    private void showNoFace() {
        showDialog(3, "", "No faces detected on this photo. Please try a different photo.", true, false);
    }

    private void showMultipleFaces() {
        showDialog(3, "", "Multiple faces appear on this photo, but there should be only one. Please try a different photo.", true, false);
    }

    /**
     * Exactly one face lets the photo go on to the content check. No faces or several faces show a
     * code 3 dialog, which sends the user back to the photo source or, during the selfie step, to
     * the preview.
     */
    private void handleFaces(List<Face> faces) {
        int faceCount = faces.size();
        if (faceCount == 1) {
            checkNsfw();
            return;
        }
        if (faceCount == 0) {
            runOnUiThread(this::showNoFace);
        } else {
            runOnUiThread(this::showMultipleFaces);
        }
    }

    private void showNoFaceError() {
        showDialog(3, "", "No faces detected on this photo. Please try a different photo.", true, false);
    }

    private void onFaceError(Exception e) {
        runOnUiThread(this::showNoFaceError);
    }

    /**
     * Completion listener with no effect; success and failure are handled by the other two
     * listeners.
     */
    private static void ignoreError(Task error) {
    }

    private void checkNsfwAsync() {
        checkNsfw();
    }

    /**
     * Starts the upload task; onNsfwCheckResult then gets its result.
     */
    private void runNsfwCheck() {
        new NsfwCheckTask().execute(new Void[0]);
    }

    private void saveAsync() {
        prepareSave();
    }

    /**
     * If a frame fails to analyze, the outline is cleared and the panel is asked to hide, the same
     * as when no single face is found.
     */
    private void onProcessError(Exception e) {
        drawOval(null);
        animateOverlay(false);
    }

    /**
     * Both the proxy and its media image are closed once detection has finished.
     */
    private static void closeImage(ImageProxy imageProxy, Image mediaImage, Task error) {
        imageProxy.close();
        mediaImage.close();
    }

    /**
     * Only a single face is measured against the oval; anything else clears the outline and asks
     * to hide the panel.
     */
    private void onFacesDetected(Size imageSize, int rotationDegrees, List<Face> faces) {
        if (faces.size() == 1) {
            checkFaceBounds(faces.get(0), imageSize, rotationDegrees);
        } else {
            drawOval(null);
            animateOverlay(false);
        }
    }

    private void saveOnBackground() {
        saveToFile();
    }

    private void showSaveError() {
        showDialog(3, "", "Unable to save the captured photo to a file. Please check cPro's file access permissions in the device settings.", true, false);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Prepares the activity again each time fragments resume, as onCreate does once.
        AppUtils.prepareActivity(this);
    }

    /**
     * Handles only the chooser started in openGallery. A picked URI is decoded on a background
     * thread; a result without data shows a code 2 error, which cancels; backing out of the
     * chooser cancels at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8118) {
            if (resultCode == RESULT_OK) {
                showLoading();
                if (data != null && data.getData() != null) {
                    loadPickedImage(data.getData());
                } else {
                    showMessageAndReturn("Empty file selected...", true);
                }
            } else {
                cancel();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel finishes with RESULT_CANCELED; the take-photo button captures, or first binds the
        // camera.
        if (v.getId() == R.id.cancelButton) {
            cancel();
        } else if (v.getId() == R.id.takePhotoButton) {
            takePhoto();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The oval size depends on the screen size, so it is recomputed when the configuration
        // changes, but only when the oval is in use.
        if (selfieValidation) {
            layoutOval();
        }
    }

    /**
     * Reads the options from the extras, sets up the views and the face detector, and ends by
     * opening the gallery or the camera.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameraPhoto);

        // Clears the static results, so the caller never reads a photo or selfie left over from an
        // earlier run.
        AppUtils.photoBitmap = null;
        AppUtils.photoPath = null;
        AppUtils.selfieBitmap = null;
        AppUtils.selfiePath = null;

        Bundle args = getIntent().getExtras();
        if ((args != null)) {
            // camera_mode is tested first, so it wins when both flags are set; with neither set,
            // the default gallery mode stays.
            if (args.containsKey("camera_mode") && args.getBoolean("camera_mode", false)) {
                mode = CaptureMode.CAMERA_MODE;
            } else if (args.containsKey("gallery_mode") && args.getBoolean("gallery_mode", false)) {
                mode = CaptureMode.GALLERY_MODE;
            }
            selfieValidation = args.containsKey("selfie_validation_needed") && args.getBoolean("selfie_validation_needed", false);
            faceDetectionNeeded = args.containsKey("face_detection_needed") && args.getBoolean("face_detection_needed", false);
            profilePhotoSelection = args.containsKey("profile_photo_selection") && args.getBoolean("profile_photo_selection", false);
            // These extras are read with defaults and no containsKey test, so a missing key keeps
            // false or 1024.
            nsfwCheck = args.getBoolean("checkNSFW", false);
            maxPhotoWidth = args.getInt("MAX_PHOTO_W", 1024);
            maxPhotoHeight = args.getInt("MAX_PHOTO_H", 1024);
        }

        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;
        findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomBarHeight;
        findViewById(R.id.topBar).setBackgroundColor(0);
        findViewById(R.id.bottomBar).setBackgroundColor(0);

        // Places the take-photo panel 20 dp above the bottom bar.
        RelativeLayout.LayoutParams bottomHint = (RelativeLayout.LayoutParams) findViewById(R.id.takePhotoPanel).getLayoutParams();
        bottomHint.bottomMargin = (AppUtils.bottomBarHeight + AppUtils.dpToPx(20));
        findViewById(R.id.takePhotoPanel).setLayoutParams(bottomHint);

        imageLabeler = Slidr.attach(this, new SlidrConfig.Builder().distanceThreshold(0.40f).build());

        AppUtils.prepareActivity(this);

        cameraLayout = (RelativeLayout) findViewById(R.id.cameraLayout);

        // The selfie guide, the oval frame and the face outline are only used in selfie
        // validation.
        findViewById(R.id.selfieGuide).setVisibility((selfieValidation ? View.VISIBLE : View.GONE));
        findViewById(R.id.ovalFrame).setVisibility(selfieValidation ? View.VISIBLE : View.GONE); // + Oval frame
        findViewById(R.id.faceOutline).setVisibility(selfieValidation ? View.VISIBLE : View.GONE);
        previewView = findViewById(R.id.cameraPreview);
        rectPhotoView = findViewById(R.id.rectPhoto);
        roundPhotoView = findViewById(R.id.roundPhoto);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // A single detector built with these options serves both live frames and finished photos.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(2).build();
        faceDetector = FaceDetection.getClient(options);

        findViewById(R.id.cancelButton).setOnClickListener(this);
        ((Button) findViewById(R.id.cancelButton)).setTypeface(AppUtils.typeface);
        findViewById(R.id.takePhotoButton).setOnClickListener(this);
        ((Button) findViewById(R.id.takePhotoButton)).setTypeface(AppUtils.typeface);

        ((TextView) findViewById(R.id.loadingText)).setTypeface(AppUtils.typeface);
        loadingLayout = findViewById(R.id.loadingLayout);

        // Sizes the oval before the layout listener is added; the listener then records the oval's
        // final bounds into ovalRect after each layout pass.
        layoutOval();

        findViewById(R.id.ovalFrame).addOnLayoutChangeListener((v, left, top, right, bottom,
                                                            oldLeft, oldTop, oldRight, oldBottom) -> updateOvalRect(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));


        hintText = findViewById(R.id.hintText);
        hintText.setText(alignHint);

        findViewById(R.id.retakeButton).setOnClickListener(this::onRetakeClick);
        findViewById(R.id.usePhotoButton).setOnClickListener(this::onConfirmClick);
        findViewById(R.id.selfieButton).setOnClickListener(this::onCameraClick);
        // Without selfie validation the panel fades in at once. With it, overlayVisible is already
        // false, so the call does nothing and the panel waits for an aligned face.
        animateOverlay(!selfieValidation);
        updateReviewUi(FaceStep.USE_RETAKE);
        hideLoading();
        // Opens the chooser or starts the camera as the last step, after every view reference used
        // along the way has been set.
        startPhotoSource();
    }

    @Override
    protected void onDestroy() {
        // Shuts down the frame and capture executor and releases the detector.
        super.onDestroy();
        ((ExecutorService) executor).shutdown();
        faceDetector.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only tags starting with "alert:" are handled. Code 2 cancels; code 3 retries the photo
     * source, or during the selfie step goes back to the preview; code 4 goes back to the preview;
     * code 1 and unknown codes do nothing.
     */
    @Override
    public void onResult(String id, boolean cancelled, CharSequence data) {
        if (!cancelled && id.startsWith("alert:")) {
            int requestCode = -1;
            try {
                // A tag without a number after the colon leaves requestCode at -1, so no action is
                // taken.
                requestCode = Integer.parseInt(id.split(":")[1]);
            } catch (Exception ignored) {
            }

            if (requestCode >= 0) {
                switch (requestCode) {
                    case 2:
                        cancel();
                        break;
                    case 3:
                        if (!selfieTaken) {
                            startPhotoSource(); // Call Gallery or Camera depending on the mode
                        } else {
                            resetToPreview();
                        }
                        break;
                    case 4:
                        resetToPreview();
                        break;
                    default:
                        break;
                }
            }
        } else if (cancelled && id.startsWith("alert:")) {
            try {
                Integer.parseInt(id.split(":")[1]);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Background task that sends the photo to the server for the content check and then continues
     * on onNsfwCheckResult.
     */
    private class NsfwCheckTask extends BackgroundTask {

        @Override
        public Object doInBackground(Object[] params) {
            return uploadForNsfw((Void[])params);
        }

        @Override
        public void onPostExecute(Object result) {
            onNsfwCheckResult((String)result);
        }

        @Override
        public void onPreExecute() {
        }

        /**
         * Returns the server's response text. A missing bitmap returns "nsfw:1", which is treated
         * as inappropriate; a failed encoding returns an empty string.
         */
        public String uploadForNsfw(Void... unused) {
            if (capturedBitmap == null) {
                return "nsfw:1";
            }

            // Scales the photo so both sides fit within 800 pixels. A 1024x768 photo gives ratios
            // 0.78 and 1.04; the smaller one, 0.78, yields 800x600.
            float ratio1 = 800f / (float) capturedBitmap.getWidth();
            float ratio2 = 800f / (float) capturedBitmap.getHeight();
            float ratio = (ratio1 < ratio2 ? ratio1 : ratio2);
            Bitmap scaledBitmap = null;
            // Photos that would shrink by less than 5% are sent at their own size.
            if (ratio < 0.95f) {
                scaledBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) (ratio * (float) capturedBitmap.getWidth()),
                        (int) (ratio * (float) capturedBitmap.getHeight()), false);
            } else {
                scaledBitmap = capturedBitmap;
            }

            String photoBase64 = "";
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                photoBase64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            } catch (Exception ignored) {
            }
            if (photoBase64.length() < 1) {
                return "";
            }

            // The request carries the session's user and session ids along with the photo as a
            // JPEG data URI.
            String url = "https://" + AppUtils.apiHost + "/a/check_nsfw.x";
            HashMap<String, String> data = new HashMap<>();
            data.put("u", AppUtils.session.userId);
            data.put("s", AppUtils.session.sessionId);

            data.put("image", "data:image/jpeg;base64," + photoBase64);
            return HttpClient.request("POST", url, data);
        }

        /**
         * A response starting with "nsfw:1" rejects the photo with a code 3 dialog; any other
         * response, including an empty one, lets the save go ahead.
         */
        public void onNsfwCheckResult(String result) {
            if (finished) {
                return;
            }
            if (result.startsWith("nsfw:1")) {
                onNsfwResult(true);
            } else {
                onNsfwResult(false);
            }
        }
    }


    private void cancel() {
        finishWithResult(false);
    }

    /**
     * Builds a preview, an analyzer and a still-capture use case and binds all three to this
     * activity's lifecycle, so CameraX opens and closes the camera with it.
     */
    void bindUseCases(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder()
                .build();

        // The lens is chosen by selfieValidation, so the selfie flow and the plain photo flow use
        // different cameras.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(!selfieValidation ? 1 : 0)
                .build();

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder()
                .setBackpressureStrategy(0);
        ImageAnalysis imageAnalysis = builder.build();
        // The analyzer is bound in every mode, but frames are only analyzed during selfie
        // validation.
        if (selfieValidation) {
            imageAnalysis.setAnalyzer(executor, this::onFrame);
        }

        // The target rotation follows the current display rotation, so the captured image reports
        // the rotation that decodeCapturedImage applies to turn it upright.
        imageCapture = new ImageCapture.Builder().setCaptureMode(0)
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);
    }

    // samplingStep - the bigger, the faster but less precise the calculation result
    public float averageBrightness(Bitmap bitmap, int samplingStep) {
        // Averages the red, green and blue values over every samplingStep-th pixel of the
        // flattened pixel array, then combines them with weights that sum to 1 into a value
        // between 0 and 1.
        int h = bitmap.getHeight(), w = bitmap.getWidth();
        int[] pixels = new int[h*w];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int redBucket = 0, greenBucket = 0, blueBucket = 0, count = 0;
        // Sampling steps through the flattened array, rows included, so a step of 4 reads a
        // quarter of all pixels.
        for (int i = 0; i < pixels.length; i = i + samplingStep) {
            int pixelColor = pixels[i];
            redBucket += Color.red(pixelColor);
            greenBucket += Color.green(pixelColor);
            blueBucket += Color.blue(pixelColor);
            count++;
        }

        final double rw = 0.2126, gw = 0.7152, bw = 0.0722;
        // A uniform grey of 128 gives 128/255, about 0.50; with the 0.15 threshold, grey values of
        // about 38 or less count as too dark.
        return (float) ((redBucket * rw + greenBucket * gw + blueBucket * bw) / (count * 255.0f));
    }

    /**
     * Records the oval frame's bounds after each layout so checkFaceBounds compares faces against
     * where the oval actually is.
     */
    private void updateOvalRect(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ovalRect.left = left;
        ovalRect.top = top;
        ovalRect.right = right;
        ovalRect.bottom = bottom;
    }

    /**
     * Retake or Reselect: goes back to the camera or the gallery.
     */
    private void onRetakeClick(View view) {
        restartCapture();
    }

    /**
     * Use photo: finishes with RESULT_OK.
     */
    private void onConfirmClick(View view) {
        confirm();
    }

    /**
     * Selfie card: shows the camera view; the camera was already started by updatePreview.
     */
    private void onCameraClick(View view) {
        showCameraLayout();
    }

    private void refreshPreview() {
        updatePreview();
    }

    /**
     * Code 4 sends the user back to the preview to capture again.
     */
    private void showProcessError() {
        showDialog(4, "", "Unable to process captured photo. Please try again.", true, false);
    }

    private void processImage(ImageProxy imageProxy) {
        decodeCapturedImage(imageProxy);
    }

    private void showCaptureError() {
        showDialog(4, "", "Unable to process captured photo. Please try again.", true, false);
    }

    /**
     * Thread entry point: calls continueProcessing again, which now runs off the UI thread and
     * does the work.
     */
    private void continueProcessingAsync() {
        continueProcessing();
    }

    /**
     * Thread entry point for loadPickedImage; the background thread re-enters it and decodes.
     */
    private void loadUriAsync(Uri uri) {
        loadPickedImage(uri);
    }

    /**
     * Code 3, so after OK the gallery or camera opens again.
     */
    private void showUnreadableError() {
        showDialog(3, "", "The selected photo file is unreadable. Please try another one.", true, false);
    }

    /**
     * Binding failures clear cameraBound and imageCapture, so a later startCamera call retries.
     */
    private void bindCamera(ListenableFuture<ProcessCameraProvider> providerFuture) {
        try {
            // Runs on the main executor after the future completes, so get() returns at once or
            // throws the failure.
            bindUseCases(providerFuture.get());
        } catch (Exception ignored) {
            imageCapture = null;
            cameraBound = false;
        }
    }

    /**
     * Inappropriate photos get a code 3 dialog and go back to the photo source; others move on to
     * saving.
     */
    private void onNsfwResult(boolean inappropriate) {
        if (inappropriate) {
            showDialog(3, "", "Inappropriate content detected. Please use a different photo.", true, false);
        } else {
            prepareSave();
        }
    }

    private void startPhotoSource() {
        hideLoading();
        // During selfie validation the panel stays hidden unless an aligned face has already shown
        // it.
        findViewById(R.id.takePhotoPanel).setVisibility(!selfieValidation || overlayVisible ? View.VISIBLE : View.GONE);
        captureInProgress = false;
        if (mode == CaptureMode.GALLERY_MODE) {
            openGallery();
        } else {
            cameraLayout.setVisibility(View.VISIBLE);
            startCamera();
        }
    }

    /**
     * Runs on the UI thread. The first call of a selfie flow switches to the selfie step and
     * returns; the second ends the selfie flow; the main photo is then shown in the preview.
     */
    private void updatePreview() {
        if (!AppUtils.isMainThread()) {
            runOnUiThread(this::refreshPreview);
            return;
        }
        hideLoading();
        // After the main photo is saved, the selfie step starts; startCamera does nothing if the
        // camera is already bound.
        if (selfieValidation && !selfieTaken) {
            selfieTaken = true;
            captureInProgress = false;
            findViewById(R.id.takePhotoPanel).setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
            updateReviewUi(FaceStep.SELFIE_NEEDED);
            startCamera();
            return;
        }
        // The selfie has been saved, so both flags are cleared, and the next capture would be
        // saved as the main photo again.
        if(selfieTaken){
            selfieTaken = false;
            selfieValidation = false;
            cameraLayout.setVisibility(View.GONE);
            updateReviewUi(FaceStep.USE_RETAKE);
        }
        if (mode == CaptureMode.CAMERA_MODE) {
            cameraLayout.setVisibility(View.GONE);
        }
        // The preview always shows AppUtils.photoBitmap, the main photo, never the selfie.
        if(profilePhotoSelection){
            rectPhotoView.setVisibility(View.GONE);
            roundPhotoView.setVisibility(View.VISIBLE);
            roundPhotoView.setImageDrawable(null);
            roundPhotoView.setImageBitmap(AppUtils.photoBitmap);
        } else {
            roundPhotoView.setVisibility(View.GONE);
            rectPhotoView.setVisibility(View.VISIBLE);
            rectPhotoView.setImageDrawable(null);
            rectPhotoView.setImageBitmap(AppUtils.photoBitmap);
        }
    }

    /**
     * Called on the UI thread, it restarts itself on a new thread. The encoded bytes are read from
     * the first plane, decoded within the size limits, turned upright, and the proxy is closed
     * before processing continues.
     */
    private void decodeCapturedImage(ImageProxy imageProxy) {
        if (imageProxy == null) {
            runOnUiThread(this::showProcessError);
            return;
        }
        if (AppUtils.isMainThread()) {
            new Thread(() -> processImage(imageProxy)).start();
            return;
        }
        // The rotation is read before the proxy is closed.
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        capturedBitmap = null;
        try {
            ByteBuffer buffer = imageProxy.getPlanes()[0].getBuffer();
            // Rewinding makes sure every byte is read from the start of the buffer.
            buffer.rewind();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // The decode helper gets a copy of the bytes and the configured size limits.
            Bitmap decodedBitmap = AppUtils.decodeBitmapBytes(bytes.clone(), maxPhotoWidth, maxPhotoHeight);
            capturedBitmap = AppUtils.rotateBitmap(decodedBitmap, rotation);
        } catch (Exception ignored) {
        }
        // Closed on every path once the bytes are read, so the capture pipeline can go on.
        imageProxy.close();
        if (capturedBitmap != null) {
            continueProcessing();
        } else {
            // A failed decode shows code 4, which goes back to the preview rather than reopening
            // the source.
            runOnUiThread(this::showCaptureError);
        }
    }

    /**
     * Shows the loading view and sets captureInProgress, so frames analyzed during the shot cannot
     * change the panel or draw the outline.
     */
    private void hideOverlayForCapture() {
        showLoading();
        findViewById(R.id.takePhotoPanel).setVisibility(View.GONE);
        captureInProgress = true;
    }

    /**
     * Maps the face box from image to screen coordinates, then tests it against the oval: its
     * centre must lie in the middle half of the oval on both axes, and the oval area divided by
     * the box area must be between 0.5 and 2.
     */
    private void checkFaceBounds(Face face, Size imageSize, int rotationDegrees) {
        faceCentered = false;

        final int imageWidth = imageSize.getWidth();
        final int imageHeight = imageSize.getHeight();
        Rect boundingBox = face.getBoundingBox();
        face.getHeadEulerAngleY();
        face.getHeadEulerAngleZ();
        // mirror the box horizontally
        {
            // Mirrors the box horizontally. With an image width of 480, a box from 100 to 200
            // becomes 280 to 380.
            int t = boundingBox.left;
            boundingBox.left = imageWidth - boundingBox.right;
            boundingBox.right = imageWidth - t;
        }

        // Scale factors from image to screen. A 480x640 image on a 1080x2340 screen gives 2.25 and
        // about 3.66; factors within 2% of 1 are skipped.
        float wr = (float)screenWidth*1f/(float)imageWidth*1f;
        float hr = (float)screenHeight*1f/(float)imageHeight*1f;
        if (wr < 0.98f || wr > 1.02f) {
            boundingBox.left = (int)(boundingBox.left*wr);
            boundingBox.right = (int)(boundingBox.right*wr);
        }
        if (hr < 0.98f || hr > 1.02f) {
            boundingBox.top = (int)(boundingBox.top*hr);
            boundingBox.bottom = (int)(boundingBox.bottom*hr);
        }

        int lx = ovalRect.left,
                hx = ovalRect.right,
                ly = ovalRect.top,
                hy = ovalRect.bottom;

        int bxl = boundingBox.left;
        int bxh = boundingBox.right;
        int boxCx = (int)((float)bxl*0.5f + (float)bxh*0.5f);

        int bXl = boundingBox.top;
        int bXh = boundingBox.bottom;
        int boxCy = (int)((float)bXl*0.5f + (float)bXh*0.5f);

        // For an oval from x=100 to x=500, the box centre must lie between 200 and 400; the same
        // quarter-inset rule applies vertically.
        boolean alignedFacePositionYes = (boxCx >= (int)((float)lx*0.75f + (float)hx*0.25f) &&
                boxCx <= (int)((float)lx*0.25f + (float)hx*0.75f) &&
                boxCy >= (int)((float)ly*0.75f + (float)hy*0.25f) &&
                boxCy <= (int)((float)ly*0.25f + (float)hy*0.75f));
        // This is an area ratio. A 400x600 oval (240000) and a 200x300 box (60000) give 4, which
        // is too far; a box the size of the oval gives 1.
        float widthHeightRatio = (1f*(float)(hx-lx)*(float)(hy-ly))/(1f*(float)(bxh-bxl)*(float)(bXh-bXl));
        boolean alignedFaceSizedCorrectly = (widthHeightRatio >= 0.5f && widthHeightRatio <= 2.0f);
        faceCentered = alignedFacePositionYes && alignedFaceSizedCorrectly;

        // Size hints are shown only when the position is right, and position hints only when the
        // size is right; in every other case the general alignment hint is shown.
        if (alignedFacePositionYes && !alignedFaceSizedCorrectly) {
            if (widthHeightRatio >= 2.0f) {
                hintText.setText("TOO FAR. Please move the camera closer to your face.");
            } else {
                hintText.setText("TOO CLOSE. Please move the camera away from your face.");
            }
        } else if (alignedFaceSizedCorrectly && !alignedFacePositionYes) {
            hintText.setText("OFF-CENTER. Please center your face with the dotted outline.");
        } else {
            hintText.setText(alignHint);
        }

        // The outline is hidden while a capture is in progress; the panel follows the overall
        // result, subject to the rules in animateOverlay.
        drawOval(captureInProgress ? null : boundingBox);
        animateOverlay(faceCentered);
    }

    /**
     * Shared step for gallery and camera images: the face check when requested, otherwise the
     * content check or saving directly.
     */
    private void continueProcessing() {
        if (AppUtils.isMainThread()) {
            new Thread(this::continueProcessingAsync).start();
            return;
        }
        if (faceDetectionNeeded) {
            detectFace();
        } else {
            checkNsfw();
        }
    }

    /**
     * Decodes the picked URI off the UI thread within the size limits; a stream that cannot be
     * opened or decoded shows a code 3 dialog, which reopens the gallery.
     */
    private void loadPickedImage(Uri uri) {
        if (AppUtils.isMainThread()) {
            new Thread(() -> loadUriAsync(uri)).start();
            return;
        }
        capturedBitmap = null;
        try {
            capturedBitmap = AppUtils.decodeBitmapStream(getContentResolver().openInputStream(uri), maxPhotoWidth, maxPhotoHeight);
        } catch (Exception ignored) {
        }
        if (capturedBitmap == null) {
            runOnUiThread(this::showUnreadableError);
            return;
        }
        continueProcessing();
    }
}
