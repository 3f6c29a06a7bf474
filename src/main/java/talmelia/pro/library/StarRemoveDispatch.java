/*
 * Runnable posted to the star's layout that hands the removal to StarViewRemover on the activity's
 * UI thread.
 */
package talmelia.pro.library;

class StarRemoveDispatch implements Runnable
{
	final StarAnimationListener wrapper;
	
	@Override
	public void run() {
		wrapper.activity.runOnUiThread(new StarViewRemover(this));  // run on UI thread			
	}
	
	StarRemoveDispatch(StarAnimationListener w) {
		this.wrapper = w;
	}
	
 }
