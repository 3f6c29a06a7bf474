package talmelia.pro.library.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import talmelia.pro.library.R;

/**
 * The "My Postings" screen of the account menu. Its "new posting" button hands the main screen
 * RESULT_OK with redirectToNewPosting=1, which opens the posting flow there; Close goes back.
 */
public class MyPostings_cPro extends FragmentActivity implements View.OnClickListener {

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
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onClick(View v) {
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
