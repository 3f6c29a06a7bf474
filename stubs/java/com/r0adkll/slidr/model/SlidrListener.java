// Stand-in for Slidr's SlidrListener: told of the swipe's state, progress, and whether it
// closed or sprang back open.
package com.r0adkll.slidr.model;

public interface SlidrListener {
    /** state: 0 idle, 1 dragging, 2 settling. */
    void onSlideStateChanged(int state);

    /** percent: 0 (in place) to 1 (fully swiped away). */
    void onSlideChange(float percent);

    void onSlideOpened();

    /** Answer true when the listener closes the screen itself; false lets the swipe finish the activity. */
    boolean onSlideClosed();
}
