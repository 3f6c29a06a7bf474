/*
 * Sets up process-wide state when the application starts, and keeps screen and activity data
 * current through lifecycle callbacks it registers on itself. onCreate stores the application
 * context, loads typefaces into static holders, loads saved settings, marks the globals as
 * initialized and starts billing, in that order. Each created activity refreshes the screen size,
 * density and dp size in AppUtils. currentActivity weakly holds the resumed activity and is
 * cleared on pause, which is also when a pending blocked-user change is saved.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowMetrics;

import app.core.AppUtils;
import app.core.SettingsStore;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

import java.lang.ref.WeakReference;

public class cPro extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static Context appContext;
    /**
     * Weak, so it does not keep an activity alive; readers must check both for null and for a
     * cleared reference.
     */
    public static WeakReference currentActivity;

    public cPro() {}

    public static Context getAppContext() {
        return appContext;
    }

    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
        // Registered before any activity exists, so onActivityCreated also runs for the first
        // screen.
        registerActivityLifecycleCallbacks(this);
        this.initFonts();
        // The stored settings of both holders are loaded before the first screen checks them.
        SettingsStore.loadAllSettings();
        ActivityHelper.loadSettings(this);
        // Set only after both settings loads have returned.
        AppGlobals.initialized = true;
        // billing connects at the start and checks the purchases the store holds (BillingManager)
        AppUtils.billingManager = new app.core.BillingManager(this);
        app.core.BillingManager.initBilling(this);
    }

    private void initFonts() {
        // The two Roboto faces are loaded on every call, while the icon fonts are loaded only when
        // still null.
        FontHolder.robotoBoldCondensed = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        FontHolder.robotoCondensed = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Condensed.ttf");
        if (AppUtils.fontBrands == null) {
            AppUtils.fontBrands = Typeface.createFromAsset(this.getAssets(), "fonts/fa-5-brands-400.otf");
        }

        if (AppUtils.fontRegular == null) {
            AppUtils.fontRegular = Typeface.createFromAsset(this.getAssets(), "fonts/fa-5-regular-400.otf");
        }

        if (AppUtils.fontSolid == null) {
            AppUtils.fontSolid = Typeface.createFromAsset(this.getAssets(), "fonts/fa-5-solid-900.otf");
        }

        if (AppUtils.materialIcons == null) {
            AppUtils.materialIcons = Typeface.createFromAsset(this.getAssets(), "fonts/MaterialIcons-Regular.ttf");
        }

        if (AppUtils.materialIconsOutlined == null) {
            AppUtils.materialIconsOutlined = Typeface.createFromAsset(this.getAssets(), "fonts/MaterialIconsOutlined-Regular.otf");
        }

        if (AppUtils.materialIconsRound == null) {
            AppUtils.materialIconsRound = Typeface.createFromAsset(this.getAssets(), "fonts/MaterialIconsRound-Regular.otf");
        }

        if (AppUtils.materialIconsSharp == null) {
            AppUtils.materialIconsSharp = Typeface.createFromAsset(this.getAssets(), "fonts/MaterialIconsSharp-Regular.otf");
        }

        if (AppUtils.materialIconsTwoTone == null) {
            AppUtils.materialIconsTwoTone = Typeface.createFromAsset(this.getAssets(), "fonts/MaterialIconsTwoTone-Regular.otf");
        }

    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        DisplayMetrics dm;
        // WindowMetrics needs API 30; older versions read the default display instead.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics wm = activity.getWindowManager().getCurrentWindowMetrics();
            AppUtils.screenWidth = wm.getBounds().width();
            AppUtils.screenHeight = wm.getBounds().height();
        } else {
            dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            AppUtils.screenWidth = dm.widthPixels;
            AppUtils.screenHeight = dm.heightPixels;
        }

        // Keep width as the shorter side regardless of orientation
        if (AppUtils.screenWidth > AppUtils.screenHeight) {
            // A 2400 by 1080 window becomes width 1080 and height 2400.
            int tmp = AppUtils.screenWidth;
            AppUtils.screenWidth = AppUtils.screenHeight;
            AppUtils.screenHeight = tmp;
        }

        // Density comes from the application resources, not from the activity.
        dm = this.getResources().getDisplayMetrics();
        AppUtils.density = dm.density;
        // Pixels divided by density, truncated: 1080 at density 2.625 gives 411 dp.
        AppUtils.dpWidth = (int)((float)AppUtils.screenWidth / AppUtils.density);
        AppUtils.dpHeight = (int)((float)AppUtils.screenHeight / AppUtils.density);
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
        // Between a pause and the next resume, no activity is reported as current.
        currentActivity = null;
        // a screen that blocked or unblocked a user asked for the list to be saved
        if (AppUtils.blockedChanged) {
            // The flag is cleared first, so each flagged change is saved once, at the next pause
            // of any activity.
            AppUtils.blockedChanged = false;
            SettingsStore.saveBlockedUsers();
        }
    }

    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference(activity);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    /**
     * Holds the two Roboto faces that initFonts fills; only its static fields are used here.
     */
    public abstract static class FontHolder {
        public static Typeface robotoCondensed;
        public static Typeface robotoBoldCondensed;

        public FontHolder() {
        }
    }
}
