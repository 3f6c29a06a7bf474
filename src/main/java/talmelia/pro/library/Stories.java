/*
 * Shows a paged, scrolling feed of stories from the server, each row with its text, an optional
 * image, an avatar, counts and the latest comments, plus buttons to like, follow, comment, report
 * and block. onCreate wires the views and the adapter, registers a local broadcast receiver, and
 * starts background tasks that load the first page, refresh the followed-user list and report that
 * the device is active. The `stories` list backs the adapter: live stories are inserted at index
 * 0, while paged results are appended after dropping duplicate ids, and entries from blocked users
 * are removed. Dialogs are tagged "alert:<code>" so onResult can send a confirmed choice back to
 * the matching action. Background tasks poll the volatile paused, resumed and destroyed flags to
 * hold UI work until the activity is in the foreground, or to drop it once the activity is gone.
 */
package talmelia.pro.library;

import app.net.HttpClient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import talmelia.pro.library.commons.AppGlobals;
import app.core.BackgroundTask;
import app.core.DialogResultListener;
import app.core.DividerItemDecoration;
import app.core.ImageEntry;
import app.core.SettingsStore;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.r0adkll.slidr.model.SlidrInterface;


public class Stories extends FragmentActivity
    implements View.OnClickListener,
        DialogResultListener {

    Button postButton;
    ProgressBar loadingBar;
    TextView emptyMessage;

    private StoryAdapter adapter;
    LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    SlidrInterface imageTransform;

    /**
     * Volatile because the polling loops in WaitForResumeTask and ScrollToStoryTask read it on a
     * worker thread. Setting it to true ends those loops, and it makes the task callbacks return
     * early.
     */
    volatile boolean destroyed = false;
    /**
     * Starts true and only becomes false in onResumeFragments. While it is true,
     * refreshVisibleItems defers rebinding and handleNewStories shows no notice.
     */
    volatile boolean paused = true;
    /**
     * Set by DelayedRefreshTask when a refresh comes in while the activity is paused.
     * onResumeFragments consumes it and rebinds the visible rows.
     */
    boolean refreshPending = false;
    /**
     * Row chosen by the comment or report button before sign-in. openReplyEntry and confirmReport
     * read it and reset it to -1, and so does a cancelled alert dialog.
     */
    int selectedPosition = -1;
    /**
     * Id of the story waiting for the report confirmation. reportStory sends it and then clears it
     * to "".
     */
    String reportedStoryId = "";
    int maxImageHeight = 900;
    int maxAvatarHeight = 900;
    /**
     * The single list that the adapter, the click handlers and every background task index into.
     * Positions in the RecyclerView equal indexes here, apart from the extra footer row.
     */
    ArrayList<ImageEntry> stories = new ArrayList<ImageEntry>();
    /**
     * Id passed in the launching intent. ScrollToStoryTask scrolls to it once the first page has
     * loaded and then clears it, so the scroll happens only once.
     */
    String startingStoryId = "";
    /**
     * False until the first page arrives. Until then bindStory shows "- views" and "- likes" in
     * place of the real numbers.
     */
    boolean loaded = false;
    /**
     * Incremented before the first session refresh. While it is nonzero, an expired-session reply
     * to a like or follow starts no further refresh.
     */
    int sessionRetries = 0;
    /**
     * Story id of a like that met an expired session. RefreshSessionTask replays that like after
     * signing in again.
     */
    String pendingStoryId = "";
    /**
     * User id of a follow that met an expired session. RefreshSessionTask replays it only when
     * there is no pending story id.
     */
    String pendingFollowId = "";
    /**
     * Adapter positions whose rows must be bound again when their view is attached. The attach
     * listener in onCreate checks it, and bindStory clears an entry whenever it binds that
     * position.
     */
    HashMap<Integer,Integer> pendingPositions = new HashMap<Integer,Integer>();
    /**
     * Set in onPostResume and cleared in onPause. openStoryEntry needs both resumed true and
     * paused false before it starts a transition.
     */
    private volatile boolean resumed = false;
    /**
     * Holds "<userId> ::: <name>" of the poster chosen in confirmBlock. blockUser splits it again
     * after the user confirms dialog 17.
     */
    String pendingBlockInfo = "";
    /**
     * Story ids added through addStory. bindStory shades those rows with colorPressedLight.
     */
    HashMap<String,Boolean> seenStories = new HashMap<String,Boolean>();
    /**
     * While true, getItemCount adds one footer row. Binding that row can start the next page load.
     */
    boolean hasMore = true;
    /**
     * LoadStoriesTask sets it to true while a request runs and to false when the results are
     * shown. bindStory starts a new page only when it is false. ScrollToStoryTask waits while it
     * is true, which covers the first load because the field starts as true.
     */
    boolean notLoading = true;
    /**
     * Server offset of the next page. showStories advances it by the number of stories returned.
     */
    int pageOffset = 0;
    int pageSize = 100;
    /**
     * Sent to the server as max_comments, so a row holds at most that many comment tags. The
     * priority field still carries the full comment count.
     */
    int maxComments = 5;

    /**
     * Runs after the hosted fragments resume, which marks the activity as foreground. It clears
     * paused, replays a refresh that was deferred, and starts the scroll to the starting story if
     * one is still set.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        paused = false;
        AppUtils.markActive(this);
        // DelayedRefreshTask sets this flag when a rebind was asked for during a pause. The rebind
        // is done here instead.
        if (refreshPending) {
            refreshPending = false;
            refreshVisibleItems();
        }
        // startingStoryId is cleared once ScrollToStoryTask has scrolled. Later resumes therefore
        // do not scroll again.
        if (!"".equals(startingStoryId))
            new ScrollToStoryTask().execute();
    }

    /**
     * Request code 9041 is the one openReplyEntry uses to launch ReplyToStoryEntry. The posted
     * comment is added to the local list so it shows at once, without reloading the feed.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {

        super.onActivityResult(requestCode,resultCode,data);

        // Handle reply
        if (requestCode == 9041 &&
                resultCode == Activity.RESULT_OK &&
                data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                int commentId = 0;
                if (bundle.containsKey("comment_id"))
                    commentId = bundle.getInt("comment_id",0);
                String storyId = "";
                if (bundle.containsKey("story_id"))
                    storyId = bundle.getString("story_id","");
                String responseText = "";
                if (bundle.containsKey("response_text"))
                    responseText = bundle.getString("response_text","");
                // All three values are needed to build a complete comment tag. A reply with a zero
                // comment id, or with an empty story id or text, is ignored.
                if (commentId > 0 &&
                        !"".equals(storyId) &&
                        !"".equals(responseText)) {
                    // The loop does not stop at the first match, so every entry with this story id
                    // gets the new comment.
                    for (int i=0;i < stories.size();i++) {
                        ImageEntry story = stories.get(i);
                        if (storyId.equals(story.sourcePath)) {
                            long now = AppUtils.nowSeconds();
                            // Builds "commentId:userId:time:name:text". bindStory reads these five
                            // fields after splitting on ':', and it reverses AppUtils.escapeField
                            // on the name and text with decodeField.
                            String entry =
                                    commentId + ":" +
                                            AppUtils.session.userId + ":" +
                                            now + ":" +
                                            AppUtils.escapeField(AppUtils.session.displayName()) + ":" +
                                            AppUtils.escapeField(responseText);
                            story.tags.add(entry);
                            // priority holds the total comment count shown under the row. It also
                            // decides whether the "open all comments" button appears.
                            story.priority ++;
                        }
                    }
                    refreshVisibleItems();
                }
            }
        }

        // Return to the app after sign in
        if (requestCode == 9022 &&
                resultCode == Activity.RESULT_OK &&
                data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String returnCode = extras.getString("return_code");
                if (returnCode.equals("1719") ||
                        returnCode.equals("1718")) {
                    // Dialog codes 11, 12 and 13 are sent by onResult to openStoryEntry,
                    // openReplyEntry and confirmReport once the welcome message is accepted. The
                    // action the user started before signing in then resumes.
                    showMessageDialog(11,"","Welcome back to Postly, " + AppUtils.session.displayName() + ".",true,false);
                } else if (returnCode.equals("1725")) {
                    showMessageDialog(12,"","Welcome back to Postly, " + AppUtils.session.displayName() + ".",true,false);
                } else if (returnCode.equals("1729")) {
                    showMessageDialog(13,"","Welcome back to Postly, " + AppUtils.session.displayName() + ".",true,false);
                }
            }
        }

    }

    /**
     * The post button opens the main screen. Tapping the empty-feed message finishes this screen
     * and hands MainScreen_cPro an intent carrying redirectToStoryEntry.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonPost) {
            openMainScreen();
        } else if (view.getId() == R.id.textEmptyMessage) {
            Intent intent = new Intent(this,MainScreen_cPro.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            setResult(Activity.RESULT_OK,intent);
            intent.putExtra("redirectToStoryEntry", "1");
            // Marking the activity destroyed before finish makes any running polling task stop and
            // skip its UI callback.
            destroyed = true;
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen and starts the first load. The receiver registered here is unregistered in
     * onDestroy. The device-active report sent here is matched by an inactive report there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stories);

        // Header and footer heights
        findViewById(R.id.layoutHeader).getLayoutParams().height = AppUtils.headerHeightPx;
        // Header and footer heights come from shared app-wide pixel values, so this screen lines
        // up with the others.
        findViewById(R.id.layoutPageFooter).getLayoutParams().height = AppUtils.footerHeightPx;

        // Slidr adds a swipe-to-close gesture to the activity, with the scrim beginning at 40%
        // opacity.
        imageTransform = 
            Slidr.attach(this,
                    new SlidrConfig.Builder()
                    		.scrimStartAlpha(0.4f).build());
        stories = new ArrayList<ImageEntry>();

        // Get the starting story id if we have it
        startingStoryId = "";
        // startingStoryId is optional. Without the extra it stays "" and onResumeFragments never
        // starts ScrollToStoryTask.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("startingStoryId"))
                startingStoryId = bundle.getString("startingStoryId","");
        }

        removeBlockedStories();

        postButton = (Button) findViewById(R.id.buttonPost);
        postButton.setOnClickListener(this);
        postButton.setTypeface(AppUtils.fontSolid);
        loadingBar = (ProgressBar)findViewById(R.id.progressLoading);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerStories);
        // Rows listed in pendingPositions are bound again when they come on screen. The holder is
        // read from the view tag that onCreateViewHolder stores.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View v) {
            }
            @Override
            public void onChildViewAttachedToWindow(View v) {
                // Rebind the row if it is still pending
                StoryViewHolder holder = (StoryViewHolder)v.getTag();
                // getAdapterPosition can return -1 for a row that is being removed. A position of
                // -1 is simply not found in the map.
                int position = holder.getAdapterPosition();
                if (pendingPositions.containsKey(position)) {
                    bindStory(position,holder);
                    pendingPositions.remove(position);
                }
            }
        });

        // Font for Quick Reply
        TextView quickReplyText = (TextView)findViewById(R.id.titleQuickReply);
        quickReplyText.setTypeface(AppUtils.fontSolid);

        // The quick reply button starts the post flow behind the same sign-in check as the post
        // path.
        Button replyButton = (Button)findViewById(R.id.buttonQuickReply);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireSignInToPost();
            }
        });

        recyclerView = (RecyclerView)findViewById(R.id.recyclerStories);
        // The adapter reads `stories` directly, so every change to the list must be followed by a
        // notify call or a rebind.
        adapter = new StoryAdapter();
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(this,false));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        emptyMessage = (TextView)findViewById(R.id.textEmptyMessage);
        emptyMessage.setOnClickListener(this);
        // The loading spinner stays visible and the list stays hidden until showStories decides
        // between the list and the empty message.
        loadingBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        if (stories.size() > 0) {
            loadingBar.setVisibility(View.GONE);
            showList();
        }

        // Add broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("newStory");
        intentFilter.addAction("BlockingNewUser");
        intentFilter.addAction("DataMessageReceived");
        LocalBroadcastManager.getInstance(this).registerReceiver(newStoryReceiver,intentFilter);

        // Load stories
        new LoadStoriesTask().execute();
        new RefreshFollowingTask().execute();
        new SendDeviceActivityTask().execute(true);
    }

    /**
     * destroyed is set before the other steps so that tasks still running bail out of their
     * callbacks.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newStoryReceiver);
        // Sends the inactive report that pairs with the active report sent from onCreate.
        new SendDeviceActivityTask().execute(false);
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Set on back so that the polling loops end right away, without waiting for onDestroy.
            destroyed = true;
        }
        return super.onKeyUp(keyCode,event);
    }

    @Override
    public void onPause() {
        // From here on, refreshVisibleItems defers its rebind and openStoryEntry waits in
        // WaitForResumeTask.
        paused = true;
        resumed = false;
        System.gc();
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // resumed only becomes true here, after the full resume. Together with paused, it gates
        // the scene transition in openStoryEntry.
        resumed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Gets the result of the AlertDialogFragment dialogs. The numeric code after "alert:" picks
     * the action, so "alert:77" confirmed calls reportStory and "alert:17" confirmed calls
     * blockUser.
     */
    @Override
    public void onResult(String dialogTag,boolean cancelled,CharSequence value) {
        if (!cancelled && dialogTag.startsWith("alert:")) {
            int index = -1;
            try {
                // A tag that has no number, or a malformed one, leaves index at -1, so nothing
                // runs.
                index = Integer.parseInt(dialogTag.split(":")[1]);
            } catch (Exception ex) {
                // No action
            }
            if (index >= 0) {
                switch (index) {
                    case 77:
                        reportStory();
                        break;
                    case 17:
                        blockUser();
                        break;
                    case 11:
                        openStoryEntry();
                        break;
                    case 12:
                        openReplyEntry();
                        break;
                    case 13:
                        confirmReport();
                        break;
                }
            }
        } else if (cancelled && dialogTag.startsWith("alert:")) {
            try {
                if (Integer.parseInt(dialogTag.split(":")[1]) < 0)
                    return;
            } catch (Exception ex) {
                return;
            }
            selectedPosition = -1;
            reportedStoryId = "";
        }
    }

    /**
     * Returns the index of the last story whose sourcePath equals storyId. It returns -1 when an
     * existing tag of that story has the same first ':'-field as newTag, or when either id is
     * empty. For example, newTag "42:7:..." against an existing tag "42:..." gives -1, so the same
     * comment is not added twice.
     */
    private int findStoryIndex(String storyId,String newTag) {
        int result = -1;
        String userId = newTag.split(":")[0];
        if (!"".equals(storyId) && !"".equals(userId)) {
            for (int i = 0; i < stories.size(); i++) {
                if (storyId.equals(stories.get(i).sourcePath)) {
                    result = i;
                    for (String tag : stories.get(i).tags) {
                        String tagUserId = tag.split(":")[0];
                        if (userId.equals(tagUserId))
                            result = -1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds a pushed reply to its story. The payload is "<storyId>:_==:<tag>", for example
     * "s1:_==:42:7:100:n:t", which gives the story id "s1" and the tag "42:7:100:n:t".
     */
    private void addReply(final String storyIdAndTag) {
        // Broadcasts can arrive off the main thread. The call is posted back to the UI thread,
        // where this check then passes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleReplyUi(storyIdAndTag);
                }
            });
            return;
        }
        String[] fields = storyIdAndTag.split(":_==:");
        // Exactly two non-empty parts are needed. A payload with no separator, or with more than
        // one, is dropped.
        if (fields.length != 2 || fields[0].isEmpty() || fields[1].isEmpty())
            return;
        String storyId = fields[0];
        String tagEntry = fields[1];
        int index = findStoryIndex(storyId,tagEntry);
        if (index != -1) {
            stories.get(index).tags.add(tagEntry);
            // Raises the total comment count together with the shown tags, so the comment label
            // and the open-all button stay in step.
            stories.get(index).priority ++;
            refreshVisibleItems();
        }
    }

    /**
     * Inserts the stories from a "new_stories" ping at the top of the feed and skips ids that are
     * already in the list.
     */
    private void handleNewStories(final String appPingParams) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    handleNewStoriesUi(appPingParams);
                }
            });
            return;
        }
        ArrayList<String> storyRecords = new ArrayList<String>();
        // Records are split on AppUtils.recordSeparator, which is quoted so that any regex
        // characters in it are taken literally. Records without a field separator are ignored.
        String[] records = appPingParams.split(Pattern.quote(AppUtils.recordSeparator));
        for (String storyRecord : records) {
            if (storyRecord.contains(AppUtils.fieldSeparator))
                storyRecords.add(0,storyRecord);
        }
        if (storyRecords.size() > 0) {
            if (!paused)
                AppUtils.showNotice(this,"New story posted","",true,false);
            for (String storyRecord : storyRecords) {
                if (!hasStory(storyRecord))
                    addStory(storyRecord);
            }
        }
    }

    /**
     * Inserts one story at the top of the list, marks it as seen so its row is shaded, and scrolls
     * the list up to show it.
     */
    private void addStory(String storyRecord) {
        if ("".equals(storyRecord) || storyRecord == null)
            return;
        ImageEntry imageEntry = AppUtils.parseStory(storyRecord);
        if (!imageEntry.sourcePath.isEmpty())
            seenStories.put(imageEntry.sourcePath,new Boolean(true));
        stories.add(0,imageEntry);
        // Position 0 has just been bound fresh, so a pending rebind for index 0 is dropped.
        adapter.notifyItemInserted(0);
        pendingPositions.remove(0);
        postScrollToTop();
    }

    private void showEmptyMessage() {
        emptyMessage.setVisibility(View.VISIBLE);
        emptyMessage.setText(AppUtils.formatHtml("No active stories. <b>Post</b> a new story."));
    }

    /**
     * Opens the story entry screen with a shared-element transition from the quick reply area.
     * When the activity is not fully in the foreground, WaitForResumeTask calls it again after the
     * resume.
     */
    private void openStoryEntry() {
        if (paused || !resumed) {
            new WaitForResumeTask().execute();
        } else {

            // With app type "ppp" and the dating profile not skipped, a user without a dating
            // profile is sent to complete it and this screen closes. The entry screen is not
            // opened in that case.
            if (AppUtils.getAppType().equals("ppp") && !AppUtils.datingProfileSkipped) {

                // check if user has dating profile
                if (!AppUtils.hasDatingProfile()) {
                    destroyed = true;
                    AppUtils.promptDatingProfile(this);
                    Intent i = new Intent("OpenMyDatingProfileWithAlert");
                    String alertMessage = "Please complete your Dating Profile to post your story.";
                    i.putExtra("alertMessage", alertMessage);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    finish();
                    return;
                }

            }

            Intent intent = new Intent(this,StoryEntry.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                            findViewById(R.id.layoutQuickReply),"storyEntryTransition");
            startActivityForResult(intent,9037,options.toBundle());

        }
    }

    /**
     * Posting goes ahead only when AppUtils.requireSignIn returns true. Otherwise the sign-in
     * result comes back through onActivityResult with return code 1718 or 1719.
     */
    private void requireSignInToPost() {
        boolean signedIn =
                AppUtils.requireSignIn(
                        this,
                        1718,
                        1719,
                        "Sign in to your Postly account to share your story.");
        if (signedIn)
            openStoryEntry();
    }

    /**
     * Parses "count:text" from a story's thumbnailPath. The count is clamped to 0..100, with 0 as
     * the default. Any other shape, a zero count or empty text gives (0, ""). For example, "1:h"
     * gives count 1 and text "h", and bindStory uses that text as the image host.
     */
    private CountLabel parseCountLabel(String value) {
        CountLabel countLabel = new CountLabel(0,"");
        int count = 0;
        String text = "";
        String[] fields = value.split(":");
        if (fields.length == 2) {
            count = AppUtils.parseIntClamped(fields[0],0,0,100);
            text = fields[1];
            if (count > 0 && !"".equals(text)) {
                countLabel.count = count;
                countLabel.text = text;
            }
        }
        return countLabel;
    }

    /**
     * Small holder for the two values returned by parseCountLabel.
     */
    private static class CountLabel {
        public int count;
        public String text;
        public CountLabel(int count,String text) {
            this.count = count;
            this.text = text;
        }
    }

    /**
     * Adapter over `stories`. Each row holder is stored as the view tag, so the attach listener,
     * the click handler and refreshVisibleItems can all recover it from a child view.
     */
    public class StoryAdapter extends RecyclerView.Adapter<StoryViewHolder> {
        @Override
        public StoryViewHolder onCreateViewHolder(ViewGroup parent,int position) {
            View view =
                    getLayoutInflater().inflate(R.layout.story_item,parent,false);
            StoryViewHolder viewHolder = new StoryViewHolder(view);
            view.setTag(viewHolder);
            // The position is read when the row is clicked, not when it is created, because
            // holders are recycled across positions.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final StoryViewHolder viewHolder = (StoryViewHolder)view.getTag();
                    int p = viewHolder.getAdapterPosition();
                    onStoryClicked(p);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final StoryViewHolder holder,final int position) {
            StoryViewHolder viewHolder = (StoryViewHolder)holder;
            bindItem(viewHolder,position);
        }

        public void bindItem(StoryViewHolder viewHolder,final int position) {
            bindStory(position,viewHolder);
        }

        @Override
        public int getItemCount() {
            // One extra footer row while more pages may exist. bindStory shows it as the empty
            // layout and uses it to start the next load.
            return stories.size() + (hasMore ? 1 : 0);
        }
    }

    /**
     * Fills a row holder from stories[index]. Every view is reset first because holders are
     * reused, so values from the previous story do not show through. An index past the list is the
     * footer row.
     */
    private void bindStory(final int index,StoryViewHolder viewHolder) {
        if (pendingPositions.containsKey(index))
            pendingPositions.remove(index);
        viewHolder.thumbnailView.setImageBitmap(null);
        viewHolder.thumbnailView.getLayoutParams().height = 0;
        viewHolder.row.setBackgroundColor(Color.parseColor("#FFFFFF"));
        if (index < stories.size()) {
            viewHolder.emptyLayout.setVisibility(RelativeLayout.GONE);
            ImageEntry imageEntry = stories.get(index);
            viewHolder.position = index;
            viewHolder.titleText.setText(imageEntry.fileName);
            // Only stories inserted through addStory are in seenStories, so only those rows get
            // the pressed-light shade.
            if (seenStories.containsKey(imageEntry.sourcePath) && seenStories.get(imageEntry.sourcePath))
                viewHolder.row.setBackgroundColor(getResources().getColor(R.color.colorPressedLight));
            else
                viewHolder.row.setBackgroundColor(Color.parseColor("#ffffff"));

            CountLabel countLabel = parseCountLabel(imageEntry.thumbnailPath);
            int countCount = countLabel.count;
            String countText = countLabel.text;

            // A count of 0 means the story has no image. The image area collapses to zero height,
            // and no request is made.
            if (countCount == 0) {
                viewHolder.thumbnailView.setImageBitmap(null);
                viewHolder.thumbnailView.getLayoutParams().height = 0;
                viewHolder.setImageTopMargin(0);
                viewHolder.loadingSpinner.setVisibility(View.GONE);
            } else {
                viewHolder.thumbnailView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                viewHolder.loadingSpinner.setVisibility(View.VISIBLE);
                // The parsed text becomes the host of the image request, and the story id goes
                // into the path.
                viewHolder.loadImage(index,"https://" + countText + "/si/" + imageEntry.sourcePath + "/f/1");
            }

            // Avatar
            viewHolder.avatarImage.setImageBitmap(null);
            // The avatar address is derived from the poster id held in attempts, using the host
            // chosen by AppUtils.getPhotoHost for that id.
            String avatarUrl =
                "https://" + AppUtils.getPhotoHost(imageEntry.attempts) + "/ff/" + imageEntry.attempts + "/1234";
            ((RequestBuilder)Glide.with(this).load(avatarUrl).fitCenter()).listener(new RequestListener() {
                @Override
                public boolean onResourceReady(
                    Object resource,Object model,Target target,DataSource dataSource,boolean isFirstResource) {
                    return false;
                }
                @Override
                public boolean onLoadFailed(GlideException e,Object model,Target target,boolean isFirstResource) {
                    viewHolder.avatarImage.setImageBitmap(null);
                    return false;
                }
            }).into(viewHolder.avatarImage);


            // Counts
            if (loaded) {
                // height, width and rotation carry the view, like and follower counts. A count of
                // 1 uses the singular label, so 1 gives "1 view" and 3 gives "3 views".
                viewHolder.viewCount.setText(imageEntry.height == 1 ? "1 view" : "" + imageEntry.height + " views");
                viewHolder.likeCount.setText(imageEntry.width == 1 ? "1 like" : "" + imageEntry.width + " likes");
                viewHolder.followerCount.setText(imageEntry.rotation == 1 ? "1 follower" : "" + imageEntry.rotation + " followers");
            } else {
                viewHolder.viewCount.setText("- views");
                viewHolder.likeCount.setText("- likes");
            }
            String posterFirstName = imageEntry.url;
            // Names longer than 20 characters are cut to 19 characters plus "...". A 25-character
            // name becomes 22 characters.
            if (posterFirstName.length() > 20)
                posterFirstName = posterFirstName.substring(0,19) + "...";
            // The name is HTML-encoded before it is wrapped in <strong>, so markup in a name shows
            // as text.
            viewHolder.bodyText.setText(AppUtils.formatHtml("<strong>" + TextUtils.htmlEncode(posterFirstName) + "</strong>"));
            viewHolder.avatarLetter.setText(posterFirstName.length() > 0 ? posterFirstName.substring(0,1).toUpperCase() : "");
            viewHolder.updateLikeState(imageEntry.sourcePath);
            viewHolder.updateFollowState(imageEntry.attempts);

            // Timestamp
            viewHolder.timeText.setText(formatTimestamp(imageEntry.lastModified));

            // Title
            viewHolder.titleText.setText(imageEntry.fileName);

            // Comments
            viewHolder.commentsList.removeAllViews();
            viewHolder.commentCount.setText("" +
                    imageEntry.priority + " comment" +
                    (imageEntry.priority == 1 ? "" : "s"));
            // With at least one tag, the comment box is shown, and each tag with five or more
            // fields becomes a TextView stacked in a RelativeLayout.
            if (imageEntry.tags.size() > 0) {
                RelativeLayout.LayoutParams boxParams =
                    (RelativeLayout.LayoutParams)viewHolder.commentsBox.getLayoutParams();
                boxParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                boxParams.setMargins(0, AppUtils.dpToPx(20), 0, 0);
                viewHolder.commentsBox.setLayoutParams(boxParams);
                viewHolder.commentsBox.setVisibility(View.VISIBLE);
                for (int i = 0; i < imageEntry.tags.size(); i++) {
                    String tagEntry = imageEntry.tags.get(i);
                    String[] fields = tagEntry.split(":");
                    if (fields.length >= 5) {
                        // Field layout "id:userId:time:name:text", the same as the tags built in
                        // onActivityResult. Name and text are decoded, HTML-encoded, and newlines
                        // in the text become <br>.
                        int answerId = AppUtils.parseIntClamped(fields[0],0,0,Integer.MAX_VALUE);
                        String userId = fields[1];
                        long modified = AppUtils.parseLongClamped(fields[2],0,0,Long.MAX_VALUE);
                        String postedBy = AppUtils.decodeField(fields[3]);
                        String answerBody = AppUtils.decodeField(fields[4]);
                        answerBody = TextUtils.htmlEncode(answerBody.trim());
                        answerBody = answerBody.replace("\n","<br>");
                        String entry = "<strong>" + TextUtils.htmlEncode(postedBy) + ": </strong>" + answerBody;
                        TextView entryText = new TextView(this);
                        // Each entry gets id base+i and is placed below id base+i-1, the entry
                        // before it. For example, entry 2 sits below entry 1, and entry 0 has no
                        // BELOW rule.
                        entryText.setId(438797391 + i);
                        RelativeLayout.LayoutParams entryParams =
                                new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Position below previous entry (if any)
                        entryParams.addRule(RelativeLayout.ALIGN_LEFT);
                        if (i > 0)
                            entryParams.addRule(RelativeLayout.BELOW,438797390 + i);     // Position below previous entry

                        // Padding
                        int padX = AppUtils.dpToPx(10);
                        int padY = AppUtils.dpToPx(3);
                        entryText.setPadding(padX,padY,padX,padY);

                        entryText.setLayoutParams(entryParams);
                        entryText.setTextColor(Color.parseColor("#555555"));
                        entryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                        entryText.setText(AppUtils.formatHtml(entry));
                        entryText.setTypeface(Typeface.SANS_SERIF);
                        int d = R.drawable.lightgrey_with_border;

                        entryText.setBackground(
                                ResourcesCompat.getDrawable(getResources(),d,null));
                        entryText.setClickable(true);
                        // The comment index is copied into a final local so the listener opens the
                        // author of this entry, not the last value of the loop.
                        final int commentIndex = i;
                        viewHolder.commentsList.addView(entryText);
                        entryText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openCommentAuthor(index,commentIndex);
                            }
                        });
                    }

                    viewHolder.commentsList.requestLayout();
                    viewHolder.commentsBox.requestLayout();
                }

                // Show or hide the button that opens all comments
                viewHolder.openCommentsButton.setVisibility(imageEntry.priority > imageEntry.tags.size() ? View.VISIBLE : View.GONE);
            } else {
                // Without comments, the box is hidden with zero height and no margin, so it takes
                // up no space in the row.
                viewHolder.commentsBox.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams boxParams =
                        (RelativeLayout.LayoutParams)viewHolder.commentsBox.getLayoutParams();
                boxParams.height = 0;
                boxParams.setMargins(0, 0, 0, 0);
                viewHolder.commentsBox.setLayoutParams(boxParams);
            }

        } else {
            viewHolder.emptyLayout.setVisibility(RelativeLayout.VISIBLE);
            // The footer row starts the next page only when no load is running, because
            // LoadStoriesTask sets notLoading to true until its results are shown.
            if (!notLoading)
                new LoadStoriesTask().execute();
        }
    }

    /**
     * Rebinds the rows on screen after the data changes. Child n of the RecyclerView is taken as
     * adapter position first+n. While paused, the rebind is retried later through
     * DelayedRefreshTask.
     */
    private void refreshVisibleItems() {
        if (paused) {
            new DelayedRefreshTask().execute();
        } else {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            if (first >= 0 && last >= 0) {
                for (int n=0;n <= last - first;n++) {
                    int index = first + n;
                    // Positions at or past the list size are the footer row, which is not rebound
                    // here.
                    if (index < stories.size()) {
                        final StoryViewHolder viewHolder = (StoryViewHolder)recyclerView.getChildAt(n).getTag();
                        bindStory(index,viewHolder);
                    }
                }
            }
        }
    }

    /**
     * Waits 50 ms and then tries the rebind again. If the activity is still paused, it sets
     * refreshPending, and onResumeFragments does the rebind on resume.
     */
    private class DelayedRefreshTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            try {Thread.sleep(50);} catch (Exception ex) { }
            return null;
        }
        @Override
        public void onPostExecute(Void result) {
            if (destroyed)
                return;
            if (paused)
                refreshPending = true;
            else
                refreshVisibleItems();
        }
    }

    /**
     * Removes every story whose poster id is a key in AppUtils.blockedUsers.
     */
    private void removeBlockedStories() {
        for (int i = 0; i < stories.size(); i ++) {
            ImageEntry story = stories.get(i);
            if (AppUtils.blockedUsers.containsKey("" + story.attempts)) {
                stories.remove(i);
                // After a removal the next story moves into slot i, so i steps back to check that
                // slot as well.
                i--;
            }
        }
    }

    private void openMainScreen() {
        Intent intent = new Intent(this,MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Posting the scroll lets the RecyclerView first handle the insertion that was just notified.
     */
    private void postScrollToTop() {
        recyclerView.post(new Runnable() {
            public void run() {
                scrollToTopNow();
            }
        });
    }

    /**
     * Opens the stories of a comment's author. position - first converts the adapter position to a
     * child index for the shared-element view. For example, with first 3 and position 5, child 2
     * is used. Rows above the first visible row, and the footer row, are ignored.
     */
    private void openCommentAuthor(int position,int commentIndex) {
        int first = layoutManager.findFirstVisibleItemPosition();
        int pBy2 = position - first;
        if (position >= stories.size() || pBy2 < 0 )
            return;
        ImageEntry story = stories.get(position);
        View holderView = recyclerView.getChildAt(pBy2);
        if (commentIndex < story.tags.size()) {
            String tag = story.tags.get(commentIndex);
            String[] fields = tag.split(":");
            if (fields.length >= 5) {
                // The author id is field 1 of the tag, clamped to be non-negative. The name is
                // field 3, decoded.
                int userId = AppUtils.parseIntClamped(fields[1],0,0,Integer.MAX_VALUE);
                String firstName = AppUtils.decodeField(fields[3]);
                Intent intent = new Intent(this,UsersStoriesAndListings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("user_id", userId);
                intent.putExtra("first_name", firstName);
                ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                            holderView,"userStoriesListingsTransition");
                startActivityForResult(intent,9040,options.toBundle());
            }
        }
    }

    /**
     * A row tap opens a listing when the story text contains "/l/<hex>". Otherwise it opens the
     * poster's stories.
     */
    private void onStoryClicked(int position) {
        int first = layoutManager.findFirstVisibleItemPosition();
        int pBy2 = position - first;
        if (position >= stories.size() || pBy2 < 0 )
            return;
        ImageEntry imageEntry = stories.get(position);
        View holderView = recyclerView.getChildAt(pBy2);

        // Check for a listing ID in the story text
        Pattern pattern = Pattern.compile("/l/([a-fA-F0-9]+)");
        Matcher matcher = pattern.matcher(imageEntry.fileName);
        String listingId = "";
        if (matcher.find())
            listingId = matcher.group(1);
        if (listingId.length() > 0) {
            AppUtils.listingIds = new ArrayList<String>(Arrays.asList(listingId));
            Intent intent = new Intent(this,AdDisplay.class);
            intent.putExtra("iListing",0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent,9011);
        } else {
            Intent intent = new Intent(this,UsersStoriesAndListings.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("user_id",imageEntry.attempts);
            intent.putExtra("first_name",imageEntry.url);
            ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        holderView,"userStoriesListingsTransition");
            startActivityForResult(intent,9040,options.toBundle());
        }

    }

    /**
     * Formats epoch seconds as a medium date plus a short time in the device locale. ", <current
     * year>" is removed, so posts from this year show without the year. Any exception returns
     * whatever was built so far, possibly "".
     */
    private String formatTimestamp(long sourceTimeSeconds) {
        String timestamp = "";
        try {
            Calendar cal = Calendar.getInstance();
            // The value is in seconds, so it is multiplied by 1000 for Calendar, which works in
            // milliseconds.
            cal.setTimeInMillis(sourceTimeSeconds * 1000L);

            Locale locale = getResources().getConfiguration().locale;
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,locale);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,locale);

            timestamp = dateFormat.format(cal.getTime());
            String timeOfDay = timeFormat.format(cal.getTime());
            timestamp = timestamp.replaceAll(", " + Calendar.getInstance().get(Calendar.YEAR),"");
            // The comma goes between the date and the time only when a date is present.
            if (timestamp.length() > 0)
                timestamp += ",";
            timestamp += " " + timeOfDay;
        } catch (Exception ex) {
            // No action
        }
        return timestamp;
    }

    /**
     * Holds the views of one row. Its button handlers act on `position`, which bindStory sets each
     * time it binds the holder.
     */
    public class StoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Index into `stories` as of the last bind. The handlers check it against stories.size()
         * before using it.
         */
        int position;
        RelativeLayout row;
        ImageView avatarImage;
        TextView avatarLetter;
        TextView titleText;
        RelativeLayout imageContainer;
        RelativeLayout footer;
        ImageView thumbnailView;
        Button followButton;
        TextView followingLabel;
        TextView followerCount;
        TextView likeCount;
        TextView viewCount;
        TextView timeText;
        TextView bodyText;
        Button openCommentsButton;
        ProgressBar loadingSpinner;
        RelativeLayout emptyLayout;
        RelativeLayout commentsBox;
        TextView commentCount;
        RelativeLayout commentsList;
        Button likeButton;
        Button commentButton;
        Button reportButton;
        Button blockButton;

        public StoryViewHolder(View view) {
            super(view);

            thumbnailView = (ImageView)view.findViewById(R.id.imageThumbnail);
            row = (RelativeLayout)view.findViewById(R.id.layoutStory);
            titleText = (TextView)view.findViewById(R.id.titleStory);
            imageContainer = (RelativeLayout)view.findViewById(R.id.imageContainer);
            footer = (RelativeLayout)view.findViewById(R.id.layoutFooter);
            likeCount = (TextView)view.findViewById(R.id.countLikes);
            viewCount = (TextView)view.findViewById(R.id.countViews);
            followerCount = (TextView)view.findViewById(R.id.countFollowers);
            timeText = (TextView)view.findViewById(R.id.titleTime);
            loadingSpinner = (ProgressBar)view.findViewById(R.id.progressImageLoading);
            bodyText = (TextView)view.findViewById(R.id.labelBody);
            likeButton = (Button)view.findViewById(R.id.buttonLike);
            likeButton.setTypeface(AppUtils.fontRegular);
            commentButton = (Button)view.findViewById(R.id.buttonComment);
            reportButton = (Button)view.findViewById(R.id.buttonReport);
            blockButton = (Button)view.findViewById(R.id.buttonBlock);
            followButton = (Button)view.findViewById(R.id.buttonFollow);
            followingLabel = (TextView)view.findViewById(R.id.labelFollowing);
            emptyLayout = (RelativeLayout)view.findViewById(R.id.layoutEmpty);
            emptyLayout.setVisibility(View.GONE);
            commentsBox = (RelativeLayout)view.findViewById(R.id.layoutComments);
            commentCount = (TextView)view.findViewById(R.id.titleComments);
            commentsList = (RelativeLayout)view.findViewById(R.id.layoutCommentsList);
            avatarLetter = (TextView)view.findViewById(R.id.titleAvatarLetter);
            avatarImage = (ImageView)view.findViewById(R.id.imageAvatar);
            TextView openAccountLetter = (TextView)view.findViewById(R.id.labelAccountLetter);
            openAccountLetter.setTypeface(AppUtils.fontSolid);

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean signedIn =
                        AppUtils.requireSignIn(
                                Stories.this,
                                1722,
                                1721,
                                "Sign in to your Postly account to follow others.");
                    if (signedIn)
                        followPoster();
                }
            });

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean signedIn =
                        AppUtils.requireSignIn(
                                Stories.this,
                                1724,
                                1723,
                                "Sign in to your Postly account to use likes.");
                    if (signedIn)
                        likeStory();
                }
            });

            // selectedPosition is stored before the sign-in check, so openReplyEntry still knows
            // the row when it is reached later through dialog 12 after signing in.
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    boolean signedIn =
                        AppUtils.requireSignIn(
                                Stories.this,
                                1726,
                                1725,
                                "Sign in to your Postly account to comment on stories.");
                    if (signedIn)
                        openReplyEntry();
                }
            });

            // Like the comment button, this records the row first. confirmReport can then run
            // directly, or after sign-in through dialog 13.
            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    boolean signedIn =
                        AppUtils.requireSignIn(
                                Stories.this,
                                1726,
                                1729,
                                "Sign in to your Postly account to report a story.");
                    if (signedIn)
                        confirmReport();
                }
            });

            blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean signedIn =
                        AppUtils.requireSignIn(
                                Stories.this,
                                1733,
                                1734,
                                "Sign in to your Postly account to block users.");
                    if (signedIn)
                        confirmBlock();
                }
            });

            openCommentsButton = (Button)view.findViewById(R.id.buttonOpenComments);
            openCommentsButton.setOnClickListener(v -> onCommentsClick(v));
        }

        /**
         * Saves "<id> ::: <name>" of this row's poster and asks for confirmation. Dialog 17, once
         * confirmed, leads to blockUser.
         */
        private void confirmBlock() {
            if (position < stories.size()) {
                pendingBlockInfo = stories.get(position).attempts + " ::: " + stories.get(position).url;
                showConfirmDialog(17,"","Would you like to block this user?","Block","Cancel");
            }
        }

        private void onCommentsClick(View view) {
            openComments();
        }

        /**
         * Hides both follow controls on the user's own story. Otherwise it shows "following" when
         * ":<id>:" is found in AppUtils.following, and the follow button when it is not.
         */
        public void updateFollowState(int userId) {
            if (AppUtils.session.userId.equals("" + stories.get(position).attempts)) {
                followButton.setVisibility(Button.INVISIBLE);
                followingLabel.setVisibility(TextView.INVISIBLE);
                return;
            }
            // Wrapping the id in colons makes the match exact. In ":42:7:", ":4:" is not found,
            // while ":42:" is.
            String following = ":" + userId + ":";
            if (AppUtils.following.contains(following)) {
                followButton.setVisibility(Button.INVISIBLE);
                followingLabel.setVisibility(TextView.VISIBLE);
            } else {
                followButton.setVisibility(Button.VISIBLE);
                followingLabel.setVisibility(TextView.INVISIBLE);
            }
        }

        /**
         * The like button is disabled on the user's own story and on stories already in
         * AppUtils.likedStories. It is enabled and shown plain only for stories not yet liked.
         */
        public void updateLikeState(String storyId) {
            if (AppUtils.session.userId.equals("" + stories.get(position).attempts)) {
                likeButton.setTextColor(Color.parseColor("#cccccc"));
                likeButton.setTypeface(AppUtils.fontRegular);
                likeButton.setEnabled(false);
                return;
            }
            if (AppUtils.likedStories.containsKey(storyId)) {
                likeButton.setTextColor(ContextCompat.getColor(
                        Stories.this, R.color.colorAccent));
                likeButton.setTypeface(AppUtils.fontSolid);
                likeButton.setEnabled(false);
            } else {
                likeButton.setTextColor(Color.parseColor("#000000"));
                likeButton.setTypeface(AppUtils.fontRegular);
                likeButton.setEnabled(true);
            }
        }

        /**
         * Opens the full comment list with the story's text, ids and counts. The row view is used
         * for the transition, so rows above the first visible one, and the footer row, are
         * ignored.
         */
        public void openComments() {
            int first = layoutManager.findFirstVisibleItemPosition();
            int pByOffset = position - first;
            if (position >= stories.size() || pByOffset < 0 )
                return;
            View holderView = recyclerView.getChildAt(pByOffset);
            ImageEntry imageEntry = stories.get(position);
            String posterFirstName = imageEntry.url;
            if (posterFirstName.length() > 20)
                posterFirstName = posterFirstName.substring(0,19) + "...";
            Intent intent = new Intent(Stories.this,AllStoryComments.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("poster_first_name",posterFirstName);
            intent.putExtra("story_text",imageEntry.fileName);
            intent.putExtra("story_id",imageEntry.sourcePath);
            intent.putExtra("user_id",imageEntry.attempts);
            intent.putExtra("photo_id",imageEntry.thumbnailPath);
            intent.putExtra("n_likes",imageEntry.width);
            intent.putExtra("n_views",imageEntry.height);
            intent.putExtra("n_followers", imageEntry.rotation);
            ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(Stories.this,
                    holderView,"storyReplyTransition");
            startActivityForResult(intent,9042,options.toBundle());
        }

        /**
         * Adds the poster to the colon-delimited following list, saves it, tells the server, and
         * rebinds so that the row shows "following".
         */
        public void followPoster() {
            if (position < stories.size()) {
                int userId = stories.get(position).attempts;
                if (AppUtils.session.userId.equals("" + userId))
                    return;
                String following = ":" + userId + ":";
                if (!AppUtils.following.contains(following)) {
                    // Keeps the form ":a:b:". An empty list becomes ":42:", and ":7:" becomes
                    // ":7:42:". A missing trailing colon is added before the new id is appended.
                    if ("".equals(AppUtils.following) ||
                            !AppUtils.following.substring(AppUtils.following.length() - 1).equals(":")) {
                        AppUtils.following += ":";
                    }
                    AppUtils.following += userId + ":";
                    SettingsStore.saveFollowing();
                }
                // The server request is sent even when the id was already in the local list.
                new FollowUserTask().execute("" + userId);
                refreshVisibleItems();
            }
        }

        /**
         * Loads the story image into this row. The spinner is hidden on success and on failure.
         * Returning false lets Glide handle the result as usual.
         */
        public void loadImage(int countryIndex, String imageUrl) {
            if (countryIndex < stories.size()) {
                ((RequestBuilder) Glide.with(Stories.this).load(imageUrl).fitCenter()).listener(new RequestListener() {
                    @Override
                    public boolean onResourceReady(
                            Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        if (loadingSpinner != null)
                            loadingSpinner.setVisibility(View.GONE);
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        if (loadingSpinner != null)
                            loadingSpinner.setVisibility(View.GONE);
                        return false;
                    }
                }).into(thumbnailView);
                setImageTopMargin(AppUtils.dpToPx(5));
            }
        }

        /**
         * The value is used as a pixel top margin. bindStory passes 0 for stories without an
         * image, and loadImage passes AppUtils.dpToPx(5).
         */
        public void setImageTopMargin(int marginDp) {
            RelativeLayout.LayoutParams imageParams =
                    (RelativeLayout.LayoutParams)imageContainer.getLayoutParams();
            imageParams.setMargins(0, marginDp, 0, 0);
            imageContainer.setLayoutParams(imageParams);
        }

        /**
         * Updates the screen before the server replies: the like is recorded and saved, the like
         * count goes up by one and the row is rebound, and only then is the request sent. A like
         * on the user's own story is ignored.
         */
        public void likeStory() {
            if (position < stories.size()) {
                String storyId = stories.get(position).sourcePath;
                if (AppUtils.session.userId.equals("" + stories.get(position).attempts))
                    return;
                AppUtils.likedStories.put(storyId,1);
                SettingsStore.saveLikedStories();
                stories.get(position).width ++;
                bindStory(position,this);
                new LikeStoryTask().execute(storyId);
            }
        }
    }

    /**
     * Called when a BlockingNewUser broadcast arrives, including the one blockUser sends. It drops
     * the blocked poster's stories and redraws the whole list.
     */
    private void refreshAfterBlock() {
        removeBlockedStories();
        adapter.notifyDataSetChanged();
    }

    /**
     * Parses pendingBlockInfo, tells the server, records the user in AppUtils.blockedUsers, and
     * broadcasts the block. The broadcast triggers refreshAfterBlock here and informs other
     * screens.
     */
    private void blockUser() {
        String[] fields = pendingBlockInfo.split(" ::: ");
        if (fields.length != 2 || fields[0].isEmpty())
            return;
        // A non-numeric or non-positive id clamps to 0, which the check below rejects.
        int blockingUserId = AppUtils.parseIntClamped(fields[0],0,0,Integer.MAX_VALUE);
        String blockedUserFirstName = fields[1];
        if (blockingUserId > 0) {
            new AppUtils.BlockUserTask().execute("" + blockingUserId);
            AppUtils.blockedUsers.put(
                "" + blockingUserId,
                AppUtils.escapeField(blockedUserFirstName) + "," + AppUtils.escapeField(AppUtils.formatHtml("").toString()));
            // Signals to other code that reads AppUtils.blockedChanged that the blocked list was
            // changed here.
            AppUtils.blockedChanged = true;
            LocalBroadcastManager.getInstance(Stories.this).sendBroadcast(
                new Intent("BlockingNewUser").putExtra("blockingUserId","" + blockingUserId));

        }
    }

    /**
     * Fetches one page of pageSize stories starting at pageOffset, then merges the new ones into
     * `stories` and updates the paging and visibility state.
     */
    private class LoadStoriesTask extends BackgroundTask<Void,Void,ArrayList<ImageEntry>> {
        @Override
        public void onPreExecute() {
            // Set to true while the request runs, so a footer row bound in the meantime does not
            // start a second load.
            notLoading = true;
        }
        @Override
        public ArrayList<ImageEntry> doInBackground(Void... params) {
            HashMap<String,String> requestParams = new HashMap<String,String>();
            // The user id is sent only when someone is signed in.
            if (!"".equals(AppUtils.session.userId))
                requestParams.put("u",AppUtils.session.userId);
            requestParams.put("f","" + pageOffset);
            requestParams.put("n","" + pageSize);
            requestParams.put("app_id",getPackageName());
            requestParams.put("extended","1");
            requestParams.put("max_comments","" + maxComments);
            boolean inDating = AppUtils.getAppType().equals("ppp");
            requestParams.put("in_dating",inDating ? "1" : "0");
            requestParams.put("v2","1");

            String serverResponse = HttpClient.post("POST","https://" + AppUtils.serverHost + "/st/ls.x",requestParams);
            // Removes the "stories:" prefix of the reply before AppUtils.parseStories reads the
            // records.
            serverResponse = serverResponse.replaceFirst("^stories:","");
            ArrayList<ImageEntry> imageEntries = AppUtils.parseStories(serverResponse);
            return imageEntries;
        }
        @Override
        public void onPostExecute(ArrayList<ImageEntry> result) {
            showStories(result);
        }
        public void showStories(ArrayList<ImageEntry> result) {
            // Stories already in the list are skipped by id, so pages that overlap do not create
            // duplicate rows.
            HashMap<String,Integer> storyIds = new HashMap<String,Integer>();
            for (int i=0;i < stories.size();i++)
                storyIds.put(stories.get(i).sourcePath,1);
            for (int i=0;i < result.size();i++) {
                ImageEntry imageEntry = result.get(i);
                if (!storyIds.containsKey(imageEntry.sourcePath))
                    stories.add(imageEntry);
            }
            adapter.notifyDataSetChanged();
            loadingBar.setVisibility(View.GONE);
            loaded = true;
            // An empty page ends paging and removes the footer row. Otherwise the offset moves
            // past the stories received, so 100 stories from offset 0 make the next request start
            // at 100.
            if (result.size() == 0) {
                hasMore = false;
            } else {
                hasMore = true;
                pageOffset += result.size();
            }
            // Blocked posters are removed after the merge, so stories from users blocked while
            // loading do not appear.
            removeBlockedStories();
            notLoading = false;
            if (stories.size() == 0) {
                showEmptyMessage();
            } else {
                showList();
            }
        }
    }

    /**
     * Hides the empty message and shows the list with current data.
     */
    private void showList() {
            emptyMessage.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the story_id field of a pushed record, where fields are "key=::=value" pairs split on
     * AppUtils.fieldSeparator. It returns true when that id is already listed. A record without a
     * story_id also returns true, so handleNewStories does not add it.
     */
    private boolean hasStory(String storyRecord) {
        boolean has = true;
        String storyId = "";
        String[] fields = storyRecord.split(Pattern.quote(AppUtils.fieldSeparator));
        for (String field : fields) {
            String[] tokens = field.split("=::=");
            if (tokens.length == 2)
                if ("story_id".equals(tokens[0]))
                    storyId = tokens[1];
        }
        if (!"".equals(storyId)) {
            has = false;
            for (int i = 0; i < stories.size(); i++)
                if (storyId.equals(stories.get(i).sourcePath))
                    has = true;
        }
        return has;
    }

    /**
     * Sends each local broadcast to its handler. newStory adds its record directly, while
     * "new_stories" pings go through handleNewStories, which skips ids already listed.
     */
    private BroadcastReceiver newStoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if (action.equals("newStory")) {
                String storyRecord = intent.getStringExtra("story_record");
                addStory(storyRecord);
            } else if (action.equals("BlockingNewUser")) {
                String blockingUserId = intent.getStringExtra("blockingUserId");
                refreshAfterBlock();
            } else if (action.equals("DataMessageReceived")) {
                String pingType = intent.getStringExtra("ping_type");
                String pingParams = intent.getStringExtra("params");
                    if ("new_stories".equals(pingType))
                        handleNewStories(pingParams);
                    else if ("new_story_reply".equals(pingType)) {
                        addReply(pingParams);
                    }
            }
        }
    };

    /**
     * Opens the reply screen for selectedPosition with a transition from its row. The result comes
     * back to onActivityResult under 9041. The selection is cleared whether or not the screen
     * opened.
     */
    public void openReplyEntry() {
        if (selectedPosition >= 0 && selectedPosition < stories.size()) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int pBy2 = selectedPosition - first;
            // The row must be at or below the first visible row, because the child index is used
            // to find the transition view.
            if (selectedPosition < stories.size() && pBy2 >= 0) {
                View holderView = recyclerView.getChildAt(pBy2);
                ImageEntry imageEntry = stories.get(selectedPosition);
                String posterFirstName = imageEntry.url;
                if (posterFirstName.length() > 20)
                    posterFirstName = posterFirstName.substring(0,19) + "...";
                Intent intent = new Intent(this,ReplyToStoryEntry.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("poster_first_name",posterFirstName);
                intent.putExtra("story_text",imageEntry.fileName);
                intent.putExtra("story_id",imageEntry.sourcePath);
                ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                            holderView,"storyReplyTransition");
                startActivityForResult(intent,9041,options.toBundle());
            }
            selectedPosition = -1;
        }
    }

    /**
     * Remembers the selected story's id and asks for confirmation. Dialog 77, once confirmed,
     * leads to reportStory. The selection is cleared in either case.
     */
    public void confirmReport() {
        if (selectedPosition >= 0 && selectedPosition < stories.size()) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int pBy2 = selectedPosition - first;
            if (selectedPosition < stories.size() && pBy2 >= 0) {
                ImageEntry imageEntry = stories.get(selectedPosition);
                reportedStoryId = imageEntry.sourcePath;
                showConfirmDialog(77, "", "Would you like to report this story as inappropriate?", "yes", "no");
            }
            selectedPosition = -1;
        }
    }

    /**
     * Thanks the user at once and sends the report in the background. reportedStoryId is cleared
     * so a second confirmation sends nothing.
     */
    public void reportStory() {
        if ("".equals(reportedStoryId))
            return;
        String message = "Thank you for reporting an inappropriate story!";
        showMessageDialog(1,"",message,true,false);
        new ReportStoryTask().execute(reportedStoryId);
        reportedStoryId = "";
    }

    /**
     * The tag "alert:<code>" is what onResult parses to choose the follow-up action. Exceptions
     * thrown while showing the dialog are swallowed.
     */
    private void showConfirmDialog(int code, String title, String message, String yesLabel, String noLabel) {
        try {
            String tag = "alert:" + code;
            AlertDialogFragment.newCustomButtonAlert(title, message, yesLabel, noLabel).show(
                getSupportFragmentManager().beginTransaction(),tag);
        } catch (Exception ex) {
            // No action
        }
    }

    /**
     * Uses the same tagging as showConfirmDialog. Codes 11, 12 and 13 lead to follow-up actions
     * when accepted, and code 1 has no follow-up in onResult.
     */
    private void showMessageDialog(int code, String title, String message, boolean twoLines, boolean acceptOnBack) {
        DialogFragment dialog = AlertDialogFragment.newMessageAlert(title,message,twoLines,acceptOnBack);
        try {
            String tag = "alert:" + code;
            dialog.show(
                getSupportFragmentManager().beginTransaction(),tag);
        } catch (Exception ex) {
            // No action
        }
    }

    /**
     * Posts the user id and story id to the report endpoint. Its result is not used.
     */
    private class ReportStoryTask extends BackgroundTask<String,Void,String> {
        @Override
        public void onPreExecute() {}
        @Override
        public String doInBackground(String... params) {
            String storyId = params[0];
            HashMap<String,String> postValues = new HashMap<String,String>();
            postValues.put("u",AppUtils.session.userId);
            postValues.put("s",storyId);
            String response = HttpClient.post("POST","https://" + AppUtils.serverHost + "/st/fs.x",postValues);
            return response;
        }
        @Override
        public void onPostExecute(String response) {
        }
    }

    /**
     * Sends a like as an AES/CBC/PKCS5 encrypted, Base64 encoded and escaped parameter "e". On an
     * expired session, it retries once through RefreshSessionTask.
     */
    private class LikeStoryTask extends BackgroundTask<String,Void,String> {
        String storyId = "";
        @Override
        public void onPreExecute() {}
        @Override
        public String doInBackground(String... params) {
            storyId = params[0];
            ArrayList fields = new ArrayList();
            fields.add("session_id=" + AppUtils.session.sessionId);
            fields.add("user_id=" + AppUtils.session.userId);
            fields.add("story_id=" + storyId);
            // The plain text is "session_id=..~=#:~user_id=..~=#:~story_id=..", with the three
            // pairs joined by "~=#:~".
            String params_ = TextUtils.join("~=#:~",fields);
            // The key is the first 16 characters of a decoded secret, which gives a 128-bit AES
            // key. The IV comes from a second decoded value.
            String keyText = AppUtils.decodeSecret(AppUtils.secretPart(1),false).substring(0,16);
            // This default is returned when encryption or the request throws, so onPostExecute
            // still gets a non-null string.
            String response = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] initVector = AppUtils.decodeSecret(AppUtils.keyPart(AppUtils.KeyColor.BLUE),false).getBytes("UTF8");
                IvParameterSpec parameterSpec = new IvParameterSpec(initVector);
                SecretKeySpec keyData = new SecretKeySpec(keyText.getBytes("UTF8"),"AES");
                cipher.init(Cipher.ENCRYPT_MODE,keyData,parameterSpec);
                byte[] parameterBytes = cipher.doFinal(params_.getBytes("UTF8"));
                String encodedParams = Base64.encodeToString(parameterBytes,0);
                encodedParams = AppUtils.escapeField(encodedParams);
                HashMap<String,String> postValues = new HashMap<String,String>();
                postValues.put("e",encodedParams);
                response = HttpClient.post(
                    "POST","https://" + AppUtils.serverHost + "/st/al.x",postValues);
            } catch (Exception ex) {
                // No action
            }
            return response;
        }
        @Override
        public void onPostExecute(String response) {
            if (destroyed)
                return;
            // Only the first expired session starts a refresh. pendingFollowId is cleared so the
            // refresh replays this like and not an older follow.
            if (response.contains("Session expired")) {
                if (sessionRetries == 0) {
                    sessionRetries ++;
                    pendingStoryId = storyId;
                    pendingFollowId = "";
                    new RefreshSessionTask().execute();
                }
            }
        }
    }

    /**
     * Clears the session, signs in again on a worker thread with the stored email and password,
     * and then replays the pending like or, failing that, the pending follow.
     */
    private class RefreshSessionTask extends BackgroundTask<Void,Void,String> {
        @Override
        public void onPreExecute() {}
        @Override
        public String doInBackground(Void... params) {
            AppUtils.clearSession(Stories.this,true,false);
            AppUtils.relogin(Stories.this,AppUtils.session.email,AppUtils.session.password);
            return "";
        }
        @Override
        public void onPostExecute(String response) {
            if (destroyed)
                return;
            if (!"".equals(pendingStoryId))
                new LikeStoryTask().execute(pendingStoryId);
            else if (!"".equals(pendingFollowId))
                new FollowUserTask().execute(pendingFollowId);
        }
    }

    /**
     * Waits until the first page has been shown, then scrolls to startingStoryId if it is in the
     * list and clears it.
     */
    private class ScrollToStoryTask extends BackgroundTask<String,Void,String> {
        @Override
        public void onPreExecute() {}
        @Override
        public String doInBackground(String... params) {
            // Polls every 100 ms until showStories sets notLoading to false, or until the activity
            // is destroyed.
            while (!destroyed && notLoading) {
                try {Thread.sleep(100);} catch (Exception ex){}
            }
            return "";
        }
        @Override
        public void onPostExecute(String result) {
            if (destroyed)
                return;
            int pos = -1;
            // The last matching index wins. With no match, the list stays where it is.
            for (int i=0;i < stories.size();i++) {
                if (stories.get(i).sourcePath.equals(startingStoryId))
                    pos = i;
            }
            if (pos >= 0)
                recyclerView.scrollToPosition(
pos);
            startingStoryId = "";
        }
    }

    /**
     * Runnable target for addReply. On the main thread, the looper check in addReply passes and
     * the reply is applied.
     */
    private void handleReplyUi(final String storyIdAndTag) {
        addReply(storyIdAndTag);
    }

    /**
     * Runnable target for handleNewStories. The call runs again on the main thread and then
     * processes the records.
     */
    private void handleNewStoriesUi(final String appPingParams) {
        handleNewStories(appPingParams);
    }

    private void scrollToTopNow() {
        recyclerView.scrollToPosition(
0);
    }

    /**
     * Sends a follow with the same encrypted "e" scheme as LikeStoryTask, carrying to_follow
     * instead of story_id. On an expired session, it retries once through RefreshSessionTask.
     */
    private class FollowUserTask extends BackgroundTask<String,Void,String> {
        String followId = "";
        @Override
        public void onPreExecute() {}
        @Override
        public String doInBackground(String... params) {
            followId = params[0];
            ArrayList fields = new ArrayList();
            fields.add("session_id=" + AppUtils.session.sessionId);
            fields.add("user_id=" + AppUtils.session.userId);
            fields.add("to_follow=" + followId);
            String params_ = TextUtils.join("~=#:~",fields);
            String keyText = AppUtils.decodeSecret(AppUtils.secretPart(1),false).substring(0,16);
            String response = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] initVector = AppUtils.decodeSecret(AppUtils.keyPart(AppUtils.KeyColor.BLUE),false).getBytes("UTF8");
                IvParameterSpec parameterSpec = new IvParameterSpec(initVector);
                SecretKeySpec keyData = new SecretKeySpec(keyText.getBytes("UTF8"),"AES");
                cipher.init(Cipher.ENCRYPT_MODE,keyData,parameterSpec);
                byte[] parameterBytes = cipher.doFinal(params_.getBytes("UTF8"));
                String encodedParams = Base64.encodeToString(parameterBytes,0);
                encodedParams = AppUtils.escapeField(encodedParams);
                HashMap<String,String> postValues = new HashMap<String,String>();
                postValues.put("e",encodedParams);
                response = HttpClient.post(
                    "POST","https://" + AppUtils.serverHost + "/st/nf.x",postValues);
            } catch (Exception ex) {
                // No action
            }
            return response;
        }
        @Override
        public void onPostExecute(String response) {
            if (destroyed)
                return;
            if (response.contains("Session expired")) {
                if (sessionRetries == 0) {
                    sessionRetries ++;
                    // pendingStoryId is cleared because RefreshSessionTask checks it first and
                    // would otherwise replay a like instead of this follow.
                    pendingStoryId = "";
                    pendingFollowId = followId;
                    new RefreshSessionTask().execute();
                }
            }
        }
    }

    /**
     * Reloads the followed-user list from the server. It replaces the local list only when nothing
     * changed locally during the request, so a follow made meanwhile is not overwritten.
     */
    private class RefreshFollowingTask extends BackgroundTask<Void,Void,String> {
        private boolean refreshNeeded;
        private String followingBefore;
        @Override
        public void onPreExecute() {
            refreshNeeded = false;
            // Snapshot taken on the UI thread before the request. It is compared in onPostExecute
            // to detect local changes.
            followingBefore = AppUtils.following;
        }
        @Override
        public String doInBackground(Void... params) {
            String result = "";
            AppUtils.lastFollowingCheck = AppUtils.nowSeconds();
            HashMap<String,String> requestParams = new HashMap<String,String>();
            String userId = AppUtils.session.userId;
            if (!"".equals(userId))
                requestParams.put("u",userId);
            result =
                HttpClient.post("POST","https://" + AppUtils.serverHost + "/st/rf.x",requestParams);
            if (result != null && result.startsWith("following:")) {
                result = result.replaceFirst("^following:","").trim();
                // A reply of just ":" means the user follows nobody, which is stored as "".
                if (":".equals(result))
                    result = "";
                return result;
            }
            // null means the reply lacked the "following:" prefix, so the local list is left as it
            // is.
            return null;
        }
        @Override
        public void onPostExecute(String result) {
            if (result != null &&
                    AppUtils.following.equals(followingBefore) &&
                    !AppUtils.following.equals(result)) {
                refreshNeeded = true;
                AppUtils.following = result;
                SettingsStore.saveFollowing();
            }
            if (refreshNeeded)
                refreshVisibleItems();
        }
    }

    /**
     * Tells the server whether this device has the screen active (true from onCreate, false from
     * onDestroy). Nothing is sent when AppGlobals.deviceId is empty.
     */
    private class SendDeviceActivityTask extends BackgroundTask<Boolean,Void,String> {
        @Override
        public void onPreExecute() {
        }
        @Override
        public String doInBackground(Boolean... params) {

            boolean isActive = params[0];
            boolean inDating = AppUtils.getAppType().equals("ppp");

            String deviceId = AppGlobals.deviceId;

            if (!deviceId.isEmpty()) {
                HashMap<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("d", deviceId);
                requestParams.put("f", getPackageName());
                requestParams.put("u", AppUtils.session.userId);
                requestParams.put("a", isActive ? "1" : "0");
                requestParams.put("x", inDating ? "1" : "0");
                HttpClient.post(
                    "POST", "https://" + AppUtils.activityHost + "/st/d_act.x", requestParams);
            }

            return "";
        }
        @Override
        public void onPostExecute(String result) {
        }
    }

    /**
     * Polls every 50 ms until the activity is both resumed and not paused, then calls
     * openStoryEntry again. If the activity is destroyed first, it does nothing.
     */
    private class WaitForResumeTask extends BackgroundTask<Void,Void,String> {
        @Override
        public void onPreExecute() {}
        @Override
        public String doInBackground(Void... params) {
            while (!destroyed && (paused || !resumed)) {
                try {Thread.sleep(50);} catch (Exception ex) { }
            }
            return "";
        }
        @Override
        public void onPostExecute(String result) {
            if (destroyed)
                return;
            openStoryEntry();
        }
    }

}
