/*
 * Shows one user's profile as a single scrolling list: a header row, then the story rows, then the
 * listing rows. onCreate starts background tasks that fetch the user's info, stories and listings;
 * as each one finishes it updates the shared lists and flags and rebinds the visible rows. Every
 * row is drawn by bindRow from its position, and binding a row whose image is still needed starts
 * a download into a capped cache. When a download finishes, its row is queued in
 * pendingRefreshRows and rebound once it is on screen. Follow and like requests go out encrypted,
 * and a "Session expired" reply triggers one sign-in and a single retry.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.BitmapLoader;
import app.core.DialogResultListener;
import app.core.DividerItemDecoration;
import app.core.HttpFetcher;
import app.core.ImageEntry;
import app.core.ImageEntry.DownloadState;
import app.core.SettingsStore;
import app.listing.Listing;
import app.net.HttpClient;


import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements View.OnClickListener for the close button and DialogResultListener so that answers
 * from its own confirmation dialogs come back through onResult, keyed by the "alert:<id>" tag.
 */
public class UsersStoriesAndListings extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    /**
     * Set when the screen is finishing, on back key, close button, block or destroy; task
     * callbacks check it so that late results don't touch rows or the cache.
     */
    boolean isClosing;
    /**
     * contactUser proceeds only when isPaused is false and isResumed is true. onResume sets
     * isResumed to false and onPostResume sets it to true, so the pair means resume has fully
     * completed.
     */
    boolean isPaused;
    boolean isResumed;
    LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RowAdapter adapter;
    Button closeButton;
    /**
     * Holds the handle returned by Slidr.attach in onCreate.
     */
    SlidrInterface imageLoader;
    /**
     * Reset to -1 when alert 2 is answered with the negative button.
     */
    int alertAction;
    /**
     * Upper bounds on width and height passed to BitmapLoader for story and listing images.
     */
    int maxImageWidth;
    int maxImageHeight;
    /**
     * Holds ImageEntry objects whose fields are reused for story data. sourcePath is the story id,
     * fileName the text and url the poster name. thumbnailPath is "count:host", width counts
     * likes, height counts views and priority counts comments. tags holds the loaded comments,
     * attempts the poster id, rotation the follower count and lastModified the time in seconds.
     */
    ArrayList stories;
    /**
     * Holds Listing objects sorted newest first by ListingsTask.
     */
    ArrayList listings;
    /**
     * Stays false until the stories reply is parsed; until then, story rows show "- views" and "-
     * likes".
     */
    boolean showStats;
    /**
     * Limits session renewal to one attempt for the life of this screen; nothing resets it.
     */
    int sessionRetries;
    /**
     * Remembers the like (story id) or follow (user id) to retry after SessionRenewTask. Only one
     * of the two is set at a time, and the like takes precedence.
     */
    String pendingStoryId;
    String pendingFollowId;
    int userId;
    String firstName;
    String location;
    long firstJoinedTime;
    /**
     * While true, an empty section shows a loading message and spinner. Once false, it shows the
     * empty-state text instead.
     */
    boolean storiesLoading;
    boolean listingsLoading;
    /**
     * Makes sure ProfileImageTask starts only once, from the first header bind. hasProfileImage
     * becomes true when that task finishes, even if no bitmap was loaded.
     */
    boolean profileImageRequested;
    boolean hasProfileImage;
    Bitmap profileImage;
    /**
     * -1 means not yet known and is shown as "-"; StoriesTask fills in both counts.
     */
    int followerCount;
    int followingCount;
    /**
     * Row positions whose image finished downloading but haven't been rebound yet. Only the keys
     * matter; the value is always 1.
     */
    HashMap pendingRefreshRows;
    /**
     * Download state of each listing image, keyed by posting id; story states live on the
     * ImageEntry itself.
     */
    HashMap imageStates;
    private int maxCachedImages;
    /**
     * Bitmaps keyed by story id or listing posting id. The map keeps insertion order, so the first
     * image put in is the first one evicted.
     */
    LinkedHashMap imageCache;

    public UsersStoriesAndListings() {
        super();
        isClosing = false;
        isPaused = true;
        alertAction = -1;
        maxImageWidth = 900;
        maxImageHeight = 900;
        stories = new ArrayList();
        listings = new ArrayList();
        showStats = false;
        sessionRetries = 0;
        pendingStoryId = "";
        pendingFollowId = "";
        userId = 0;
        firstName = "";
        location = "";
        firstJoinedTime = 0L;
        storiesLoading = true;
        listingsLoading = true;
        profileImageRequested = false;
        hasProfileImage = false;
        profileImage = null;
        followerCount = -1;
        followingCount = -1;
        pendingRefreshRows = new HashMap();
        imageStates = new HashMap();
        isResumed = false;
        maxCachedImages = 50;
        // LinkedHashMap calls this after every put. Once the size goes past maxCachedImages (the
        // 51st image), the oldest entry is dropped. Its state goes back from complete to needed,
        // so the next bind of that row downloads it again instead of expecting a cached bitmap.
        imageCache = new LinkedHashMap() {
            @Override
            protected final boolean removeEldestEntry(final Map.Entry entry) {
                final boolean evict = this.size() > UsersStoriesAndListings.this.maxCachedImages;
                if (evict) {
                    // stories are cached under their id, listings under their posting id
                    for (final Object story : UsersStoriesAndListings.this.stories) {
                        final ImageEntry imageEntry = (ImageEntry) story;
                        if (entry.getKey().equals(imageEntry.sourcePath) && imageEntry.state == DownloadState.DOWNLOAD_COMPLETE) {
                            imageEntry.state = DownloadState.IMG_NEEDED;
                        }
                    }
                    if (UsersStoriesAndListings.this.imageStates.get(entry.getKey()) == DownloadState.DOWNLOAD_COMPLETE) {
                        UsersStoriesAndListings.this.imageStates.put(entry.getKey(), DownloadState.IMG_NEEDED);
                    }
                }
                return evict;
            }
        };
    }

    /**
     * Rebinds only the queued rows that are currently visible. RecyclerView children are the
     * visible rows in order, so row minus first gives the child index; for example, first 3, last
     * 6 and pending row 5 give child 2. Queued rows that are off screen stay queued until a later
     * scroll calls this again.
     */
    private void refreshPendingRows() {
        if (!pendingRefreshRows.keySet().isEmpty()) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            int row = first;
            while (row <= last) {
                if (pendingRefreshRows.containsKey(row)) {
                    View childAt = recyclerView.getChildAt(row - first);
                    if (childAt != null) {
                        bindRow(row, (ProfileRowHolder) childAt.getTag());
                        pendingRefreshRows.remove(row);
                    }
                }
                ++row;
            }
        }
    }

    /**
     * Rebinds every visible row from current state through the holder stored in each child's tag.
     * When the list has no laid-out rows, the layout manager reports negative positions, and
     * nothing is done.
     */
    private void refreshVisibleRows() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (first >= 0 && last >= 0) {
            int i = 0;
            while (i <= last - first) {
                bindRow(i + first, (ProfileRowHolder) recyclerView.getChildAt(i).getTag());
                ++i;
            }
        }
    }

    /**
     * Shows the thank-you message as alert 1, then posts the report through ContactTask; the reply
     * isn't shown.
     */
    private void showReportedConfirmation() {
        showMessageDialog(1, "", "Thank you for reporting inappropriate postings! If you reported by mistake don't worry, our team will review this user's postings next.", true, false);
        new ContactTask().execute(new Void[0]);
    }

    /**
     * Opens the gallery on the profile photo's URL only once the photo has been loaded. The last
     * path segment is the user id modulo 10000, zero-padded to four digits: 123456 gives "3456"
     * and 42 gives "0042". ProfileImageTask builds the same URL.
     */
    private void openPhotoGallery() {
        if (!hasProfileImage && profileImage == null) {
            return;
        }
        String folder = String.format("%04d", userId % 10000);
        String photoUrl = "https://" + AppUtils.photoHostForUser(userId) + "/fx/" + userId + "/" + folder;
        Intent intent = new Intent(this, PhotoGallery.class);
        intent.putExtra("url_list", photoUrl);
        intent.putExtra("starting_photo", 0);
        startActivity(intent);
    }

    /**
     * Row 0 (the header) opens the photo gallery when a bitmap exists; story rows do nothing here.
     * A listing row maps to row minus storyRowCount minus 1, so with 3 story rows, row 5 opens
     * listing 1.
     */
    private void onRowClicked(int row) {
        if (row > 0) {
            if (row > storyRowCount()) {
                openListing(row - storyRowCount() - 1);
            }
        } else if (profileImage != null) {
            openPhotoGallery();
        }
    }

    /**
     * Takes seconds since the epoch and builds a locale medium date plus a short time. The current
     * year is stripped, and the date is followed by a comma and the time. Any exception leaves an
     * empty string.
     */
    private String formatTimestamp(long seconds) {
        String result = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(seconds * 1000L);
            Locale locale = getResources().getConfiguration().locale;
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            String date = dateFormat.format(calendar.getTime());
            String time = timeFormat.format(calendar.getTime());
            // the current year is left out of the date
            String shortDate = date.replaceAll(", " + Calendar.getInstance().get(Calendar.YEAR), "");
            result = (shortDate.length() > 0 ? shortDate + "," : shortDate) + " " + time;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Uses alert id 17; a positive answer is handled in onResult, which blocks the user and closes
     * the screen.
     */
    private void confirmBlockUser() {
        showAlertDialog(17, "", "Would you like to block this user?", "Block", "Cancel");
    }

    // ALERT DIALOG FRAGMENTS
    private void showAlertDialog(final int id, final String title, final String message, final String positive, final String negative) {
        try {
            AlertDialogFragment.newCustomButtonAlert(title, message, positive, negative).show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {
        }
    }

    /**
     * Same tagging as showAlertDialog; the two flags are passed through to newMessageAlert
     * unchanged.
     */
    private void showMessageDialog(final int id, final String title, final String message, final boolean first, final boolean second) {
        final DialogFragment messageAlert = AlertDialogFragment.newMessageAlert(title, message, first, second);
        try {
            messageAlert.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {
        }
    }

    /**
     * Never returns less than 1, so an empty section still keeps a row for its loading or empty
     * message; the adapter count and every row offset depend on this.
     */
    private int listingRowCount() {
        final int size = this.listings.size();
        if (size == 0) {
            return 1;
        }
        return size;
    }

    /**
     * Same minimum of 1 as listingRowCount, which is why the first listing row is always at
     * storyRowCount plus 1.
     */
    private int storyRowCount() {
        final int size = stories.size();
        if (size == 0) {
            return 1;
        }
        return size;
    }

    // LISTING DETAIL
    private void openListing(int index) {
        final int size = listings.size();
        int selected = 0;
        String searchQuery = "";
        final ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            list.add(((Listing) listings.get(i)).postingId);
            if (i == index) {
                searchQuery = AppUtils.fromHtml(((Listing) listings.get(i)).title).toString();
                selected = i;
            }
        }
        AppUtils.listingIds = new ArrayList<String>(list);
        final Intent intent = new Intent(this, AdDisplay.class);
        intent.putExtra("iListing", selected);
        intent.putExtra("searchQuery", searchQuery);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9011);
    }

    // parses "count:text"; anything else gives (0, "")
    private CountedText parseCountedText(final String str) {
        final CountedText countedText = new CountedText(0, "");
        final String[] split = str.split(":");
        if (split.length == 2) {
            int count = AppUtils.parseInt(split[0], 0, 0, 100);
            String text = split[1];
            if (count <= 0 || "".equals(text)) {
                count = 0;
                text = "";
            }
            countedText.count = count;
            countedText.text = text;
        }
        return countedText;
    }

    // row 0 is the profile header, then the story rows, then the listing rows
    private void bindRow(int row, final ProfileRowHolder profileRowHolder) {
        if (row == 0) {
            bindProfileHeader(profileRowHolder);
        } else if (row <= storyRowCount()) {
            bindStoryRow(row, profileRowHolder);
        } else {
            bindListingRow(row, profileRowHolder);
        }
    }

    /**
     * Maps the row back to a listing index and draws either the single placeholder row or one
     * listing. The section header appears only above index 0. A download starts only when the
     * state is IMG_NEEDED; a failed or skipped download still ends as complete with no cache
     * entry, so the row stays text only and isn't retried.
     */
    private void bindListingRow(int row, final ProfileRowHolder profileRowHolder) {
        final int index = row - storyRowCount() - 1;
        if (index < 0 || index >= listingRowCount()) {
            return;
        }
        profileRowHolder.storiesPanel.setVisibility(View.GONE);
        profileRowHolder.profileHeader.setVisibility(View.GONE);
        profileRowHolder.sectionHeader.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        profileRowHolder.sectionHeader.setText("LISTINGS");
        if (listings.size() == 0) {
            profileRowHolder.loadingPanel.setVisibility(View.VISIBLE);
            profileRowHolder.listingsPanel.setVisibility(View.GONE);
            if (listingsLoading) {
                profileRowHolder.statusText.setText("loading listings...");
                profileRowHolder.headerSpinner.setVisibility(View.VISIBLE);
                profileRowHolder.replyIcon.setText("\uf252");
            } else {
                profileRowHolder.statusText.setText("no active listings");
                profileRowHolder.headerSpinner.setVisibility(View.GONE);
                profileRowHolder.replyIcon.setText("\uf4d8");
            }
        } else {
            profileRowHolder.loadingPanel.setVisibility(View.GONE);
            profileRowHolder.headerSpinner.setVisibility(View.GONE);
            profileRowHolder.listingsPanel.setVisibility(View.VISIBLE);
            if (index < this.listings.size()) {
                final Listing listing = (Listing) this.listings.get(index);
                profileRowHolder.listingTitle.setText(AppUtils.fromHtml(listing.title));
                profileRowHolder.listingSubtitle.setText(AppUtils.fromHtml(listing.text));
                String price = listing.price.trim();
                if (price.length() > 0) {
                    // Listings in category "ppp" get no currency sign, a "0" price is blanked, and
                    // the price view is hidden for them. Other prices get "$" and are cut to 25
                    // characters.
                    String currency = "ppp".equals(listing.category) ? "" : "$";
                    if ("ppp".equals(listing.category) && "0".equals(price)) {
                        price = "";
                    } else {
                        price = currency + price.substring(0, Math.min(25, price.length()));
                    }
                }
                profileRowHolder.listingPriceText.setText(price);
                profileRowHolder.listingPriceText.setVisibility("ppp".equals(listing.category) ? View.GONE : View.VISIBLE);
                profileRowHolder.listingDateText.setText(AppUtils.formatSubcategory(listing.subcategory));
                View spinner = profileRowHolder.listingsSpinner;
                // The spinner stays visible until the download state is complete, even while the
                // image is still missing from the cache.
                spinner.setVisibility(imageStates.get(listing.postingId) != DownloadState.DOWNLOAD_COMPLETE ? View.VISIBLE : View.GONE);
                if (imageStates.get(listing.postingId) == DownloadState.DOWNLOAD_COMPLETE && imageCache.containsKey(listing.postingId)) {
                    profileRowHolder.showListingImage(index);
                } else {
                    profileRowHolder.listingsImage.setImageBitmap(null);
                    // A zero height collapses the image area, and the smaller title margin closes
                    // the gap until a bitmap can be shown.
                    profileRowHolder.listingsImage.getLayoutParams().height = 0;
                    profileRowHolder.setTitleTopMargin(AppUtils.dpToPx(10.0f));
                    if (imageStates.get(listing.postingId) == DownloadState.IMG_NEEDED) {
                        // The state is switched to downloading before the task starts, so
                        // rebinding the same row during the download doesn't start a second fetch.
                        imageStates.put(listing.postingId, DownloadState.IMG_DOWNLOADING);
                        new ListingImageTask().execute(new String[]{listing.postingId, listing.url});
                    }
                }
            }
        }
    }

    /**
     * Story index is row minus 1. The holder's position is set before anything that reads it,
     * because updateLikeState and the like, reply and comment buttons look the story up by that
     * position.
     */
    private void bindStoryRow(int row, final ProfileRowHolder profileRowHolder) {
        final int index = row - 1;
        if (index < 0 || index >= storyRowCount()) {
            return;
        }
        profileRowHolder.listingsPanel.setVisibility(View.GONE);
        profileRowHolder.profileHeader.setVisibility(View.GONE);
        profileRowHolder.sectionHeader.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        profileRowHolder.sectionHeader.setText("STORIES");
        if (stories.size() == 0) {
            profileRowHolder.loadingPanel.setVisibility(View.VISIBLE);
            profileRowHolder.storiesPanel.setVisibility(View.GONE);
            if (storiesLoading) {
                profileRowHolder.statusText.setText("loading stories...");
                profileRowHolder.headerSpinner.setVisibility(View.VISIBLE);
                profileRowHolder.replyIcon.setText("\uf252");
            } else {
                profileRowHolder.statusText.setText("no recent stories");
                profileRowHolder.headerSpinner.setVisibility(View.GONE);
                profileRowHolder.replyIcon.setText("\uf4d8");
            }
        } else {
            profileRowHolder.loadingPanel.setVisibility(View.GONE);
            profileRowHolder.headerSpinner.setVisibility(View.GONE);
            profileRowHolder.storiesPanel.setVisibility(View.VISIBLE);
            if (index < stories.size()) {
                final ImageEntry imageEntry = (ImageEntry) stories.get(index);
                profileRowHolder.position = index;
                profileRowHolder.storyText.setText(imageEntry.fileName);
                // stories without a photo need no download
                if (parseCountedText(imageEntry.thumbnailPath).count == 0) {
                    imageEntry.state = DownloadState.DOWNLOAD_COMPLETE;
                    imageCache.remove(imageEntry.sourcePath);
                }
                profileRowHolder.imageProgress.setVisibility(imageEntry.state == DownloadState.DOWNLOAD_COMPLETE ? View.GONE : View.VISIBLE);
                String comments = "";
                if (showStats) {
                    // Views come from height and likes from width; the singular is used only at
                    // exactly 1.
                    profileRowHolder.viewsText.setText(imageEntry.height == 1 ? "1 view" : imageEntry.height + " views");
                    profileRowHolder.likesText.setText(imageEntry.width == 1 ? "1 like" : imageEntry.width + " likes");
                } else {
                    profileRowHolder.viewsText.setText("- views");
                    profileRowHolder.likesText.setText("- likes");
                }
                profileRowHolder.updateLikeState(imageEntry.sourcePath);
                profileRowHolder.dateText.setText(formatTimestamp(imageEntry.lastModified));
                profileRowHolder.storyText.setText(imageEntry.fileName);
                // priority holds the total comment count; the suffix "s" is added for every count
                // but 1, so 0 reads "0 comments".
                profileRowHolder.commentCountText.setText(new StringBuilder().append("").append(imageEntry.priority).append(" comment")
                        .append(imageEntry.priority != 1 ? "s" : "").toString());
                if (imageEntry.tags.size() > 0) {
                    profileRowHolder.commentsContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    profileRowHolder.commentsContainer.setVisibility(View.VISIBLE);
                    // each comment is "id:userId:time:name:text"
                    for (int i = 0; i < imageEntry.tags.size(); i++) {
                        String[] parts = ((String) imageEntry.tags.get(i)).split(":");
                        if (parts.length >= 5) {
                            AppUtils.parseInt(parts[0], 0, 0, Integer.MAX_VALUE);
                            String commenterId = parts[1];
                            AppUtils.parseLong(parts[2], 0L, 0L, Long.MAX_VALUE);
                            String name = AppUtils.urlDecode(parts[3]);
                            String text = AppUtils.urlDecode(parts[4]).trim();
                            if (i > 0) {
                                comments = comments + "<br><br>";
                            }
                            comments = comments + "<strong>" + name + ": </strong>" + text.replace("\n", "<br>");
                        }
                    }
                    profileRowHolder.commentsText.setText(AppUtils.fromHtml(comments));
                    // The server is asked for at most 2 comments per story, so this button appears
                    // when the total count is larger than the comments held here.
                    profileRowHolder.openCommentsButton.setVisibility(imageEntry.priority > imageEntry.tags.size() ? View.VISIBLE : View.GONE);
                } else {
                    profileRowHolder.commentsContainer.setVisibility(View.INVISIBLE);
                    profileRowHolder.commentsContainer.getLayoutParams().height = 0;
                }
                // Shows the cached bitmap only if it is both marked complete and still in the
                // cache. Otherwise the image area collapses and, if the state is needed, a
                // download starts by story index.
                if (imageEntry.state == DownloadState.DOWNLOAD_COMPLETE && imageCache.containsKey(imageEntry.sourcePath)) {
                    profileRowHolder.showStoryImage(index);
                } else {
                    profileRowHolder.storyImage.setImageBitmap(null);
                    profileRowHolder.storyImage.getLayoutParams().height = 0;
                    profileRowHolder.setStoryTopMargin(0);
                    if (imageEntry.state == DownloadState.IMG_NEEDED) {
                        imageEntry.state = DownloadState.IMG_DOWNLOADING;
                        new StoryImageTask().execute(new Integer[]{index});
                    }
                }
            }
        }
    }

    /**
     * Fills the header from the fields set by UserInfoTask and StoriesTask. It also starts the
     * profile image download the first time the header is bound without an image.
     */
    private void bindProfileHeader(final ProfileRowHolder profileRowHolder) {
        profileRowHolder.sectionHeader.setVisibility(View.GONE);
        profileRowHolder.storiesPanel.setVisibility(View.GONE);
        profileRowHolder.listingsPanel.setVisibility(View.GONE);
        profileRowHolder.headerSpinner.setVisibility(View.GONE);
        profileRowHolder.loadingPanel.setVisibility(View.GONE);
        profileRowHolder.profileHeader.setVisibility(View.VISIBLE);
        profileRowHolder.firstNameText.setText(firstName);
        profileRowHolder.profileLocation.setText(AppUtils.fromHtml(location).toString());
        if (firstJoinedTime < 1L) {
            profileRowHolder.joinedText.setVisibility(View.GONE);
        } else {
            final Date joinedDate = new Date(firstJoinedTime * 1000L);
            // "MMM ''yy" prints the month and an apostrophe with a two-digit year. Any join time
            // more than 31536000 seconds (365 days) before now is shown as "over a year ago"
            // instead.
            String joined = new SimpleDateFormat("MMM ''yy").format(joinedDate);
            final long now = AppUtils.nowSeconds();
            if (firstJoinedTime < now - 31536000L) {
                joined = "over a year ago";
            }
            profileRowHolder.joinedText.setText(AppUtils.fromHtml("joined <b>" + joined + "</b>"));
            profileRowHolder.joinedText.setVisibility(View.VISIBLE);
        }
        // A count of -1 shows "- followers", 1 shows "1 follower" and other values use the plural.
        // Counts below 1 are grey, and both buttons open their lists only when the count is above
        // 0.
        final String followers = new StringBuilder().append(followerCount < 0 ? "-" : "" + followerCount).append(" follower")
                .append(followerCount == 1 ? "" : "s").toString();
        profileRowHolder.followerCountText.setText(followers);
        profileRowHolder.followerCountText.setTextColor(followerCount < 1 ? Color.parseColor("#888888") : AppUtils.accentColor());
        // Unlike the follower text, "following" has no plural form.
        final String following = new StringBuilder().append(followingCount >= 0 ? "" + followingCount : "-").append(" following").toString();
        profileRowHolder.followingCountText.setText(following);
        profileRowHolder.followingCountText.setTextColor(followingCount < 1 ? Color.parseColor("#888888") : AppUtils.accentColor());
        Bitmap bitmap;
        // The photo replaces the placeholder icon only after ProfileImageTask has finished and
        // left a non-null bitmap.
        if (hasProfileImage && (bitmap = profileImage) != null) {
            profileRowHolder.profileImageView.setImageBitmap(bitmap);
            profileRowHolder.profileImageView.setVisibility(View.VISIBLE);
            profileRowHolder.placeholderIcon.setVisibility(View.GONE);
        } else {
            profileRowHolder.placeholderIcon.setVisibility(View.VISIBLE);
            profileRowHolder.profileImageView.setVisibility(View.GONE);
        }
        profileRowHolder.updateFollowState();
        if (!profileImageRequested && !hasProfileImage) {
            profileImageRequested = true;
            new ProfileImageTask().execute(new Integer[0]);
        }
    }

    /**
     * Story index i sits at adapter row i+1, so the child to animate from is i+1 minus the first
     * visible position; for example, story 2 with row 1 first on screen is child 2. Poster names
     * over 20 characters are cut to 19 plus "...". The reply result comes back as request 9041.
     */
    public void replyToStory(final int index) {
        final int childIndex = index + 1 - layoutManager.findFirstVisibleItemPosition();
        if (index >= stories.size() || childIndex < 0) {
            return;
        }
        final View child = recyclerView.getChildAt(childIndex);
        final ImageEntry imageEntry = (ImageEntry) stories.get(index);
        final String posterName = imageEntry.url;
        String shortName;
        if (posterName.length() > 20) {
            shortName = posterName.substring(0, 19) + "...";
        } else {
            shortName = posterName;
        }
        final Intent intent = new Intent(this, ReplyToStoryEntry.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("poster_first_name", shortName);
        intent.putExtra("story_text", imageEntry.fileName);
        intent.putExtra("story_id", imageEntry.sourcePath);
        startActivityForResult(intent, 9041, ActivityOptionsCompat.makeSceneTransitionAnimation(this, child, "storyReplyTransition").toBundle());
    }

    /**
     * Uses alert id 77; a positive answer leads to showReportedConfirmation through onResult.
     */
    public void confirmReportUser() {
        showAlertDialog(77, "", "Would you like to report this user for inappropriate postings?", "yes", "no");
    }

    /**
     * 0 opens the follower list and 1 the following list, matching the two header buttons.
     */
    public void openFollowList(final int followingOrFollowers) {
        final Intent intent = new Intent(this, Followers.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("user_id", userId);
        intent.putExtra("first_name", firstName);
        intent.putExtra("followingOrFollowers", followingOrFollowers);
        startActivity(intent);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onFragmentsResumed(this);
    }

    /**
     * Uses the same child mapping and name shortening as replyToStory. It also passes the story's
     * poster id, photo field and like, view and follower counts to the comments screen under
     * request 9042.
     */
    public void openStoryComments(final int index) {
        final int childIndex = index + 1 - layoutManager.findFirstVisibleItemPosition();
        if (index >= stories.size() || childIndex < 0) {
            return;
        }
        final View child = recyclerView.getChildAt(childIndex);
        final ImageEntry imageEntry = (ImageEntry) stories.get(index);
        final String posterName = imageEntry.url;
        String shortName;
        if (posterName.length() > 20) {
            shortName = posterName.substring(0, 19) + "...";
        } else {
            shortName = posterName;
        }
        final Intent intent = new Intent(this, AllStoryComments.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("poster_first_name", shortName);
        intent.putExtra("story_text", imageEntry.fileName);
        intent.putExtra("story_id", imageEntry.sourcePath);
        intent.putExtra("user_id", imageEntry.attempts);
        intent.putExtra("photo_id", imageEntry.thumbnailPath);
        intent.putExtra("n_likes", imageEntry.width);
        intent.putExtra("n_views", imageEntry.height);
        intent.putExtra("n_followers", imageEntry.rotation);
        startActivityForResult(intent, 9042, ActivityOptionsCompat.makeSceneTransitionAnimation(this, child, "storyReplyTransition").toBundle());
    }

    /**
     * If the activity isn't fully resumed (for example, right after returning from sign-in),
     * WaitForResumeTask polls until it is and then calls this again. The first visible child
     * serves as the transition anchor; with no child, nothing opens.
     */
    public void contactUser() {
        if (isPaused || !isResumed) {
            new WaitForResumeTask().execute(new Void[0]);
            return;
        }
        final View child = recyclerView.getChildAt(0);
        if (child != null) {
            final Intent intent = new Intent(this, ContactUser.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("user_id", userId);
            intent.putExtra("first_name", firstName);
            startActivityForResult(intent, 9043, ActivityOptionsCompat.makeSceneTransitionAnimation(this, child, "storyReplyTransition").toBundle());
        }
    }

    /**
     * Only two request codes are handled. For 9041 with RESULT_OK, the new comment is added to the
     * matching story in the same "id:user:time:name:text" form the server sends, and the comment
     * count goes up. For 9022, the return code matches the values passed to requireSignIn for
     * follow (1722/1721) and contact (1728/1727), and that action is resumed.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 9041 && resultCode == -1) {
            if (intent == null) {
                return;
            }
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            int commentId;
            if (extras.containsKey("comment_id")) {
                commentId = extras.getInt("comment_id", 0);
            } else {
                commentId = 0;
            }
            String storyId;
            if (extras.containsKey("story_id")) {
                storyId = extras.getString("story_id", "");
            } else {
                storyId = "";
            }
            String responseText;
            if (extras.containsKey("response_text")) {
                responseText = extras.getString("response_text", "");
            } else {
                responseText = "";
            }
            // All three extras must be present and non-empty; otherwise the reply isn't added
            // locally.
            if (commentId > 0 && !"".equals(storyId) && !"".equals(responseText)) {
                for (int i = 0; i < stories.size(); ++i) {
                    final ImageEntry imageEntry = (ImageEntry) stories.get(i);
                    if (storyId.equals(imageEntry.sourcePath)) {
                        final long now = AppUtils.nowSeconds();
                        final String comment = commentId + ":" + AppUtils.session.userId + ":" + now + ":"
                                + AppUtils.urlEncode(AppUtils.session.displayName()) + ":" + AppUtils.urlEncode(responseText);
                        imageEntry.tags.add(comment);
                        ++imageEntry.priority;
                    }
                }
                refreshVisibleRows();
            }
        } else if (requestCode == 9022 && resultCode == -1 && intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            final String returnCode = extras.getString("return_code");
            if (!returnCode.equals("1721") && !returnCode.equals("1722")) {
                if (returnCode.equals("1727") || returnCode.equals("1728")) {
                    this.contactUser();
                }
            } else {
                this.followUser();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // The close button is the only view registered with this listener.
        if (view.getId() == R.id.closeButton) {
            isClosing = true;
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Builds the list with its adapter and starts the data tasks. The user id and first name come
     * from the launching intent's extras. A user id below 1 calls finish, which only schedules the
     * close, so the rest still runs and the task callbacks rely on isClosing.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.listing_profile);
        findViewById(R.id.statusBarGap).getLayoutParams().height = AppUtils.statusBarHeight;
        findViewById(R.id.header).getLayoutParams().height = AppUtils.headerHeight;
        // A swipe must cover 0.4 of the distance before Slidr dismisses the screen.
        imageLoader = Slidr.attach(this, new SlidrConfig.Builder().distanceThreshold(0.4f).build());
        stories = new ArrayList();
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("user_id")) {
                userId = extras.getInt("user_id", 0);
            }
            if (extras.containsKey("first_name")) {
                firstName = extras.getString("first_name", "");
            }
        }
        if (userId < 1) {
            finish();
        }
        ((TextView) findViewById(R.id.titleText)).setText(firstName);
        (closeButton = (Button) findViewById(R.id.closeButton)).setOnClickListener(this);
        this.closeButton.setTypeface(AppUtils.fontSolid);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Each scroll calls refreshPendingRows, so rows whose images finished while off screen are
        // rebound as they come into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView view, final int newState) {
                super.onScrollStateChanged(view, newState);
            }

            @Override
            public void onScrolled(final RecyclerView view, final int dx, final int dy) {
                super.onScrolled(view, dx, dy);
                UsersStoriesAndListings.this.refreshPendingRows();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new RowAdapter();
        layoutManager = new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, false));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        // The three loads run independently. Each one rebinds visible rows when it finishes, so
        // the order in which they return doesn't matter.
        new UserInfoTask().execute(new Void[0]);
        new StoriesTask().execute(new Void[0]);
        new ListingsTask().execute(new Void[0]);
        // The profile view is reported only when this user is already in the saved following list,
        // whose entries look like ":<id>:".
        if (AppUtils.following.contains(":" + userId + ":")) {
            new ProfileViewTask().execute(new Void[0]);
        }
        // AppUtils.lastFollowingCheck is shared across screens, so the following list is refetched
        // at most once every 300 seconds.
        if (AppUtils.nowSeconds() - AppUtils.lastFollowingCheck > 300L) {
            AppUtils.lastFollowingCheck = AppUtils.nowSeconds();
            new RefreshFollowingTask().execute(new Void[0]);
        }
    }

    @Override
    public void onDestroy() {
        isClosing = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        // Marks the screen closing on back, so that task callbacks arriving during the exit are
        // ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isClosing = true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        this.startActivity(intent);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        isResumed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        isResumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Does nothing on one's own profile. Otherwise it adds ":<id>:" to the saved following string
     * unless already present; for example, "" becomes ":42:" and ":7:" becomes ":7:42:". The
     * follower count is raised locally before the server replies, then the visible rows are
     * redrawn.
     */
    public void followUser() {
        if (AppUtils.session.userId.equals("" + userId)) {
            return;
        }
        String key = ":" + userId + ":";
        if (!AppUtils.following.contains(key)) {
            String ids;
            // Makes sure the string ends with ':' before the id is appended, so each id stays
            // enclosed in colons.
            if ("".equals(AppUtils.following) || !(ids = AppUtils.following).substring(ids.length() - 1).equals(":")) {
                AppUtils.following = AppUtils.following + ":";
            }
            AppUtils.following = AppUtils.following + userId + ":";
            SettingsStore.saveFollowing();
        }
        followerCount++;
        new FollowUserTask().execute(new String[]{"" + userId});
        refreshVisibleRows();
    }

    /**
     * Bitmaps smaller than 10 pixels on either side, or missing, are treated as failures and the
     * key is removed from the cache. If the map no longer holds this bitmap right after the put,
     * the bitmap is recycled.
     */
    public void loadListingImage(String url, String key) {
        Bitmap bitmap = BitmapLoader.loadBitmapCached(url, this, maxImageWidth, maxImageHeight, false);
        if (isClosing) {
            return;
        }
        if (bitmap != null && bitmap.getWidth() >= 10 && bitmap.getHeight() >= 10) {
            imageCache.put(key, bitmap);
            if (imageCache.get(key) != bitmap) {
                bitmap.recycle();
            }
            return;
        }
        imageCache.remove(key);
    }

    public void loadStoryImage(String storyId, String host) {
        // The story image URL is built from the host part of the story's "count:host" field and
        // the story id.
        Bitmap bitmap = BitmapLoader.loadBitmapCached("https://" + host + "/si/" + storyId + "/f/1", this, maxImageWidth, maxImageHeight, false);
        if (isClosing) {
            return;
        }
        if (bitmap != null && bitmap.getWidth() >= 10 && bitmap.getHeight() >= 10) {
            imageCache.put(storyId, bitmap);
            if (imageCache.get(storyId) != bitmap) {
                bitmap.recycle();
            }
            return;
        }
        imageCache.remove(storyId);
    }

    /**
     * Positive answers are handled for alert 17, which blocks the user, and 77, which confirms a
     * report. Blocking records the user with URL-encoded name and location, flags blockedChanged,
     * broadcasts "BlockingNewUser" with the id, and closes this screen. The only negative answer
     * handled is alert 2, which clears alertAction.
     */
    @Override
    public void onResult(String tag, boolean negative, CharSequence text) {
        int alertId = -1;
        if (!negative && tag.startsWith("alert:")) {
            try {
                alertId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ex) {
            }
            if (alertId >= 0) {
                if (alertId != 17) {
                    if (alertId == 77) {
                        showReportedConfirmation();
                    }
                } else {
                    new AppUtils.BlockUserTask().execute(new String[]{"" + userId});
                    AppUtils.blockedUsers.put("" + userId, AppUtils.urlEncode(firstName) + "," + AppUtils.urlEncode(AppUtils.fromHtml(location).toString()));
                    AppUtils.blockedChanged = true;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BlockingNewUser").putExtra("blockingUserId", "" + userId));
                    isClosing = true;
                    finish();
                }
            }
        } else if (negative && tag.startsWith("alert:")) {
            int negativeId = -1;
            try {
                negativeId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ex) {
            }
            if (negativeId >= 0 && negativeId == 2) {
                alertAction = -1;
            }
        }
    }

    /**
     * Fetches the signed-in user's following list and saves it only when it differs from the
     * stored copy. In that case visible rows are redrawn so the follow button matches.
     */
    private class RefreshFollowingTask extends BackgroundTask {
        private boolean followingChanged;

        @Override
        public void onPreExecute() {
            followingChanged = false;
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.fetchFollowing((Void[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onFollowingFetched((String) o);
        }

        public String fetchFollowing(final Void... array) {
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            if (!"".equals(AppUtils.session.userId)) {
                hashMap.put("u", AppUtils.session.userId);
            }
            final String response = HttpClient.request("POST", "https://" + AppUtils.apiHost + "/st/rf.x", hashMap);
            // Only a reply starting "following:" is used, and a bare ":" means an empty list. Any
            // other reply, including null, leaves the stored list as it was.
            if (response != null && response.startsWith("following:")) {
                String following = response.replaceFirst("^following:", "").trim();
                if (":".equals(following)) {
                    following = "";
                }
                if (!AppUtils.following.equals(following)) {
                    followingChanged = true;
                    AppUtils.following = following;
                    SettingsStore.saveFollowing();
                }
            }
            return "";
        }

        public void onFollowingFetched(final String s) {
            if (followingChanged) {
                refreshVisibleRows();
            }
        }
    }

    /**
     * Sends a follow request as one encrypted field. On session expiry, it hands over to
     * SessionRenewTask, which retries it once.
     */
    private class FollowUserTask extends BackgroundTask {
        String followTarget;

        public FollowUserTask() {
            followTarget = "";
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.sendEncryptedFollow((String[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onFollowResult((String) o);
        }

        /**
         * Joins the session id, the user's own id and the target id as name=value pairs with the
         * "~=#:~" separator. It encrypts them with AES/CBC/PKCS5Padding (mode 1 is
         * Cipher.ENCRYPT_MODE) using a 16-character key and an IV from AppUtils, then posts the
         * Base64 text URL-encoded as "e". Any exception leaves the preset error message as the
         * result.
         */
        public String sendEncryptedFollow(final String... array) {
            this.followTarget = array[0];
            final ArrayList<String> list = new ArrayList<String>();
            list.add("session_id=" + AppUtils.session.sessionId);
            list.add("user_id=" + AppUtils.session.userId);
            list.add("to_follow=" + this.followTarget);
            final String join = TextUtils.join("~=#:~", list);
            final String key = AppUtils.decodeKey(AppUtils.keySource(1), false).substring(0, 16);
            String result = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                final Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                instance.init(1, new SecretKeySpec(key.getBytes("UTF8"), "AES"), new IvParameterSpec(AppUtils.decodeKey(AppUtils.ivSource(AppUtils.KeyAlias.BLUE), false).getBytes("UTF8")));
                final String encodeToString = Base64.encodeToString(instance.doFinal(join.getBytes("UTF8")), 0);
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("e", AppUtils.urlEncode(encodeToString));
                result = HttpClient.request("POST", "https://" + AppUtils.apiHost + "/st/nf.x", hashMap);
            } catch (Exception ex) {
            }
            return result;
        }

        public void onFollowResult(final String s) {
            if (isClosing) {
                return;
            }
            // Renews only on the first expiry for this screen, and records the follow target so
            // onSessionRenewed can retry it.
            if (s.contains("Session expired") && sessionRetries == 0) {
                ++sessionRetries;
                pendingFollowId = followTarget;
                pendingStoryId = "";
                new SessionRenewTask().execute(new Void[0]);
            }
        }
    }

    private class WaitForResumeTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.waitForResume((Void[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onResumeWaitDone((String) o);
        }

        /**
         * Sleeps in 50 ms steps until onResume and onPostResume have both run, then contactUser is
         * called again from the completion callback.
         */
        public String waitForResume(final Void... array) {
            while (isPaused || !isResumed) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {
                }
            }
            return "";
        }

        public void onResumeWaitDone(final String s) {
            UsersStoriesAndListings.this.contactUser();
        }
    }

    private class ProfileImageTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.loadProfileImage((Integer[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onProfileImageLoaded((String) o);
        }

        /**
         * Loads the same URL as openPhotoGallery, scaled to 300 by 300, straight into the shared
         * profileImage field.
         */
        public String loadProfileImage(final Integer... array) {
            final String folder = String.format("%04d", userId % 10000);
            final String photoUrl = "https://" + AppUtils.photoHostForUser(userId) + "/fx/" + userId + "/" + folder;
            profileImage = BitmapLoader.loadScaledBitmap(photoUrl, UsersStoriesAndListings.this, 300, 300);
            return "";
        }

        public void onProfileImageLoaded(final String s) {
            if (isClosing) {
                return;
            }
            // Set even when the load gave no bitmap; bindProfileHeader checks the bitmap too and
            // keeps the placeholder in that case.
            hasProfileImage = true;
            refreshVisibleRows();
        }
    }

    private class ContactTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.sendContact((Void[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onContactSent((String) o);
        }

        /**
         * Posts the viewer's id and this profile's id after a report is confirmed; the reply is
         * returned but not used.
         */
        public String sendContact(final Void... array) {
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("u", AppUtils.session.userId);
            hashMap.put("p", "" + userId);
            return HttpClient.request("POST", "https://" + AppUtils.apiHost + "/st/fpr.x", hashMap);
        }

        public void onContactSent(final String s) {
        }
    }

    private class ProfileViewTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.sendProfileView((Void[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onProfileViewSent((String) o);
        }

        /**
         * Posts the viewer's id and the viewed user's id; onCreate starts this only for users
         * already followed.
         */
        public String sendProfileView(final Void... array) {
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("u", AppUtils.session.userId);
            hashMap.put("f", "" + userId);
            HttpClient.request("POST", "https://" + AppUtils.apiHost + "/st/slc.x", hashMap);
            return "";
        }

        public void onProfileViewSent(final String s) {
        }
    }

    /**
     * Result of parseCountedText: the number before the colon and the text after it, or 0 and ""
     * when the input doesn't fit.
     */
    private class CountedText {
        public int count;
        public String text;

        public CountedText(final int count, final String text) {
            this.count = count;
            this.text = text;
        }
    }

    private class UserInfoTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.fetchUserInfo((Void[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.applyUserInfo((String) o);
        }

        /**
         * The request packs the user id and AppUtils.userKey into one URL-encoded query, with
         * fields separated by "#_$^". On success it sets location and the join time and returns
         * ""; otherwise it returns the error text, which applyUserInfo ignores.
         */
        public String fetchUserInfo(final Void... array) {
            final String key = AppUtils.userKey(userId);
            final String query = "s=#_$^u=" + userId + "#_$^k=" + key;
            final HashMap info = AppUtils.parseKeyValues(HttpFetcher.fetchText("https://" + AppUtils.apiHost + "/a/ui.x?p=" + AppUtils.urlEncode(query)));
            String result;
            if (!info.containsKey("error")) {
                if (info.containsKey("location")) {
                    location = AppUtils.urlDecode((String) info.get("location"));
                }
                if (info.containsKey("first_joined")) {
                    firstJoinedTime = AppUtils.parseLong((String) info.get("first_joined"), 0L, 0L, Long.MAX_VALUE);
                    final long now = AppUtils.nowSeconds();
                    // A join time later than now is reset to 0, which hides the "joined" line in
                    // the header.
                    if (firstJoinedTime < 0L || firstJoinedTime > now) {
                        firstJoinedTime = 0L;
                    }
                }
                result = "";
            } else {
                result = (String) info.get("error");
            }
            return result;
        }

        public void applyUserInfo(final String s) {
            if (isClosing) {
                return;
            }
            refreshVisibleRows();
        }
    }

    /**
     * Parses the user's listings into its own list off the shared state, sorts them, and copies
     * them into listings only in finishListingsLoad.
     */
    private class ListingsTask extends BackgroundTask {
        final ArrayList list = new ArrayList();

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.fetchListings((Void[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.finishListingsLoad((String) o);
        }

        public String fetchListings(final Void... array) {
            final String response = HttpFetcher.fetchLines("https://" + AppUtils.apiHost + "/a/ut.x?u=" + userId);
            for (String line : response.split("\n")) {
                // Only lines containing "posting_id" are parsed into a Listing. Title and text are
                // URL-decoded here so the rows can treat them as HTML.
                if (line.contains("posting_id")) {
                    final Listing listing = new Listing(line);
                    listing.text = AppUtils.urlDecode(listing.text);
                    listing.title = AppUtils.urlDecode(listing.title);
                    list.add(listing);
                }
            }
            // newest first
            Collections.sort(list, new Comparator() {
                // Sorts in descending order: updated 200 against 100 returns -1, so the newer
                // listing comes first.
                public int compareByUpdated(final Listing listing, final Listing other) {
                    int updated = listing.updatedTime;
                    int otherUpdated = other.updatedTime;
                    if (updated < otherUpdated) {
                        return 1;
                    }
                    if (updated > otherUpdated) {
                        return -1;
                    }
                    return 0;
                }

                @Override
                public int compare(final Object o, final Object other) {
                    return this.compareByUpdated((Listing) o, (Listing) other);
                }
            });
            return "";
        }

        public void finishListingsLoad(final String s) {
            if (isClosing) {
                return;
            }
            // the rows' list and states change on the UI thread, where the adapter reads them
            for (Object item : list) {
                final Listing listing = (Listing) item;
                UsersStoriesAndListings.this.listings.add(listing);
                // Each new listing starts as needing its image, so its first bind starts the
                // download.
                UsersStoriesAndListings.this.imageStates.put(listing.postingId, DownloadState.IMG_NEEDED);
            }
            listingsLoading = false;
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            refreshVisibleRows();
        }
    }

    private class ListingImageTask extends BackgroundTask {
        String listingId;

        public ListingImageTask() {
            listingId = "";
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.fetchListingImage((String[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onListingImageLoaded((Void) o);
        }

        /**
         * An empty URL skips the download, but onListingImageLoaded still marks the listing
         * complete, so its row shows no image.
         */
        public Void fetchListingImage(final String... array) {
            listingId = array[0];
            final String url = array[1];
            if (!"".equals(url)) {
                loadListingImage(url, this.listingId);
            }
            return null;
        }

        public void onListingImageLoaded(final Void result) {
            for (int i = 0; i < listings.size(); ++i) {
                if (((Listing) UsersStoriesAndListings.this.listings.get(i)).postingId.equals(this.listingId)) {
                    imageStates.put(this.listingId, DownloadState.DOWNLOAD_COMPLETE);
                    // Listing i sits at adapter row storyRowCount plus i plus 1; for example, with
                    // 3 story rows, listing 0 is row 4.
                    final int row = storyRowCount() + i + 1;
                    pendingRefreshRows.put(row, 1);
                    refreshPendingRows();
                }
            }
        }
    }

    private class StoryImageTask extends BackgroundTask {
        String storyId;

        public StoryImageTask() {
            storyId = "";
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.fetchStoryImage((Integer[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onStoryImageLoaded((Void) o);
        }

        /**
         * The story id is looked up from the index at run time, and stories with a count of 0 are
         * skipped. If the index is out of range, storyId stays "", so no story is marked complete
         * afterwards.
         */
        public Void fetchStoryImage(final Integer... array) {
            final int index = array[0];
            if (index >= 0 && index < UsersStoriesAndListings.this.stories.size()) {
                final ImageEntry imageEntry = (ImageEntry) UsersStoriesAndListings.this.stories.get(index);
                storyId = imageEntry.sourcePath;
                final CountedText countedText = parseCountedText(imageEntry.thumbnailPath);
                if (countedText.count > 0) {
                    loadStoryImage(storyId, countedText.text);
                }
            }
            return null;
        }

        public void onStoryImageLoaded(final Void result) {
            for (int i = 0; i < UsersStoriesAndListings.this.stories.size(); ++i) {
                if (((ImageEntry) UsersStoriesAndListings.this.stories.get(i)).sourcePath.equals(this.storyId)) {
                    ((ImageEntry) UsersStoriesAndListings.this.stories.get(i)).state = DownloadState.DOWNLOAD_COMPLETE;
                    // Story i sits at adapter row i+1, which is queued and rebound if visible.
                    pendingRefreshRows.put(i + 1, 1);
                    refreshPendingRows();
                }
            }
        }
    }

    private class LikeStoryTask extends BackgroundTask {
        String storyId;

        public LikeStoryTask() {
            storyId = "";
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.sendStoryLike((String[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onStoryLikeSent((String) o);
        }

        /**
         * Builds the same encrypted single-field request as sendEncryptedFollow, with the story id
         * in place of the follow target, and posts it to the like endpoint.
         */
        public String sendStoryLike(final String... array) {
            this.storyId = array[0];
            final ArrayList<String> list = new ArrayList<String>();
            list.add("session_id=" + AppUtils.session.sessionId);
            list.add("user_id=" + AppUtils.session.userId);
            list.add("story_id=" + this.storyId);
            final String join = TextUtils.join("~=#:~", list);
            final String key = AppUtils.decodeKey(AppUtils.keySource(1), false).substring(0, 16);
            String result = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                final Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                instance.init(1, new SecretKeySpec(key.getBytes("UTF8"), "AES"), new IvParameterSpec(AppUtils.decodeKey(AppUtils.ivSource(AppUtils.KeyAlias.BLUE), false).getBytes("UTF8")));
                final String encodeToString = Base64.encodeToString(instance.doFinal(join.getBytes("UTF8")), 0);
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("e", AppUtils.urlEncode(encodeToString));
                result = HttpClient.request("POST", "https://" + AppUtils.apiHost + "/st/al.x", hashMap);
            } catch (Exception ex) {
            }
            return result;
        }

        public void onStoryLikeSent(final String s) {
            if (isClosing) {
                return;
            }
            // Like FollowUserTask, it renews only once and records the story id, clearing any
            // pending follow so the retry repeats just this like.
            if (s.contains("Session expired") && sessionRetries == 0) {
                ++sessionRetries;
                pendingStoryId = this.storyId;
                pendingFollowId = "";
                new SessionRenewTask().execute(new Void[0]);
            }
        }
    }

    private class SessionRenewTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.renewSession((Void[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.onSessionRenewed((String) o);
        }

        /**
         * Clears the stored session and signs in again with the saved username and password, so
         * the retried request carries a fresh session id.
         */
        public String renewSession(final Void... array) {
            AppUtils.clearSession(UsersStoriesAndListings.this, true, false);
            AppUtils.signIn(UsersStoriesAndListings.this, AppUtils.session.username, AppUtils.session.password);
            return "";
        }

        public void onSessionRenewed(final String s) {
            if (isClosing) {
                return;
            }
            // Only one action is retried: a pending like takes precedence over a pending follow.
            // sessionRetries is not reset, so a second expiry is not renewed again.
            if (!"".equals(UsersStoriesAndListings.this.pendingStoryId)) {
                new LikeStoryTask().execute(new String[]{UsersStoriesAndListings.this.pendingStoryId});
                return;
            }
            if (!"".equals(UsersStoriesAndListings.this.pendingFollowId)) {
                new FollowUserTask().execute(new String[]{UsersStoriesAndListings.this.pendingFollowId});
            }
        }
    }

    private class StoriesTask extends BackgroundTask {
        @Override
        public void onPreExecute() {
            storiesLoading = true;
        }

        @Override
        public Object doInBackground(final Object[] array) {
            return this.fetchStories((Void[]) array);
        }

        @Override
        public void onPostExecute(final Object o) {
            this.parseStories((String) o);
        }

        /**
         * Asks for at most 2 comments per story, which is why openCommentsButton compares the
         * total count with the comments held.
         */
        public String fetchStories(final Void... array) {
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("u", "" + userId);
            hashMap.put("max_comments", "2");
            return HttpClient.request("POST", "https://" + AppUtils.apiHost + "/st/user_s.x", hashMap);
        }

        public void parseStories(final String s) {
            for (String line : s.split("\n")) {
                if (line.startsWith("stories:")) {
                    final ArrayList parsed = AppUtils.parseStoryList(line.replaceFirst("^stories:", ""));
                    for (int j = 0; j < parsed.size(); ++j) {
                        stories.add(parsed.get(j));
                        // The first story replaces the placeholder row without changing the row
                        // count, so a rebind is enough. Each later story adds a row at position
                        // stories.size(); for example, the second story becomes row 2.
                        if (stories.size() == 1) {
                            refreshVisibleRows();
                        } else {
                            adapter.notifyItemInserted(stories.size());
                        }
                    }
                } else if (line.startsWith("n_followers:")) {
                    // Follower and following counts replace the -1 placeholders; parsing uses a
                    // default of 0 and bounds 0 to Integer.MAX_VALUE.
                    followerCount = AppUtils.parseInt(line.replaceFirst("n_followers:", ""), 0, 0, Integer.MAX_VALUE);
                } else if (line.startsWith("n_following:")) {
                    followingCount = AppUtils.parseInt(line.replaceFirst("n_following:", ""), 0, 0, Integer.MAX_VALUE);
                }
            }
            // Runs even when the reply has no stories line, so the stories section moves from
            // loading to "no recent stories".
            showStats = true;
            storiesLoading = false;
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            refreshVisibleRows();
        }
    }

    /**
     * Delegates all drawing to bindRow, so the adapter holds no data of its own.
     */
    public class RowAdapter extends RecyclerView.Adapter {
        public void bindItem(final ProfileRowHolder profileRowHolder, final int position) {
            bindRow(position, profileRowHolder);
        }

        @Override
        public ProfileRowHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            final View inflate = getLayoutInflater().inflate(R.layout.listing_profile_row, viewGroup, false);
            final ProfileRowHolder profileRowHolder = new ProfileRowHolder(inflate);
            // Storing the holder as the view's tag is what lets refreshVisibleRows and
            // refreshPendingRows rebind a row from recyclerView.getChildAt.
            inflate.setTag(profileRowHolder);
            inflate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    UsersStoriesAndListings.this.onRowClicked(((ProfileRowHolder) inflate.getTag()).getAdapterPosition());
                }
            });
            return profileRowHolder;
        }

        @Override
        public int getItemCount() {
            // One header row plus each section's count, each at least 1: no stories and no
            // listings gives 3 rows, and 4 stories with 2 listings gives 7.
            return storyRowCount() + 1 + listingRowCount();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindItem((ProfileRowHolder) holder, position);
        }
    }

    /**
     * Holds the views of one inflated row layout that contains the header, story, listing and
     * loading panels; binding shows one and hides the rest.
     */
    public class ProfileRowHolder extends RecyclerView.ViewHolder {
        /**
         * Index into stories for the story drawn in this row, set by bindStoryRow; the like, reply
         * and comment buttons act on it.
         */
        int position;
        ImageView storyImage;
        TextView storyText;
        RelativeLayout storyContainer;
        RelativeLayout photoContainer;
        TextView likesText;
        TextView viewsText;
        TextView dateText;
        ProgressBar imageProgress;
        Button likeButton;
        Button followButton;
        Button reportButton;
        Button blockButton;
        Button contactButton;
        Button followingButton;
        Button followersButton;
        TextView followedLabel;
        TextView replyIcon;
        TextView sectionHeader;
        TextView statusText;
        ProgressBar headerSpinner;
        RelativeLayout loadingPanel;
        RelativeLayout storiesPanel;
        RelativeLayout listingsPanel;
        RelativeLayout profileHeader;
        TextView firstNameText;
        TextView followerCountText;
        TextView followingCountText;
        TextView placeholderIcon;
        ImageView profileImageView;
        TextView profileLocation;
        TextView joinedText;
        ImageView listingsImage;
        TextView listingTitle;
        TextView listingSubtitle;
        TextView listingPriceText;
        TextView listingDateText;
        ProgressBar listingsSpinner;
        RelativeLayout followBar;
        RelativeLayout commentsContainer;
        TextView commentCountText;
        TextView commentsText;
        Button openCommentsButton;
        Button replyButton;

        public ProfileRowHolder(final View view) {
            super(view);
            this.storyImage = (ImageView) view.findViewById(R.id.img);
            this.storyText = (TextView) view.findViewById(R.id.txtStoryText);
            this.storyContainer = (RelativeLayout) view.findViewById(R.id.container);
            this.photoContainer = (RelativeLayout) view.findViewById(R.id.frameLayout1);
            this.likesText = (TextView) view.findViewById(R.id.txtLikes);
            this.viewsText = (TextView) view.findViewById(R.id.txtViews);
            this.dateText = (TextView) view.findViewById(R.id.txtDate);
            this.imageProgress = (ProgressBar) view.findViewById(R.id.progressBar2);
            (this.likeButton = (Button) view.findViewById(R.id.btnLike)).setTypeface(AppUtils.fontRegular);
            this.followButton = (Button) view.findViewById(R.id.btnFollow);
            this.reportButton = (Button) view.findViewById(R.id.btnReport);
            this.blockButton = (Button) view.findViewById(R.id.btnBlock);
            this.contactButton = (Button) view.findViewById(R.id.btnContact);
            this.followingButton = (Button) view.findViewById(R.id.clickable_fl_following);
            this.followersButton = (Button) view.findViewById(R.id.clickable_fl_followers);
            this.followedLabel = (TextView) view.findViewById(R.id.followed);
            (this.replyIcon = (TextView) view.findViewById(R.id.replyIcon)).setTypeface(AppUtils.fontSolid);
            this.sectionHeader = (TextView) view.findViewById(R.id.topBar);
            this.statusText = (TextView) view.findViewById(R.id.statusText);
            this.headerSpinner = (ProgressBar) view.findViewById(R.id.spinner);
            this.loadingPanel = (RelativeLayout) view.findViewById(R.id.loadingPanel);
            this.storiesPanel = (RelativeLayout) view.findViewById(R.id.storiesPanel);
            this.listingsPanel = (RelativeLayout) view.findViewById(R.id.listingsPanel);
            this.profileHeader = (RelativeLayout) view.findViewById(R.id.profileHeader);
            this.firstNameText = (TextView) view.findViewById(R.id.fl_first_name);
            this.followerCountText = (TextView) view.findViewById(R.id.fl_followers);
            this.followingCountText = (TextView) view.findViewById(R.id.fl_following);
            (this.placeholderIcon = (TextView) view.findViewById(R.id.photoViewLarge)).setTypeface(AppUtils.fontSolid);
            this.profileImageView = (ImageView) view.findViewById(R.id.profileImage);
            this.profileLocation = (TextView) view.findViewById(R.id.fl_location);
            this.joinedText = (TextView) view.findViewById(R.id.fl_joined);
            // Each button acts immediately only when requireSignIn returns true. The two codes
            // passed for follow and contact are the ones onActivityResult checks under request
            // 9022 to resume that action.
            this.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1722, 1721, "Sign in to your cPro account to follow others.")) {
                        UsersStoriesAndListings.this.followUser();
                    }
                }
            });
            this.contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1728, 1727, "Sign in to your cPro account to contact others.")) {
                        UsersStoriesAndListings.this.contactUser();
                    }
                }
            });
            this.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1724, 1723, "Sign in to your cPro account to use likes.")) {
                        ProfileRowHolder.this.likeStory();
                    }
                }
            });
            this.followersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (UsersStoriesAndListings.this.followerCount > 0) {
                        UsersStoriesAndListings.this.openFollowList(0);
                    }
                }
            });
            this.followingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (UsersStoriesAndListings.this.followingCount > 0) {
                        UsersStoriesAndListings.this.openFollowList(1);
                    }
                }
            });
            this.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1732, 1729, "Sign in to your cPro account to report inappropriate postings.")) {
                        UsersStoriesAndListings.this.confirmReportUser();
                    }
                }
            });
            this.blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1733, 1734, "Sign in to your cPro account to block users.")) {
                        UsersStoriesAndListings.this.confirmBlockUser();
                    }
                }
            });
            this.listingsImage = (ImageView) view.findViewById(R.id.listingImage);
            this.listingTitle = (TextView) view.findViewById(R.id.lpTitle);
            this.listingSubtitle = (TextView) view.findViewById(R.id.lpSubtitle);
            this.listingPriceText = (TextView) view.findViewById(R.id.listingPriceText);
            this.listingDateText = (TextView) view.findViewById(R.id.lpDate);
            this.listingsSpinner = (ProgressBar) view.findViewById(R.id.listingsSpinner);
            this.followBar = (RelativeLayout) view.findViewById(R.id.follow_bar);
            this.commentsContainer = (RelativeLayout) view.findViewById(R.id.comments_container);
            this.commentCountText = (TextView) view.findViewById(R.id.comment_count);
            this.commentsText = (TextView) view.findViewById(R.id.comments);
            (this.openCommentsButton = (Button) view.findViewById(R.id.btnOpenComments)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ProfileRowHolder.this.outerListings().openStoryComments(ProfileRowHolder.this.position);
                }
            });
            (this.replyButton = (Button) view.findViewById(R.id.btnReplyToStory)).setTypeface(AppUtils.fontSolid);
            this.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (AppUtils.requireSignIn(UsersStoriesAndListings.this, 1726, 1725, "Sign in to your cPro account to comment on stories.")) {
                        ProfileRowHolder.this.outerListings().replyToStory(ProfileRowHolder.this.position);
                    }
                }
            });
        }

        /**
         * Hides the whole follow bar on one's own profile. Otherwise it shows the button or the
         * "followed" label according to whether ":<id>:" is in the saved following string.
         */
        public void updateFollowState() {
            if (AppUtils.session.userId.equals("" + UsersStoriesAndListings.this.userId)) {
                this.followBar.setVisibility(View.GONE);
                return;
            }
            if (AppUtils.following.contains(":" + UsersStoriesAndListings.this.userId + ":")) {
                this.followButton.setVisibility(View.INVISIBLE);
                this.followedLabel.setVisibility(View.VISIBLE);
            } else {
                this.followButton.setVisibility(View.VISIBLE);
                this.followedLabel.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * One's own story gets a disabled grey button; an already liked story gets a disabled
         * green solid one. Otherwise the button is black and enabled.
         */
        public void updateLikeState(final String storyId) {
            if (AppUtils.session.userId.equals("" + ((ImageEntry) UsersStoriesAndListings.this.stories.get(this.position)).attempts)) {
                this.likeButton.setTextColor(Color.parseColor("#cccccc"));
                this.likeButton.setTypeface(AppUtils.fontRegular);
                this.likeButton.setEnabled(false);
                return;
            }
            if (AppUtils.likedStories.containsKey(storyId)) {
                this.likeButton.setTextColor(ContextCompat.getColor(UsersStoriesAndListings.this, R.color.darkGreen));
                this.likeButton.setTypeface(AppUtils.fontSolid);
                this.likeButton.setEnabled(false);
            } else {
                this.likeButton.setTextColor(Color.parseColor("#000000"));
                this.likeButton.setTypeface(AppUtils.fontRegular);
                this.likeButton.setEnabled(true);
            }
        }

        /**
         * The bitmap must be in the cache, which bindListingRow checks. Height is the list width
         * divided by the aspect ratio, with the ratio raised to at least 0.67. For example,
         * 600x900 gives 0.667, clamped to 0.67, so a 1080-pixel-wide list gives 1611; 900x600
         * gives 1.5 and 720.
         */
        public void showListingImage(final int index) {
            if (index >= UsersStoriesAndListings.this.listings.size()) {
                return;
            }
            final Listing listing = (Listing) UsersStoriesAndListings.this.listings.get(index);
            final int width = ((Bitmap) imageCache.get(listing.postingId)).getWidth();
            final int height = ((Bitmap) imageCache.get(listing.postingId)).getHeight();
            int imageHeight = 0;
            if (height > 0 && width > 0) {
                float ratio = 1.0f * width / (height * 1.0f);
                if (ratio < 0.67f) {
                    ratio = 0.67f;
                }
                imageHeight = (int) (recyclerView.getMeasuredWidth() / ratio);
            }
            this.listingsImage.getLayoutParams().height = imageHeight;
            this.listingsImage.setImageBitmap((Bitmap) imageCache.get(listing.postingId));
            this.setTitleTopMargin(AppUtils.dpToPx(20.0f));
        }

        /**
         * Same sizing as showListingImage, with the story id as the cache key and a 5 dp margin
         * above the story text.
         */
        public void showStoryImage(final int index) {
            if (index < UsersStoriesAndListings.this.stories.size()) {
                final ImageEntry imageEntry = (ImageEntry) UsersStoriesAndListings.this.stories.get(index);
                final int width = ((Bitmap) imageCache.get(imageEntry.sourcePath)).getWidth();
                final int height = ((Bitmap) imageCache.get(imageEntry.sourcePath)).getHeight();
                int imageHeight = 0;
                if (height > 0 && width > 0) {
                    float ratio = 1.0f * width / (height * 1.0f);
                    if (ratio < 0.67f) {
                        ratio = 0.67f;
                    }
                    imageHeight = (int) (recyclerView.getMeasuredWidth() / ratio);
                }
                this.storyImage.getLayoutParams().height = imageHeight;
                this.storyImage.setImageBitmap((Bitmap) imageCache.get(imageEntry.sourcePath));
                this.setStoryTopMargin(AppUtils.dpToPx(5.0f));
            }
        }

        /**
         * Records the like locally, raises the like count and redraws the row (position+1) before
         * the server replies. The button turns disabled because updateLikeState now finds the id.
         * A like on one's own story is ignored.
         */
        public void likeStory() {
            if (this.position < UsersStoriesAndListings.this.stories.size()) {
                final String storyId = ((ImageEntry) UsersStoriesAndListings.this.stories.get(this.position)).sourcePath;
                if (AppUtils.session.userId.equals("" + ((ImageEntry) UsersStoriesAndListings.this.stories.get(this.position)).attempts)) {
                    return;
                }
                AppUtils.likedStories.put(storyId, 1);
                SettingsStore.saveLikedStories();
                ((ImageEntry) UsersStoriesAndListings.this.stories.get(this.position)).width++;
                UsersStoriesAndListings.this.bindRow(this.position + 1, this);
                new LikeStoryTask().execute(new String[]{storyId});
            }
        }

        /**
         * Sets only the title's top margin, 10 dp without an image and 20 dp with one; other
         * margins become 0.
         */
        public void setTitleTopMargin(final int margin) {
            final ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) this.listingTitle.getLayoutParams();
            layoutParams.setMargins(0, margin, 0, 0);
            this.listingTitle.setLayoutParams(layoutParams);
        }

        /**
         * Shifts the story text block down; 0 without an image and 5 dp with one.
         */
        public void setStoryTopMargin(final int margin) {
            final ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) this.storyContainer.getLayoutParams();
            layoutParams.setMargins(0, margin, 0, 0);
            this.storyContainer.setLayoutParams(layoutParams);
        }

        /**
         * Gives the button listeners the enclosing activity for openStoryComments and
         * replyToStory.
         */
        final UsersStoriesAndListings outerListings() {
            return UsersStoriesAndListings.this;
        }
    }
}
