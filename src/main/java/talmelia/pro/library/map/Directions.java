/*
 * Shows directions in a WebView. onCreate sizes the header and status-bar inset, wires the back
 * button and a Slidr swipe-to-close, then loads a Google Maps URL. The URL runs from the current
 * GPS position in AppGlobals to the "location" extra. ShowSelectedOnMap opens this activity with
 * that extra set.
 */
package talmelia.pro.library.map;

import talmelia.pro.library.R;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import talmelia.pro.library.commons.AppGlobals;
import res.MapWebViewClient;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

public class Directions extends FragmentActivity
    implements View.OnClickListener
{
     Button backButton;
     WebView webView;
     SlidrInterface helper;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.setupWindow(this);
    }

    @Override
    public void onClick(View view){
        if (view.getId() == R.id.backButton){
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directions);

        findViewById(R.id.header).getLayoutParams().height = (int)(AppUtils.headerHeight);
        findViewById(R.id.topInset).getLayoutParams().height = (int)(AppUtils.statusBarHeight);

        helper = Slidr.attach(this, new SlidrConfig.Builder()
                .distanceThreshold(0.4f).build());

        TextView tv1 = (TextView)(findViewById(R.id.titleText));
        tv1.setText("");


        backButton = ((Button)(findViewById(R.id.backButton)));
        backButton.setOnClickListener(this);
        backButton.setTypeface(AppUtils.mainTypeface);

        webView = ((WebView)(findViewById(R.id.webView)));
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled for the Google Maps page, and the built-in zoom controls let the
        // user scale it.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new MapWebViewClient(this));

        // Nothing is loaded without extras. The origin is "gpsLatitude,gpsLongitude", and
        // the destination is passed through unchanged, e.g. "12.5,-3.25" from ShowSelectedOnMap.
        Bundle extras = getIntent().getExtras();
        if (extras !=null) {
            String latLong = extras.getString("location");
            // The origin and destination go into saddr and daddr exactly as given. An empty
            // location extra, which ShowSelectedOnMap sends before any place was resolved, leaves
            // daddr empty.
            String fromLatLong = AppGlobals.gpsLatitude + "," + AppGlobals.gpsLongitude;
            String url = "https://maps.google.com/maps?saddr=" + fromLatLong + "&daddr=" + latLong;
            webView.loadUrl(url);
        }

    }

}
