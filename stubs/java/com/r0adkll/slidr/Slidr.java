// Stand-in for Slidr's Slidr: attaches a swipe to an activity's content; a swipe from the
// configured edge drags the content away and, past the thresholds, finishes the activity.
package com.r0adkll.slidr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;

public final class Slidr {
    private Slidr() {
    }

    public static SlidrInterface attach(Activity activity) {
        return attach(activity, new SlidrConfig.Builder().build());
    }

    public static SlidrInterface attach(final Activity activity, SlidrConfig config) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeViewAt(0);
        SliderPanel panel = new SliderPanel(activity, content, config);
        panel.addView(content);
        decor.addView(panel, 0);
        panel.setOnClosedListener(new SliderPanel.OnClosedListener() {
            @Override
            public void onClosed() {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        });
        return panel;
    }
}
