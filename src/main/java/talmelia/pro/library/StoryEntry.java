package talmelia.pro.library;

import app.net.HttpClient;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.DialogResultListener;
import app.core.FilePathResolver;
import app.core.KeyboardHeightAdjuster;


import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Screen for writing and posting a new story
public class StoryEntry extends FragmentActivity implements View.OnClickListener, DialogResultListener {

    // Id of the story being posted, header text and back button
    String storyId = "";
    TextView headerText;
    Button postButton;

    SlidrInterface tooltip;

    // Server picked in pickServerHost()
    String imageServer = "";

    ScrollView scrollView = null;
    CardView cardView = null;

    // Root layout of the screen, used to detect the keyboard
    RelativeLayout rootLayout = null;

    // Edittext box for story text
    EditText storyInput = null;

    // Whether keyboard is shown, whether the screen is paused, and whether the keyboard should be shown again on focus
    private boolean keyboardShown = false;
    private boolean paused = false;
    private boolean refocusPending = false;

    // Local path of the picked image (empty when none)
    private String imagePath = "";

    // Preview of the picked image
    ImageView imagePreview = null;

    // Minimum number of words in a story
    private int minWords = 3;

    // Maximum number of characters in a story
    private int maxChars = 2000;


    // Whether the screen has been destroyed, whether the photo has been uploaded, and whether the picked image has been processed
    volatile boolean destroyed = false,
        photoUploaded = false, imagePicked = false, imageReady = false;

    // Number of retries at posting a story after a session error
    int retryCount = 0;

    // Story text to be posted
    String storyText = "";

    int panelMargin = (int) (((AppUtils.screenWidth > AppUtils.screenHeight) ?
            AppUtils.screenWidth : AppUtils.screenHeight) * 0.2f);
    int maxImageSize = 900;

    // Gifs are only kept as gifs below this number of bytes
    int maxGifBytes = 10000000;

    // Error messages
    String blockedMessage = "account has been blocked";
    String expiredMessage = "Session expired";
    float displayDensity;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.applyInsets(this);

        // Set image preview height
        cardView.post(() -> {
            int imageHeight = cardView.getMeasuredHeight() - AppUtils.dp(15) - AppUtils.dp(60);
            if (imageHeight <= 0) return;
            ViewGroup.LayoutParams imagePreviewParams = imagePreview.getLayoutParams();
            imagePreviewParams.height = imageHeight;
            imagePreview.setLayoutParams(imagePreviewParams);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED)
            return;
        if (requestCode == 999 && resultCode == RESULT_OK) {
            ClipData clipData;
            // Picked image comes either as clip data or as data
            if (data.getData() == null) {
                clipData = data.getClipData();
                int count = clipData.getItemCount();
                // Load the selected image
                if (count > 0)
                    try {
                        loadSelectedImage(clipData.getItemAt(0).getUri());
                    } catch (Exception e) {
                    }
            } else {
                try {
                    loadSelectedImage(data.getData());
                } catch (Exception e) {
                }
            }
        }
    }

    // Handle button clicks
    @Override
    public void onClick(View v) {
        // Back
        if (v.getId() == R.id.back_button) closeStory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.layout_story);
        displayDensity = getResources().getDisplayMetrics().density;

        KeyboardHeightAdjuster.attach(this);

        // Set up header
        findViewById(R.id.header).getLayoutParams().height = AppUtils.headerHeight;
        findViewById(R.id.header).setBackgroundColor(0);

        // Attach slide-to-close behaviour
        tooltip = Slidr.attach(this, new SlidrConfig.Builder()
            .position(SlidrPosition.TOP)
            .edge(true)
            .distanceThreshold(((float) AppUtils.statusBarPx + 48) / AppUtils.density)
            .scrimColor(Color.parseColor("#bb000000"))
            .scrimStartAlpha(0.4f)
            .listener(new SlidrListener() {
                @Override
                public void onSlideChange(float percent) {

                }

                @Override
                public void onSlideStateChanged(int state) {

                }

                @Override
                public void onSlideOpened() {

                }

                @Override
                public boolean onSlideClosed() {
                    AppUtils.dismissActivity(StoryEntry.this);
                    return false;
                }
            })
            .build());

