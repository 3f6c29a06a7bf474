/*
 * Lets the user write a reply to one story, shown as a preview with the poster's name, and posts
 * it to the server. Submitting stores the trimmed text in responseText and runs CommentPostTask,
 * which encrypts the fields and sends them; its reply picks an alert, and accepting alert 2 ends
 * the activity through finishWithResult, which returns comment_id, story_id and response_text only
 * when a comment id above 0 came back. A session-expired reply makes SessionPrepareTask sign in
 * again and rerun the post once. The screen also closes when the keyboard, once seen open, closes
 * while the activity is not paused, and it can be swiped away from the top.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.DialogResultListener;
import app.core.KeyboardHeightAdjuster;
import app.net.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

public class ReplyToStoryEntry extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    RelativeLayout loadingLayout;
    TextView headerText;
    TextView statusText;
        String storyId  = "";
    ScrollView scrollView = null;
    private boolean keyboardShown = false;
    private boolean paused = false;
    private boolean pendingFocusRestore = false;
    private int maxRetries = 3;
    /**
     * Longest reply sent; longer input is cut in submitResponse.
     */
    private int maxLength = 2000;
    boolean destroyed = false;

    Button submitButton;
    EditText responseInput = null;

    String storyText = "";
    String posterFirstName = "";

    /**
     * Stays 0 until a reply starting with comment_id: yields a number; values below 1 mean nothing
     * was posted.
     */
    int commentId = 0;
    /**
     * Counts session refreshes so an expired session is retried at most once.
     */
    int retryCount = 0;
    String responseText = "";
    SlidrInterface overlay;

    CardView cardView = null;
    RelativeLayout rootLayout = null;

    /**
     * A fifth of the larger screen side: on a 1080 by 1920 screen, 1920 times 0.2 gives 384.
     */
    int maxWidth = (int)(((AppUtils.screenWidth > AppUtils.screenHeight ? AppUtils.screenWidth : AppUtils.screenHeight) * 0.2F));

    /**
     * Substrings looked for anywhere in the server reply to choose the blocked and expired-session
     * alerts.
     */
    String blockedMessage = "account has been blocked";
    String expiredMessage = "Session expired";

    /**
     * Runs after the server reports an expired session: it resets the stored session and signs in
     * again with the saved username and password off the main thread, then starts a fresh
     * CommentPostTask, which reuses the responseText already stored.
     */
    private  class SessionPrepareTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
        }
        public String prepareSession(Void... voids) {
            AppUtils.resetSession(ReplyToStoryEntry.this, true, false);
            AppUtils.signIn(ReplyToStoryEntry.this, AppUtils.session.username, AppUtils.session.password);
            return "";
        }
        @Override
        public String doInBackground(Object[] objects) {
            return prepareSession((Void[]) objects);
        }
        public void startPosting(String result) {
            // Once the session is ready, continue the posting task.
            new ReplyToStoryEntry.CommentPostTask().execute(new String[0]);
        }
        @Override
        public void onPostExecute(Object o) {
            startPosting((String) o);
        }
    }

    /**
     * Shows the loading layout, builds and encrypts the request in the background, then maps the
     * server reply to an alert on the main thread.
     */
    private  class CommentPostTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
            findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        }
        public String postComment(String... params) {
            // Fields are joined with the ~=#:~ separator.
            ArrayList<String> columns = new ArrayList<>();
            columns.add("session_id=" + AppUtils.session.sessionId);
            columns.add("user_id=" + AppUtils.session.userId);
            columns.add("commenter_first_name=" + AppUtils.urlEncode(AppUtils.session.getFirstName()));
            columns.add("story_id=" + storyId);
            columns.add("response_text=" + AppUtils.urlEncode(responseText));
            // Each field is name=value, so the plain text reads session_id=...~=#:~user_id=... and
            // so on; the commenter name and reply text are URL-encoded first.
            String dataString = TextUtils.join("~=#:~", columns);
            // Kept as the reply when anything in the try block throws, so the caller then sees an
            // error: reply.
            String result = "error:Server is not responding. Please try again in about 10 minutes.";
            // The AES key is the first 16 characters of a decoded stored secret; the IV comes from
            // another stored secret, and both are taken as UTF-8 bytes.
            String keyText = AppUtils.decodeSecret(AppUtils.secretAt(1), false).substring(0, 16);
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                String iv = AppUtils.decodeSecret(AppUtils.secretFor(AppUtils.KeyAlias.BLUE), false);
                IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF8"));
                SecretKeySpec newKey = new SecretKeySpec(keyText.getBytes("UTF8"), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, newKey, ivspec);
                // AES in CBC mode with PKCS5 padding; the cipher bytes are Base64-encoded and then
                // URL-encoded before going out as the single POST parameter e.
                byte[] newBytes = cipher.doFinal(dataString.getBytes("UTF8"));
                String encryptedB64 = Base64.encodeToString(newBytes, Base64.DEFAULT);
                String e64 = AppUtils.urlEncode(encryptedB64);
                HashMap<String, String> httpParams = new HashMap<>();
                httpParams.put("e", e64);
                result = HttpClient.request("POST", "https://" + AppUtils.serverHost + "/st/urs.x", httpParams);
            } catch (Exception e) {
            }
            return result;
        }
        public void handleResult(String result) {
            // A reply can arrive after the activity is gone; it is dropped then rather than
            // touching views or showing dialogs.
            if (destroyed) {
                return;
            }
            String errorMessage = "";
            // For a reply of comment_id: 42 the prefix is removed and the trimmed 42 is parsed
            // into commentId by AppUtils.parseIntInRange.
            if (result.startsWith("comment_id:")) {
                commentId = AppUtils.parseIntInRange(result.replaceFirst("comment_id:", "").trim(), 0, 0, Integer.MAX_VALUE);
            }
            // The message is picked before the branches below: the server text after error:, a
            // refusal when no id was parsed, or a thank-you when one was.
            if (result.startsWith("error:")) {
                errorMessage = result.replace("error:", "");
            } else if (commentId < 1) {
                errorMessage = "Unable to post. Either this story doesn't allow comments or this response is not suitable for posting.";
            } else {
                errorMessage = "Thank you for commenting. Your response has been posted.";
            }
            // Checked before the blocked and generic error cases, so an expired session is retried
            // rather than reported; on a second expiry the user gets a plain server message
            // instead.
            if (result.contains(expiredMessage)) {
                if (retryCount == 0) {
                    // Refresh the session and retry once.
                    retryCount += 1;
                    new SessionPrepareTask().execute(new Void[0]);
                } else {
                    showAlert(2, "", "Server is not responding. Please try again in about 10 minutes.", true, false);
                }
            } else if (result.contains(blockedMessage)) {
                showAlert(2, "", "This account has been blocked.", true, false);
            } else if (result.startsWith("error:")) {
                showAlert(2, "", errorMessage, true, false);
            } else {
                // Success.
                findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
                showAlert(2, "", errorMessage, true, false);
            }
        }
        @Override
        public String doInBackground(Object[] objects) {
            return postComment((String[]) objects);
        }
        @Override
        public void onPostExecute(Object o) {
            handleResult((String) o);
        }
    }

    /**
     * The tag alert:what is how onResult later learns which alert was answered. If the dialog
     * cannot be shown, the message falls back to a toast and alert 2 finishes at once, since no
     * dialog result will arrive to do it.
     */
    private void showAlert(int what, String title, String message, boolean isInput, boolean showCancel) {
        try {
            AlertDialogFragment alert = AlertDialogFragment.newMessageAlert(title, message, isInput, showCancel);
            alert.show(getSupportFragmentManager().beginTransaction(), "alert:" + String.valueOf(what));
        } catch (Exception ex) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            if (what == 2) {
                finishWithResult();
            }
        }
    }

    /**
     * Without a comment id above 0 no result is set, so the caller gets the default canceled
     * result; the keyboard is hidden before finishing.
     */
    private void finishWithResult() {
        AppUtils.hideSoftKeyboard(this);
        Intent resultIntent = new Intent();
        if (commentId > 0) {
            resultIntent.putExtra("comment_id", commentId);
            resultIntent.putExtra("story_id", storyId);
            resultIntent.putExtra("response_text", responseText);
            setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * Treats the keyboard as open when the window's root view is more than 100dp taller than this
     * layout: a 2000px root with a 1200px layout gives an 800px gap. It relies on the layout
     * shrinking while the keyboard is up.
     */
    private boolean isKeyboardOpen() {
        View rootView = rootLayout.getRootView();
        int screenHeight = rootView.getHeight();
        int rootHeight = rootLayout.getHeight();
        int heightDiff = screenHeight - rootHeight;
        return heightDiff > AppUtils.dpToPx(100);
    }

    /**
     * Empty or whitespace-only input shows alert 5, which onResult does not act on, so the screen
     * stays open. Input over 2000 characters keeps its first 1996 and gains "...", 1999 characters
     * in all.
     */
    private void submitResponse() {
        String response = responseInput.getText().toString().trim();
        if (response.isEmpty()) {
            showAlert(5, "", "Your response is too short. Please write at least a word.", true, false);
        } else {
            if (response.length() > maxLength) {
                response = response.substring(0, maxLength - 4) + "...";
            }
            // Stored in the field because CommentPostTask, and any retry after a session refresh,
            // read it from there.
            responseText = response;
            new ReplyToStoryEntry.CommentPostTask().execute(new String[0]);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.refreshActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.close_button) {
            finishWithResult();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_to_story);
        KeyboardHeightAdjuster.attach(this);
        // The top spacer takes the top bar height and is made transparent.
        findViewById(R.id.reply_top_spacer).getLayoutParams().height = AppUtils.topBarHeight;
        findViewById(R.id.reply_top_spacer).setBackgroundColor(0);
        // Swipe-to-dismiss setup.
        SlidrConfig options = new SlidrConfig.Builder()
                .position(SlidrPosition.TOP)
                .edge(true)
                .distanceThreshold((AppUtils.headerHeight + 48F) / AppUtils.windowHeight)
                .scrimColor(Color.parseColor("#bb000000"))
                .scrimStartAlpha(0.4F)
                .listener(new SlidrListener() {
                    @Override
                    public void onSlideChange(float v) {
                    }
                    @Override
                    public void onSlideStateChanged(int i) {
                    }
                    @Override
                    public void onSlideOpened() {
                    }
                    @Override
                    public boolean onSlideClosed() {
                        AppUtils.hideSoftKeyboard(ReplyToStoryEntry.this);
                        return false;
                    }
                })
                .build();
        overlay = Slidr.attach(this, options);


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Each extra is copied only when present, so missing ones keep their empty defaults.
            if (bundle.getString("poster_first_name") != null) {
                posterFirstName = bundle.getString("poster_first_name");
            }
            if (bundle.getString("story_text") != null) {
                storyText = bundle.getString("story_text");
            }
            if (bundle.getString("story_id") != null) {
                storyId = bundle.getString("story_id");
            }
        }
        // Without a story id there is nothing to reply to, so the activity finishes with no result
        // set.
        if ("".equals(storyId)) {
            finishWithResult();
        }

        String shownText = storyText;
        // Previews longer than 200 characters keep 199 and gain "...", so a 250-character story
        // shows as 202 characters after the bold poster name.
        if (shownText.length() > 200) {
            shownText = shownText.substring(0, 200 - 1) + "...";
        }
        ((TextView)findViewById(R.id.story_preview_text)).setText(AppUtils.fromHtml("<b>" + posterFirstName + ":</b> " + shownText));

        rootLayout = findViewById(R.id.reply_root_layout);
        headerText = findViewById(R.id.reply_header_text);

        // The field named submitButton holds the close button, whose click handler only finishes
        // the activity; posting goes through the separate post button.
        submitButton = findViewById(R.id.close_button);
        submitButton.setOnClickListener(this);
        submitButton.setTypeface(AppUtils.materialIcons);
        ((Button)findViewById(R.id.post_button)).setTypeface(AppUtils.materialIcons);
        ((Button)findViewById(R.id.post_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitResponse();
            }
        });

        loadingLayout = findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.VISIBLE);
        statusText = findViewById(R.id.loading_text);
        loadingLayout.setVisibility(View.INVISIBLE);
        cardView = findViewById(R.id.reply_card);
        scrollView = findViewById(R.id.reply_scroll_view);

        String hint = "Respond to this story";
        // Builds a possessive hint: a name ending in s, in either case, gets only an apostrophe,
        // so James gives Respond to James' story and Anna gives Respond to Anna's story.
        if (posterFirstName.length() > 0) {
            String lastLetter = posterFirstName.substring(posterFirstName.length() - 1).toLowerCase();
            hint = "Respond to " + posterFirstName + "'";
            if (!"s".equals(lastLetter)) {
                hint = hint + "s";
            }
            hint = hint + " story";
        }
        responseInput = findViewById(R.id.response_input);
        responseInput.setHint(hint);
        // Focuses the input and opens the keyboard so the user can type straight away.
        responseInput.requestFocus();
        showSoftKeyboard(responseInput);
        responseInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Runs on every layout pass: once the keyboard has been seen open, the first pass that
        // finds it closed while the activity is not paused ends the screen. onPause clears
        // keyboardShown, so the keyboard hiding when the user leaves does not count.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isKeyboardOpen()) {
                    keyboardShown = true;
                } else if (keyboardShown && !paused) {
                    // Keyboard was shown and then hidden
                    finishWithResult();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Lets a CommentPostTask that finishes later skip its result.
        destroyed = true;
        super.onDestroy();
    }

    protected void onPause() {
        // Marks the pause so the layout listener ignores the keyboard closing, and asks for the
        // keyboard to be reopened when the window regains focus.
        paused = true;
        keyboardShown = false;
        pendingFocusRestore = true;
        responseInput.clearFocus();
        super.onPause();
    }
    protected void onResume() {
        super.onResume();
        paused = false;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once per pause: focus is cleared and then requested again so showSoftKeyboard can
        // reopen the keyboard.
        if (hasFocus && pendingFocusRestore) {
            pendingFocusRestore = false;
            responseInput.clearFocus();
            showSoftKeyboard(responseInput);
        }
    }
    public void showSoftKeyboard(View view) {
        // The keyboard is only asked for when the view actually takes focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onResult(String senderId, boolean canceled, CharSequence input) {
        // Only an accepted alert 2 finishes the activity; other ids, unparsable tags and canceled
        // alerts leave it open.
        if (!canceled && senderId.startsWith("alert:")) {
            int result = -1;
            try {
                result = Integer.parseInt(senderId.split(":")[1]);
            } catch (Exception e) {
            }
            if (result >= 0) {
                switch (result) {
                    case 2:
                        finishWithResult();
                        break;
                }
            }
        } else if (canceled && senderId.startsWith("alert:")) {
            try {
                Integer.parseInt(senderId.split(":")[1]);
            } catch (Exception e) {
            }
        }
    }
}
