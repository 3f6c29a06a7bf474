/*
 * Runnable that can run on any thread and forwards its action code to the screen's UI thread
 * through an ActionHandler.
 */
package talmelia.pro.library;

class ActionPoster implements Runnable {

	final int action;
	final MainScreen_cPro screen;

	ActionPoster(MainScreen_cPro _screen, int _action) {
		this.screen = _screen;
		this.action = _action;
	}

	public void run() { 
		this.screen.runOnUiThread(new ActionHandler(this));
	}
}
