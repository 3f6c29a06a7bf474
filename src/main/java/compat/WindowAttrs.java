package compat;

import android.os.Build;
import android.view.WindowManager;

/**
 * Window attribute setters that exist only on newer Android versions.
 */
public class WindowAttrs {
	/** Sets how the window lays out around a display cutout (Android P and later). */
	public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			attributes.layoutInDisplayCutoutMode = mode;
		}
	}
}
