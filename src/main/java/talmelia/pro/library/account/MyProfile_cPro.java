/*
 * An Android screen for viewing and editing the user's email, full name, location and profile
 * photo, with a six-step level indicator. onCreate builds the indicator views and starts two
 * background tasks: one loads the profile into the fields and photo, retrying once after a session
 * refresh, and the other loads the level status. Choosing or removing a photo only changes local
 * state and sets photoPending; the save button or Back then uploads the pending gallery photo, the
 * selfie, then the text fields, and returns to the main screen on success. The screen reads and
 * writes shared static state in AppUtils and its session and persists it through SettingsStore;
 * the finished flag makes late task callbacks skip all UI work once the screen is leaving.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;
import app.net.HttpClient;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.DialogResultListener;
import app.core.HttpFetcher;
import app.core.KeyboardHeightAdjuster;
import app.core.SettingsStore;


import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.Penguin_Stats;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

public class MyProfile_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener {

    /**
     * Handle from Slidr.attach for the swipe-to-close gesture; onCreate assigns it and nothing
     * else here reads it.
     */
    SlidrInterface touchHelper;

    /**
     * Replaced in onCreate by 120 dp converted to pixels; LoadProfileTask uses it as the download
     * size of the round profile photo.
     */
    int photoSize = 120;
	/**
	 * Width and height bounds passed to AppUtils.loadScaledBitmap before a photo is JPEG-encoded
	 * for upload.
	 */
	int photoWidth = 450;
	int photoHeight = 450;

    Button saveButton;

    RelativeLayout profileLayout;
    ScrollView scrollView;

	/**
	 * Counts session refreshes made by onProfileLoaded; nothing resets it, so each screen instance
	 * refreshes at most once before forcing a new login.
	 */
	int sessionRetries = 0;

    /**
     * Set when the screen is leaving; every onPostExecute handler returns early when it is true.
     */
    boolean finished = false;

    /**
     * Mirrors whether a photo is shown; setPhotoState keeps it in step with the visible icons, and
     * uploadPhoto sends no image when it is false.
     */
    boolean hasPhoto = false;
    /**
     * True when the shown photo state differs from the server's, either a new pick or a removal,
     * so that SaveProfileTask uploads it; uploadPhoto clears it after a successful gallery upload.
     */
    boolean photoPending = false;
    /**
     * Path of the last picked photo, copied from AppUtils before that shared state is cleared.
     */
    String pendingPhotoPath = "";
    /**
     * Seconds value of the first save press; 0 means no save is running, and onProfileSaved resets
     * it to 0 after a failure so the next press saves again.
     */
    long lastSaveTime = 0;

    // ---- lifecycle ----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myProfile);

        // The spacers take the heights AppUtils holds for the top and bottom bars.
        KeyboardHeightAdjuster.attach(this);
        findViewById(R.id.topSpacer).getLayoutParams().height = AppUtils.topBarHeight;
        findViewById(R.id.bottomSpacer).getLayoutParams().height  = AppUtils.bottomBarHeight;
        findViewById(R.id.bottomSpacer).setBackgroundColor(Color.TRANSPARENT);
        // On swipe-close the keyboard is hidden before the screen goes away.
        touchHelper = Slidr.attach(this,
                new SlidrConfig.Builder().distanceThreshold(0.4f).listener(new SlidrListener() {
                    @Override public void onSlideChange(float n) {}
                    @Override public void onSlideStateChanged(int n) {}
                    @Override public void onSlideOpened() {}
                    @Override public boolean onSlideClosed() { AppUtils.hideKeyboard(MyProfile_cPro.this); return false; }
                }).build());

        // The photo size is converted here rather than in the field initializer, because the dp
        // conversion runs once the activity exists.
        photoSize = AppUtils.dpToPx(120);

        AppUtils.selectedSection = -1;

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        saveButton.setTypeface(AppUtils.typeface);

        ((Button) findViewById(R.id.validateButton)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.photoButton)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.levelContainer)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openPenguinStats(); }
        });

        setupFocusListeners();
        setupEmailWatcher();

        // Stored level status that is empty or belongs to another user id is reset and saved, so
        // the indicator never starts from a different account's level.
        if (AppUtils.statusOfUserId.length() == 0 || !AppUtils.session.userId.equals(AppUtils.statusOfUserId)) {
            SettingsStore.resetPenguinsStatus();
            SettingsStore.savePenguinsStatus();
        }

        profileLayout   = (RelativeLayout) findViewById(R.id.profileLayout);
        scrollView      = (ScrollView)     findViewById(R.id.scrollView);

        ((TextView) findViewById(R.id.photoNote)).setText(
                AppUtils.fromHtml("<strong>Please note:</strong> No sexually-explicit photos are allowed in profile photos"));

        ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.VISIBLE);

        // Keeps the soft keyboard closed when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The indicator views must exist before either task finishes, because onStatusLoaded and
        // onProfileLoaded both call refreshLevelIndicators, which looks them up by id.
        buildLevelViews();

        // Both loads are started at once; the loading overlay made visible above stays up until
        // onProfileLoaded succeeds.
        new LoadProfileTask().execute();
        new LoadStatusTask().execute();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.trackActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result returns before any request code is checked.
        if (resultCode == RESULT_CANCELED) return;

        // 9036 is the request code passed to startActivityForResult in launchPhotoPicker.
        if (requestCode == 9036 && resultCode == RESULT_OK) {
            onPhotoUploaded();
        }
    }

    // ---- click handling -----------------------------------------------

    @Override
    public void onClick(View v) {
        // Save and Back share exitToMainScreenOrSave; the validation and photo buttons each have
        // their own handler.
        if (v.getId() == R.id.saveButton) {
            exitToMainScreenOrSave();
        } else if (v.getId() == R.id.validateButton) {
            sendEmailValidation();
        } else if (v.getId() == R.id.photoButton) {
            onPhotoButtonClick();
        }
    }

    // ---- main exit / save ---------------------------------------------

    // The first press saves; a later press after 20 seconds leaves without waiting for the save.
    private void exitToMainScreenOrSave() {
        long now = AppUtils.nowSeconds();
        // Example: a first press at second 1000 stores 1000 and starts the save; a press at 1015
        // does nothing, since 15 is not more than 20; a press at 1021 leaves.
        if (lastSaveTime < 1) {
            lastSaveTime = now;
            ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.loadingText)).setText("updating your profile...");
            new SaveProfileTask().execute();
        } else if (now - lastSaveTime > 20) {
            // exitToMainScreen sets finished as well, so a save still running will not update the
            // screen when it completes.
            finished = true;
            exitToMainScreen();
        }
    }

    // ---- photo management ---------------------------------------------

    private void onPhotoButtonClick() {
        // With a photo shown, the button asks to remove it (alert 6); onResult then calls
        // clearPhoto(true).
        if (hasPhoto) {
            showAlert(6, "", "Remove this profile photo?", true, true);
        } else {
            // The selfie notice (alert 333) is shown only until the user confirms it; onResult
            // then records it and opens the picker itself.
            if (!AppUtils.selfieExplained) {
                showAlert(333, "Profile Selfie",
                        "To keep cPro users safe and to prevent scammers from uploading fake photos, only the selfie option is available for cPro profiles.",
                        true, false);
            } else {
                launchPhotoPicker();
            }
        }
    }

    private void launchPhotoPicker() {
        // The current photo is hidden before the picker opens; onPhotoUploaded shows the new one
        // only if the picker returns RESULT_OK.
        AppUtils.hideKeyboard(this);
        setPhotoState(0);

        // Each check returns early when the permission is not yet granted;
        // onRequestPermissionsResult calls this method again once CAMERA or WRITE_EXTERNAL_STORAGE
        // is granted.
        if (!AppUtils.checkPermission(this, 6)) return;
        // The second check is only made below API level 29.
        if (Build.VERSION.SDK_INT < 29 && !AppUtils.checkPermission(this, 7)) return;

        Intent intent = new Intent(this, CProCameraPhoto.class);
        intent.putExtra("gallery_mode", true);
        // The picker is asked for selfie validation only while the session records no selfie
        // (hasSelfie is 0).
        intent.putExtra("selfie_validation_needed", AppUtils.session.hasSelfie == 0);
        intent.putExtra("face_detection_needed", true);
        intent.putExtra("profile_photo_selection", true);
        intent.putExtra("checkNSFW", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result comes back through onActivityResult with this same request code.
        startActivityForResult(intent, 9036);
    }

    private void onPhotoUploaded() {
        hasPhoto = true;
        // The photo is only shown and flagged here; nothing is uploaded until SaveProfileTask
        // runs.
        photoPending = true;
        setPhotoState(1);
        ((ImageView) findViewById(R.id.profilePhoto)).setImageBitmap(AppUtils.photoBitmap);
        // The path is copied before AppUtils.clearPickedPhoto is called, and uploadPhoto(true)
        // later reads it from pendingPhotoPath.
        pendingPhotoPath = AppUtils.photoPath;
        AppUtils.clearPickedPhoto();
    }

    /**
     * isPending is true when the user removes the photo, so the next save sends the removal, and
     * false when the server already has no photo.
     */
    private void clearPhoto(boolean isPending) {
        photoPending = isPending;
        hasPhoto = false;
        final ImageView photoView = (ImageView) findViewById(R.id.profilePhoto);
        // A 250 ms fade runs first; the icons switch and the image is cleared only when it ends.
        photoView.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                super.onAnimationEnd(a);
                setPhotoState(0);
                // Alpha is set back to 1 so a photo shown later is not invisible after the fade.
                photoView.setImageBitmap(null);
                ((ImageView) findViewById(R.id.profilePhoto)).setAlpha(1f);
            }
        });
    }

    /**
     * State 1 shows the photo and the remove icon and sets hasPhoto; any other value shows only
     * the add icon and clears hasPhoto.
     */
    private void setPhotoState(int state) {
        ImageView camera = (ImageView) findViewById(R.id.profilePhoto);
        ImageView remove = (ImageView) findViewById(R.id.removePhotoIcon);
        ImageView addBtn = (ImageView) findViewById(R.id.addPhotoIcon);

        if (state == 1) {
            hasPhoto = true;
            camera.setVisibility(View.VISIBLE);
            remove.setVisibility(View.VISIBLE);
            addBtn.setVisibility(View.GONE);
        } else {
            hasPhoto = false;
            camera.setVisibility(View.GONE);
            remove.setVisibility(View.GONE);
            addBtn.setVisibility(View.VISIBLE);
        }
    }

    // ---- email validation ---------------------------------------------

    private void sendEmailValidation() {
        setSubmitState(1);
        new SendValidationTask().execute();
    }

    /** 0 = enabled, 1 = working, 2 = hidden */
    private void setSubmitState(int state) {
        // The container, button, progress view and label are switched together, so the three
        // states never mix.
        RelativeLayout container = (RelativeLayout) findViewById(R.id.validationContainer);
        View btn   = findViewById(R.id.validateButton);
        View progress = findViewById(R.id.validateProgress);
        TextView title = (TextView) findViewById(R.id.validateText);

        if (state == 0) {
            container.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            container.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
            title.setVisibility(View.VISIBLE);
        } else if (state == 1) {
            container.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            container.setVisibility(View.VISIBLE);
            btn.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
        } else {
            // A height of 0 with requestLayout makes the container take no room; INVISIBLE alone
            // would still keep its space.
            container.getLayoutParams().height = 0;
            container.requestLayout();
            container.setVisibility(View.INVISIBLE);
            btn.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.INVISIBLE);
            title.setVisibility(View.INVISIBLE);
        }
    }

    // ---- level indicators ---------------------------------------------

    private void buildLevelViews() {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.levelContainer);

        for (int i = 0; i < 6; i++) {
            ImageView icon = new ImageView(this);
            // Ids start at 101, not 100, so that id 100 + i in the rule below refers to the icon
            // of the previous step.
            icon.setId(100 + i + 1);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                    AppUtils.dpToPx(36), AppUtils.dpToPx(36));
            if (i > 0) {
                // Each icon after the first sits right of the previous one, which gives a single
                // row of six icons 20 dp apart.
                iconParams.addRule(RelativeLayout.RIGHT_OF, 100 + i);
                iconParams.setMargins(AppUtils.dpToPx(20), 0, 0, 0);
            }
            // Every step starts dimmed; refreshLevelIndicators brightens the current level.
            icon.setAlpha(0.25f);
            icon.setLayoutParams(iconParams);
            container.addView(icon);

            TextView textView = new TextView(this);
            textView.setId(200 + i + 1);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    AppUtils.dpToPx(50), RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.BELOW, 100 + i + 1);
            textParams.addRule(RelativeLayout.ALIGN_LEFT, 100 + i + 1);
            textParams.addRule(RelativeLayout.ALIGN_RIGHT, 100 + i + 1);
            // The negative side margins make the label 14 dp wider than its icon, so longer words
            // such as royalty fit centered under it.
            textParams.setMargins(-AppUtils.dpToPx(7), AppUtils.dpToPx(20), -AppUtils.dpToPx(7), 0);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(textParams);
            textView.setTextColor(Color.parseColor("#888888"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textView.setAlpha(0.25f);
            container.addView(textView);

            // i runs 0 to 5, so the default branch is never reached; each index matches the level
            // number sent by the server.
            switch (i) {
                case 0:
                    icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.levelNovice, null));
                    textView.setText("novice");
                    break;
                case 1:
                    icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.levelMaster, null));
                    textView.setText("master");
                    break;
                case 2:
                    icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.levelExpert, null));
                    textView.setText("expert");
                    break;
                case 3:
                    icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.levelWizard, null));
                    textView.setText("wizard");
                    break;
                case 4:
                    icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.levelKnight, null));
                    textView.setText("knight");
                    break;
                case 5:
                    icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.levelRoyalty, null));
                    textView.setText("royalty");
                    break;
                default:
                    icon.setImageBitmap(null);
                    textView.setText("");
                    break;
            }

            int dotSize = AppUtils.dpToPx(4);
            RelativeLayout dot = new RelativeLayout(this);
            dot.setId(300 + i + 1);
            RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(
                    AppUtils.dpToPx(4), AppUtils.dpToPx(4));
            // Each dot is placed under its icon, 16 dp from the icon's left edge.
            dotParams.addRule(RelativeLayout.BELOW, 100 + i + 1);
            dotParams.addRule(RelativeLayout.ALIGN_LEFT, 100 + i + 1);
            dotParams.setMargins(AppUtils.dpToPx(16), AppUtils.dpToPx(10), 0, 0);
            dot.setBackground(createCircleDrawable(Color.parseColor("#cccccc"), dotSize));
            dot.setLayoutParams(dotParams);
            container.addView(dot);

            // The line for step i runs from dot i - 1 (id 300 + i) to dot i (id 300 + i + 1), so
            // there are five lines for six dots.
            if (i > 0) {
                RelativeLayout line = new RelativeLayout(this);
                line.setId(400 + i + 1);
                RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(1));
                // Example for i = 2: the line (id 403) aligns its left with dot 302 and its right
                // and bottom with dot 303.
                lineParams.addRule(RelativeLayout.ALIGN_LEFT, 300 + i);
                lineParams.addRule(RelativeLayout.ALIGN_RIGHT, 300 + i + 1);
                lineParams.addRule(RelativeLayout.ALIGN_BOTTOM, 300 + i + 1);
                lineParams.setMargins(AppUtils.dpToPx(2), 0, AppUtils.dpToPx(2), AppUtils.dpToPx(1.5f));
                line.setBackgroundColor(Color.parseColor("#cccccc"));
                line.setLayoutParams(lineParams);
                container.addView(line);
            }
        }

        // The dots are brought to the front after every line is added, so each dot is drawn over
        // the ends of the lines.
        for (int i = 0; i < 6; i++) {
            container.bringChildToFront((RelativeLayout) container.findViewById(300 + i + 1));
        }

        TextView tapHint = new TextView(this);
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Id 201 is the label of the first step, so the hint sits below the row of labels.
        hintParams.addRule(RelativeLayout.BELOW, 201);
        hintParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hintParams.setMargins(0, AppUtils.dpToPx(5), 0, AppUtils.dpToPx(10));
        tapHint.setGravity(Gravity.CENTER);
        tapHint.setLayoutParams(hintParams);
        tapHint.setTextColor(Color.parseColor("#888888"));
        tapHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tapHint.setText("tap for details");
        container.addView(tapHint);

        // The indicator is drawn once with the level currently in AppUtils, before the status task
        // replaces it.
        refreshLevelIndicators();
    }

    /**
     * Returns a filled circle size pixels across; the intrinsic size and bounds make it draw at
     * that size when used as a view background.
     */
    private Drawable createCircleDrawable(int color, int size) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.setBounds(new Rect(0, 0, size, size));
        return drawable;
    }

    /**
     * Set only by onStatusLoaded; until then openPenguinStats shows a wait message instead of
     * opening the stats screen.
     */
    private boolean statusLoaded = false;

    /**
     * Only the current level's icon and label are at full opacity, while dots and lines are
     * colored up to and including that level.
     */
    private void refreshLevelIndicators() {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.levelContainer);

        for (int i = 0; i < 6; i++) {
            ((ImageView) container.findViewById(100 + i + 1))
                    .setAlpha(i == AppUtils.statusLevel ? 1f : 0.25f);
            ((TextView) container.findViewById(200 + i + 1))
                    .setAlpha(i == AppUtils.statusLevel ? 1f : 0.25f);

            int dotSize = AppUtils.dpToPx(4);
            RelativeLayout dot = (RelativeLayout) container.findViewById(300 + i + 1);
            dot.setBackground(createCircleDrawable(
                    i <= AppUtils.statusLevel ? AppUtils.accentColor() : Color.parseColor("#cccccc"), dotSize));

            if (i > 0) {
                ((RelativeLayout) container.findViewById(400 + i + 1)).setBackgroundColor(
                        i <= AppUtils.statusLevel ? AppUtils.accentColor() : Color.parseColor("#cccccc"));
            }
        }
    }

    // ---- helpers -------------------------------------------------------

    private void showAlert(int alertId, String title, String message, boolean canCancel, boolean showCancel) {
        // The fragment tag is "alert:" plus alertId; onResult parses that number to decide what to
        // do when the alert closes.
        DialogFragment dialog =
                AlertDialogFragment.newMessageAlert(title, message, canCancel, showCancel);
        // An exception from show is swallowed, so the alert simply does not appear.
        try {
            dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * When one of the three text fields gains focus, the scroll view moves so that its surrounding
     * row is at the top.
     */
    private void setupFocusListeners() {
        int[] fieldIds = {R.id.emailField, R.id.locationField, R.id.fullNameField};
        for (int fieldId : fieldIds) {
            ((EditText) findViewById(fieldId)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Rect rect = new Rect();
                        // The row is the field's grandparent, or one level higher when the
                        // grandparent is not a RelativeLayout.
                        View parent = (View) v.getParent().getParent();
                        if (!(parent instanceof RelativeLayout)) {
                            parent = (View) parent.getParent();
                        }
                        ((RelativeLayout) parent).getHitRect(rect);
                        // Posting defers the scroll until the focus change has been handled; the
                        // rect's top is in the row's parent's coordinates.
                        postScrollToField(rect.top);
                    }
                }
            });
        }
    }

    private void setupEmailWatcher() {
        ((EditText) findViewById(R.id.emailField)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Any change to the email text hides the validation button; it comes back only when
            // onProfileLoaded sees an unvalidated email.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSubmitState(2);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void showError(String message) {
        showAlert(1, "", message, true, false);
    }

    private void openMainScreen() {
        AppUtils.hideKeyboard(this);
        // The broadcast goes out before the main screen starts, so its listeners hear it whichever
        // screen is in front.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchDatingStatus"));
        Intent intent = new Intent(this, MainScreen_cPro.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing main screen and closes the screens
        // above it, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void postScrollToField(int top) {
        // Posting defers the scroll until the focus change has been handled.
        scrollView.post(() -> scrollToField(top));
    }

    private void scrollToField(int top) {
        scrollView.smoothScrollTo(0, top);
    }

    private void exitToMainScreen() {
        finished = true;
        // Task callbacks and onResult can call this, and runOnUiThread makes sure openMainScreen
        // runs on the UI thread.
        runOnUiThread(this::openMainScreen);
    }

    /**
     * Ends this screen with RESULT_OK and an intent whose needRelogin extra is "1".
     */
    private void finishWithRelogin() {
        Intent intent = new Intent(this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(RESULT_OK, intent);
        intent.putExtra("needRelogin", "1");
        finished = true;
        finish();
    }

    private void openPenguinStats() {
        // statusLoaded is false until the status task has finished.
        if (!statusLoaded) {
            showAlert(7, "", "Still reading status information. Please wait until your level status is displayed.", true, false);
            return;
        }
        // An empty or null detail string means there is nothing to show, so the tap is ignored.
        if ("".equals(AppUtils.statusDetails) || AppUtils.statusDetails == null) return;

        // The stats screen gets the level, rank and detail strings under the keys s, r and l.
        Intent intent = new Intent(this, Penguin_Stats.class);
        intent.putExtra("s", AppUtils.statusLevel);
        intent.putExtra("r", AppUtils.statusRank);
        intent.putExtra("l", AppUtils.statusDetails);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    // ---- background tasks ---------------------------------------------

    private class LoadStatusTask extends BackgroundTask {
        @Override public Object doInBackground(Object[] params) { return fetchStatus(); }
        @Override public void onPostExecute(Object result)     { onStatusLoaded((String) result); }

        public String fetchStatus(Void... params) {
            // The status request is keyed by the user id, not the session id.
            String url = "https://" + AppUtils.apiHost + "/s/xr.x?u=" + AppUtils.session.userId;
            return HttpFetcher.fetchText(url);
        }

        public void onStatusLoaded(String responseBody) {
            // The reply is dropped if the screen is already leaving.
            if (finished) return;
            HashMap<String, Object> status = AppUtils.parseResponse(responseBody);

            // A missing "s" key gives level 0.
            int newStatus = status.containsKey("s") ? AppUtils.parseIntInRange((String) status.get("s"), 0, 0, 1000) : 0;
            // Values above 5 fall back to 0, which keeps the level within the six indicator steps;
            // for example "7" becomes 0.
            if (newStatus > 5) newStatus = 0;
            // statusChanged is only set here, never cleared, so it stays true once any load has
            // seen a different level.
            if (newStatus != AppUtils.statusLevel) AppUtils.statusChanged = true;
            AppUtils.statusLevel = newStatus;

            // Rank and details are stored as "" when missing or empty, and openPenguinStats relies
            // on an empty details string.
            AppUtils.statusRank = (status.containsKey("r") && !"".equals(status.get("r"))) ? (String) status.get("r") : "";
            AppUtils.statusDetails = (status.containsKey("l") && !"".equals(status.get("l"))) ? (String) status.get("l") : "";

            // Records which user this status belongs to; onCreate compares it with the session
            // user to decide whether to reset the stored status.
            AppUtils.statusOfUserId = AppUtils.session.userId;
            AppUtils.lastStatusCheckTimestamp = System.currentTimeMillis() / 1000L;
            // The upgrade is saved once, the first time level 5 is seen, because topLevelReached
            // stays true afterwards.
            if (AppUtils.statusLevel == 5 && !AppUtils.topLevelReached) {
                AppUtils.topLevelReached = true;
                SettingsStore.saveProPlusUpgrade();
            }
            SettingsStore.savePenguinsStatus();

            // Tells other screens to refresh their level display after the new status has been
            // saved.
            LocalBroadcastManager.getInstance(MyProfile_cPro.this)
                    .sendBroadcast(new Intent("RefreshPenguinStatus"));
            // The flag is set before the redraw, and from this point taps on the level row open
            // the stats screen.
            statusLoaded = true;
            refreshLevelIndicators();
        }
    }

    private class SendValidationTask extends BackgroundTask {
        @Override public Object doInBackground(Object[] params) { return sendValidation(); }
        @Override public void onPostExecute(Object result)     { onValidationSent((String) result); }
        @Override public void onPreExecute() {}

        public String sendValidation(Void... params) {
            String url = "https://" + AppUtils.apiHost + "/a/ev.x?s=" + AppUtils.session.sessionId;
            // The response is ignored and "" is always returned, so onValidationSent always shows
            // the sent message.
            HttpFetcher.fetchText(url);
            return "";
        }

        public void onValidationSent(String message) {
            if (finished) return;
            // The validation row is hidden after a request, so the same request cannot be sent
            // twice from this screen.
            setSubmitState(2);
            showAlert(2, "",
                    "Email validation instructions have been sent to your email address. Please check your Junk / Spam email folder if you don't see an email from cPro in a few minutes.",
                    true, false);
        }
    }

    private class RefreshSessionTask extends BackgroundTask {
        @Override public Object doInBackground(Object[] params) { return refreshSession(); }
        @Override public void onPostExecute(Object result)     { onSessionRefreshed((String) result); }
        @Override public void onPreExecute() {}

        public String refreshSession(Void... params) {
            // The session is reset and then logged in again with the stored username and password,
            // all in the background.
            AppUtils.resetSession(MyProfile_cPro.this, true, false);
            AppUtils.login(MyProfile_cPro.this, AppUtils.session.username, AppUtils.session.password);
            return "";
        }

        public void onSessionRefreshed(String responseBody) {
            if (finished) return;
            // After the new login the profile load runs again; if it still reports an expired
            // session, sessionRetries is now 1, so onProfileLoaded forces a new login instead.
            new LoadProfileTask().execute();
        }
    }

    private class LoadProfileTask extends BackgroundTask {
        @Override public Object doInBackground(Object[] params) { return loadProfileData(); }
        @Override public void onPostExecute(Object result)     { onProfileLoaded((String) result); }
        @Override public void onPreExecute() {}

        public String loadProfileData(Void... params) {
            // Key=value pairs are joined by the #_$^ separator and then encoded by
            // AppUtils.encodeParams into the p query parameter.
            String rawData = "s=" + AppUtils.session.sessionId + "#_$^u=-999#_$^";
            String encoded = AppUtils.encodeParams(rawData);
            String url = "https://" + AppUtils.apiHost + "/a/ui.x?p=" + encoded;
            String response = HttpFetcher.fetchText(url);

            String errorMsg = "";
            // An empty or failed reply sets the message, but parsing still runs, and an "error" key from the
            // server replaces the message. Missing fields keep their cached values, except
            // has_photo and has_selfie, which fall back to 0.
            if (response.length() == 0 || response.equals("exception")) {
                // An empty reply and the string "exception" get the same message.
                errorMsg = "The server is not responding. Please try again in a few minutes";
            }

            HashMap<String, Object> data = AppUtils.parseResponse(response);
            if (data.containsKey("error")) errorMsg = (String) data.get("error");
            if (data.containsKey("email")) AppUtils.session.email = (String) data.get("email");
            if (data.containsKey("full_name")) AppUtils.session.fullName = AppUtils.decodeText((String) data.get("full_name"));
            if (data.containsKey("user_id")) AppUtils.session.userId = (String) data.get("user_id");
            if (data.containsKey("location")) AppUtils.session.cityState = AppUtils.decodeText((String) data.get("location"));
            if (data.containsKey("email_validated")) AppUtils.session.emailValidated = ((String)data.get("email_validated")).equals("1") ? 1 : 0;
            if (data.containsKey("has_photo")) AppUtils.session.hasPhoto = ((String)data.get("has_photo")).equals("1") ? 1 : 0;
            else AppUtils.session.hasPhoto = 0;
            if (data.containsKey("has_selfie")) AppUtils.session.hasSelfie = ((String)data.get("has_selfie")).equals("1") ? 1 : 0;
            else AppUtils.session.hasSelfie = 0;

            // The session is saved even when the reply carried an error, with whatever fields were
            // found.
            SettingsStore.saveSession();

            // With no photo on the server, the photo is cleared without marking a removal and the
            // download below is skipped.
            if (AppUtils.session.hasPhoto != 1) {
                runOnUiThread(() -> hidePhoto());
                return errorMsg;
            }

            String userId = AppUtils.session.userId;
            // The photo path ends with the current seconds modulo 10000, zero-padded to four
            // digits; seconds ending in 0042 give "0042", so loads made at different seconds
            // request different paths.
            int now = (int) (System.currentTimeMillis() / 1000L);
            // The numeric user id selects the photo host and forms part of the image path.
            int hash = AppUtils.parseIntInRange(userId, 0, 0, Integer.MAX_VALUE);
            String imageUrl = "https://" + AppUtils.photoHostFor(hash)
                    + "/ff/" + hash + "/" + String.format("%04d", now % 10000);

            // A failed download gives null, and then the placeholder state set earlier stays.
            Bitmap bitmap = AppUtils.downloadBitmap(imageUrl, photoSize, photoSize);
            RoundedBitmapDrawable drawable = null;
            if (bitmap != null) {
                // The bitmap is cropped to a square before it is made circular, so the circle is
                // not distorted.
                bitmap = AppUtils.cropToSquare(bitmap);
                drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                drawable.setCircular(true);
            }

            // Views are touched only through runOnUiThread, because this method runs off the UI
            // thread.
            if (drawable != null) {
                final RoundedBitmapDrawable finalDrawable = drawable;
                runOnUiThread(() -> setPhotoDrawable(finalDrawable));
            }
            return errorMsg;
        }

        /**
         * Runs on the UI thread through runOnUiThread; shows the downloaded circular photo and
         * switches to the photo state.
         */
        private void setPhotoDrawable(RoundedBitmapDrawable drawable) {
            ((ImageView) findViewById(R.id.profilePhoto)).setImageDrawable(drawable);
            setPhotoState(1);
        }

        private void hidePhoto() {
            clearPhoto(false);
        }

        /**
         * On an error the loading overlay stays visible; alert 1 then leads to exitToMainScreen
         * through onResult.
         */
        public void onProfileLoaded(String errorMsg) {
            if (finished) return;
            if (errorMsg.length() > 0) {
                if (errorMsg.startsWith("Session expired")) {
                    // The first expired session triggers one background re-login and reload; a
                    // second one ends the screen with a relogin request.
                    if (sessionRetries == 0) {
                        sessionRetries++;
                        new RefreshSessionTask().execute();
                    } else {
                        finishWithRelogin();
                    }
                } else {
                    showError(errorMsg);
                }
                return;
            }

            ((EditText) findViewById(R.id.emailField)).setText(AppUtils.session.email);
            ((EditText) findViewById(R.id.fullNameField)).setText(AppUtils.session.fullName);
            ((EditText) findViewById(R.id.locationField)).setText(AppUtils.session.cityState);

            // The fields are filled before this call because each setText fires the email watcher,
            // which hides the validation row; deciding afterwards keeps the button for unvalidated
            // emails.
            if (AppUtils.session.emailValidated == 1) {
                setSubmitState(2);
            } else {
                setSubmitState(0);
            }

            ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
            // The indicator is redrawn here as well, in case the status task finished before this
            // reply.
            refreshLevelIndicators();
        }
    }

    /**
     * Sends the profile photo to the upload host. Gallery mode uses pendingPhotoPath; otherwise
     * the selfie at AppUtils.selfiePath is sent with s=1. With hasPhoto false no image field
     * is sent, which is how a removal made by clearPhoto(true) reaches the server. Returns "" on
     * success, or a message for the user.
     */
    private String uploadPhoto(boolean useGalleryMode) {
        String error = "";
        HashMap<String, String> params = new HashMap<>();
        // The user id is sent with every upload; s=1 marks the selfie upload.
        params.put("u", AppUtils.session.userId);
        params.put("mlf", "1");
        if (!useGalleryMode) params.put("s", "1");

        // With hasPhoto false none of this runs and no image field is sent.
        if (hasPhoto) {
            String path = useGalleryMode ? pendingPhotoPath : AppUtils.selfiePath;
            // The image is scaled to fit 450 by 450 pixels and encoded as JPEG at quality 100.
            Bitmap bitmap = AppUtils.loadScaledBitmap(path, photoWidth, photoHeight);
            String encoded = "";
            if (bitmap != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    encoded = Base64.encodeToString(out.toByteArray(), 0);
                } catch (Exception e) {
                    // leave encoded empty
                }
            }
            // If decoding or compression fails, the image is left empty and the upload is not
            // made.
            if (encoded.length() > 0) {
                params.put("image", "data:image/jpeg;base64," + encoded);
            } else {
                error = "Photo format is not acceptable. Please try another photo.";
            }
        }

        if (error.length() > 0) return error;

        String host = AppUtils.uploadHostFor(AppUtils.session.userId);
        String url = "https://" + host + "/i/pu.x";
        // The reply is read by prefix: "no face" means face detection failed, "u:1" means success,
        // and anything else is a general failure.
        String response = HttpClient.request("POST", url, params);

        if (response.startsWith("no face")) {
            error = "Oops... Our robot helper doesn't recognize a face on your profile photo. Please try another photo.";
        } else if (response.startsWith("u:1")) {
            // The recordEvent broadcast is only sent when a picked photo was uploaded
            // successfully, not for removals or selfies.
            if (hasPhoto && useGalleryMode) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent("recordEvent").putExtra("eventType", "3"));
            }
        } else {
            error = "Unable to update your profile photo. Please try again in a few minutes.";
        }

        // Only a successful gallery upload clears photoPending; after a failure the next save
        // retries it.
        if (error.length() == 0 && useGalleryMode) photoPending = false;
        return error;
    }

    private class SaveProfileTask extends BackgroundTask {
        @Override public Object doInBackground(Object[] params) { return saveProfileInBackground(); }
        @Override public void onPostExecute(Object result)     { onProfileSaved((String) result); }
        @Override public void onPreExecute() {}

        /**
         * Steps run in order and stop at the first error: pending gallery photo, then the selfie
         * if a selfie path is set, then the text fields.
         */
        public String saveProfileInBackground(Void... params) {
            String error = "";

            // With no pending change, both photo uploads are skipped.
            if (photoPending) {
                error = uploadPhoto(true);
                // The selfie is uploaded only after the gallery photo succeeds and only when
                // AppUtils.selfiePath is neither null nor empty.
                if (error.length() == 0 && AppUtils.selfiePath != null && !"".equals(AppUtils.selfiePath)) {

                    error = uploadPhoto(false);
                    if (error.length() == 0) {
                        // The selfie is recorded in the session only after its upload succeeds, so
                        // launchPhotoPicker stops asking for selfie validation.
                        AppUtils.session.hasSelfie = 1;
                        SettingsStore.saveSession();
                    }
                }
            }

            if (error.length() == 0) {
                error = saveProfileFields();
            }
            return error;
        }

        /**
         * On success the screen goes straight to the main screen; on failure the overlay is hidden
         * and the save can be tried again.
         */
        public void onProfileSaved(String errorMsg) {
            if (finished) return;
            if (errorMsg.length() > 0) {
                // Resetting to 0 makes the next press start a new save instead of counting toward
                // the 20-second exit.
                lastSaveTime = 0;
                ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
                // An expired session shows alert 101, and closing it calls finishWithRelogin
                // through onResult.
                if (errorMsg.startsWith("Session expired")) {
                    showAlert(101, "", "Unable to update your profile. Please try again in a few minutes.", true, false);
                } else {
                    showAlert(1, "", errorMsg, true, false);
                }
                return;
            }
            exitToMainScreen();
        }
    }

    /**
     * Checks the email, sends name, location and a changed email to the server, and returns "" on
     * success or a message for the user.
     */
    private String saveProfileFields() {
        EditText emailField    = (EditText) findViewById(R.id.emailField);
        EditText nameField     = (EditText) findViewById(R.id.fullNameField);
        EditText locationField = (EditText) findViewById(R.id.locationField);

        String email    = emailField.getText().toString();
        String fullName = nameField.getText().toString();
        String location = locationField.getText().toString();

        String error = "";
        // The check is only for an "@" and a "."; "a@b" fails, while "x.y@z" passes although the
        // dot comes before the "@".
        if (email.length() == 0 || !email.contains("@") || !email.contains(".")) {
            error = "Please enter your email address.";
        } else if (email.length() > 250) {
            error = "Your email should be shorter than 250 characters.";
        }
        if (error.length() > 0) return error;

        // Fields use the -:!:- key separator and the #_$^ pair separator before
        // AppUtils.encodeParams encodes them.
        String data = "full_name-:!:-" + fullName + "#_$^";
        data += "location-:!:-" + location + "#_$^";

        // The email is only sent when it differs from the session's stored value.
        boolean emailChanged = !AppUtils.session.email.equals(email);
        if (emailChanged) data += "email-:!:-" + email + "#_$^";

        // The session id is put first, ahead of the profile fields.
        data = "s-:!:-" + AppUtils.session.sessionId + "#_$^" + data;
        String encoded = AppUtils.encodeParams(data);
        String url = "https://" + AppUtils.apiHost + "/a/sp.x?p=" + encoded;
        String response = HttpFetcher.fetchText(url);

        // An empty reply is reported as a general failure.
        if (response.length() == 0) {
            return "Unable to update your profile. Please try again in a few minutes.";
        }

        HashMap<String, Object> result = AppUtils.parseResponse(response);
        // An expired session is changed to the fixed string "Session expired.", which
        // onProfileSaved recognizes by prefix.
        if (result.containsKey("error") && ((String) result.get("error")).startsWith("Session expired")) {
            return "Session expired.";
        } else if (result.containsKey("error")) {
            return (String) result.get("error");
        } else if (result.containsKey("result") && ((String) result.get("result")).startsWith("ok")) {
            // After a successful save with a new email, the same validation request that
            // SendValidationTask sends is made, and its reply is ignored.
            if (emailChanged && error.length() == 0) {
                String validateUrl = "https://" + AppUtils.apiHost + "/a/ev.x?s=" + AppUtils.session.sessionId;
                HttpFetcher.fetchText(validateUrl);
            }
            return error;
        }
        // Any other reply without an "error" key or an "ok" result is reported as a general
        // failure.
        return "Unable to update your profile. Please try again in a few minutes.";
    }

    // ---- keyboard / lifecycle -----------------------------------------

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed and handled like the save button, so the screen does not close by
        // default.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitToMainScreenOrSave();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each granted CAMERA or WRITE_EXTERNAL_STORAGE entry calls launchPhotoPicker again, which
        // runs its permission checks again.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            int result = grantResults[i];
            if ((perm.equals("android.permission.CAMERA") ||
                    perm.equals("android.permission.WRITE_EXTERNAL_STORAGE")) &&
                    result == PackageManager.PERMISSION_GRANTED) {
                launchPhotoPicker();
            }
        }
    }

    @Override
    public void onResult(String tag, boolean cancelled, CharSequence text) {
        // Cancelled alerts and tags not made by showAlert produce no action.
        if (cancelled || !tag.startsWith("alert:")) {
            if (cancelled && tag.startsWith("alert:")) {
                int alertId = -1;
                try { alertId = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) {}
            }
            return;
        }

        // The id is the number after "alert:"; a tag that does not parse leaves -1, which returns
        // below.
        int alertId = -1;
        try { alertId = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) {}
        if (alertId < 0) return;

        // Alerts 2 and 7, the validation-sent and still-loading messages, have no case and do
        // nothing when closed.
        switch (alertId) {
            case 1:
                exitToMainScreen();
                break;
            // Alert 101 comes from a save that failed with an expired session and ends in a
            // relogin.
            case 4:
            case 101:
                finishWithRelogin();
                break;
            // Confirming removal clears the photo and marks it pending, so the next save calls
            // uploadPhoto with hasPhoto false.
            case 6:
                clearPhoto(true);
                break;
            // The confirmed selfie notice is saved through SettingsStore.saveFilteringSettings, so
            // it does not show again, and then the picker opens.
            case 333:
                AppUtils.selfieExplained = true;
                SettingsStore.saveFilteringSettings();
                launchPhotoPicker();
                break;
        }
    }
}
