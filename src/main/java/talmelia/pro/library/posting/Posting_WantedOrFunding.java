/*
 * Offers two cards, each of which sets AppUtils.subcategory to a fixed code and opens
 * PostAnAd_cPro. onCreate clears AppUtils.subcategory and the local choice, then paints both cards
 * unselected. chooseOption records the choice, repaints the cards, writes the code ("waa" for
 * option 0, "usd" otherwise) and starts the posting screen. The home button clears the subcategory
 * and returns to the main screen, and the back button only closes this screen.
 */
package talmelia.pro.library.posting;

import talmelia.pro.library.R;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.DialogResultListener;

import talmelia.pro.library.MainScreen_cPro;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import com.r0adkll.slidr.Slidr;


public class Posting_WantedOrFunding extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    float density;
    int screenWidth;
    SlidrInterface imageLoader;

    Button confirmButton;
    /**
     * Holds -1 when nothing is chosen, 0 for the first card and 1 for the second; only
     * updateCardColors reads it.
     */
    int selectedOption = -1;

    // Controller: User Actions
    private void onWantedClick(final View v) { chooseOption(0); }
    private void onFundingClick(final View v) { chooseOption(1); }

    //////////////////////////////////// APP LOGIC ///////////////////////////
    private void returnToMain() {
        AppUtils.hideKeyboard(this);
        // Only the subcategory is cleared here; AppUtils.category is left as it is.
        AppUtils.subcategory = "";
        final Intent i = new Intent(this, MainScreen_cPro.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    //////////////////////////////////// VIEW RENDERING ///////////////////////
    private void updateCardColors() {
        // The cards are looked up on every call; the chosen one gets the tinted color and the
        // other gets plain grey, and with -1 both are grey.
        final CardView wanted  = (CardView) findViewById(R.id.wantedCard);
        final CardView funding = (CardView) findViewById(R.id.fundingCard);
        wanted.setCardBackgroundColor(Color.parseColor(selectedOption == 0 ? "#e8e8ff" : "#f0f0f0"));
        funding.setCardBackgroundColor(Color.parseColor(selectedOption == 1 ? "#e8e8ff" : "#f0f0f0"));
    }

    //////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.applyActivitySettings(this);
    }

    // CALLED FROM ACTIVITY ===================================================
    public void chooseOption(final int option) {
        // The cards are repainted before the next screen starts, so the chosen card is already
        // highlighted when the user comes back.
        selectedOption = option;
        updateCardColors();
        // Any option other than 0 maps to "usd".
        if (option == 0) AppUtils.subcategory = "waa";
        else             AppUtils.subcategory = "usd";
        final Intent intent = new Intent(this, PostAnAd_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9003);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.homeButton) returnToMain();
        else if (v.getId() == R.id.backButton) {
            AppUtils.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wantedOrFunding);
        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;
        findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomBarHeight;
        imageLoader = Slidr.attach(this, new SlidrConfig.Builder().distanceThreshold(0.4f).build());
        AppUtils.applyActivitySettings(this);
        density = getResources().getDisplayMetrics().density;
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        confirmButton = (Button) findViewById(R.id.homeButton);
        confirmButton.setOnClickListener(this);
        confirmButton.setTypeface(AppUtils.buttonTypeface);

        final Button cancelButton = (Button) findViewById(R.id.backButton);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(AppUtils.buttonTypeface);

        final View wantedCard = findViewById(R.id.wantedOption);
        wantedCard.setOnClickListener(view -> onWantedClick(view));
        final View fundingCard = findViewById(R.id.fundingOption);
        fundingCard.setOnClickListener(view -> onFundingClick(view));

        // Reset on each creation so a code from an earlier visit is not kept while no card is
        // chosen.
        AppUtils.subcategory = "";
        selectedOption = -1;
        updateCardColors();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onResult(final String optionSelected, final boolean isPositiveButton, final CharSequence emailAddress) {
        // Both branches only try to parse the number after "alert:" and drop it; a bad or missing
        // suffix is caught.
        if ((!isPositiveButton) && optionSelected.startsWith("alert:")) {
            try {
                Integer.parseInt(optionSelected.split(":")[1]);
            } catch (final Exception e) {
            }
        } else if (isPositiveButton && optionSelected.startsWith("alert:")) {
            try {
                Integer.parseInt(optionSelected.split(":")[1]);
            } catch (final Exception e) {
            }
        }
    }
}
