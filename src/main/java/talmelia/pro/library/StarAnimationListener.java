/*
 * When a star's fly-out animation ends, removes that star's ImageView from its layout, going
 * through StarRemoveDispatch and StarViewRemover so the removal runs on the UI thread outside the
 * animation callback.
 */
package talmelia.pro.library;

import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class StarAnimationListener implements Animation.AnimationListener
{
	final AdDisplay activity;
	final RelativeLayout l;
	final ImageView v;	 

	@Override
	public void onAnimationEnd(Animation animation) {
		l.post(new StarRemoveDispatch(this));  // run on UI thread
	}
 
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
 
	@Override
	public void onAnimationStart(Animation animation) {
	}	 
  
	StarAnimationListener(AdDisplay a, RelativeLayout l, ImageView v) {
		this.activity = a;
		this.l = l;
		this.v = v;
	}
}
