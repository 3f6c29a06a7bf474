// Stand-in for Google Mobile Ads' SearchAdView: a view that loads search ads for a query. No ad
// server is at hand, so every load reports "no fill" to the listener.
package com.google.android.gms.ads.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class SearchAdView extends FrameLayout {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdSize adSize = null;
    private String adUnitId = "";
    private AdListener adListener = null;

    public SearchAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(DynamicHeightSearchAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
