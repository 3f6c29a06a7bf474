/*
 * Holds app-wide launch setup and system-bar sizing in static methods whose results go into
 * AppUtils fields. onAppLaunch resets state, copies the launch extras, creates the billing manager
 * and starts a thread that loads the stored settings. applySystemBarInsets reads the platform bar
 * heights in pixels and converts them to dp; on API 28 and above it also lets the window draw
 * under the bars and cutout and installs an insets listener. That listener overwrites the same
 * AppUtils fields with cutout insets, never going below the recorded bar heights.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import compat.WindowAttrs;

import talmelia.pro.library.cPro;

public abstract class SystemBarsHelper {

	/**
	 * Pixel heights from the last applySystemBarInsets call; they stay 0 if the platform dimension
	 * is missing.
	 */
	static int navBarHeight;
	static int statusBarHeight;

	private static void resetTitle() {

		// Only the second assignment lasts, so defaultQuery ends up as "free stuff".
		AppUtils.defaultQuery = "";
		AppUtils.defaultQuery = "free stuff";
	}

	public static void onAppLaunch(Intent intent) {

		AppUtils.resetState();

		SettingsStore.noOp();

		// Extras are copied into a new Bundle rather than keeping the intent's own one.
		if ((intent != null) && (intent.getExtras() != null)) {
			AppUtils.launchExtras = new Bundle();
			AppUtils.launchExtras.putAll(intent.getExtras());
		}
		resetTitle();

		AppUtils.billingManager = new BillingManager(
			cPro.getAppContext());

		// Marked not ready until the billing manager reports otherwise; the settings load then
		// runs on its own thread.
		AppUtils.billingReady = false;

		new Thread(() -> loadDataAsync()).start();
	}

	public static void applySystemBarInsets(Activity activity) {

		Resources resources = cPro.getAppContext().getResources();

		// getIdentifier returns 0 when the platform has no such dimension, and the old height is
		// kept in that case.
		int resourceId = resources.getIdentifier(
			"navigation_bar_height",
			"dimen", "android");

		if (resourceId > 0)
			navBarHeight = resources.getDimensionPixelSize(resourceId);

		resourceId = resources.getIdentifier(
			"status_bar_height",
			"dimen", "android");

		if (resourceId > 0)
			statusBarHeight = resources.getDimensionPixelSize(resourceId);

		AppUtils.navBarPx = navBarHeight;
		// Rounds px / density to the nearest dp by adding 0.5 and flooring; 100 px at density 3
		// gives 33 dp.
		AppUtils.navBarDp = (int) Math.floor(
			(navBarHeight / AppUtils.displayDensity) + 0.5);

		AppUtils.statusBarPx = statusBarHeight;
		AppUtils.statusBarDp = (int) Math.floor(
			(statusBarHeight / AppUtils.displayDensity) + 0.5);

		// Only from API 28, where display-cutout modes exist, is the listener installed that can
		// later replace these values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			WindowAttrs.setCutoutMode(
				activity.getWindow().getAttributes(),
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
			);

			ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(),
				(v, insets) -> onApplyWindowInsets(v, insets));
		}
	}

	private static void loadDataAsync() {
		SettingsStore.loadAllSettings();
	}

	private static WindowInsetsCompat onApplyWindowInsets(
		View rootView, WindowInsetsCompat insets) {

		AppUtils.insetsApplied = true;

		int topInset = 0;
		int navInset = 0;

		// Without a cutout, both insets start at 0 and fall back to the bar heights below.
		if (insets.getDisplayCutout() != null) {
			topInset = insets.getDisplayCutout().getSafeInsetTop();
			navInset = insets.getDisplayCutout().getSafeInsetBottom();
		}

		// never go below the system-reported bar heights
		if (navInset < navBarHeight)
			navInset = navBarHeight;

		// A cutout top inset smaller than the status bar is raised to the status bar height.
		if (topInset < statusBarHeight)
			topInset = statusBarHeight;

		int navDp = (int) Math.floor((navInset / AppUtils.displayDensity) + 0.5);
		int statusBarDp = (int) Math.floor((topInset / AppUtils.displayDensity) + 0.5);

		AppUtils.statusBarPx = topInset;
		AppUtils.navBarPx = navInset;

		AppUtils.statusBarDp = statusBarDp;
		AppUtils.navBarDp = navDp;

		// Returned unconsumed, so child views still receive the same insets.
		return insets;
	}
}
