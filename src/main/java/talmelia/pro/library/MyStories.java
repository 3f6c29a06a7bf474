/*
 * Shows a list of stories fetched from the server, loads each story's image in the background, and
 * lets the user delete a story, reply to it or open its comments. LoadStoriesTask posts the
 * session to the server, parses the reply into stories and marks every row IMG_NEEDED. Binding a
 * row then starts an ImageLoadTask, which downloads and caches the bitmap and shows it if the row
 * is still on screen. Rows, image states and cache entries are all keyed by adapter position, and
 * the loaders and deleteStory change stories and the image maps only while holding imageStates. A
 * "Session expired" reply triggers one session refresh; a later expiry sends the user back to the
 * main screen to log in.
 */
package talmelia.pro.library;

import app.net.HttpClient;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.BitmapLoader;
import app.core.DialogResultListener;
import app.core.DividerItemDecoration;
import app.core.ImageEntry;
import app.core.StoryHost;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;


import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity hosting the story list. It is also the click listener for the back and new-story
 * buttons, the result listener for the delete confirmation alert, and the StoryHost given to the
 * adapter.
 */
public class MyStories
        extends FragmentActivity
        implements
        View.OnClickListener,
        DialogResultListener,
        StoryHost {

    private StoryAdapter adapter;
    Button goBackButton;
    ProgressBar progressBar;
    /**
     * ImageEntry objects in display order. A successful load replaces the whole list, and indexes
     * into it are the keys of imageStates and imageCache.
     */
    ArrayList stories;
    private RecyclerView recyclerView;
    TextView emptyText;
    RelativeLayout emptyLayout;
    TextView hintText;
    /**
     * Counts session refreshes. After the first one, a further "Session expired" reply sends the
     * user to log in instead of refreshing again.
     */
    int refreshAttempts = 0;
    /**
     * Set when the activity is leaving. downloadImage checks it after loading, so a late result is
     * not stored.
     */
    boolean exiting = false;
    /**
     * Starts true and turns false only in onResume. While it is true, refreshVisibleItems defers
     * itself through DelayTask.
     */
    boolean paused = true;
    SlidrInterface imageLoader;
    LinearLayoutManager layoutManager;
    ItemTouchHelper itemTouchHelper;
    /**
     * Row waiting for delete confirmation, with -1 meaning none. The row's delete button sets it,
     * and onResult consumes or clears it.
     */
    int pendingDeletePosition = -1;

    /**
     * Upper bounds in pixels passed to BitmapLoader when it scales downloaded images.
     */
    int imageWidth = 900;
    int imageHeight = 900;
    /**
     * Largest number of bitmaps imageCache keeps. The put that would make 21 entries evicts one
     * instead.
     */
    private int maxCachedImages = 20;
    /**
     * Maps an Integer row position to its ImageState. It is also the lock object for the blocks
     * that touch stories and the caches.
     */
    HashMap imageStates = new HashMap();
    /**
     * Records which position keys currently have a cached bitmap, kept in step with imageCache on
     * put, eviction and removal.
     */
    private HashMap cacheKeys = new HashMap();
    /**
     * Bitmaps keyed by row position as a string, such as "3". The map keeps insertion order, so
     * eviction drops the earliest inserted image, not the least recently viewed one.
     */
    LinkedHashMap imageCache =
            new LinkedHashMap() {
                @Override
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    // removeEldestEntry runs after each put. With a limit of 20, the put that
                    // brings the size to 21 evicts the eldest entry and returns true.
                    boolean tooMany = size() > maxCachedImages;
                    if (tooMany) {
                        //Update image state variable accordingly
                        int photoPosition = AppUtils.parseInt((String) eldest.getKey(), 0, 0, Integer.MAX_VALUE);
                        if (imageStates.containsKey(photoPosition)) {
                            ImageState state = (ImageState) imageStates.get(photoPosition);
                            if (state == ImageState.DOWNLOAD_COMPLETE) {
                                // An evicted complete image goes back to IMG_NEEDED, so the next
                                // bind of that row downloads it again. Rows in other states keep
                                // their state.
                                imageStates.put(photoPosition, ImageState.IMG_NEEDED);
                            }
                        }
                        cacheKeys.remove(eldest.getKey());
                    }
                    return tooMany;
                }
            };

    /**
     * Life cycle of one row's image: IMG_NEEDED becomes IMG_DOWNLOADING when a load task claims
     * it, then DOWNLOAD_COMPLETE or IMG_FAILED. Evictions and deletes set it back to IMG_NEEDED,
     * but binding never retries an IMG_FAILED row.
     */
    enum ImageState {
        IMG_NEEDED,
        IMG_DOWNLOADING,
        DOWNLOAD_COMPLETE,
        IMG_FAILED
    }

    /**
     * Removes the story at index locally and sends the server delete in the background; an index
     * out of range does nothing. The request is not awaited, so the row disappears whatever the
     * server answers.
     */
    private void deleteStory(int index) {
        if (index >= 0 && index < stories.size()) {
            ImageEntry entry = (ImageEntry) stories.get(index);
            // The story's sourcePath is what the server receives as the story id.
            new DeleteStoryTask().execute(entry.sourcePath);
            synchronized (imageStates) {
                stories.remove(index);
                // the rows below move up one: their images are keyed by position, so they load again
                for (int k = index; k <= stories.size(); k++) {
                    // For example, deleting row 2 of 5 leaves 4 stories and resets keys 2, 3 and
                    // 4, including the old last position.
                    imageStates.put(k, ImageState.IMG_NEEDED);
                    imageCache.remove("" + k);
                    cacheKeys.remove("" + k);
                }
            }
            // Shows the empty screen when the last story is gone; otherwise refreshes the whole
            // list.
            if (stories.size() == 0) {
                showEmptyState();
            } else {
                showStories();
            }
        }
    }

    /**
     * Shows a message alert tagged "alert:" plus i, and onResult parses i back out of that tag.
     * Any exception while showing is caught and ignored, and then no alert appears.
     */
    private void showAlert
            (int i, String title, String text,
             boolean showOK, boolean showCancel) {

        DialogFragment alert =
                AlertDialogFragment.newMessageAlert
                        (title, text, showOK, showCancel);
        try {
            alert.show(
                    getSupportFragmentManager().beginTransaction(),
                    "alert:" + i);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Posts the delete request off the main thread; the reply is not used.
     */
    private class DeleteStoryTask
            extends BackgroundTask<String, Void, String> {

        @Override
        public String doInBackground(String... storyId) {
            String response = deleteStoryRequest(storyId);
            return response;
        }

        protected String deleteStoryRequest(String... storyId) {
            String result = "";

            // Only the first argument is sent, under the key i.
            String photoId = storyId[0];
            String serverURL = "https://" + AppUtils.serverHost + "/st/ds.x";

            HashMap postData = new HashMap();
            postData.put("u", AppUtils.session.userId);
            postData.put("s", AppUtils.session.sessionId);
            postData.put("i", photoId);

            result = HttpClient.request("POST", serverURL, postData);

            return result;
        }

        @Override
        public void onPostExecute(String result) {
        }

        @Override
        public void onPreExecute() {
        }
    }


    /**
     * Hides the empty panel and shows the list and hint. notifyDataSetChanged rebinds the rows,
     * and binding starts image loads for rows that have no image yet.
     */
    private void showStories() {
        emptyLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
    }

    /**
     * Finishes with RESULT_OK and a needRelogin extra on the result intent, which brings the main
     * screen back with CLEAR_TOP and SINGLE_TOP.
     */
    private void returnToMainForRelogin() {
        Intent intent = new Intent(
                this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(RESULT_OK, intent);
        intent.putExtra(
                "needRelogin", "1");
        // Tells any download still in flight to drop its result.
        exiting = true;
        finish();
    }

    /**
     * Resets the session and logs in again with the stored username and password off the main
     * thread. It then reloads the stories whatever the login outcome, and a second expiry is
     * handled through refreshAttempts.
     */
    private class RefreshSessionTask
            extends BackgroundTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... args) {
            AppUtils.resetSession(
                    MyStories.this, true, false);

            AppUtils.login(
                    MyStories.this, AppUtils.session.username, AppUtils.session.password);

            return "";
        }

        @Override
        public void onPostExecute(String result) {
            //Call the get stories task again
            new LoadStoriesTask().execute();
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Fetches the story list. onPostExecute handles session expiry, clears all state, then
     * rebuilds stories and imageStates from the reply.
     */
    private class LoadStoriesTask
            extends BackgroundTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... args) {
            String response = fetchStories(args);
            return response;
        }

        protected String fetchStories(Void... args) {
            String serverURL =
                    "https://" + AppUtils.serverHost + "/st/rs.x";

            HashMap postData = new HashMap();
            postData.put(
                    "u", AppUtils.session.userId);
            postData.put(
                    "s", AppUtils.session.sessionId);
            // Asks for at most 2 comments per story. bindStory shows a View all button when a
            // story's comment count is higher than the comments that came back.
            postData.put(
                    "max_comments", "2");

            String result = HttpClient.request("POST", serverURL, postData);
            return result;
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            // Any reply containing "Session expired" counts as expiry. The first time refreshes
            // the session and retries; later times send the user to log in.
            if (response.contains("Session expired")) {
                if (refreshAttempts == 0) {
                    ++refreshAttempts;
                    new RefreshSessionTask().execute();
                } else {
                    //suggest re-login
                    returnToMainForRelogin();
                }
                return;
            }

            // Old rows and images are dropped before parsing, so a reply without stories leaves an
            // empty list rather than stale rows.
            synchronized (imageStates) {
                stories.clear();
                imageStates.clear();
                cacheKeys.clear();
                imageCache.clear();
            }
            if (!response.contains("stories:")) {
                showEmptyState();
                return;
            }
            // Strips a leading marker, so "stories:abc" becomes "abc" for parseStories.
            response = response.replaceFirst(
                    "^stories:", "");

            //parse results
            synchronized (imageStates) {
                stories = AppUtils.parseStories(response);
                // Every parsed row starts as IMG_NEEDED, so its image is fetched when the row is
                // first bound.
                for (int i = 0; i < stories.size(); ++i) {
                    imageStates.put(i, ImageState.IMG_NEEDED);
                }
            }

            if (stories.size() == 0) {
                showEmptyState();
            } else {
                showStories();
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Shows the empty panel and fills its text from HTML, with the tap prompt in bold.
     */
    private void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);
        emptyText.setText(
                AppUtils.fromHtml(
                        "No active stories...<br><br>" +
                                "<b>Tap here</b> to post a new story."));
    }

    /**
     * Parsed form of a story's image descriptor: a count and a host. A limit of 0 means the story
     * has no image to fetch.
     */
    private class ImageSource {
        public int limit;
        public String host;

        public ImageSource(int lim, String h) {
            limit = lim;
            host = h;
        }
    }

    /**
     * Splits a "limit:host" descriptor, so "3:h1" gives limit 3 and host h1. Anything other than
     * exactly two parts, a limit that is not positive, or an empty host leaves limit 0 and an
     * empty host.
     */
    private ImageSource parseImageSource(String imgs) {
        ImageSource imgs_ = new ImageSource(0, "");
        String[] parts = imgs.split(":");
        if (parts.length == 2) {
            int lim = AppUtils.parseInt(parts[0], 0, 0, 100);
            String host = parts[1];
            if (lim > 0 && !"".equals(host)) {
                imgs_.limit = lim;
                imgs_.host = host;
            }
        }
        return imgs_;
    }

    /**
     * Callbacks that SwipeCallback forwards to the adapter when a row is swiped away or dragged.
     */
    public interface ItemTouchAdapter {
        void onItemDismiss(int position);

        boolean onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Implemented by row holders, so SwipeCallback can highlight a row while it is touched and
     * restore it afterwards.
     */
    public interface ItemStateListener {
        void onItemSelected(RecyclerView.ViewHolder holder);

        void onItemCleared(RecyclerView.ViewHolder holder);
    }

    /**
     * Adapter over stories. It hands binding to the activity's bindStory, and a swipe dismissal
     * deletes the story.
     */
    public class StoryAdapter
            extends RecyclerView.Adapter
            implements ItemTouchAdapter {

        public StoryAdapter(StoryHost storyHost) {
            listener = storyHost;
        }

        private final StoryHost listener;

        @Override
        public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder is also stored as the view's tag; refreshVisibleItems reads it back to
            // rebind visible rows in place.
            View view = getLayoutInflater().inflate(
                    R.layout.my_story_item,
                    parent, false);
            StoryViewHolder holder = new StoryViewHolder(
                    view);
            view.setTag(holder);
            return holder;
        }

        public void bindItem(StoryViewHolder holder, int position) {
            bindStory(position, holder);
        }

        @Override
        public void onItemDismiss(int position) {
            deleteStory(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public int getItemCount() {
            return stories.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((StoryViewHolder) holder, position);
        }
    }

    /**
     * Enables swipe-to-delete on rows. It paints an accent background with a delete icon under the
     * swiped row and forwards the finished swipe to the adapter.
     */
    private class SwipeCallback
            extends ItemTouchHelper.Callback {

        public SwipeCallback(ItemTouchAdapter adapter) {
            listener = adapter;
        }

        private final ItemTouchAdapter listener;

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder) {
            // No drag directions are enabled.
            int dragFlags = 0;
            //Swipe toward the start edge only
            int swipeFlags = 16;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder source,
                RecyclerView.ViewHolder target) {

            listener.onItemMove(
                    source.getAdapterPosition(),
                    target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(
                RecyclerView.ViewHolder viewHolder,
                int swipeDir) {
            // Uses the row's adapter position at the moment of the swipe.
            int position = viewHolder.getAdapterPosition();
            listener.onItemDismiss(position);
        }

        @Override
        public void onChildDraw(
                Canvas c,
                RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder,
                float dX,
                float dY,
                int actionState,
                boolean isCurrentlyActive) {

            //1: swiping, 2: dragging
            if (actionState == 1) {
                Paint p = new Paint();
                View itemView = viewHolder.itemView;
                float dp = AppUtils.dpToPx(24f);

                // dX is negative while the row moves left, and only that direction paints
                // anything.
                if (dX < 0) {
                    //Draw background
                    p.setColor(AppUtils.getAccentColor());
                    // The background fills the gap the row leaves, from the right edge plus dX to
                    // the right edge.
                    RectF background = new RectF(
                            itemView.getRight() + dX,
                            itemView.getTop(),
                            itemView.getRight(),
                            itemView.getBottom());
                    c.drawRect(background, p);
                    //Draw button
                    //And reveal more of it as it moves - but past a limit
                    Bitmap icon = BitmapFactory.decodeResource(
                            getApplicationContext().getResources(),
                            R.drawable.delete_icon);
                    // The icon is one dp unit wide, and its centre follows the right edge plus
                    // half of dX, kept between 1.5 and 0.5 units from the right edge. With a dp
                    // unit of 72 px and a right edge of 1080: dX -60 gives centre 1044, dX -120
                    // gives 1020, and dX -300 is held at 1008.
                    float centerY = (itemView.getTop() + itemView.getBottom()) * 0.5f;
                    float spaceFromRight = 1.5f * dp;
                    float minCenterX = itemView.getRight() - spaceFromRight;
                    float maxOffset = itemView.getRight() - 0.5f * dp;
                    float minOffset = itemView.getRight() + 0.5f * dX;
                    float centerX = (minOffset > maxOffset) ? maxOffset : minOffset;
                    centerX = (centerX < minCenterX) ? minCenterX : centerX;
                    RectF icon_dest = new RectF(
                            centerX - 0.5f * dp,
                            centerY - 0.5f * dp,
                            centerX + 0.5f * dp,
                            centerY + 0.5f * dp);
                    c.drawBitmap(icon, null, icon_dest, p);
                }
            } else if (actionState == 2) {
                // Fades the row as it moves vertically: a drag of half the row height leaves alpha
                // 0.75, and a full row height leaves 0.5.
                float alpha = 1.0f - Math.abs(dY) * 0.5f / viewHolder.itemView.getHeight();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationY(dY);
            }
            // The base class still applies its own translation for the row.
            super.onChildDraw(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Highlight the item while it is swiped or dragged (0: idle)
            if (actionState != 0) {
                if (viewHolder instanceof ItemStateListener) {
                    ItemStateListener itemViewHolder =
                            (ItemStateListener) viewHolder;
                    itemViewHolder.onItemSelected(viewHolder);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        /**
         * Runs when the touch ends, and the holder's onItemCleared removes the highlight.
         */
        @Override
        public void clearView(
                RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder) {
            super.clearView(
                    recyclerView,
                    viewHolder);
            if(viewHolder instanceof ItemStateListener){
                ItemStateListener itemViewHolder =
                        (ItemStateListener) viewHolder;
                itemViewHolder.onItemCleared(viewHolder);
            }
        }
    }

    /**
     * Holds one row's views and its position. Its buttons act on the stored position, so bindStory
     * must set it before the row is used.
     */
    public class StoryViewHolder
            extends RecyclerView.ViewHolder
            implements ItemStateListener {

        public ImageView storyImage;
        public TextView storyText;
        public RelativeLayout itemLayout;
        TextView likesText;
        TextView viewsText;
        TextView timeText;
        public int position;//The adapter position
        public Button deleteButton;
        Button replyButton;
        TextView commentPreviewText;
        RelativeLayout commentsLayout;
        Button viewAllButton;
        TextView commentCountText;
        RelativeLayout lastItemLayout;

        public StoryViewHolder(View view) {
            super(view);
            // Stays -1 until bindStory assigns a row.
            position = -1;

            storyImage = (ImageView) view.findViewById(R.id.storyImage);
            storyText = (TextView) view.findViewById(R.id.storyText);

            itemLayout = (RelativeLayout) view.findViewById(R.id.itemLayout);

            //Initialize story state text elements
            likesText = (TextView) view.findViewById(R.id.likesText);
            viewsText = (TextView) view.findViewById(R.id.viewsText);
            timeText = (TextView) view.findViewById(R.id.timeText);

            deleteButton = (Button) view.findViewById(R.id.deleteButton);
            deleteButton.setTypeface(AppUtils.materialIcons);
            deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Ask for confirmation first
                            pendingDeletePosition = position;
                            // onResult treats alert id 2 as the delete confirmation.
                            showAlert(
                                    2,
                                    "",
                                    "Would you like to delete this story?",
                                    true, true);
                        }
                    });

            replyButton = (Button) view.findViewById(R.id.replyButton);
            replyButton.setTypeface(AppUtils.fontSolid);
            replyButton.setOnClickListener(v -> onReplyClicked(v));
            replyButton.setVisibility(View.GONE);

            commentsLayout = (RelativeLayout) view.findViewById(R.id.commentsLayout);
            commentCountText = (TextView) view.findViewById(R.id.commentCountText);
            commentPreviewText = (TextView) view.findViewById(R.id.commentPreviewText);
            viewAllButton = (Button) view.findViewById(R.id.viewAllButton);
            viewAllButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the full comments screen for the row's stored position.
                            openStoryComments(position);
                        }
                    });

            lastItemLayout = (RelativeLayout) view.findViewById(R.id.lastItemLayout);
        }

        private void onReplyClicked(View view) {
            openReplyScreen(position);
        }

        /**
         * Shows the cached bitmap for row i when its state is DOWNLOAD_COMPLETE, sizing the image
         * to the list width and the bitmap's shape; other states leave the row unchanged. Both
         * callers hold the imageStates lock, so the bitmap cannot be evicted between the state
         * check and the reads.
         */
        public void loadImage(int i) {
            //Check if the image is now available
            if (imageStates.containsKey(i)) {
                ImageState state = (ImageState) imageStates.get(i);
                if (state == ImageState.DOWNLOAD_COMPLETE) {
                    String cacheKey = "" + i;
                    int w = ((Bitmap) imageCache.get(cacheKey)).getWidth();
                    int h = ((Bitmap) imageCache.get(cacheKey)).getHeight();
                    int newHeight = 0;
                    if (h > 0 && w > 0) {
                        // Width over height, with a floor of 0.67 to limit how tall an image gets.
                        // On a 1080 px list, a 600x1200 bitmap (ratio 0.5) gets height 1080/0.67,
                        // about 1611, while a 1200x600 bitmap gets 540.
                        float aspectRatio = 1.0f * w / (1.0f * h);
                        float minRatio = 0.67f;
                        aspectRatio = (aspectRatio < minRatio ? minRatio : aspectRatio);
                        newHeight = (int) (recyclerView.getMeasuredWidth() / aspectRatio);
                    }
                    // If either side of the bitmap is 0, the height stays 0 and the image takes no
                    // space.
                    storyImage.getLayoutParams().height = newHeight;

                    storyImage.setImageBitmap(
                            (Bitmap) imageCache.get(cacheKey));
                    //Use a 5dp margin when an image is shown
                    int margin = AppUtils.dpToPx(5.0f);
                    setStoryTextTopMargin(margin);
                }
            }
        }

        /**
         * Sets only the top margin and zeroes the other three. Reassigning the params makes the
         * view lay out again.
         */
        public void setStoryTextTopMargin(int tM) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams)
                            storyText.getLayoutParams();
            lp.setMargins(0, tM, 0, 0);
            storyText.setLayoutParams(lp);
        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder holder) {
            //The selected item gets this backgroundcolor
            itemLayout.setBackgroundColor(
                    Color.parseColor("#eeeeee"));
        }

        @Override
        public void onItemCleared(RecyclerView.ViewHolder holder) {
            //The deselected item gets this backgrund color
            itemLayout.setBackgroundColor(
                    Color.parseColor("#00ffffff"));
        }

    }

    /**
     * Claims one row's image download in the background, then, back on the main thread, shows the
     * image if the row is still on screen.
     */
    private class ImageLoadTask
            extends BackgroundTask<Integer, Void, Void> {

        /**
         * Kept for onPostExecute, which runs after doInBackground has set it.
         */
        int position;

        public ImageLoadTask() {
            position = 0;
        }

        @Override
        public Void doInBackground(Integer... n) {
            int n_ = n[0];
            position = n_;
            if (position >= 0 && position < stories.size()) {
                ImageEntry entry = (ImageEntry) stories.get(position);
                ImageSource imgs = parseImageSource(entry.thumbnailPath);
                // Stories whose descriptor has no positive limit have no image and are skipped.
                if (imgs.limit > 0) {
                    boolean start = false;
                    // The check and set happen under the lock, so only one task can move a row
                    // from IMG_NEEDED to IMG_DOWNLOADING. Repeated binds of the same row therefore
                    // start at most one download.
                    synchronized (imageStates) {
                        if (imageStates.containsKey(position)) {
                            ImageState state =
                                    (ImageState) imageStates.get(position);
                            if (state == ImageState.IMG_NEEDED) {
                                imageStates.put(
                                        position, ImageState.IMG_DOWNLOADING);
                                start = true;
                            }
                        }
                    }
                    // The download runs outside the lock, so other rows and the main thread are
                    // not held up while it loads.
                    if (start) {
                        downloadImage(
                                position, entry.sourcePath, imgs.host);
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // findViewHolderForAdapterPosition returns null for a row off screen. That row picks
            // the image up from the cache on its next bind.
            synchronized (imageStates) {
                if (position >= 0 && position < stories.size()) {
                    if (imageStates.containsKey(position)) {
                        ImageState state = (ImageState) imageStates.get(position);
                        if (state == ImageState.DOWNLOAD_COMPLETE) {
                            StoryViewHolder holder =
                                    (StoryViewHolder)
                                            recyclerView.findViewHolderForAdapterPosition(position);
                            if (holder != null) {
                                holder.loadImage(position);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Fills a row from stories[position] and decides how to get its image: a completed image comes
     * from the cache, and any other state hands the row to an ImageLoadTask. Image, height and
     * margin are reset first, so a recycled holder shows nothing of its previous story.
     */
    private void bindStory(int position, StoryViewHolder holder) {
        holder.position = position;
        ImageEntry entry = (ImageEntry) stories.get(position);

        // entry.height is shown as the view count and entry.width as the like count, in the
        // singular for exactly 1.
        holder.viewsText.setText((entry.height == 1 ?
                "1 view" : (entry.height + " views")));
        holder.likesText.setText((entry.width == 1 ?
                "1 like" : (entry.width + " likes")));
        //Time elapsed since story was posted
        String timeString = formatTimestamp(entry.lastModified);
        holder.timeText.setText(timeString);
        holder.storyImage.setImageBitmap(null);
        holder.storyImage.getLayoutParams().height = 0;
        holder.setStoryTextTopMargin(0);

        ImageSource imgs = parseImageSource(entry.thumbnailPath);
        if (imgs.limit > 0) {
            // The state check and the cache read happen under the lock, so an eviction cannot fall
            // between them.
            synchronized (imageStates) {
                if (imageStates.containsKey(position)
                        && imageStates.get(position) == ImageState.DOWNLOAD_COMPLETE) {
                    holder.loadImage(position);
                } else {
                    holder.setStoryTextTopMargin(0);
                    new ImageLoadTask().execute(position);
                }
            }
        }

        // entry.fileName holds the story text shown in the row.
        holder.storyText.setText(entry.fileName);

        // entry.priority is the total comment count: 1 gives "1 comment" and 0 gives "0 comments".
        holder.commentCountText.setText(
                "" + entry.priority +
                        " comment" + (entry.priority == 1 ? "" : "s"));

        //Show the comments preview only when there are comments
        if (entry.tags.size() > 0) {
            holder.commentsLayout.getLayoutParams().height =
                    RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.commentsLayout.setVisibility(View.VISIBLE);
            String text = "";
            String commenterName = "";
            String commentText = "";
            for (int i = 0; i < entry.tags.size(); ++i) {
                String tag = (String) entry.tags.get(i);
                // Each tag has colon-separated fields: id, user id, time, encoded name, encoded
                // text. Tags with fewer than five parts are skipped, and any parts past the fifth
                // are ignored.
                String[] parts = tag.split(":");
                if (parts.length >= 5) {
                    int commentId =
                            AppUtils.parseInt(parts[0], 0, 0, Integer.MAX_VALUE);
                    String commentUserId = parts[1];
                    long ct1 =
                            AppUtils.parseLong(parts[2], 0L, 0L, Long.MAX_VALUE);
                    commenterName = AppUtils.decode(parts[3]);
                    commentText = AppUtils.decode(parts[4]).trim();
                    String sep = "";
                    // Comments after the first are separated by a blank line.
                    if (i > 0) {
                        sep += "<br><br>";
                    }
                    // Name and text are HTML-escaped before being wrapped in markup, and newlines
                    // become <br>, so markup inside a comment shows as text.
                    String commentText2 = TextUtils.htmlEncode(commentText).replace("\n", "<br>");
                    text += (sep + "<strong>" + TextUtils.htmlEncode(commenterName) + ": </strong>" + commentText2);
                }
            }
            holder.commentPreviewText.setText(AppUtils.fromHtml(text));
            // View all appears only when the total count is higher than the comments carried in
            // tags, for example 5 comments with 2 previews.
            holder.viewAllButton.setVisibility(
                    entry.priority > entry.tags.size() ?
                            View.VISIBLE : View.GONE);
        } else {
            // With no comments, the layout is hidden and given zero height so it takes no space.
            holder.commentsLayout.setVisibility(View.INVISIBLE);
            holder.commentsLayout.getLayoutParams().height = 0;
        }

        // The footer layout appears only under the final row.
        holder.lastItemLayout.setVisibility(
                position == stories.size() - 1 ?
                        View.VISIBLE : View.GONE);
    }

    /**
     * Waits 50 ms off the main thread and then retries refreshVisibleItems. Together the two
     * repeat every 50 ms until the activity is resumed.
     */
    private class DelayTask
            extends BackgroundTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... empty) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            refreshVisibleItems();
        }
    }

    /**
     * Rebinds each visible row in place rather than notifying the adapter. Child i is taken to be
     * row first+i, so first 4 and last 6 rebinds rows 4, 5 and 6 from children 0, 1 and 2.
     */
    private void refreshVisibleItems() {
        //While paused, retry shortly instead of binding now
        if (paused) {
            new DelayTask().execute();
            return;
        }
        int a = layoutManager.findFirstVisibleItemPosition();
        int b = layoutManager.findLastVisibleItemPosition();
        // Both positions are -1 when nothing is laid out, and then nothing is rebound.
        if (a >= 0 && b >= 0) {
            for (int i = 0; i <= b - a; ++i) {
                int j = a + i;
                if (j < stories.size()) {
                    View view = recyclerView.getChildAt(i);
                    // The holder comes from the tag set in onCreateViewHolder.
                    StoryViewHolder holder =
                            (StoryViewHolder) view.getTag();
                    bindStory(j, holder);
                }
            }
        }
    }

    /**
     * Brings the main screen forward with CLEAR_TOP and SINGLE_TOP, reusing an existing instance
     * rather than stacking a new one; this activity is not finished.
     */
    private void openMainScreen() {
        Intent intent = new Intent(
                this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Builds a locale-formatted date, then a comma, then a short time. When the medium date ends
     * in a comma followed by the current year, that suffix is removed, so this year's stories show
     * only month and day. Any exception leaves an empty string.
     */
    private String formatTimestamp(long ts) {
        String dateString = "";
        //It's a unix timestamp in seconds, not millis
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(1000L * ts);

            Locale locale =
                    getResources().getConfiguration().locale;
            DateFormat format1 =
                    DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            DateFormat format2 =
                    DateFormat.getTimeInstance(DateFormat.SHORT, locale);

            String _date = format1.format(cal.getTime());
            String _time = format2.format(cal.getTime());

            // The year is matched as text, so locales that do not write ", year" keep it.
            String currentYearNum = "" + Calendar.getInstance().get(Calendar.YEAR);
            _date = _date.replaceAll(", " + currentYearNum, "");

            int dateStringLen = _date.length();
            // A comma joins date and time only when some date text remains.
            dateString = ((dateStringLen > 0) ? (_date + ",") : _date);
            dateString += (" " + _time);
        } catch (Exception ex) {

        }

        return dateString;
    }

    /**
     * Runs on ImageLoadTask's background thread: loads and scales the image, then, under the lock,
     * caches it and marks the row DOWNLOAD_COMPLETE, or marks the row IMG_FAILED when nothing
     * usable came back.
     */
    public void downloadImage(int i, String photoId, String host) {
        //Scale the image and cache it in memory for use in the view
        String photoURL = "https://" + host + "/si/" + photoId + "/f/1";
        int maxWidth = imageWidth;
        int maxHeight = imageHeight;
        Bitmap bitmap = BitmapLoader.loadBitmapCached(
                photoURL, this, maxWidth, maxHeight, false);
        // Once the activity is leaving, the loaded bitmap is not stored.
        if (exiting) {
            return;
        }

        String key = "" + i;
        synchronized (imageStates) {
            // Rows move after a delete or reload. A row that now holds another story does not take
            // this image.
            if (i >= stories.size() || !photoId.equals(((ImageEntry) stories.get(i)).sourcePath)) {
                return;
            }
            // A missing bitmap, or one with a side under 10 px, counts as a failure, and later
            // binds do not retry it.
            if (bitmap == null || bitmap.getWidth() < 10 || bitmap.getHeight() < 10) {
                imageStates.put(i, ImageState.IMG_FAILED);
                cacheKeys.remove(key);
                imageCache.remove(key);
            } else {
                // This put can evict the eldest entry through removeEldestEntry.
                imageCache.put(key, bitmap);
                cacheKeys.put(key, "exists");
                if (imageCache.get(key) != bitmap) {
                    bitmap.recycle();
                }
                imageStates.put(
                        i, ImageState.DOWNLOAD_COMPLETE);
            }
        }
    }

    /**
     * Handles a posted reply from openReplyScreen, which uses request code 9041. The new comment
     * is appended to the matching story's tags in the field order bindStory parses, and its
     * comment count goes up, with no new request to the server.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        if (requestCode == 9041) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int commentId =
                            extras.containsKey("comment_id") ?
                                    extras.getInt("comment_id", 0) : 0;
                    String storyId =
                            extras.containsKey("story_id") ?
                                    extras.getString("story_id", "") : "";
                    String responseText =
                            extras.containsKey("response_text") ?
                                    extras.getString("response_text", "") : "";
                    // All three extras must be present and non-empty; otherwise the result is
                    // ignored.
                    if (commentId > 0 && !"".equals(storyId) && !"".equals(responseText)) {
                        // Every story with that id is updated, not just the first.
                        for (int i = 0; i < stories.size(); ++i) {
                            ImageEntry entry = (ImageEntry) stories.get(i);
                            if (storyId.equals(entry.sourcePath)) {
                                long now = AppUtils.currentTime();
                                // Fields go in bindStory's order: comment id, user id, current
                                // time, encoded display name, encoded reply text.
                                String tag =
                                        commentId + ":" + AppUtils.session.userId + ":" + now + ":" +
                                                AppUtils.encode(AppUtils.session.displayName()) + ":" +
                                                AppUtils.encode(responseText);
                                entry.tags.add(tag);
                                ++(entry.priority);
                            }
                        }
                        // Rebinds only the visible rows; a row off screen picks up the change when
                        // it is next bound.
                        refreshVisibleItems();
                    }
                }
            }
        }
    }

    /**
     * The back button brings the main screen forward. The new-story button instead finishes with a
     * redirectToStoryEntry extra in the result.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.goBackButton) {
            openMainScreen();
        } else if (view.getId() == R.id.newStoryButton) {
            //Return to the main screen, which opens the story entry screen
            Intent intent = new Intent(
                    this, MainScreen_cPro.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            setResult(RESULT_OK, intent);
            intent.putExtra(
                    "redirectToStoryEntry", "1");
            exiting = true;
            finish();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.refreshActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen, attaches Slidr to the activity and an ItemTouchHelper to the rows, and
     * starts the first load with only the progress bar showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_stories);
        // Spacers are sized to the status bar and navigation bar heights held by AppUtils.
        findViewById(R.id.topSpacer).getLayoutParams().height = AppUtils.statusBarPx;
        findViewById(R.id.bottomSpacer).getLayoutParams().height = AppUtils.navBarPx;

        imageLoader = Slidr.attach(
                this,
                new SlidrConfig.Builder().scrimStartAlpha(
                        0.4f).build());

        // stories must exist before the adapter is attached, because getItemCount reads its size.
        stories = new ArrayList();

        goBackButton = (Button) findViewById(R.id.goBackButton);
        goBackButton.setOnClickListener(this);
        goBackButton.setTypeface(AppUtils.fontSolid);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.storyList);
        recyclerView = (RecyclerView) findViewById(R.id.storyList);
        adapter = new StoryAdapter(this);
        layoutManager =
                new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(this));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        SwipeCallback callback = new SwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        hintText = (TextView) findViewById(R.id.hintText);
        emptyText = (TextView) findViewById(R.id.emptyText);
        emptyLayout = (RelativeLayout) findViewById(R.id.emptyLayout);
        Button storyEntryButton = (Button) findViewById(R.id.newStoryButton);
        storyEntryButton.setOnClickListener(this);

        // The list stays hidden until LoadStoriesTask shows either the rows or the empty state.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        new LoadStoriesTask().execute();
    }

    /**
     * Marks the activity as exiting, so downloads that finish later skip storing their bitmaps.
     */
    @Override
    public void onDestroy() {
        exiting = true;
        super.onDestroy();
    }

    /**
     * Releasing the back key also marks exiting before the default handling runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exiting = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * paused gates refreshVisibleItems. It is set before the base onPause and cleared after the
     * base onResume.
     */
    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Opens the full comments screen for row index, with a shared-element transition from that
     * row's view and the story's fields as extras. A row above the first visible one does nothing.
     */
    public void openStoryComments(int index) {
        int index_ = index - layoutManager.findFirstVisibleItemPosition();
        if (index < stories.size() && index_ >= 0) {
            View view = recyclerView.getChildAt(index_);
            ImageEntry entry = (ImageEntry) stories.get(index);
            String posterFirstName = entry.url;
            int len = posterFirstName.length();
            // Names longer than 20 characters are cut, so a 25-character name becomes its first 19
            // characters plus "...".
            if (len > 20) {
                posterFirstName =
                        posterFirstName.substring(0, 19) + "...";
            }
            Intent intent =
                    new Intent(
                            this, AllStoryComments.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("poster_first_name", posterFirstName);
            intent.putExtra("story_text", entry.fileName);
            intent.putExtra("story_id", entry.sourcePath);
            // Story fields go out under other extra names: attempts as user_id, thumbnailPath as
            // photo_id, and width, height and rotation as likes, views and followers.
            intent.putExtra("user_id", entry.attempts);
            intent.putExtra("photo_id", entry.thumbnailPath);
            intent.putExtra("n_likes", entry.width);
            intent.putExtra("n_views", entry.height);
            intent.putExtra("n_followers", entry.rotation);
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, view, "storyReplyTransition");
            startActivityForResult(intent, 9042, options.toBundle());
        }
    }

    /**
     * Uses the same checks and name shortening as openStoryComments. It opens the reply screen
     * with request code 9041, so onActivityResult adds the posted reply to this story.
     */
    public void openReplyScreen(int index) {
        int index_ = index - layoutManager.findFirstVisibleItemPosition();
        if (index < stories.size() && index_ >= 0) {
            View view = recyclerView.getChildAt(index_);
            ImageEntry entry = (ImageEntry) stories.get(index);
            String posterFirstName = entry.url;
            int len = posterFirstName.length();
            if (len > 20) {
                posterFirstName =
                        posterFirstName.substring(0, 19) + "...";
            }
            Intent intent =
                    new Intent(
                            this, ReplyToStoryEntry.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("poster_first_name", posterFirstName);
            intent.putExtra("story_text", entry.fileName);
            intent.putExtra("story_id", entry.sourcePath);
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this, view, "storyReplyTransition");
            startActivityForResult(intent, 9041, options.toBundle());
        }
    }

    /**
     * Acts only on alert id 2, the delete confirmation: confirming deletes the pending row if it
     * is still in range, and cancelling just forgets it. Tags without the "alert:" prefix are
     * ignored.
     */
    @Override
    public void onResult(String tag, boolean cancelled, CharSequence input) {
        if (!cancelled && tag.startsWith("alert:")) {
            int index = -1;
            try {
                String[] parts = tag.split(":");
                // A tag such as "alert:2" splits into "alert" and "2". A missing or non-numeric
                // part leaves index at -1.
                index = Integer.parseInt(parts[1]);
            } catch (Exception ex) {

            }
            if (index >= 0 && index == 2) {
                if (pendingDeletePosition >= 0 &&
                        pendingDeletePosition < stories.size()) {
                    deleteStory(pendingDeletePosition);
                    // The removal is announced after deleteStory has already shortened stories.
                    adapter.notifyItemRemoved(pendingDeletePosition);

                }
                // Cleared even when the position was out of range, so the next confirmation cannot
                // reuse it.
                pendingDeletePosition = -1;
            }
        } else if (cancelled && tag.startsWith("alert:")) {
            int index = -1;
            try {
                String[] parts = tag.split(":");
                index = Integer.parseInt(parts[1]);
            } catch (Exception ex) {

            }
            if (index >= 0 && index == 2) {
                pendingDeletePosition = -1;
            }
        }
    }


}
