/*
 * Shows the signed-in user's conversations as a swipeable list that hides conversations with
 * blocked users and keeps an archive flag for each conversation. Two background tasks fetch the
 * conversation records and the archived ids, and two local broadcasts ask for the blocked-user and
 * unread data. populateConversations waits for three readiness flags, then filters the fetched
 * records into allConversations and then into visibleConversations, which the adapter reads with
 * one extra footer row at the end. Swiping a row archives or restores it, updating the local map
 * at once and posting the change in the background. Each other user's photo is downloaded once and
 * cached for later binds.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;
import app.net.HttpClient;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.BitmapLoader;
import app.core.DialogResultListener;
import app.core.DividerItemDecoration;
import app.core.PhotoStatus;
import app.core.StoryHost;


import talmelia.pro.library.MainScreen_cPro;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Passes itself to the adapter as its StoryHost and gets button clicks through onClick, so the
 * activity is the single owner of all the lists and maps below.
 */
public class Messaging extends FragmentActivity
    implements View.OnClickListener,
    DialogResultListener,
    StoryHost
    {

    /**
     * Set just before this screen finishes or starts the main screen; the broadcast receiver,
     * populateConversations, the fade-out callback and bindPhoto all check it so they stop
     * touching views after that.
     */
    boolean leaving = false;

    /**
     * Maps another user's id to a PhotoStatus. An entry exists as soon as a download begins, so
     * loadPhoto fetches each user's photo at most once while this activity lives.
     */
    private HashMap photoStates = new HashMap();
    /**
     * Holds a circular drawable only for users whose bitmap decoded; users with no photo have a
     * state but no drawable.
     */
    private HashMap photoDrawables = new HashMap();

    /**
     * Fetched records with every conversation involving a blocked user removed, in the same
     * newest-first order; the source for rebuildVisibleList and the unread banner.
     */
    private ArrayList allConversations = new ArrayList();
    /**
     * Raw records from the server that have at least 20 fields, sorted newest first; filled on the
     * background thread by FetchMessagesTask.
     */
    private ArrayList fetchedConversations = new ArrayList();
    /**
     * The rows the adapter shows, by index; archived ones are left out while showArchived is true.
     */
    private ArrayList visibleConversations = new ArrayList();

    RecyclerView recyclerView;
    RelativeLayout placeholderLayout;
    private ConversationAdapter adapter;
    SlidrInterface swipeController;
    ItemTouchHelper itemTouchHelper;

    /**
     * These three flags must all be true before populateConversations builds the list, so it does
     * not matter which of the three sources finishes first.
     */
    private boolean blockedUsersLoaded = false;
    private boolean unreadLoaded = false;
    private boolean archivedLoaded = false;
    // When set, archived conversations are left out of the visible list
    private boolean showArchived = true;

    /**
     * Maps a conversation id to 1 for each archived conversation; only key presence is ever
     * tested.
     */
    HashMap archivedIds = new HashMap();

    /**
     * Background colour for archived rows, also restored after a swipe gesture ends.
     */
    private String highlightColor = "#cccccc";
    /**
     * Looked up on first use in updateUnreadBanner and kept afterwards.
     */
    CardView unreadBanner = null;

    Button archiveButton;
    Button backButton;

        /**
         * Handles the three actions registered in onCreate; it ignores everything once leaving is
         * set and ignores intents with no action.
         */
        private BroadcastReceiver messageReceiver =
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (leaving) return;
                        String action = intent.getAction();
                        if (action == null) return;

                        // Removal is driven by the whole AppUtils.blockedUsers map, so every
                        // conversation with any blocked user is dropped, not just the one named in
                        // the extra.
                        if (action.equals("BlockingNewUser")) {
                            intent.getStringExtra("blockingUserId");
                            removeBlockedConversations();
                        } else if (action.equals("unreadConversationsUpdated")) {
                            onUnreadUpdated();
                        } else if (action.equals("blockedUsersReceived")) {
                            onBlockedUsersReceived();
                        }
                    }
                };

    /**
     * A record is one string split on AppUtils.FIELD_SEPARATOR: field 0 is the conversation id and
     * fields 1 and 2 are the two participants. If the session user is field 1, the other user is
     * field 2 and their name, location and GPS come from fields 14 to 16; otherwise field 1 is the
     * other user and fields 11 to 13 are used. For example, with session user u7 and record
     * "c1,u7,u9,…", the other user is u9 and the name is field 14.
     */
    private void openConversation(int position) {
        // Guards against stale positions, such as a click that arrives after the row has been
        // removed.
        if (position < 0 || position >= visibleConversations.size()) return;

        String info = (String) visibleConversations.get(position);
        String[] parts = info.split(AppUtils.FIELD_SEPARATOR);

        String otherUserId = parts.length >= 2 ? parts[1] : "";
        String myUserId = parts.length >= 3 ? parts[2] : "";

        boolean iAmFirst = AppUtils.session.userId.equals(otherUserId);

        if (iAmFirst) {
            otherUserId = myUserId;
        }

        String conversationId = parts.length >= 1 ? parts[0] : "";

        String otherUserName = parts.length >= 17 ? (iAmFirst ? parts[14] : parts[11]) : "";
        String otherUserLocation = parts.length >= 17 ? (iAmFirst ? parts[15] : parts[12]) : "";
        String otherUserGps = parts.length >= 17 ? (iAmFirst ? parts[16] : parts[13]) : "";

        String postingId = parts.length >= 17 ? parts[9] : "";
        String postingTitle = parts.length >= 17 ? parts[10] : "";

        long timestamp = AppUtils.currentTime();

        // Stamps the current time into the field for the session user's side: field 5 when they
        // are field 1, otherwise field 6.
        if (iAmFirst) {
            parts[5] = "" + timestamp;
        } else {
            parts[6] = "" + timestamp;
        }

        // The joined record is written back only into visibleConversations, so allConversations
        // keeps the old string, and the next rebuildVisibleList brings back the previous
        // timestamps.
        info = TextUtils.join(AppUtils.FIELD_SEPARATOR, parts);

        visibleConversations.set(position, info);

        adapter.notifyDataSetChanged();

        // Opening the conversation is left to whichever component listens for this local
        // broadcast; this screen stays open underneath.
        Intent intent = new Intent("OpenMessagingInterface");
        intent.putExtra("other_user_id", otherUserId);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("posting_title", postingTitle);
        intent.putExtra("posting_id", postingId);
        intent.putExtra("other_name", otherUserName);
        intent.putExtra("other_location", otherUserLocation);
        intent.putExtra("other_gps_on", otherUserGps);
    
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent);
    }

    /**
     * Used from the unread-update broadcast, so the unread dots and the banner change together.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
        updateUnreadBanner();
    }

    /**
     * Uses the same participant rule as openConversation but needs only 3 fields; it returns ""
     * when the position is past the list or the record is too short.
     */
    private String getOtherUserId(int position) {
        if (position >= visibleConversations.size()) return "";

        String info = "";

        if (position < visibleConversations.size()) {
            info = (String) visibleConversations.get(position);
        }

        String[] parts = info.split(AppUtils.FIELD_SEPARATOR);
        String otherUserId = parts.length >= 3 ? parts[1] : "";
        String myUserId = parts.length >= 3 ? parts[2] : "";

        if (AppUtils.session.userId.equals(otherUserId)) {
            otherUserId = myUserId;
        }

        return otherUserId;
    }

    /**
     * Copies allConversations in order, so the newest-first sort survives. Conversations in
     * archivedIds are skipped only while showArchived is true.
     */
    private void rebuildVisibleList() {
        visibleConversations.clear();
        for (String info : (ArrayList<String>) allConversations) {
            String[] parts = info.split(AppUtils.FIELD_SEPARATOR);
            String conversationId = parts.length >= 1 ? parts[0] : "";
            if (showArchived &&
                    archivedIds.containsKey(conversationId)) {
                continue;
            }
            visibleConversations.add(info);
        }
    }

    /**
     * Records with fewer than 3 fields are kept because they name no participants to check.
     */
    private void removeBlockedConversations() {
        for (int i = 0; i < allConversations.size(); i++) {
            String info = (String) allConversations.get(i);
            String[] parts = info.split(AppUtils.FIELD_SEPARATOR);
            if (parts.length < 3) continue;

            String userA = parts[1];
            String userB = parts[2];

            if (AppUtils.blockedUsers.containsKey(userA) ||
                    AppUtils.blockedUsers.containsKey(userB)) {
                allConversations.remove(i);
                // Stepping back after a removal makes the loop look at the element that shifted
                // into slot i; without it, two blocked conversations in a row would leave the
                // second one in place.
                i--;
            }
        }
        // The visible list is rebuilt from the filtered list rather than edited, so archive
        // filtering is applied again in the same pass.
        rebuildVisibleList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Scans every non-blocked conversation, including hidden ones, and stops at the first one that
     * is both archived and marked unread with the value 1.
     */
    private void updateUnreadBanner() {
        boolean hasUnread = false;
        for (String info : (ArrayList<String>) allConversations) {
            String[] parts = info.split(AppUtils.FIELD_SEPARATOR);
            String conversationId = parts.length >= 1 ? parts[0] : "";

            if ("".equals(conversationId)) continue;

            if (archivedIds.containsKey(conversationId) &&
                    AppUtils.unreadConversations.containsKey(conversationId) &&
                    AppUtils.unreadConversations.get(conversationId) == 1) {
                hasUnread = true;
                break;
            }
        }

        // The banner appears only while archived rows are hidden, so it signals unread messages
        // the user cannot currently see. For example, if archived conversation c3 is unread and
        // the archived view is shown, show is false.
        boolean show = showArchived && hasUnread;

        if (unreadBanner == null) {
          unreadBanner = (CardView) findViewById(R.id.unreadbanner);
        }

        if (unreadBanner != null) {
          unreadBanner.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Marks one of the three readiness flags; the list appears only if the other two are already
     * set.
     */
    private void onBlockedUsersReceived() {
        blockedUsersLoaded = true;
        populateConversations();
    }

    /**
     * Only redraws; it does not set unreadLoaded, which FetchMessagesTask sets when it completes.
     */
    private void onUnreadUpdated() {
        runOnUiThread(() -> {
            refreshAdapter();
        });
    }

    /**
     * Whichever of the three sources arrives last triggers the build, and later calls rebuild from
     * fetchedConversations again. Records from the server already have at least 20 fields, so the
     * length check here only guards against malformed input.
     */
    private void populateConversations() {
        if (!blockedUsersLoaded ||
                !unreadLoaded ||
                !archivedLoaded ||
                leaving) {
            return;
        }

        allConversations.clear();
        for (String info : (ArrayList<String>) fetchedConversations) {
            String[] parts = info.split(AppUtils.FIELD_SEPARATOR);
            if (parts.length >= 3) {
                String userA = parts[1];
                String userB = parts[2];

                if (!AppUtils.blockedUsers.containsKey(userA) &&
                        !AppUtils.blockedUsers.containsKey(userB)) {
                    allConversations.add(info);
                }
            }
        }

        // Runs against allConversations before archive filtering, so a user whose conversations
        // are all archived and hidden sees an empty list rather than the empty-state text.
        updateEmptyState();
        rebuildVisibleList();

        adapter.notifyDataSetChanged();

        // Fades out the overlay made visible in onCreate. After the fade, the view is set to GONE
        // and its alpha is reset to 1, so showing it again later would start fully opaque.
        findViewById(R.id.fadeView)
                .animate()
                .alpha(0)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!leaving) {
                            findViewById(R.id.fadeView).setVisibility(View.GONE);
                            findViewById(R.id.fadeView).setAlpha(1);
                        }
                    }
                });
    }

    private void updateEmptyState() {
        // This is keyed on the count after blocked users are filtered out. It switches
        // between the empty-state text and the list.
        if (allConversations.size() > 0) {
            findViewById(R.id.text).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.text).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * action 0 restores and action 1 archives; any other value does nothing. The local map changes
     * at once and the server request runs in the background without its reply being read.
     */
    private void setArchived(int position, int action) {
        if (position < 0 || position >= visibleConversations.size()) return;

        String info = (String) visibleConversations.get(position);
        String[] parts = info.split(AppUtils.FIELD_SEPARATOR);
        if (parts.length < 3) return;

        String conversationId = parts[0];

        if (action == 0) {
            archivedIds.remove(conversationId);
            new ArchiveUpdateTask().execute(new String[]{conversationId, "0"});
            showToast("restored");

        } else if (action == 1) {
            archivedIds.put(conversationId, 1);
            new ArchiveUpdateTask().execute(new String[]{conversationId, "1"});
            showToast("archived");
        }        
        
    }

    /**
     * Flips the filter, and the label names the next action: while archived rows are hidden it
     * reads "Show archived".
     */
    private void toggleArchivedView() {
        showArchived = !showArchived;
        archiveButton.setText(showArchived ? "Show archived" : "Hide archived");
        rebuildVisibleList();
        // Detaching and reattaching the adapter drops the recycled holders, so every row is bound
        // again with its new highlight and swipe direction.
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
        // Position size() is the footer row, so this scrolls to the end of the list.
        recyclerView.scrollToPosition(visibleConversations.size());
        adapter.notifyDataSetChanged();
        updateUnreadBanner();
    }

    /**
     * Returns false for out-of-range positions and for records with an empty id.
     */
    private boolean isArchived(int position) {
        if (position < 0 || position >= visibleConversations.size()) return false;

        String info = (String) visibleConversations.get(position);
        String[] parts = info.split(AppUtils.FIELD_SEPARATOR);
        String id = parts.length >= 1 ? parts[0] : "";
        if ("".equals(id)) return false;

        return archivedIds.containsKey(id);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front and removes activities
     * above it, instead of stacking a new one.
     */
    private void openMainScreen() {
        leaving = true;
        Intent intent = new Intent(Messaging.this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Returns result code 9991 with an empty intent to the calling activity and then finishes.
     */
    private void closeWithResult() {
        leaving = true;
        int resultCode = 9991;
        Intent result = new Intent();

        setResult(resultCode, result);
        finish();
    }

    /**
     * The null check only skips showing; the message is not shown again later.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.show();
        }
    }

    private void refreshPhotoFor(String userId) {
        refreshVisiblePhoto(userId);
    }

    private void onBackClicked(View v) {
        closeWithResult();
    }

    private void onArchiveToggleClicked(View v) {
        toggleArchivedView();
    }

    /**
     * Reports this activity to AppUtils each time its fragments resume.
     */
    @Override
    protected void onResumeFragments() 
    {
      super.onResumeFragments();

      AppUtils.onActivityResumed(this);
    }

    /**
     * Only the close and openla ids are handled here; the back and archive buttons use their own
     * method references set in onCreate.
     */
    @Override
    public void onClick(View v) {
        if ( v.getId() == R.id.close )
            {
                leaving = true;
                finish();
            }
        else if ( v.getId() == R.id.openla )
            {
                openMainScreen();
            }
    }

    @Override
    public void onResult(String context, boolean isConfirmed, CharSequence text) {

        boolean isAlert = !isConfirmed && context.startsWith("alert:");

        try {
            if ( isAlert )
                {
                    String[] temp = context.split(":");
                    int adId = Integer.parseInt(temp[1]);
                }
        }
        catch( Exception e ) {
        }

        isAlert = isConfirmed && context.startsWith("alert:");

        try {
            if ( isAlert )
                {
                    String[] temp = context.split(":");
                    int adId = Integer.parseInt(temp[1]);
                }
        }
        catch( Exception e ) {
        }
    }

    // Activity management
    //
    //

    @Override
    public void onCreate( Bundle b )

    {
        // Sets up the views, swipe gestures and receiver first, then starts all four loads. The
        // list appears only after populateConversations sees every flag set.
        super.onCreate(b);

        setContentView(R.layout.messaging_l);

        (findViewById(R.id.toolbar)).getLayoutParams().height = AppUtils.topBarHeight;
        (findViewById(R.id.bottomnav)).getLayoutParams().height = AppUtils.bottomBarHeight;

        // Setup swipe listener

        SlidrConfig ilo = new SlidrConfig.Builder()
            .distanceThreshold(0.4f)
            .listener(new SlidrListener() {

                    // Hands the swipe-to-close gesture to AppUtils.onSwipeClose, which receives
                    // this activity.
                    @Override
                    public boolean onSlideClosed() {
                        AppUtils.onSwipeClose(Messaging.this);
                        return false;
                    }

                    @Override
                    public void onSlideChange(float b) {

                    }

                    @Override
                    public void onSlideStateChanged(int state) {

                    }

                    @Override
                    public void onSlideOpened() {
                    }             
                }).build();
        
        // The slide gesture is triggered once the swipe passes 0.4 of the width, as set in the
        // config above.
        swipeController = Slidr.attach(this, ilo);

        // Setup recyclerview and adapter

        recyclerView = (RecyclerView)findViewById(R.id.listView);
        // The adapter is built before the touch helper because the helper's callback uses it as
        // its SwipeListener.
        adapter = new ConversationAdapter(this);

        // The layout manager is also what refreshVisiblePhoto casts to when it finds the visible
        // range.
        LinearLayoutManager mLayoutManager =
            new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Swipe results go straight to ConversationAdapter.onSwiped, which archives or restores
        // the row.
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Setup placeholder and loading overlay
        
        placeholderLayout = (RelativeLayout)findViewById(R.id.caption);
        (findViewById(R.id.fadeView)).setVisibility(View.VISIBLE);

        // Main screen button

        Button btn0 = (Button) findViewById(R.id.openla);
        btn0.setOnClickListener(this);
        btn0.setTypeface(AppUtils.buttonTypeface);
        
        // archive button

        archiveButton = (Button) findViewById(R.id.archivebutton);

        // back button

        backButton = (Button) findViewById(R.id.back);
        
        // Back goes through closeWithResult, so the caller gets a result; the close id in onClick
        // finishes without setting one.
        backButton.setOnClickListener(this::onBackClicked);

        archiveButton.setOnClickListener(this::onArchiveToggleClicked);
        // Sets the label for the starting state, where archived rows are hidden.
        archiveButton.setText(showArchived ? "Show archived" : "Hide archived");

        // Register for local broadcasts

        IntentFilter filter = new IntentFilter();
        filter.addAction("BlockingNewUser");
        filter.addAction("unreadConversationsUpdated");
        filter.addAction("blockedUsersReceived");

        // The receiver is registered before the fetch requests below are broadcast, so replies
        // sent in response have a listener.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(messageReceiver, filter);

        // Keeps the soft keyboard closed while this list is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Load conversations, archived flags, blocked users and unread state

        new FetchMessagesTask().execute(new Void[0]);
        // The two tasks run independently; each sets its own flag when it finishes, and the flags
        // make their completion order irrelevant.
        new FetchArchivedTask().execute(new Void[0]);
    
        // The blocked-user data comes back through the blockedUsersReceived action, which sets
        // blockedUsersLoaded.
        Intent intent = new Intent("fetchBlockedUsers");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Replies to this request come back as unreadConversationsUpdated, which only redraws the
        // rows and the banner.
        intent = new Intent("fetchUnreadConversations");

        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent);
    }

    @Override
    protected void onPause() 
    {
    super.onPause();

    // Cleared on pause and set on resume, so the flag is true only while this screen is in the
    // foreground.
    AppUtils.messagingVisible = false;
    }

    @Override
    public void onResume() 
    {
    super.onResume();

    AppUtils.messagingVisible = true;
    }

    @Override
    protected void onDestroy()
    {
    // Matches the registration in onCreate; it is done before super.onDestroy so no broadcast is
    // handled during teardown.
    LocalBroadcastManager.getInstance(this)
        .unregisterReceiver(messageReceiver);

    super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Rebinds the photo only for on-screen rows whose other participant is userId. Rows off screen
     * pick up the cached photo when they are next bound. Records with fewer than 17 fields are
     * skipped.
     */
    public void refreshVisiblePhoto(String userId)
    {
        int firstVisible = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisible = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        for (int i = firstVisible; i <= lastVisible; i++)
            {
                String info = "";

                if ( i < visibleConversations.size() )
                    info = (String)visibleConversations.get(i);            

                String[] parts = info.split(AppUtils.FIELD_SEPARATOR);

                if ( parts.length < 17 )
                    continue;

                String otherUserId = parts.length >= 2 ? parts[1] : "";           
                String myUserId = parts.length >= 3 ? parts[2] : "";

                if ( AppUtils.session.userId.equals(otherUserId) ) {
                    otherUserId = myUserId;
                }

                if ( otherUserId.equals(userId))
                    bindPhoto(null, i);
            }    
    }


    // Conversation holder selection listener
    //
    //    
    public interface HolderSelectionListener {
        void onSelected(RecyclerView.ViewHolder holder);

        void onCleared(RecyclerView.ViewHolder holder);
    }

    /**
     * Implemented by the adapter; SwipeCallback reports the adapter position of a swiped row
     * through it.
     */
    public interface SwipeListener {
        void onSwiped(int position);
        boolean canMove(int fromPosition, int toPosition);
    }

    /**
     * Swipe-only callback: long-press dragging is off, and each row's direction comes from
     * getMovementFlags.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {

        private final SwipeListener listener;

        public SwipeCallback(SwipeListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Called with the idle state when a gesture ends, which is excluded here; clearView
            // handles the reset instead.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof HolderSelectionListener) {
                ((HolderSelectionListener) viewHolder).onSelected(viewHolder);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                      float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // While a row is swiped left, it fills the uncovered area on the right with the accent
            // colour and draws the archive icon; swiped right, it fills the left area with green
            // and draws the unarchive arrow. The icon is a square one third of the row height,
            // inset one third from the edge: a 150 px row gives a 50 px icon spanning right-100 to
            // right-50 and top+50 to bottom-50.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                Paint p = new Paint();

                View itemView = viewHolder.itemView;
                float height = (float) itemView.getBottom() - itemView.getTop();
                float width = height / 3;

                if (dX < 0) {

                    p.setColor(AppUtils.accentColor());

                    RectF background = new RectF((float) itemView.getRight() + dX,
                                                 (float) itemView.getTop(),
                                                 (float) itemView.getRight(),
                                                 (float) itemView.getBottom());

                    c.drawRect(background, p);

                    // The icon is decoded from resources on every draw call during the swipe.
                    Bitmap b = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                                            R.drawable.archive);

                    RectF ico_dest = new RectF((float) itemView.getRight() - 2 * width,
                                               (float) itemView.getTop() + width,
                                               (float) itemView.getRight() - width,
                                               (float) itemView.getBottom() - width);    

                    c.drawBitmap(b, null, ico_dest, p);
                }

                else if (dX > 0) {

                    p.setColor(Color.parseColor("#00cc00"));

                    RectF background = new RectF((float) 0,
                                                 (float) itemView.getTop(),
                                                 (float) 0 + dX,
                                                 (float) itemView.getBottom());

                    c.drawRect(background, p);

                    Bitmap b = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                                            R.drawable.unarchive_arrow);

                    RectF ico_dest = new RectF((float) 0 + width,
                                               (float) itemView.getTop() + width,
                                               (float) 0 + 2 * width,
                                               (float) itemView.getBottom() - width);

                    c.drawBitmap(b, null, ico_dest, p);
                }
            } 
            else if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

                float alpha = 1.0f - Math.abs(dY) * 0.5f / (float) viewHolder.itemView.getHeight();

                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationY(dY);
            }

            // The default drawing still runs, and it is what moves the row itself by dX.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        /**
         * The footer and any other holder type cannot move. An archived (highlighted) row can only
         * be swiped toward END to restore it; any other row can only be swiped toward START to
         * archive it.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) 
        {           
            if(viewHolder instanceof ConversationAdapter.FooterHolder){
                return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
            }
            else if(viewHolder instanceof ConversationAdapter.ConversationHolder){
                ConversationAdapter.ConversationHolder ths = (ConversationAdapter.ConversationHolder)viewHolder;
                return ItemTouchHelper.Callback.makeMovementFlags(0,  ths.highlighted ? ItemTouchHelper.END : ItemTouchHelper.START);
            }
            else
                return ItemTouchHelper.Callback.makeMovementFlags(0,0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            listener.canMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        /**
         * Uses the adapter position at the moment of the swipe, which handleSwipe then uses to
         * look the row up in visibleConversations.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {            
            listener.onSwiped(viewHolder.getAdapterPosition());
        }

        /**
         * Runs after the swipe animation ends or is cancelled, so the row gets back its archived
         * or plain background.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) 
        {
            super.clearView(recyclerView, viewHolder);
            
            if (viewHolder instanceof HolderSelectionListener) {
                ((HolderSelectionListener) viewHolder).onCleared(viewHolder);
            }
        }
    }

    // Recyclerview adapter
    //
    //    
    public class ConversationAdapter
        extends RecyclerView.Adapter
        implements SwipeListener{

        private final StoryHost host;
    
        public ConversationAdapter(StoryHost host) {
            this.host = host;
        }

        /**
         * Restoring keeps the row in place and rebinds it without the highlight. Archiving removes
         * the row while archived rows are hidden; otherwise it rebinds the row with the highlight.
         * allConversations is never changed here, so the next rebuildVisibleList gives the same
         * result as these edits.
         */
        private void handleSwipe(int position){
            if(isArchived(position)){
                setArchived(position, 0);
                notifyItemChanged(position);
            }
            else {

                setArchived(position, 1);

                if (showArchived) {
                    visibleConversations.remove(position);
                    notifyItemRemoved(position);
                }
                else {
                    notifyItemChanged(position);
                }
            }
        }

        @Override
        public void onSwiped(int position)
        {
            // The list change is posted to the UI thread before the adapter is notified.
            runOnUiThread(() -> {
                    handleSwipe(position);
                });
        }

        @Override
        public boolean canMove(int fromPosition, int toPosition) {
            return true;
        }
    
        @Override
        public int getItemCount() {
            // One extra slot for the footer row, so an empty list still has one item.
            return visibleConversations == null ? 0 : visibleConversations.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Footer rows use view type 1; every other position keeps the default type.
            if(position == visibleConversations.size())
                return 1;
            return super.getItemViewType(position);
        }
    
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            if(holder instanceof ConversationHolder){
                ConversationHolder ths = (ConversationHolder)holder;
                // The position is stored on the holder; a click opens the holder's current adapter position.

                ths.position = position;

                String info = ""; 

                if ( position < visibleConversations.size() )
                    info = (String)visibleConversations.get(position);
            
                String[] parts = info.split(AppUtils.FIELD_SEPARATOR);

        String otherUserId = parts.length >= 2 ? parts[1] : "";           
        String myUserId = parts.length >= 3 ? parts[2] : "";

            boolean iAmFirst =  AppUtils.session.userId.equals(otherUserId);

                if ( AppUtils.session.userId.equals(otherUserId) ) {
                    otherUserId = myUserId;
                }

        String conversationId = parts.length >= 1 ? parts[0] : "";

                // Fields 11 to 16 are read only when at least 17 fields exist; otherwise the text
                // views are cleared to "".
                String otherUserName = parts.length >= 17 ? (iAmFirst ? parts[14] : parts[11]) : "";
                String otherUserLocation = parts.length >= 17 ? (iAmFirst ? parts[15] : parts[12]) : "";
                String otherUserGpsStatus = parts.length >= 17 ? (iAmFirst ? parts[16] : parts[13]) : "";
                   
            long userATimestamp = parts.length >= 17 ? AppUtils.parseLongInRange(parts[4], 0L, 0L, Long.MAX_VALUE) : 0;
            long userBViewedTimestamp = parts.length >= 17 ? AppUtils.parseLongInRange(parts[5], 0L, 0L, Long.MAX_VALUE) : 0;
                long userBTimestamp = parts.length >= 17 ? AppUtils.parseLongInRange(parts[6], 0L, 0L, Long.MAX_VALUE) : 0;

                String postingTitle = "";

                // Records with 20 or more fields take the title from field 17; records with 17 to
                // 19 fields fall back to field 10.
                if ( parts.length >= 20 )
                    postingTitle = parts[17];
                else if ( parts.length >= 17 ) {
                    postingTitle = parts[10];
                }

                // Highlighted means archived. The flag is also stored on the holder, where
                // getMovementFlags and onCleared read it.
                boolean highlighted = false;

                if ( !"".equals(conversationId) ) {
                    highlighted = archivedIds.containsKey(conversationId);
                }

                ths.highlighted = highlighted;
                ths.rowLayout.setBackgroundColor(Color.parseColor(highlighted ? highlightColor : "#00ffffff"));
                
                ths.nameView.setText(otherUserName);

                ths.locationView.setText(otherUserLocation);
                ths.titleView.setText(postingTitle);

                // Field 18 holds the last speaker. When it is the session user, the title is drawn
                // grey in a regular weight; otherwise it uses the accent colour in a medium
                // weight.
                boolean iAmLastSpeaker = parts.length >= 20 ? AppUtils.session.userId.equals(parts[18]) : false;

                ths.titleView.setTextColor(iAmLastSpeaker?Color.parseColor("#555555"): AppUtils.accentColor());

                ths.titleView.setTypeface(Typeface.create(iAmLastSpeaker ? "sans-serif" : "sans-serif-medium", Typeface.NORMAL));

                // The unread dot shows only when the map holds the value 1 for this id; a missing
                // id or any other value hides it.
                boolean unread = !"".equals(conversationId) && AppUtils.unreadConversations.containsKey(conversationId) ?
                AppUtils.unreadConversations.get(conversationId) == 1 : false;

                ths.cardView.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);

                // Display waiting for photo of other user if not ready

                ths.loadingView.setVisibility(View.VISIBLE);
                ths.photoView.setVisibility(View.INVISIBLE);

                ths.photoView.setImageDrawable(null);

                ths.noPhotoView.setVisibility(View.VISIBLE);

                // A final state (FINISHED or NO_PHOTO) is drawn at once from the cache. With no
                // entry, or while a download is in progress, a new task is started. That task
                // returns at once if a download already exists, so repeated binds do not fetch
                // twice.
                if ( 
                     photoStates.containsKey(otherUserId) &&
                     photoStates.get(otherUserId) != PhotoStatus.DOWNLOADING )
                    {
                        // Photo state already known so display it

                        bindPhoto(holder, position);
                    }
                else 
                    {
                        // Start loading photo

                        ths.loadingView.setVisibility(View.VISIBLE);
                        ths.photoView.setVisibility(View.INVISIBLE);
                        ths.noPhotoView.setVisibility(View.INVISIBLE);

                        PhotoLoadTask work = new PhotoLoadTask();
                
                        work.execute(new String[]{otherUserId});
                    }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

            // View type 1 comes from getItemViewType for the last position and gets the blank
            // footer layout.
            if(viewType == 1){
            
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.blank_l, parent, false);
                return new FooterHolder(itemView);
            }

            //Inflate layout appropriately

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_l, parent, false);
            return new ConversationHolder(itemView);
        }

        public class FooterHolder extends RecyclerView.ViewHolder{
            public FooterHolder(View itemView){
                super(itemView);
            }
        }
    
        /**
         * Caches the row's child views once, so binding does not search the view tree again for
         * every row.
         */
        public class ConversationHolder
            extends RecyclerView.ViewHolder
            implements HolderSelectionListener {
        
            /**
             * Set on each bind, but clicks use getAdapterPosition, which stays correct after rows
             * are inserted or removed.
             */
            public int position;
            public boolean highlighted = false;

            public RelativeLayout rowLayout;
            public TextView nameView;
            public TextView locationView;
            public TextView titleView;
            public CardView cardView;

            public ImageView photoView;
            public RelativeLayout loadingView;
            public RelativeLayout noPhotoView;
        
            public ConversationHolder(View b) 
            {
                super(b);

                rowLayout = (RelativeLayout)b.findViewById(R.id.layout);
                nameView = (TextView)b.findViewById(R.id.name);
                locationView = (TextView)b.findViewById(R.id.location);
                titleView = (TextView)b.findViewById(R.id.title);
                cardView = (CardView)b.findViewById(R.id.unreadview);
                photoView = (ImageView)b.findViewById(R.id.photo);
                noPhotoView  = (RelativeLayout)b.findViewById(R.id.has_no_photo);
                loadingView  = (RelativeLayout)b.findViewById(R.id.loading);

                b.setOnClickListener(this::onItemClicked);
            }

            /**
             * Routes the click through openConversation, which ignores positions outside the
             * visible list.
             */
            private void onItemClicked(View v){
                Messaging.this.openConversation(getAdapterPosition());

            }
        
            @Override
            public void onSelected(RecyclerView.ViewHolder holder){
                if(holder instanceof ConversationHolder) {
                    rowLayout.setBackgroundColor(Color.parseColor("#eeeeee"));
                }
            }
        
            @Override
            public void onCleared(RecyclerView.ViewHolder holder){ 
                if(holder instanceof ConversationHolder) {
                    ConversationHolder ths = (ConversationHolder)holder;
                    rowLayout.setBackgroundColor(Color.parseColor(ths.highlighted?highlightColor:"#00ffffff"));
                }
            }        
        }
    }

    /**
     * Runs on the PhotoLoadTask background thread and returns at once if a state already exists
     * for userId. The user id is parsed as an int to pick the photo host and path. The path ends
     * with the current time modulo 10000, padded to four digits: a time ending in 0042 gives
     * "0042". The bitmap is loaded scaled to 360 by 360, and the state becomes FINISHED or
     * NO_PHOTO before the UI-thread refresh.
     */
    public void loadPhoto(String userId) {
        if (photoStates.containsKey(userId)) {
            // Already downloaded or in progress
            return;
        }

        photoStates.put(userId, PhotoStatus.DOWNLOADING);

        int photosCount =
            AppUtils.parseIntInRange(userId, 0, 0, Integer.MAX_VALUE);

        String platform = AppUtils.photoHost(photosCount);
        String dir = String.format("%04d", (AppUtils.currentTime() % 10000));
        String url = String.format("https://%s/ff/%d/%s", platform, photosCount, dir);

        Bitmap original = BitmapLoader.loadScaledBitmap(url, this, 360, 360);

        if (original != null) {
            RoundedBitmapDrawable rounded =
                RoundedBitmapDrawableFactory.create(getResources(), original);

            rounded.setCircular(true);
            photoDrawables.put(userId, rounded);
        }

        photoStates.put(userId, original != null ? PhotoStatus.FINISHED : PhotoStatus.NO_PHOTO);

        runOnUiThread(() -> refreshPhotoFor(userId));
    }

    /**
     * Does nothing until the user's state is final, when the screen is leaving, or when no holder
     * is bound for the position. FINISHED with a cached drawable shows the photo; NO_PHOTO, or a
     * missing drawable, shows the placeholder.
     */
    public void bindPhoto(RecyclerView.ViewHolder holder, int position) {
        if ( holder == null )
            holder = recyclerView.findViewHolderForAdapterPosition(position);

        if ( holder == null || holder.itemView == null ) return;

        if ( leaving ) return;

        if ( position >= visibleConversations.size() )
            return;

        String otherUserId = getOtherUserId(position);

        // Display photo if already downloaded
               
        if ( 
            photoStates.containsKey(otherUserId) && 
            (
                photoStates.get(otherUserId) == PhotoStatus.FINISHED ||
                photoStates.get(otherUserId) == PhotoStatus.NO_PHOTO
                )
             )
            {
                RelativeLayout loadingView = (RelativeLayout)holder.itemView.findViewById(R.id.loading);                          
                ImageView photoView = (ImageView)holder.itemView.findViewById(R.id.photo);
                RelativeLayout noPhotoView = (RelativeLayout)holder.itemView.findViewById(R.id.has_no_photo);                          

                loadingView.setVisibility(View.GONE);
                
                boolean hasNoPhoto = photoStates.get(otherUserId) == PhotoStatus.NO_PHOTO;
                
                if (
                    photoDrawables.containsKey(otherUserId) &&
                    photoDrawables.get(otherUserId) != null &&
                    hasNoPhoto == false
                    ) {

                    photoView.setVisibility(View.VISIBLE);
                    noPhotoView.setVisibility(View.INVISIBLE);
                    photoView.setImageDrawable((Drawable)photoDrawables.get(otherUserId));
                }
                else {
                    photoView.setVisibility(View.INVISIBLE);
                    noPhotoView.setVisibility(View.VISIBLE);
                }
            }
    }

    //
    // Task to fetch photos (asynchronous)
    //

    private class PhotoLoadTask extends BackgroundTask
    {
        /**
         * Wraps loadPhoto so the network fetch runs off the UI thread. The photo reaches the
         * screen through loadPhoto's own runOnUiThread call, not through onPostExecute.
         */
        @Override
        public Object doInBackground(Object[] params) {
            return loadInBackground((String[]) params);
        }

        @Override
        public void onPreExecute() {
            // Nothing to do before starting the photo download in background
        }

        @Override
        public void onPostExecute(Object result) {
            onPhotoTaskDone((String) result);
        }

        public String loadInBackground(String... params) {
            String userId = params[0];

            Messaging.this.loadPhoto(userId);

            return "";
        }

        public void onPhotoTaskDone(String result) {
            boolean stopped = Messaging.this.leaving;
        }
    }

    /**
     * Loads every conversation record for the session user, keeps those with at least 20 fields
     * and sorts them newest first. Completion sets unreadLoaded.
     */
    private class FetchMessagesTask
        extends BackgroundTask
    {
        @Override
        public Object doInBackground(Object[] params) {
            return fetchMessages((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onMessagesFetched((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        public String fetchMessages(Void... params) {
            HashMap postData = new HashMap();

            // The request sends the user id, the session id and the action code "rc".
            postData.put("u", AppUtils.session.userId);
            postData.put("s", AppUtils.session.sessionId);
            postData.put("a", "rc");

            String result =
                HttpClient.request("POST",
                                   "https://" + AppUtils.messageHost + "/msg/msg.x",
                                   postData);

            // Cleared first, so a repeated fetch replaces the old records instead of adding to
            // them.
            fetchedConversations.clear();

            // The ":done:" marker is stripped before the records are split on
            // AppUtils.RECORD_SEPARATOR; lines with fewer than 20 fields are dropped.
            String[] lines = result.replace(":done:", "").split(AppUtils.RECORD_SEPARATOR);
            for (String line : lines) {
                String[] parts = line.split(AppUtils.FIELD_SEPARATOR);
                if (parts.length >= 20) {
                    fetchedConversations.add(line);
                }
            }

            // Newest first, by the value in field 19
            Collections.sort((ArrayList<String>) fetchedConversations,
                             (a, b) -> {
                                 String[] pa = a.split(AppUtils.FIELD_SEPARATOR);
                                 String[] pb = b.split(AppUtils.FIELD_SEPARATOR);
                                 int ta = AppUtils.parseIntInRange(pa[19], 0, 0, Integer.MAX_VALUE);
                                 int tb = AppUtils.parseIntInRange(pb[19], 0, 0, Integer.MAX_VALUE);
                                 // Compares b to a, so larger values come first: with 300 and 100,
                                 // signum(100 - 300) is -1 and the 300 record sorts first. Both
                                 // values are at least 0, so the subtraction cannot overflow.
                                 return Integer.signum(tb - ta);
                             });

            return result;
        }

        /**
         * Without the marker in the reply, unreadLoaded stays false and populateConversations
         * keeps returning early, leaving the overlay on screen.
         */
        public void onMessagesFetched(String result) {
            if (result.contains(":done:")) {
                unreadLoaded = true;
                populateConversations();
            }
        }
    }

    /**
     * Loads the archived conversation ids for the session user into archivedIds, then sets
     * archivedLoaded.
     */
    private class FetchArchivedTask
        extends BackgroundTask
    {
        @Override
        public Object doInBackground(Object[] params) {
            return fetchArchived((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onArchivedFetched((String) result);
        }

        @Override
        public void onPreExecute() {
        }

        public String fetchArchived(Void... params) {
            HashMap postData = new HashMap();
            postData.put("u", AppUtils.session.userId);
            postData.put("a", "2");

            String result =
                HttpClient.request("POST",
                                   "https://" + AppUtils.archiveHost + "/msg/arc.x",
                                   postData);

            // Only lines exactly 12 characters long count as conversation ids, so the marker line
            // and blank lines are ignored.
            String[] lines = result.split("\n");
            for (String line : lines) {
                if (line.length() == 12) {
                    archivedIds.put(line, 1);
                }
            }

            return result;
        }

        /**
         * As with the message fetch, the flag depends on the ":done:" marker being in the reply.
         */
        public void onArchivedFetched(String result) {
            if (result.contains(":done:")) {
                archivedLoaded = true;
                populateConversations();
            }
        }
    }

    /**
     * Posts one archive change, with parameters {conversation id, "1" to archive or "0" to
     * restore}; the reply is not read.
     */
    private class ArchiveUpdateTask
    extends BackgroundTask
    {
        @Override
        public Object doInBackground(Object[] params) {
            return postArchiveState((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onArchiveUpdated((String) result);
        }

        @Override
        public void onPreExecute() {
            // Nothing to do before archive update has been posted
        }

        public String postArchiveState(String... params) {
            // Calls with fewer than two parameters send nothing and return "".
            if (params.length >= 2) {
                String conversationId = params[0];
                String archiving = params[1];

                HashMap postData = new HashMap();
                postData.put("c", conversationId);
                postData.put("u", AppUtils.session.userId);
                postData.put("a", archiving);

                HttpClient.request("POST",
                                   "https://" + AppUtils.archiveHost + "/msg/arc.x",
                                   postData);

            }

            return "";
        }

        public void onArchiveUpdated(String result) {
        }
    }
}
