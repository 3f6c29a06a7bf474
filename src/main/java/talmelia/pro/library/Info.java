/*
 * Shows an info screen that first plays a sliding progress indicator while a background task
 * checks status through AppGlobals.checkStatus. When the task finishes on the UI thread, it stops
 * the indicator and either closes the screen with RESULT_OK when the check fails, or reveals the
 * info content with the app's version name. The close button finishes the screen and the report
 * button opens the Faq screen.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.AppUtils;
import talmelia.pro.library.commons.AppGlobals;

public class Info extends androidx.fragment.app.FragmentActivity implements View.OnClickListener {

    /**
     * Holds the running indicator animation so it can be cancelled on pause or when the status
     * check finishes.
     */
    TranslateAnimation indicatorAnimation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        ((Button)findViewById(R.id.closeInfo)).setOnClickListener(this);
        ((Button)findViewById(R.id.report)).setOnClickListener(this);

        // The animation starts before the task so the indicator is already moving while the check
        // runs.
        startProgressAnimation();

        StatusCheckTask checkTask = new StatusCheckTask();
        // Runs on the thread pool executor rather than the default serial one, so the check is not
        // queued behind other AsyncTasks.
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startProgressAnimation() {

        // Cancels any earlier animation so only one runs at a time.
        if (indicatorAnimation != null) {
            indicatorAnimation.cancel();
            indicatorAnimation = null;
        }

        RelativeLayout topParent = (RelativeLayout)findViewById(R.id.statusCheckingProgressBar);
        RelativeLayout indicatorParent = (RelativeLayout)findViewById(R.id.statusCheckingProgressBarIndicator);

        if(topParent == null || indicatorParent == null) {
            return;
        }

        topParent.setVisibility(View.VISIBLE);
        // Black at alpha 85 of 255 gives a translucent backdrop behind the indicator.
        int nonChecked = Color.argb(85, 0, 0, 0);
        topParent.setBackgroundColor(nonChecked);

        // 20 dp in pixels, rounded: with density 2.0 this is 40, so on a 1080-pixel-wide screen
        // the indicator slides from x 40 to x 1120.
        int marginLeftAdj = (int) ((AppUtils.density * 20.0) + 0.5);
        int marginLeftValue = AppUtils.screenWidth + marginLeftAdj;

        indicatorAnimation = new TranslateAnimation(marginLeftAdj, marginLeftValue, 0, 0);
        // Each sweep lasts 2 seconds and repeats until cancelled.
        indicatorAnimation.setDuration(2000);
        indicatorAnimation.setFillAfter(true);
        indicatorAnimation.setRepeatCount(Animation.INFINITE);
        indicatorAnimation.setRepeatMode(Animation.INFINITE);

        indicatorParent.startAnimation(indicatorAnimation);
    }

    @Override
    protected void onPause() {
        // Stops the indicator whenever the screen leaves the foreground.
        stopProgressAnimation();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        super.onPause();
    }

    @Override
    public void onClick(View arg0) {

        if(arg0.getId() == R.id.report) {
            final Intent _intent = new Intent(this, Faq.class);
            _intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(_intent);
        }
        else if(arg0.getId()== R.id.closeInfo) {
            finish();
        }
    }

    /**
     * Runs the status check off the UI thread and applies the result back on it in onPostExecute.
     */
    private class StatusCheckTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts true and is replaced by the check's result in doInBackground.
         */
        private boolean connected = true;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a background thread; the result is read only in onPostExecute, which runs on
            // the UI thread.
            connected = AppGlobals.checkStatus(Info.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            stopProgressAnimation();
            applyStatus(connected);
        }
    }

    public void stopProgressAnimation() {

        if(indicatorAnimation != null) {
            indicatorAnimation.cancel();
            indicatorAnimation = null;
        }

        RelativeLayout img = (RelativeLayout)findViewById(R.id.statusCheckingProgressBar);
        RelativeLayout img2 = (RelativeLayout)findViewById(R.id.statusCheckingProgressBarIndicator);

        if(img == null || img2 == null) {
            return;
        }

        // Clears the animation from the view as well as cancelling it, then hides the whole
        // progress bar.
        img2.clearAnimation();
        img.setVisibility(View.GONE);
    }

    private void applyStatus(boolean isConnected) {

        // A failed check closes the screen at once, reporting RESULT_OK with an empty intent to
        // the caller.
        if(isConnected == false) {

            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        }
        else {

            // A successful check swaps the status area for the scrollable info content.
            RelativeLayout statusCheckingProgress = (RelativeLayout)findViewById(R.id.statusLayout);
            statusCheckingProgress.setVisibility(View.GONE);

            ScrollView dataLayout = (ScrollView)findViewById(R.id.dataLayout);
            dataLayout.setVisibility(View.VISIBLE);

            String versionName = "";

            // If the package lookup fails, the version name stays empty and the label ends after
            // "version ".
            try {
                versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            }
            catch(PackageManager.NameNotFoundException ex) {
            }

            TextView versionText = (TextView)findViewById(R.id.versionCode);
            versionText.setText("cPro Marketplace, version " + versionName);
        }
    }
}
