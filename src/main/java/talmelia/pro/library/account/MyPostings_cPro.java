/*
 * Loads the signed-in user's postings on a background thread, lists their titles and opens a
 * tapped posting in the ad form for editing. The list is fetched from the API host by the
 * session's user id. Each reply line containing "posting_id" becomes a Listing whose title and
 * text are URL-decoded. showPostings is then posted to the main thread to fill the postings list
 * and the adapter. editPosting passes the chosen posting to PostAnAd_cPro through AppUtils
 * globals. The new-posting button only returns a flag to the caller instead of opening the form
 * itself.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.HttpFetcher;
import app.listing.Listing;
import talmelia.pro.library.R;
import talmelia.pro.library.posting.PostAnAd_cPro;

/**
 * The "My Postings" screen of the account menu. Its "new posting" button hands the main screen
 * RESULT_OK with redirectToNewPosting=1, which opens the posting flow there; Close goes back.
 * It lists the signed-in user's postings (/a/ut.x, as the user's page reads them); a tap opens
 * the posting in PostAnAd_cPro for editing, through AppUtils.editPostingData ("key=value" lines).
 */
public class MyPostings_cPro extends FragmentActivity implements View.OnClickListener {

    /**
     * Filled on the main thread by showPostings. ListView positions index into it, so its order
     * must match the title list given to the adapter.
     */
    private final ArrayList<Listing> postings = new ArrayList<Listing>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_postings);

        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;

        Button newPostingButton = (Button) findViewById(R.id.newPostingButton);
        newPostingButton.setOnClickListener(this);
        newPostingButton.setTypeface(AppUtils.buttonTypeface);

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.buttonTypeface);

        ((ListView) findViewById(R.id.postingList)).setOnItemClickListener((parent, view, position, id) -> editPosting(postings.get(position)));
        // The user id is read from AppUtils.session once, when the screen is created, and the URL
        // is fixed before the thread starts.
        final String url = "https://" + AppUtils.apiHost + "/a/ut.x?u=" + AppUtils.session.userId;
        new Thread(() -> {
            final ArrayList<Listing> found = new ArrayList<Listing>();
            // Lines without "posting_id" are skipped, so blank or other lines in the reply add no
            // rows.
            for (String line : HttpFetcher.fetchLines(url).split("\n")) {
                if (!line.contains("posting_id")) continue;
                Listing listing = new Listing(line);
                listing.title = AppUtils.urlDecode(listing.title);
                listing.text = AppUtils.urlDecode(listing.text);
                found.add(listing);
            }
            // Views may only be changed on the main thread, so the finished list is passed back
            // through runOnUiThread.
            runOnUiThread(() -> showPostings(found));
        }).start();
    }

    private void showPostings(ArrayList<Listing> found) {
        // Appends rather than replaces, and titles are rebuilt from the whole list so positions
        // stay aligned with postings.
        postings.addAll(found);
        ArrayList<String> titles = new ArrayList<String>();
        for (Listing p : postings) titles.add(p.title);
        ((ListView) findViewById(R.id.postingList)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        TextView empty = (TextView) findViewById(R.id.emptyText);
        empty.setText("You have no postings yet.");
        // The "no postings" note is shown only when the list ended up empty.
        empty.setVisibility(postings.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Hands the posting to the ad form in the form its edit mode reads, and opens the form. */
    private void editPosting(Listing p) {
        // Category and subcategory go into their own globals as well as into the data string.
        AppUtils.category = p.category;
        AppUtils.subcategory = p.subcategory;
        // Carriage returns and newlines in the text become the two-character escapes \r and \n, so
        // the body stays on its single "text=" line. For example, a text with a line break between
        // "a" and "b" is written as text=a\nb. photo_info joins phoneCenterId and phoneHost with a
        // colon.
        AppUtils.editPostingData = "posting_id=" + p.postingId + "\ntitle=" + p.title
                + "\ntext=" + p.text.replace("\r", "\\r").replace("\n", "\\n")
                + "\ncateg=" + p.category + "\nsubcat=" + p.subcategory
                + "\nphoto_info=" + p.phoneCenterId + ":" + p.phoneHost + "\nextra=item_price=" + p.price;
        Intent intent = new Intent(this, PostAnAd_cPro.class);
        // CLEAR_TOP with SINGLE_TOP reuses a PostAnAd_cPro already in the task and drops the
        // screens above it, instead of stacking a second form.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9003);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onClick(View v) {
        // RESULT_OK with redirectToNewPosting=1 asks the caller to open the posting flow. Close
        // finishes without setting a result.
        if (v.getId() == R.id.newPostingButton) {
            Intent result = new Intent();
            result.putExtra("redirectToNewPosting", "1");
            setResult(RESULT_OK, result);
            finish();
        } else if (v.getId() == R.id.closeButton) {
            finish();
        }
    }
}
