/*
 * Removes the finished star's ImageView from the layout it was added to.
 */
package talmelia.pro.library;

class StarViewRemover implements Runnable
 {
	final StarRemoveDispatch wrapper;	 
	
	@Override
	public void run() {
		wrapper.wrapper.l.removeView(wrapper.wrapper.v);			
	}
	
	StarViewRemover(StarRemoveDispatch w) {
		this.wrapper = w;
	}		
 }
