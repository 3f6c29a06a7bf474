package app.core;

import talmelia.pro.library.commons.ScrollViewOverscroll;

/**
 * Receives overscroll notifications from a ScrollViewOverscroll.
 */
public interface OverscrollListener {
    public void onOverscroll(ScrollViewOverscroll scrollView, int deltaX, int deltaY, int totalXD, int totalYD);
}
