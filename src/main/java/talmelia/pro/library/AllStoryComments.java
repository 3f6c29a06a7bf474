/*
 * Shows one story's text and counts, then fetches and lists its comments. onCreate reads the
 * extras, fills the story header and starts LoadCommentsTask. The task posts the poster's id to
 * the story list, keeps the "stories:" lines and collects the comment strings of the story whose
 * id matches. Back on the UI thread, onPostExecute drops the result once the screen is destroyed;
 * otherwise showComments builds one row per comment. The destroyed flag is the only state the task
 * and the activity share beyond the views.
 */
package talmelia.pro.library;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.BackgroundTask;
import app.core.ImageEntry;
import app.net.HttpClient;

import com.r0adkll.slidr.Slidr;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows one story and all of its comments. Started by Stories, MyStories and
 * UsersStoriesAndListings with the extras poster_first_name, story_text, story_id, user_id (the
 * poster), photo_id, n_likes, n_views and n_followers. The comments come from the poster's story
 * list (/st/user_s.x) asked for with a comment limit high enough to hold them all; the row whose
 * story_id matches gives the comments. Sets no result.
 */
public class AllStoryComments extends FragmentActivity implements View.OnClickListener {

    // Upper bound on comments asked of the server for the story
    static final int MAX_COMMENTS = 1000;

    String posterFirstName = "";
    String storyText = "";
    String storyId = "";
    int posterId = 0;
    int likes = 0;
    int views = 0;
    int followers = 0;

    boolean destroyed = false;

    LinearLayout commentsList;
    ProgressBar loadingBar;
    TextView emptyText;
    TextView commentCountText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_story_comments);

        Slidr.attach(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            posterFirstName = bundle.getString("poster_first_name", "");
            storyText = bundle.getString("story_text", "");
            storyId = bundle.getString("story_id", "");
            posterId = bundle.getInt("user_id", 0);
            likes = bundle.getInt("n_likes", 0);
            views = bundle.getInt("n_views", 0);
            followers = bundle.getInt("n_followers", 0);
        }
        // With no story id no story in the response could match, so the screen closes before any
        // view is looked up or the task is started.
        if ("".equals(storyId)) {
            finish();
            return;
        }

        Button closeButton = (Button) findViewById(R.id.commentsCloseButton);
        closeButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.commentsStoryText)).setText(AppUtils.formatHtml(
                "<b>" + TextUtils.htmlEncode(posterFirstName) + ":</b> " + TextUtils.htmlEncode(storyText).replace("\n", "<br>")));
        ((TextView) findViewById(R.id.commentsStoryCounts)).setText(
                (likes == 1 ? "1 like" : likes + " likes") + ", " +
                (views == 1 ? "1 view" : views + " views") + ", " +
                (followers == 1 ? "1 follower" : followers + " followers"));

        commentsList = (LinearLayout) findViewById(R.id.commentsList);
        loadingBar = (ProgressBar) findViewById(R.id.commentsLoading);
        emptyText = (TextView) findViewById(R.id.commentsEmptyText);
        commentCountText = (TextView) findViewById(R.id.commentsCountText);
        emptyText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        // Started only after the four views are bound, because showComments uses all of them when
        // the result arrives.
        new LoadCommentsTask().execute();
    }

    @Override
    public void onDestroy() {
        // The task is not cancelled; this flag makes onPostExecute drop its result so no view of a
        // finished screen is touched.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.commentsCloseButton) {
            finish();
        }
    }

    private void showComments(ArrayList<String> comments) {
        loadingBar.setVisibility(View.GONE);
        commentsList.removeAllViews();
        // The count shows even with nothing to list: 1 gives "1 comment", 0 or 3 give "0 comments"
        // and "3 comments".
        commentCountText.setText(comments.size() + " comment" + (comments.size() == 1 ? "" : "s"));
        if (comments.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        emptyText.setVisibility(View.GONE);
        // Each comment is "commentId:userId:unixSeconds:escapedName:escapedText".
        for (String comment : comments) {
            String[] fields = comment.split(":");
            // Rows with fewer than five fields are skipped without a placeholder, so the count
            // above can exceed the rows shown.
            if (fields.length < 5)
                continue;
            long posted = AppUtils.parseLongClamped(fields[2], 0, 0, Long.MAX_VALUE);
            String name = AppUtils.decodeField(fields[3]);
            // The text is HTML-encoded before newlines become br tags, so those tags and the
            // strong tag around the encoded name are the only markup formatHtml sees.
            String text = TextUtils.htmlEncode(AppUtils.decodeField(fields[4]).trim()).replace("\n", "<br>");
            View row = getLayoutInflater().inflate(R.layout.story_comment_row, commentsList, false);
            ((TextView) row.findViewById(R.id.commentText)).setText(
                    AppUtils.formatHtml("<strong>" + TextUtils.htmlEncode(name) + ": </strong>" + text));
            ((TextView) row.findViewById(R.id.commentTime)).setText(formatTimestamp(posted));
            commentsList.addView(row);
        }
    }

    /**
     * Turns Unix seconds into a medium date and short time in the device locale, such as "Mar 5,
     * 3:07 PM" when the date is in the current year. On an exception the text built so far is
     * returned, empty if the date format failed.
     */
    private String formatTimestamp(long seconds) {
        String timestamp = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(seconds * 1000L);
            Locale locale = getResources().getConfiguration().locale;
            timestamp = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(cal.getTime());
            // Removes ", " plus the current year, so dates of this year show without it while
            // other years keep theirs.
            timestamp = timestamp.replaceAll(", " + Calendar.getInstance().get(Calendar.YEAR), "");
            timestamp += ", " + DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(cal.getTime());
        } catch (Exception ex) {
            // No action
        }
        return timestamp;
    }

    private class LoadCommentsTask extends BackgroundTask<Void, Void, ArrayList<String>> {
        @Override
        public ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> comments = new ArrayList<String>();
            HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("u", "" + posterId);
            requestParams.put("max_comments", "" + MAX_COMMENTS);
            String response = HttpClient.request("POST", "https://" + AppUtils.apiHost + "/st/user_s.x", requestParams);
            // A failed request yields an empty list, which shows the same as a story with no
            // comments.
            if (response == null)
                return comments;
            for (String line : response.split("\n")) {
                if (!line.startsWith("stories:"))
                    continue;
                // The "stories:" prefix is stripped before parsing; sourcePath holds each story's
                // id and tags its comment strings in the form showComments splits.
                ArrayList<ImageEntry> stories = AppUtils.parseStories(line.replaceFirst("^stories:", ""));
                for (ImageEntry story : stories) {
                    if (storyId.equals(story.sourcePath))
                        comments.addAll(story.tags);
                }
            }
            return comments;
        }

        @Override
        public void onPostExecute(ArrayList<String> comments) {
            if (destroyed)
                return;
            showComments(comments);
        }
    }
}
