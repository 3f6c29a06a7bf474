package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import talmelia.pro.library.ActivityWebViewClient;

import com.r0adkll.slidr.Slidr;

/**
 * Shows the URL from the launching intent full screen in a WebView, with a close button that
 * finishes the activity.
 */
public class FullScreenWebView extends FragmentActivity implements View.OnClickListener {
    SlidrInterface overlay;

    private void hideLoadingView() {
        findViewById(R.id.loadingView).setVisibility(View.GONE);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeButton) {
            finish();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullScreenWebView);

        View topView=findViewById(R.id.topBar);
        ViewGroup.LayoutParams layoutParams=topView.getLayoutParams();
        // Bar heights come from AppUtils, not the layout; the params are changed in place during
        // onCreate, before the first layout pass.
        layoutParams.height= AppUtils.topBarHeight;

        View bottomView=findViewById(R.id.bottomBar);
        layoutParams=bottomView.getLayoutParams();
        layoutParams.height=AppUtils.bottomBarHeight;

        // A color of 0 is fully transparent.
        topView.setBackgroundColor(0);
        bottomView.setBackgroundColor(0);

        this.overlay =Slidr.attach(this,new SlidrConfig.Builder()
                .scrimStartAlpha(0.4f)

                .build()
        );
        Intent intent = getIntent();

        findViewById(R.id.closeButton).setOnClickListener(this);
        Button closeButton = findViewById(R.id.closeButton);
        closeButton.setTypeface(AppUtils.typeface);


        String url = intent.getStringExtra("url"); // Get the URL passed from the previous Activity
        WebView webView = findViewById(R.id.webView); // Get the WebView from the layout

        // Enable JavaScript and hide the loading view once the page has finished loading
        webView.getSettings().setJavaScriptEnabled(true);

        // The intent must carry a "url" string extra, since contains() is called on it
        // unconditionally. URLs containing "cpro" get an ActivityWebViewClient, all others a plain
        // WebViewClient, and both hide the loading view when loading finishes.
        if(url.contains("cpro")) {
            webView.setWebViewClient(new ActivityWebViewClient(this) {

                public void onPageFinished(WebView view, String url) {
                    findViewById(R.id.loadingView).setVisibility(View.GONE);
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    findViewById(R.id.loadingView).setVisibility(View.GONE);
                }
            });
        }

        webView.loadUrl(url); // Load the URL into the WebView

        // Hide the loading view after a timeout even if the page has not finished
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Hiding an already hidden view changes nothing, so it does not matter whether
            // onPageFinished or this timer runs first.
            hideLoadingView();
        }, 4000);

    }
}
