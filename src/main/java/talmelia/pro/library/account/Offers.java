/*
 * Shows a static screen from its layout. Its only behaviour is a Close button that finishes it and
 * the shared resume hook.
 */
package talmelia.pro.library.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import talmelia.pro.library.R;

/**
 * The "Offers" screen of the account menu (shown when AppGlobals.offersEnabled); Close goes back
 * to the main screen.
 */
public class Offers extends FragmentActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offers);

        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.buttonTypeface);
    }

    /**
     * Like the other account screens, it reports its resume to AppUtils.onActivityResumed after
     * its fragments have resumed.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeButton)
            finish();
    }
}
