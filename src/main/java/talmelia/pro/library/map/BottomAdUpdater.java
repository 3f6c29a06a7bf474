package talmelia.pro.library.map;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Shows the map browser's bottom panel at the given height, sliding it up from the bottom edge,
 * or hides it. Runs on the UI thread.
 */
public class BottomAdUpdater implements Runnable {
	private final Activity activity;
	private final RelativeLayout panel;
	// number of posts the panel is sized for
	private final int postCount;
	private final boolean visible;
	private final int height_px;

	public BottomAdUpdater(Activity activity, RelativeLayout panel, int postCount, boolean visible, int height_px) {
		this.activity = activity;
		this.panel = panel;
		this.postCount = postCount;
		this.visible = visible;
		this.height_px = height_px;
	}

	@Override
	public void run() {
		if (activity.isFinishing() || panel == null) return;

		panel.clearAnimation();
		if (!visible || postCount <= 0) {
			panel.setVisibility(View.GONE);
			return;
		}

		ViewGroup.LayoutParams params = panel.getLayoutParams();
		if (params != null) {
			params.height = height_px;
			panel.setLayoutParams(params);
		}
		panel.setVisibility(View.VISIBLE);

		TranslateAnimation slideIn = new TranslateAnimation(0.0f, 0.0f, (float) height_px, 0.0f);
		slideIn.setDuration(250);
		panel.startAnimation(slideIn);
	}
}
