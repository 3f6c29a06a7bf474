/*
 * Carries out a queued screen action on the UI thread: code 2 opens the Faq screen, code 3 prompts
 * sharing, code 1 opens the store listing, and any other code does nothing.
 */
package talmelia.pro.library;

import android.content.Intent;

class ActionHandler implements Runnable {

	final ActionPoster poster;

	ActionHandler(ActionPoster _poster) {
		this.poster = _poster;
	}

	public void run() {

		if(this.poster.action == 2) {
			final Intent _intent = new Intent(this.poster.screen, Faq.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing Faq instance in the task instead
			// of stacking a new one.
			_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.poster.screen.startActivity(_intent);
		}
		else if(this.poster.action == 3) {
			this.poster.screen.promptShareWithFriends();
		}
		else if(this.poster.action == 1) {
			this.poster.screen.openPlayStoreListing();
		}
	}
}
