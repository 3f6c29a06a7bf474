/*
 * Shows one image file full screen in a zoomable TouchImageView and lets the user close it or save
 * a copy. onCreate reads the path from the "imageFileName" extra, decodes a sampled bitmap, and
 * hides the progress layer once the image is set. A Slidr edge swipe also closes the activity. The
 * save button goes through onClick to savePhoto, which copies the file into the directory from
 * AppUtils.getPhotoDirectory under a random name and asks the media scanner to index it.
 */
package talmelia.pro.library.commons;

import talmelia.pro.library.R;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.DialogResultListener;

import talmelia.pro.library.TouchImageView;

import java.io.File;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

public class FullSizePhotoView extends FragmentActivity implements DialogResultListener, View.OnClickListener {
    private TouchImageView photoView;
    private String photoPath;
    SlidrInterface helper;

    /**
     * Copies the photo under a new random name rather than the source name; that new name is what
     * the success toast reports.
     */
    private void savePhoto(){
        File photoDir = AppUtils.getPhotoDirectory(FullSizePhotoView.this);
        // Gives a nine-digit number from 100000000 to 999999999. For example, Math.random() of 0.5
        // gives 0.5 * 900000000 = 450000000, plus 100000000, so the file becomes
        // photo.550000000.jpg.
        int rnd = 100000000 +  (int)(Math.random() * ((999999999 - 100000000) + 1));
        File photoToSave = new File(photoDir, "photo." + rnd + ".jpg");
        File origFile = new File(photoPath);
        // A failed copy removes any partial file, tells the user and stops. The existence check
        // below decides whether the scan and toast happen.
        try{
            AppUtils.copyFile(origFile, photoToSave);
        }
        catch (Exception e)
        {
            photoToSave.delete();
            Toast.makeText(FullSizePhotoView.this, "Photo could not be saved", Toast.LENGTH_LONG).show();
            return;
        }


        if (photoToSave.exists()) {
            // Scanning the new file lets gallery apps list it. The completion callback is empty,
            // so the toast appears without waiting for the scan.
            MediaScannerConnection.scanFile(FullSizePhotoView.this, new String[]{
                    photoToSave.toString()
            }, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });


            Toast.makeText(FullSizePhotoView.this,
                    "Photo saved to Gallery as:\n" + "photo." + rnd + ".jpg",
                    Toast.LENGTH_LONG)
                    .show();
        }

    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.setupWindow(this);

    }

    @Override
    public void onClick(View view)
    {
        // The back button and a tap on the image both close the viewer. The three checks are
        // independent, but each view has one id, so at most one branch runs per click.
        if (view.getId() == R.id.photoBackButton) {
            finish();
        }
        if (view.getId() == R.id.photoSaveButton) {
            savePhoto();
        }
        if (view.getId() == R.id.photoImage) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_size_photo_view);


        ((View)(findViewById(R.id.topInset))).getLayoutParams().height = (int)(AppUtils.statusBarHeight);
        (findViewById(R.id.topInset)).setBackgroundColor(Color.TRANSPARENT);
        // The top inset takes the status bar height and is made transparent before the window is
        // set up; setupWindow runs again on every onResumeFragments.
        AppUtils.setupWindow(this);

        // Swiping from the edge past the 0.4 distance threshold ends the activity through
        // AppUtils.closeActivity rather than a plain finish. The other slide callbacks do nothing.
        helper = Slidr.attach(this, new SlidrConfig.Builder()
                .distanceThreshold(0.4f).listener(new SlidrListener(){
                    @Override
                    public void onSlideChange(float scrollOffset) {

                    }

                    @Override
                    public void onSlideStateChanged(int edgeFlag){

                    }

                    @Override
                    public boolean onSlideClosed(){
                        AppUtils.closeActivity(FullSizePhotoView.this);
                        return false;
                    }

                    @Override
                    public void onSlideOpened(){

                    }
                }).build());


        int btnBack = R.id.photoBackButton;
        findViewById(btnBack).setOnClickListener(this);
        int btnSave = R.id.photoSaveButton;
        findViewById(btnSave).setOnClickListener(this);
        ((Button)(findViewById(btnBack))).setTypeface(AppUtils.mainTypeface);
        ((Button)(findViewById(btnSave))).setTypeface(AppUtils.mainTypeface);

        photoView = (TouchImageView)(findViewById(R.id.photoImage));
        photoView.setOnClickListener(this);


        // If there are no extras, or the extra's value is null, photoPath stays null and the
        // activity finishes before the view is touched.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            if (extras.getString("imageFileName")!=null) {
                photoPath = extras.getString("imageFileName");
            }
        }

        if (photoPath == null){
            finish();
            return;
        }

        if (photoPath.length() == 0){
            finish();
        }


        Bitmap bitmap = null;
        // Requests a bitmap sampled against a 4096 by 4096 target, and caps zoom at 4x below.
        bitmap = AppUtils.decodeSampledBitmap(photoPath, 4096, 4096);

        // If decoding returns null the method stops here: the image is never set or made visible,
        // and the progress layer stays shown.
        if (bitmap == null) return;
        photoView.setImageBitmap(bitmap);
        photoView.setMaxZoom(4f);
        photoView.setVisibility(View.VISIBLE);


        int pb = R.id.photoProgress;
        // The progress layer is looked up as a RelativeLayout and hidden only when the layout
        // contains it.
        View progressBar = (RelativeLayout)(findViewById(pb));
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResult(String tag, boolean positive, CharSequence result)
    {
        if ((!positive) && (tag.startsWith("alert:")))
        {
            try{
                Integer.parseInt(tag.split(":")[1]);
            }
            catch (Exception e){}
        }
    }
}
