/*
 * Fills a fixed layout from the intent extras and closes when its button is pressed. The level
 * picks entries from LEVEL_NAMES and LEVEL_ICONS by the same index, so the two arrays must keep
 * the same order and length.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;

/**
 * Shows the user's status level: its icon and name, the rank ("r") and the details ("l") the
 * status server gave, as sent by the profile screen with the level ("s", 0-5).
 */
public class Penguin_Stats extends FragmentActivity implements View.OnClickListener {

    private static final String[] LEVEL_NAMES = {"novice", "master", "expert", "wizard", "knight", "royalty"};
    private static final int[] LEVEL_ICONS = {R.drawable.levelNovice, R.drawable.levelMaster, R.drawable.levelExpert,
            R.drawable.levelWizard, R.drawable.levelKnight, R.drawable.levelRoyalty};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.penguin_stats);

        Intent intent = getIntent();
        int level = intent.getIntExtra("s", 0);
        // A missing rank or missing details come back null and are shown as empty text below.
        String rank = intent.getStringExtra("r");
        String details = intent.getStringExtra("l");

        // A level out of range, such as 7 or -1, falls back to 0 so the array lookups cannot fail;
        // a missing "s" also reads as 0.
        if (level < 0 || level >= LEVEL_NAMES.length)
            level = 0;

        ((ImageView) findViewById(R.id.statsLevelIcon)).setImageResource(LEVEL_ICONS[level]);
        ((TextView) findViewById(R.id.statsLevelName)).setText(LEVEL_NAMES[level]);
        ((TextView) findViewById(R.id.statsRank)).setText(rank == null ? "" : rank);
        ((TextView) findViewById(R.id.statsDetails)).setText(details == null ? "" : details);

        Button closeButton = (Button) findViewById(R.id.statsClose);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.typeface);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Reports to AppUtils each time this screen comes back to the front.
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.statsClose)
            finish();
    }
}