        // Select a random image server
        imageServer = pickServerHost();

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        headerText = (TextView) findViewById(R.id.title_text);
        postButton = (Button) findViewById(R.id.back_button);
        postButton.setOnClickListener(this);
        postButton.setTypeface(AppUtils.materialIcons);

        // Buttons
        ((Button) findViewById(R.id.add_photo_button)).setTypeface(AppUtils.materialIcons);
        ((Button) findViewById(R.id.add_photo_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
        ((Button) findViewById(R.id.post_button)).setTypeface(AppUtils.materialIcons);
        ((Button) findViewById(R.id.post_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStory();
            }
        });

        // Image preview and remove button
        imagePreview = (ImageView) findViewById(R.id.image_preview);
        findViewById(R.id.remove_image).setOnClickListener((v) -> confirmRemoveImage(v));

        // Busy layer on top of everything
        loadingOverlay = (RelativeLayout) findViewById(R.id.loading_overlay);
        loadingOverlay.setVisibility(View.VISIBLE);
        statusText = (TextView) findViewById(R.id.loading_text);
        loadingOverlay.setVisibility(View.INVISIBLE);

        cardView = (CardView) findViewById(R.id.story_card);
        scrollView = (ScrollView) findViewById(R.id.story_scroll);

        // Edit box for the story text
        storyInput = (EditText) findViewById(R.id.story_input);
        storyInput.requestFocus();

        // Show keyboard
        showSoftKeyboard(storyInput);

        // Hide the hint once text is entered
        storyInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                findViewById(R.id.story_hint).setVisibility(length > 0 ? View.GONE : View.VISIBLE);
            }
        });

        (rootLayout.getViewTreeObserver()).addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Test if keyboard is open (an indication is the gap between root layout and root view is more than 100)
                if (isKeyboardOpen()) keyboardShown = true;
                else if (keyboardShown) {
                    boolean sizeChanged = paused;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    // Remember to show the keyboard again when the window regains focus
    @Override
    protected void onPause() {
        paused = true;
        keyboardShown = false;
        refocusPending = true;
        storyInput.clearFocus();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                if (grantResult == PackageManager.PERMISSION_GRANTED) openImagePicker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && refocusPending) {
            refocusPending = false;
            storyInput.clearFocus();
            showSoftKeyboard(storyInput);
        }
    }

    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Keyboard is considered open when the root view is much taller than the layout
    private boolean isKeyboardOpen() {
        return (((rootLayout).getRootView().getHeight() - (rootLayout).getHeight()) > AppUtils.dp(100));
    }

    @Override
    public void onResult(String tag, boolean isNegativeButton, CharSequence backFeedback) {
        int alertId = -1;
        if (!isNegativeButton && tag.startsWith("alert:")) {
            // OK
            try {
                alertId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {
            }
            if (alertId >= 0)
                switch (alertId) {
                    case 2:
                        closeStory();
                        break;
                    case 1:
                        clearImagePreview();
                        break;
                    case 6:
                        submitStory();
                        break;
                }
        }
        // Cancel
        else if (isNegativeButton && tag.startsWith("alert:")) {
            try {
                alertId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) { }
            if (alertId >= 0)
                switch (alertId) {
                    case 6:
                        openImagePicker();
                }
        }
    }

    private void closeStory() {
        AppUtils.dismissActivity(this);
        finish();
    }

    // Show an alert whose tag carries the alert id
    private void showAlert(int alertId, String title, String message, boolean cancelable, boolean okCancel) {
        try {
            AlertDialogFragment.newMessageAlert(title, message, cancelable, okCancel)
                .show(this.getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
        } catch (Exception e) { }
    }

    // Pick a random image server from the configured list
    private String pickServerHost() {
        String serverList = AppUtils.serverHosts;
        String[] pool = serverList.split(":");
        Random random = new Random();
        return pool[random.nextInt(pool.length)];
    }

    // Ask the server whether the generated story id is unique
    private boolean isStoryIdUnique(String storyId) {
        HashMap params = new HashMap();
        params.put("story_id", storyId);
        String response = HttpClient.request("POST", "https://" + AppUtils.serverHost + "/st/uq.x", params);
        return !response.startsWith("unique:0");
    }

    // Show confirmation of deleting a photo after clicking on the delete (x) button
    private void confirmRemoveImage(View v) {
        if (!"".equals(imagePath)) {
            showAlert(1, "", "Remove this story image?", true, true);
        }
    }

    // Handle selected image on background thread
    private void processPickedImage(boolean isGif, String realPath, Uri uri) {
        if (isGif) copyGifImage(realPath);
        else compressAndSaveImage(uri);
    }

    // Create 24 random hex characters for a story id
    private String generateStoryId() {
        Random rand = new Random();
        String storyId = "";
        for (int i = 0; i < 24; i++)
            storyId += Integer.toHexString(rand.nextInt(16));
        return storyId.toLowerCase();
    }

    // Copy the gif file to a local gif path
    private void copyGifImage(String realPath) {
        String gifFile = AppUtils.tempImagePath(this).replace(".jpg", ".gif");
        try {
            AppUtils.copyFile(new File(realPath), new File(gifFile));
        } catch (Exception e) {
        }
        this.imagePath = new File(gifFile).length() != 0
            ? gifFile
            : "";
        imageReady = true;
    }

    // Resize and compress image and save to local jpg path
    private void compressAndSaveImage(Uri uri) {
        // Load the bitmap, falling back to ImageDecoder on newer SDKs
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
        }
        if (bitmap == null) {
            String realPath = FilePathResolver.getPath(this, uri);
            if (!realPath.isEmpty()) {
                File imageFile = new File(realPath);
                if (Build.VERSION.SDK_INT >= 28) {
                    ImageDecoder.Source source = ImageDecoder.createSource(imageFile);
                    try {
                        bitmap = ImageDecoder.decodeBitmap(source);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // If null bitmap, photo not loaded
        if (bitmap == null) {
            this.imagePath = "";
            imageReady = true;
            return;
        }

        String localFile = AppUtils.tempImagePath(this);
        try {
            // Write the bitmap as JPEG to the temp file
            FileOutputStream fileOutputStream = new FileOutputStream(new File(localFile));
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
            } catch (Exception e) { }
            finally {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (Exception e) {
        }

        // Resize the saved image file
        AppUtils.resizeImageFile(localFile, 0, maxImageSize);
        this.imagePath = new File(localFile).length() != 0
            ? localFile
            : "";
        imageReady = true;
    }

    // Load the picked image and show its preview
    private void loadSelectedImage(Uri uri) {

        imageReady = false;
        imagePicked = false;

        // Get type
        String contentType = this.getContentResolver().getType(uri);
        String realPath = FilePathResolver.getPath(this, uri);
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        long fileSize = returnCursor.getLong(sizeIndex);
        String fileName = returnCursor.getString(nameIndex);
        returnCursor.close();
        boolean isGif = contentType.contains("/gif") && fileSize < maxGifBytes;

        // Process the image on a background thread
        imagePicked = true;
        new Thread(() -> processPickedImage(isGif, realPath, uri)).start();

        // Clear and show the preview
        imagePreview.setImageBitmap(null);
        imagePreview.setVisibility(View.VISIBLE);
        // Load a preview of the picked image; hide the progress view once it is ready
        ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(uri).fitCenter()).override(maxImageSize, maxImageSize))
            .listener(new RequestListener() {
                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    RelativeLayout imagePreviewProgress = findViewById(R.id.image_progress);
                    if (imagePreviewProgress != null)
                        imagePreviewProgress.setVisibility(View.INVISIBLE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    imagePreview.setVisibility(View.GONE);
                    return false;
                }
            }).into(imagePreview);
    }

    // Remove the picked image and fade out the preview
    private void clearImagePreview() {
        findViewById(R.id.image_progress).setVisibility(View.VISIBLE);
        imagePath = "";
        imagePicked = false;
        imagePreview.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Clear the image
                imagePreview.setImageBitmap(null);
                imagePreview.setAlpha(1f);
            }
        });
    }

    // Check the story length and start posting it
    private void submitStory() {
        String text = storyInput.getText().toString();
        String[] words = text.replace("\n", " ").split(" ");
        int wordCount = 0;
        for (String word : words) {
            if (word.length() > 0) wordCount++;
        }
        if (wordCount < minWords) {
            showAlert(5, "", "Your story is too short. Please write at least " + minWords + " words", true, false);
            return;
        }
        if (imagePicked && !imageReady) {
            showAlert(5, "", "Your photo is still being prepared. Please try again in a moment.", true, false);
            return;
        }
        storyText = text.length() > maxChars ? text.substring(0, maxChars - 4) + "..." : text;
        new PostStoryTask().execute(new String[0]);
    }

    // Open the system picker for a single image
    public void openImagePicker() {
        if (Build.VERSION.SDK_INT < 29) if (!AppUtils.checkPermission(this, 7)) return;
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            photoPickerIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select a Photo"), 999);
        } catch (Exception e) { }
    }

    // Post story (background thread)
    private class PostStoryTask extends BackgroundTask {

        @Override
        public Object doInBackground(Object[] params) {
            return postStory((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onStoryPosted((String) result);
        }

        @Override
        public void onPreExecute() {
            findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
        }

        // Local record of the posted story, broadcast after a successful post
        private String storyPayload = "";
        public String postStory(String... args) {
            HashMap params = new HashMap();

            // Create a story id and make sure that it is unique
            while (true) {
                storyId = generateStoryId();
                if (isStoryIdUnique(storyId)) break;
            }

            // Upload the photo file to the image server
            photoUploaded = false;
            if (!"".equals(imagePath))
                uploadPhoto(imagePath);

            boolean inDating = AppUtils.getFlavor().equals("ppp");

            // Photo id is "1:" plus the image server when a photo was uploaded
            String hasImage = "";
            if (photoUploaded) hasImage = "1:" + imageServer;

            // Local story record
            ArrayList storyRecord = new ArrayList();
            storyRecord.add("story_text=::=" + AppUtils.encodeField(storyText));
            storyRecord.add("user_id=::=" + AppUtils.session.userId);
            storyRecord.add("story_id=::=" + storyId);
            storyRecord.add("photo_id=::=" + hasImage);
            storyRecord.add("timestamp=::=" + AppUtils.timestamp());
            storyRecord.add("in_dating=::=" + (inDating ? "1" : "0"));
            storyRecord.add("full_name=::=" + AppUtils.encodeField("Myself"));
            storyRecord.add("n_likes=::=" + "0");
            storyRecord.add("n_views=::=" + "0");
            storyRecord.add("n_followers=::=" + "0");
            storyRecord.add("n_comments=::=" + "0");
            storyRecord.add("combined_comments=::=" + "");
            storyRecord.add("comments_allowed=::=" + "1");
            storyRecord.add("public=::=" + "1");
            storyPayload = TextUtils.join(AppUtils.FIELD_SEPARATOR, storyRecord);

            // Glue all story parms together with a separator
            ArrayList rawParms = new ArrayList();
            rawParms.add("session_id=" + AppUtils.session.sessionId);
            rawParms.add("user_id=" + AppUtils.session.userId);
            rawParms.add("story_id=" + storyId);
            rawParms.add("story_text=" + AppUtils.encodeField(storyText));
            rawParms.add("img_server=" + imageServer);
            rawParms.add("has_image=" + (photoUploaded ? 1 : 0));
            rawParms.add("in_dating=" + (inDating ? 1 : 0));
            rawParms.add("app_code=cpro_freestuff");
            String rawString = TextUtils.join("~=#:~", rawParms);

            // Encrypt the parameters with AES before sending
            String encryptedKey = AppUtils.encodeKey(AppUtils.randomString(1), false).substring(0, 16);
            String rawString_e = "";

            String response = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKey key = new SecretKeySpec((encryptedKey.getBytes("UTF8")), "AES");
                IvParameterSpec ivSpec = new IvParameterSpec((AppUtils.encodeKey(AppUtils.keyFor(AppUtils.KeyAlias.BLUE), false)).getBytes("UTF8"));
                c.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                byte[] rawBytes = c.doFinal(rawString.getBytes("UTF8"));
                rawString_e = AppUtils.encodeField(Base64.encodeToString(rawBytes, Base64.DEFAULT));

                // Post the encrypted string
                params = new HashMap();
                params.put("e", rawString_e);
                response = HttpClient.request("POST", "https://" + AppUtils.serverHost + "/st/us.x", params);
            } catch (Exception e) {
            }

            // If post story failed for some reason, delete the story from image server
            if (response.startsWith("error:") || response.contains(blockedMessage) || response.contains(expiredMessage)) {
                params = new HashMap();
                params.put("story_id", storyId);
                HttpClient.request("POST", "https://" + imageServer + "/st/di.x", params);
            }
            return response;
        }

        public void onStoryPosted(String status) {
            if (destroyed)
                return;

            String message = status.startsWith("error:")
                ? status.replace("error:", "")
                : "Your story has been posted. You can check likes and comments by going to Account > My stories.";

            // If the session has expired, renew it and post once more; otherwise show an error
            if (status.contains(expiredMessage)) {
                if (retryCount == 0) {
                    retryCount++;
                    new SessionSetupTask().execute(new Void[0]);
                    return;
                } else showAlert(2, "", "Server is not responding. Please try again in about 10 minutes.", true, false);
            }

            // Blocked account
            else if (status.contains(blockedMessage)) showAlert(2, "", "This account has been blocked.", true, false);
            // Server error message
            else if (status.startsWith("error:")) showAlert(2, "", message, true, false);
            // Story posted
            else {
                findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);

                // Publish the new story record over a local broadcast
                Intent intent = new Intent("newStory");
                intent.putExtra("story_record", storyPayload);
                LocalBroadcastManager.getInstance(StoryEntry.this).sendBroadcast(intent);

                showAlert(2, "", message, true, false);
            }
        }

    }

    // Renew the session and post the story again (background thread)
    private class SessionSetupTask extends BackgroundTask {

        @Override
        public Object doInBackground(Object[] params) {
            return prepareSession((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            startPosting((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        public String prepareSession(Void... args) {
            AppUtils.setBusy(StoryEntry.this, true, false);
            AppUtils.openSession(StoryEntry.this, AppUtils.session.username, AppUtils.session.password
);
            return "";
        }

        public void startPosting(String response) {
            // Try posting again
            new PostStoryTask().execute(new String[0]);
        }

    }

    // Upload the image file to the image server
    private void uploadPhoto(String filename) {

        HashMap params = new HashMap();
        params.put("story_id", storyId);
        String uploadURL = "https://" + imageServer + "/st/si_fileupload.x";
        String response = HttpClient.requestWithFile("POST", uploadURL, params, null, "image::" + filename, null);

        if (response.startsWith("result:ok")) photoUploaded = true;

    }

    RelativeLayout loadingOverlay;
    TextView statusText;
}
